/*
 * Drives one round trip through the dirty tracker, the journal and the undo service on the
 * overworld spawn block once the server has started. It logs PASSED or FAILED and halts the server
 * either way, and does nothing without the property.
 */
package com.zenravel.wtm.test;

import com.zenravel.wtm.ZenraVel;
import com.zenravel.wtm.restore.UndoService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Runs when the {@code wtm.selftest} system property is true: checkpoints the spawn chunk, changes
 * the spawn block, undoes it and checks that the block came back, then stops the server.
 */
public final class WtmSelfTest {

    private WtmSelfTest() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!Boolean.getBoolean("wtm.selftest")) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        BlockPos pos = level.getSharedSpawnPos();
        BlockState before = level.getBlockState(pos);

        // Snapshot first and wait up to 5 s for the write, so the journal holds the block as it
        // was before the change below.
        ZenraVel.dirtyTracker().forceSnapshot(level, new ChunkPos(pos));
        ZenraVel.journal().awaitIo(5000L);
        // Air becomes stone and anything else becomes air, so the block differs from before in
        // every case; flag 3 updates neighbours and clients.
        level.setBlock(pos, before.isAir() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);

        UndoService.UndoResult result = ZenraVel.undoService().undoAroundSync(level, pos, 1, 0);
        BlockState after = level.getBlockState(pos);
        // Block states are shared instances, so == compares the state itself.
        if (result.chunksRestored() == 1 && after == before) {
            ZenraVel.LOGGER.info("WTM self-test PASSED: restored {} chunk, block at {} is {} again", result.chunksRestored(), pos, after);
        } else {
            ZenraVel.LOGGER.error("WTM self-test FAILED: restored {} chunk(s), missing {}, block at {} is {}, expected {}",
                    result.chunksRestored(), result.chunksMissing(), pos, after, before);
        }
        // halt(false) asks the server to stop without waiting for it to finish.
        server.halt(false);
    }
}
