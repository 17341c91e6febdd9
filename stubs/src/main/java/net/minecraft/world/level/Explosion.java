// Stand-in for the game's class, not the real one: where an explosion is and how strong.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public record Explosion(Vec3 center, float radius) {
}
