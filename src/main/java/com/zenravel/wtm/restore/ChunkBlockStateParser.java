package com.zenravel.wtm.restore;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/** Reads a section's "block_states" back with the codec the game writes sections with. */
public final class ChunkBlockStateParser {

    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES,
            Blocks.AIR.defaultBlockState());

    private ChunkBlockStateParser() {
    }

    /** Throws when the tag does not parse; the caller skips that section. */
    public static PalettedContainer<BlockState> parse(CompoundTag blockStates) {
        return BLOCK_STATE_CODEC.parse(NbtOps.INSTANCE, blockStates).getOrThrow();
    }
}
