// Stand-in for the game's class, not the real one: the blocks of a 16-high slice of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        return states.getAndSet(x, y, z, state);
    }

    public void recalcBlockCounts() {
        // The stand-in keeps no block counts: nothing ticks or renders from them.
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
