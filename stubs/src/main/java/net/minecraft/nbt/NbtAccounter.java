// Stand-in for the game's class, not the real one: the stand-in reads tags of any size.
package net.minecraft.nbt;

public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
