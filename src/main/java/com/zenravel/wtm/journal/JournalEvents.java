/*
 * Turns NeoForge server-side events into DirtyChunkTracker calls. Player breaks and placements go
 * through onPlayerAction and fluid placement goes through onAmbientChange. Explosions force step
 * snapshots of the surrounding chunks at start, then flag the chunk of each affected block at
 * detonation. The two left-click handlers, at highest and lowest priority, set and clear the
 * tracker's per-thread player-edit marker around the event, so block changes reported on that
 * thread in between count as player actions.
 */
package com.zenravel.wtm.journal;

import com.zenravel.wtm.ZenraVel;
import com.zenravel.wtm.config.WtmConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class JournalEvents {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Only server players set the marker, while the lowest-priority handler clears it for any
        // server-side click.
        if (event.getEntity() instanceof ServerPlayer) {
            DirtyChunkTracker.enterPlayerBlockEdit();
        }
    }

    // Also runs for cancelled events so the per-thread flag is always cleared.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onLeftClickBlockDone(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        DirtyChunkTracker.leavePlayerBlockEdit();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Player player = event.getPlayer();
        if (!(player instanceof ServerPlayer)) {
            return;
        }
        // While the marker is set, any ambient report reaching the tracker on this thread is
        // rerouted to a player action; finally clears it even if the call throws.
        try {
            DirtyChunkTracker.enterPlayerBlockEdit();
            playerAction(level, event.getPos());
        } finally {
            DirtyChunkTracker.leavePlayerBlockEdit();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (!(entity instanceof ServerPlayer)) {
            return;
        }
        // Placement opens or extends a step directly, without the marker.
        playerAction(level, event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        DirtyChunkTracker tracker = ZenraVel.dirtyTracker();
        if (tracker != null) {
            // Fluid placement counts as ambient: it may prepare a baseline and waits for tick
            // instead of opening a step.
            tracker.onAmbientChange(level, new ChunkPos(event.getPos()));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onExplosionStart(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        DirtyChunkTracker tracker = ZenraVel.dirtyTracker();
        if (tracker == null || !WtmConfig.ENABLED.getAsBoolean()) {
            return;
        }
        BlockPos center = BlockPos.containing(event.getExplosion().center());
        // Example: radius 3 gives 5 and chunkRadius 1, a 3x3 square of 9 chunks; radius 30 gives
        // 32 and chunkRadius 2, 25 chunks.
        float radius = Math.max(4.0f, event.getExplosion().radius() + 2.0f);
        int chunkRadius = Math.max(1, (int) Math.ceil(radius / 16.0f));
        ChunkPos origin = new ChunkPos(center);
        for (int x = origin.x - chunkRadius; x <= origin.x + chunkRadius; x++) {
            for (int z = origin.z - chunkRadius; z <= origin.z + chunkRadius; z++) {
                // Runs at explosion start, so each chunk in the square is journaled before any
                // block is destroyed; forceSnapshot may load chunks that are not yet loaded.
                tracker.forceSnapshot(level, new ChunkPos(x, z));
            }
        }
    }

    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        DirtyChunkTracker tracker = ZenraVel.dirtyTracker();
        if (tracker == null) {
            return;
        }
        // Many affected blocks in one chunk collapse into a single flag; ENABLED is checked inside
        // flagChange.
        for (BlockPos pos : event.getAffectedBlocks()) {
            tracker.flagChange(level, pos.getX(), pos.getZ());
        }
    }

    private static void playerAction(ServerLevel level, BlockPos pos) {
        DirtyChunkTracker tracker = ZenraVel.dirtyTracker();
        if (tracker != null) {
            tracker.onPlayerAction(level, new ChunkPos(pos));
        }
    }
}
