// Stand-in for the game's class, not the real one: one shared state per block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    /** Reads {Name: "minecraft:stone"}. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            // Only Name is read here, where the game also reads Properties to pick among a block's
            // states.
            String name = ((CompoundTag) input).getString("Name");
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                if (state.getBlock().getId().equals(name)) {
                    return DataResult.success(state);
                }
            }
            return DataResult.error(() -> "Unknown block " + name);
        }
    };

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
