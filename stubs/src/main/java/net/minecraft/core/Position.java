// Stand-in for the game's class, not the real one.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
