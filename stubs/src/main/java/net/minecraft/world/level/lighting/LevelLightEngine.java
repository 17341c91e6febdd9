// Stand-in for the game's class, not the real one: the stand-in world has no light.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
