/*
 * Rolls chunks back to journaled snapshots, one queued job at a time, spread over server ticks. A
 * queue method picks the chunks, looks up a snapshot for each, and notes which players stand in
 * them. It stores everything in an immutable UndoJob held in activeJob. tick then applies up to a
 * configured number of chunks per call and resends them to nearby clients. When the queue empties,
 * tick teleports the noted players back, re-snapshots the restored chunks, trims their history,
 * and publishes lastResult.
 */
package com.zenravel.wtm.restore;

import com.zenravel.wtm.ZenraVel;
import com.zenravel.wtm.config.WtmConfig;
import com.zenravel.wtm.journal.ChunkJournal;
import com.zenravel.wtm.journal.DirtyChunkTracker;
import com.zenravel.wtm.journal.WorldChangeHooks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.AABB;

public class UndoService {

    /**
     * targetEpochMs is only reported: it is now minus the configured window and plays no part in
     * choosing snapshots, which are picked by steps.
     */
    public record UndoResult(int chunksRestored, int chunksMissing, long targetEpochMs, long bytesApprox) {}

    private record PendingChunk(ChunkPos pos, CompoundTag tag) {}

    /**
     * Records are immutable, so tick builds a new UndoJob to advance restored and
     * restoredPositions. The queue object itself is shared between successive jobs and drained in
     * place.
     */
    private record UndoJob(
            ServerLevel level,
            long targetEpochMs,
            int steps,
            int radius,
            Queue<PendingChunk> queue,
            int total,
            int missing,
            long bytes,
            Map<ServerPlayer, BlockPos> touchedPlayers,
            List<ChunkPos> restoredPositions,
            int restored
    ) {}

    private final ChunkJournal journal;
    /**
     * Non-null while a job is in progress; both queue methods refuse with -1 while it is set.
     */
    private UndoJob activeJob;
    private UndoResult lastResult = new UndoResult(0, 0, 0L, 0L);
    private int lastAutoRadius = 0;

    public UndoService(ChunkJournal journal) {
        this.journal = journal;
    }

    public boolean isBusy() {
        return activeJob != null;
    }

    public UndoResult lastResult() {
        return lastResult;
    }

    public int lastAutoRadius() {
        return lastAutoRadius;
    }

    /** Queue undo with the radius taken from nearby tracked changes. */
    public int queueUndoAuto(ServerLevel level, BlockPos center, int burstSteps) {
        // Returns -1 without changing the running job when one is already queued.
        if (activeJob != null) return -1;
        journal.awaitIo(5000);
        // A burstSteps of 0 or below is treated as 1 step.
        int steps = Math.max(1, burstSteps);
        int lookbackMinutes = WtmConfig.WINDOW_MINUTES.getAsInt();
        int maxRadius = WtmConfig.MAX_UNDO_RADIUS.getAsInt();
        ChunkPos origin = new ChunkPos(center);

        List<ChunkPos> changed = journal.findChangedChunksNear(level.dimension(), origin, maxRadius, lookbackMinutes);
        int autoRadius = 0;
        for (ChunkPos cp : changed) {
            // The radius is the largest Chebyshev chunk distance to any changed chunk, e.g. origin
            // (10,4) and changed chunk (12,1) gives max(2,3) = 3.
            autoRadius = Math.max(autoRadius, Math.max(Math.abs(cp.x - origin.x), Math.abs(cp.z - origin.z)));
        }
        // With no recent changes nearby, the origin chunk alone is restored if it has a snapshot;
        // otherwise nothing is queued and the job completes empty.
        if (changed.isEmpty()) {
            Optional<CompoundTag> here = journal.findSnapshotForUndo(level.dimension(), origin, steps);
            if (here.isPresent()) {
                changed = List.of(origin);
                autoRadius = 0;
            }
        }

        long targetEpochMs = System.currentTimeMillis() - lookbackMinutes * 60_000L;
        Queue<PendingChunk> queue = new ArrayDeque<>();
        long bytes = 0L;
        List<ServerPlayer> players = new ArrayList<>(level.players());
        Map<ServerPlayer, BlockPos> touchedPlayers = new HashMap<>();

        for (ChunkPos pos : changed) {
            Optional<CompoundTag> snap = journal.findSnapshotForUndo(level.dimension(), pos, steps);
            // Changed chunks without a snapshot are skipped silently; unlike queueUndoAround, they
            // are not counted as missing.
            if (snap.isEmpty()) continue;
            CompoundTag tag = snap.get();
            bytes += estimateSize(tag);
            queue.add(new PendingChunk(pos, tag));
            for (ServerPlayer player : players) {
                if (player.chunkPosition().equals(pos)) {
                    // Positions are captured now, before any blocks change, so tick can return
                    // players to where they stood; putIfAbsent keeps the first position seen.
                    touchedPlayers.putIfAbsent(player, player.blockPosition());
                }
            }
        }

        int total = queue.size();
        lastAutoRadius = autoRadius;
        activeJob = new UndoJob(level, targetEpochMs, steps, autoRadius, queue, total, 0, bytes,
                touchedPlayers, new ArrayList<>(), 0);
        ZenraVel.LOGGER.info("WTM undo queued: {} chunks, autoRadius={}, steps={}",
                total, autoRadius, steps);
        return total;
    }

