// Stand-in for the game's class, not the real one: keys of one registry, compared by location.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
