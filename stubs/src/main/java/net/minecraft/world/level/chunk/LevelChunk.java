// Stand-in for the game's class, not the real one: a 16x16 column from the bottom to the top of the world, generated flat.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final ChunkPos pos;
    private final int minSection;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.pos = pos;
        this.minSection = level.getMinBuildHeight() >> 4;
        this.sections = new LevelChunkSection[(level.getMaxBuildHeight() >> 4) - minSection];
        for (int i = 0; i < sections.length; i++) {
            int baseY = (minSection + i) << 4;
            // Each section is filled with flat terrain here, where the game's constructor leaves
            // new sections empty and terrain comes from generation or disk.
            sections[i] = new LevelChunkSection(new PalettedContainer<>(
                    Block.BLOCK_STATE_REGISTRY, flatBlock(baseY), PalettedContainer.Strategy.SECTION_STATES));
            for (int y = 1; y < 16; y++) {
                BlockState layer = flatBlock(baseY + y);
                for (int index = 0; index < 256 && layer != flatBlock(baseY); index++) {
                    sections[i].setBlockState(index & 15, y, index >> 4, layer, false);
                }
            }
        }
    }

    /** Bedrock at the bottom, stone, three layers of dirt and grass at y 63. */
    private static BlockState flatBlock(int y) {
        Block block = y == -64 ? Blocks.BEDROCK : y < 60 ? Blocks.STONE : y < 63 ? Blocks.DIRT
                : y == 63 ? Blocks.GRASS_BLOCK : Blocks.AIR;
        return block.defaultBlockState();
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public int getMinSection() {
        return minSection;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - minSection;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndexFromSectionY(pos.getY() >> 4);
        if (index < 0 || index >= sections.length) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Returns the state that was there, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int index = getSectionIndexFromSectionY(pos.getY() >> 4);
        if (index < 0 || index >= sections.length) {
            return null;
        }
        BlockState old = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        if (old == state) {
            return null;
        }
        // Any block entity here is dropped on every change and no new one is made, where the game
        // also updates heightmaps and creates the new block's entity.
        blockEntities.remove(pos);
        return old;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void setUnsaved(boolean unsaved) {
        // The stand-in world is not saved: it is generated anew at each start.
    }
}
