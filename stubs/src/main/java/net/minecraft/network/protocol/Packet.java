// Stand-in for the game's class, not the real one.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
