/*
 * Reports server-side block-state writes that really change a block to the tracker as ambient
 * changes, which the tracker may reroute to player actions.
 */
package com.zenravel.wtm.journal;

import com.zenravel.wtm.ZenraVel;
import com.zenravel.wtm.config.WtmConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reports server-side block changes to the tracker unless suppressed on the current thread.
 */
public final class WorldChangeHooks {

    private static final ThreadLocal<Boolean> SUPPRESS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private WorldChangeHooks() {}

    /**
     * The value stays on the thread until set back, so callers must reset it to false after the
     * suppressed work.
     */
    public static void suppress(boolean value) {
        SUPPRESS.set(value);
    }

    public static boolean isSuppressed() {
        return Boolean.TRUE.equals(SUPPRESS.get());
    }

    public static void onBlockAboutToChange(Level level, BlockPos pos, BlockState newState) {
        if (isSuppressed() || level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!WtmConfig.ENABLED.getAsBoolean()) {
            return;
        }

        // Must run before the new state is written; afterwards this read would already return
        // newState and the change would be dropped.
        BlockState old = level.getBlockState(pos);
        if (old == newState || old.equals(newState)) {
            return;
        }

        DirtyChunkTracker tracker = ZenraVel.dirtyTracker();
        if (tracker == null) {
            return;
        }
        tracker.onAmbientChange(serverLevel, new ChunkPos(pos));
    }
}
