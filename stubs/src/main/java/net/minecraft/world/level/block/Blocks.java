// Stand-in for the game's class, not the real one: the few blocks of the flat stand-in world.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block("minecraft:air");
    public static final Block STONE = new Block("minecraft:stone");
    public static final Block DIRT = new Block("minecraft:dirt");
    public static final Block GRASS_BLOCK = new Block("minecraft:grass_block");
    public static final Block BEDROCK = new Block("minecraft:bedrock");
    public static final Block CHEST = new Block("minecraft:chest");
}
