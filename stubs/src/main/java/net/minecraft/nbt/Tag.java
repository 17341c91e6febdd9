// Stand-in for the game's class, not the real one: a value in a tag tree.
package net.minecraft.nbt;

public interface Tag {
    int TAG_COMPOUND = 10;

    Tag copy();
}