    /** Queue undo for a square region centered at center. */
    public int queueUndoAround(ServerLevel level, BlockPos center, int burstSteps, int radiusChunks) {
        if (activeJob != null) return -1;
        journal.awaitIo(5000);
        int steps = Math.max(1, burstSteps);
        // The requested radius is capped by the config maximum. A negative radius makes both loops
        // empty, so zero chunks are queued.
        int radius = Math.min(radiusChunks, WtmConfig.MAX_UNDO_RADIUS.getAsInt());
        long targetEpochMs = System.currentTimeMillis() - WtmConfig.WINDOW_MINUTES.getAsInt() * 60_000L;
        ChunkPos origin = new ChunkPos(center);
        Queue<PendingChunk> queue = new ArrayDeque<>();
        int missing = 0;
        long bytes = 0L;
        List<ServerPlayer> players = new ArrayList<>(level.players());
        Map<ServerPlayer, BlockPos> touchedPlayers = new HashMap<>();

        // Walks a (2r+1)×(2r+1) square, e.g. radius 2 checks 25 chunks, and every one without a
        // snapshot adds to missing.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(origin.x + dx, origin.z + dz);
                Optional<CompoundTag> snap = journal.findSnapshotForUndo(level.dimension(), pos, steps);
                if (snap.isEmpty()) {
                    missing++;
                    continue;
                }
                CompoundTag tag = snap.get();
                bytes += estimateSize(tag);
                queue.add(new PendingChunk(pos, tag));
                for (ServerPlayer player : players) {
                    if (player.chunkPosition().equals(pos)) {
                        touchedPlayers.putIfAbsent(player, player.blockPosition());
                    }
                }
            }
        }

        int total = queue.size();
        activeJob = new UndoJob(level, targetEpochMs, steps, radius, queue, total, missing, bytes,
                touchedPlayers, new ArrayList<>(), 0);
        ZenraVel.LOGGER.info("WTM undo queued: {} chunks (missing {}), steps={} radius={}",
                total, missing, steps, radius);
        return total;
    }

    /**
     * Runs the whole job in one call by ticking until activeJob clears; returns an all-zero result
     * if another job was already active.
     */
    public UndoResult undoAroundSync(ServerLevel level, BlockPos center, int burstSteps, int radiusChunks) {
        int queued = queueUndoAround(level, center, burstSteps, radiusChunks);
        if (queued < 0) {
            return new UndoResult(0, 0, 0L, 0L);
        }
        while (activeJob != null) {
            tick(level.getServer());
        }
        return lastResult;
    }

    public void tick(MinecraftServer server) {
        if (activeJob == null) return;
        UndoJob job = activeJob;
        // The level is fetched again from the server; if that dimension no longer resolves, the
        // job is dropped without setting lastResult.
        ServerLevel level = server.getLevel(job.level().dimension());
        if (level == null) {
            activeJob = null;
            return;
        }

        int budget = WtmConfig.CHUNKS_PER_TICK.getAsInt();
        int restored = job.restored();
        // Copied because the stored list belongs to the previous immutable job.
        List<ChunkPos> restoredPositions = new ArrayList<>(job.restoredPositions());

        // Restores at most the configured budget per call, e.g. 10 chunks at 4 per tick finish
        // over three ticks (4, 4, 2). A budget of zero or less restores nothing that tick.
        while (budget-- > 0 && !job.queue().isEmpty()) {
            PendingChunk pending = job.queue().poll();
            LevelChunk chunk = job.level().getChunk(pending.pos().x, pending.pos().z);
            applyChunkSnapshot(job.level(), chunk, pending.tag());
            resendChunk(job.level(), chunk);
            restoredPositions.add(pending.pos());
            restored++;
        }

        // Work remains, so the job is replaced with the updated counters and cleanup waits for the
        // tick that empties the queue.
        if (!job.queue().isEmpty()) {
            activeJob = new UndoJob(job.level(), job.targetEpochMs(), job.steps(), job.radius(), job.queue(),
                    job.total(), job.missing(), job.bytes(), job.touchedPlayers(), restoredPositions, restored);
            return;
        }

        // Put players who stood in restored chunks back where they were when the undo was queued.
        for (Map.Entry<ServerPlayer, BlockPos> entry : job.touchedPlayers().entrySet()) {
            ServerPlayer player = entry.getKey();
            if (!player.isAlive()) continue;
            BlockPos spot = entry.getValue();
            // Adds 0.5 on X and Z to place the player at the centre of the recorded block while
            // keeping their current facing.
            player.connection.teleport(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        }

        // Snapshot the restored chunks and keep only that latest snapshot in the journal.
        DirtyChunkTracker tracker = ZenraVel.dirtyTracker();
        // Re-snapshotting and trimming happen only when a tracker exists. The journal I/O is
        // awaited between the two loops so the forced snapshots are present before older entries
        // are dropped.
        if (tracker != null) {
            for (ChunkPos pos : restoredPositions) {
                tracker.forceSnapshot(job.level(), pos);
            }
            journal.awaitIo(5000);
            for (ChunkPos pos : restoredPositions) {
                journal.keepOnlyLatest(job.level().dimension(), pos);
            }
        }

        String msg = String.format(
                "WTM undo done: restored %d/%d chunks (steps=%d, missing %d, ~%.1f KB) radius=%d",
                restored, job.total(), job.steps(), job.missing(), job.bytes() / 1024.0, job.radius());
        ZenraVel.LOGGER.info(msg);
        broadcast(server, msg);
        // Set before activeJob is cleared, so undoAroundSync, whose loop ends when activeJob is
        // null, reads this job's result.
        lastResult = new UndoResult(restored, job.missing(), job.targetEpochMs(), job.bytes());
        activeJob = null;
    }

    private void applyChunkSnapshot(ServerLevel level, LevelChunk chunk, CompoundTag tag) {
        ChunkPos pos = chunk.getPos();
        // Hook suppression stops the restore's own edits from being recorded as new changes; the
        // finally block switches it back even if a step throws.
        WorldChangeHooks.suppress(true);
        try {
            clearEntitiesForRestore(level, pos, tag);

            // The key set is copied because removeBlockEntity modifies the chunk's block-entity
            // map during iteration.
            for (BlockPos bePos : new ArrayList<>(chunk.getBlockEntities().keySet())) {
                level.removeBlockEntity(bePos);
            }

            ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
            for (int idx = 0; idx < sections.size(); idx++) {
                CompoundTag sectionTag = sections.getCompound(idx);
                if (!sectionTag.contains("block_states")) continue;

                int sectionY = sectionTag.getByte("Y");
                int sectionIndex = chunk.getSectionIndexFromSectionY(sectionY);
                // Sections whose Y falls outside this chunk's height range are skipped, so a
                // snapshot taken with different build limits cannot index past the section array.
                if (sectionIndex < 0 || sectionIndex >= chunk.getSectionsCount()) continue;

                try {
                    PalettedContainer<BlockState> container = ChunkBlockStateParser.parse(
                            sectionTag.getCompound("block_states"));
                    LevelChunkSection section = chunk.getSection(sectionIndex);
                    int baseY = SectionPos.sectionToBlockCoord(sectionY);

                    for (int yy = 0; yy < 16; yy++) {
                        for (int zz = 0; zz < 16; zz++) {
                            for (int xx = 0; xx < 16; xx++) {
                                BlockState state = container.get(xx, yy, zz);
                                BlockState current = section.getBlockState(xx, yy, zz);
                                // BlockState instances are shared per state, so a reference
                                // comparison finds changed blocks, and only those are written.
                                if (current != state) {
                                    BlockPos worldPos = new BlockPos(
                                            pos.getMinBlockX() + xx,
                                            baseY + yy,
                                            pos.getMinBlockZ() + zz);
                                    level.setBlock(worldPos, state, 146);
                                    section.setBlockState(xx, yy, zz, state, false);
                                }
                            }
                        }
                    }
                    // Counts are recomputed once per section after all direct section writes.
                    section.recalcBlockCounts();
                } catch (Exception e) {
                    // A section that fails to parse or apply is logged and skipped; the other
                    // sections and the entity steps still run.
                    ZenraVel.LOGGER.error("Failed applying section Y={} in chunk {}", sectionY, pos, e);
                }
            }

            ListTag beList = tag.getList("block_entities", Tag.TAG_COMPOUND);
            for (int idx = 0; idx < beList.size(); idx++) {
                CompoundTag beTag = beList.getCompound(idx);
                BlockPos bePos = new BlockPos(beTag.getInt("x"), beTag.getInt("y"), beTag.getInt("z"));
                // Runs after all sections, so each block entity is loaded against the restored
                // block state at its position.
                BlockState state = chunk.getBlockState(bePos);
                BlockEntity be = BlockEntity.loadStatic(bePos, state, beTag, level.registryAccess());
                if (be != null) {
                    chunk.addAndRegisterBlockEntity(be);
                }
            }

            restoreEntities(level, tag);

            // Marks the chunk for saving so the restored contents are written to disk.
            chunk.setUnsaved(true);
        } finally {
            WorldChangeHooks.suppress(false);
        }
    }

    /**
     * Gathers two groups of non-player entities for removal. The first is every loaded entity
     * whose UUID appears in the snapshot, wherever it has moved. The second is everything
     * currently in this chunk column. Players are never removed.
     */
    private static void clearEntitiesForRestore(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        Set<UUID> snapshotIds = new HashSet<>();
        ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag et = entities.getCompound(i);
            if (et.hasUUID("UUID")) {
                snapshotIds.add(et.getUUID("UUID"));
            }
        }

        List<Entity> victims = new ArrayList<>();

        if (!snapshotIds.isEmpty()) {
            for (Entity entity : level.getEntities().getAll()) {
                if (entity instanceof Player) continue;
                if (snapshotIds.contains(entity.getUUID())) {
                    victims.add(entity);
                }
            }
        }

        // The box spans the full build height of the chunk column; its edges can still catch
        // entities just over the border, hence the chunk check below.
        AABB box = new AABB(
                pos.getMinBlockX(),
                level.getMinBuildHeight(),
                pos.getMinBlockZ(),
                pos.getMaxBlockX() + 1,
                level.getMaxBuildHeight() + 1,
                pos.getMaxBlockZ() + 1);

        for (Entity entity : level.getEntitiesOfClass(
                Entity.class,
                box,
                e -> !(e instanceof Player))) {
            ChunkPos entityChunk = entity.chunkPosition();
            if (entityChunk.x == pos.x && entityChunk.z == pos.z) {
                victims.add(entity);
            }
        }

        // An entity found in both groups is discarded only once.
        Set<UUID> discarded = new HashSet<>();
        for (Entity entity : victims) {
            if (!discarded.add(entity.getUUID())) {
                continue;
            }

            // Detach from riders and vehicles, then remove without side effects.
            entity.ejectPassengers();
            entity.stopRiding();
            entity.discard();
        }
    }

    private static void restoreEntities(ServerLevel level, CompoundTag tag) {
        ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);
        if (entities.isEmpty()) return;

        for (int i = 0; i < entities.size(); i++) {
            // Works on a copy so the snapshot tag itself is not modified.
            CompoundTag entityTag = entities.getCompound(i).copy();
            String entityId = entityTag.getString("id");

            // Never restore saved TNT entities; respawning them could make the restore explode.
            if (isExplosiveEntityId(entityId)) {
                continue;
            }

            // Removing the saved UUID keeps the spawned entity on the fresh UUID it was created
            // with, so it cannot clash with an existing entity carrying the snapshot's ID.
            entityTag.remove("UUID");

            EntityType.create(entityTag, level).ifPresent(entity -> {
                // Extra safety guard if an entity type bypasses the id filter.
                if (entity instanceof Player
                        || entity instanceof PrimedTnt
                        || entity instanceof MinecartTNT
                        || entity.getType() == EntityType.TNT
                        || entity.getType() == EntityType.TNT_MINECART) {
                    entity.discard();
                    return;
                }
                level.addFreshEntity(entity);
            });
        }
    }

    private static boolean isExplosiveEntityId(String entityId) {
        if (entityId == null || entityId.isEmpty()) {
            return false;
        }
        // The suffix checks also catch namespaced ids such as "othermod:tnt"; the exact vanilla
        // comparisons are covered by them as well.
        return entityId.equals("minecraft:tnt")
                || entityId.equals("minecraft:tnt_minecart")
                || entityId.endsWith(":tnt")
                || entityId.endsWith(":tnt_minecart");
    }

    /**
     * Sends the rebuilt chunk to every player within their view distance plus one chunk, with a
     * minimum of 2, measured per axis. For example, a view of 8 reaches chunks up to 9 away on
     * both X and Z.
     */
    private void resendChunk(ServerLevel level, LevelChunk chunk) {
        ClientboundLevelChunkWithLightPacket packet =
                new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null);
        ChunkPos target = chunk.getPos();
        for (ServerPlayer player : level.players()) {
            if (player.connection == null) continue;
            ChunkPos playerChunk = player.chunkPosition();
            int view = Math.max(2, player.requestedViewDistance());
            if (Math.abs(playerChunk.x - target.x) <= view + 1
                    && Math.abs(playerChunk.z - target.z) <= view + 1) {
                player.connection.send(packet);
            }
        }
    }

    private static void broadcast(MinecraftServer server, String message) {
        // false sends it as a chat message rather than an action-bar overlay.
        server.getPlayerList().broadcastSystemMessage(Component.literal(message), false);
    }

    /**
     * Any failure counts as 0 bytes, so the reported size is only an approximate lower bound.
     */
    private static long estimateSize(CompoundTag tag) {
        try {
            return tag.sizeInBytes();
        } catch (Throwable t) {
            return 0L;
        }
    }
}
