// Stand-in for the game's class, not the real one.
package net.minecraft.core;

public class SectionPos {
    public static int sectionToBlockCoord(int sectionCoord) {
        return sectionCoord << 4;
    }
}
