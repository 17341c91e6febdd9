/*
 * Decides when chunk snapshots are written to the ChunkJournal, splitting changes into player undo
 * steps and throttled ambient saves. Non-player changes capture a pre-change baseline and flag the
 * chunk. Player actions open a new step when the burst gap has passed since the last player
 * activity, and otherwise join the open step. Flagged chunks are snapshotted later by tick or
 * flushAll. Per-chunk state (flags, last snapshot time, pending baselines) is keyed by dimension
 * plus packed chunk position, while one global activity clock and step counter span all chunks.
 */
package com.zenravel.wtm.journal;

import com.zenravel.wtm.PlayerPrefs;
import com.zenravel.wtm.config.WtmConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class DirtyChunkTracker {

    /**
     * chunkLong is the value of ChunkPos.toLong, turned back into a position with new
     * ChunkPos(long).
     */
    private record Key(ResourceKey<Level> dimension, long chunkLong) {}

    /**
     * Set while a player's block edit is running, so that onAmbientChange calls on the same thread
     * are handled as player actions; each enter needs a matching leave on that thread, or later
     * ambient changes there stay rerouted.
     */
    private static final ThreadLocal<Boolean> PLAYER_BLOCK_EDIT =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final ChunkJournal journal;
    /**
     * Chunks waiting for an ambient snapshot; a concurrent set, so tick can remove entries through
     * its iterator while other calls add them.
     */
    private final Set<Key> checkpointFlags = ConcurrentHashMap.newKeySet();
    /**
     * Time of the latest snapshot of any kind per chunk, which tick compares against the minimum
     * gap.
     */
    private final Map<Key, Long> lastSnapshotMs = new ConcurrentHashMap<>();
    /**
     * Chunk state captured before the first ambient change after an idle period; the next player
     * step in that chunk uses it, while an ambient snapshot, a same-step action or resetSteps
     * drops it.
     */
    private final Map<Key, CompoundTag> pendingStepBaseline = new ConcurrentHashMap<>();
    /**
     * Time of the last player or forced step across all chunks; 0 means none since construction or
     * resetSteps.
     */
    private final AtomicLong lastPlayerActivityMs = new AtomicLong(0L);
    private final AtomicInteger globalDebugStep = new AtomicInteger(0);
    /**
     * Snapshots taken since the last auto-save chat message; maybeAnnounce reads and resets it.
     */
    private final AtomicInteger snapshotsSinceAnnounce = new AtomicInteger();
    private long lastAnnounceMs = System.currentTimeMillis();
    private long lastAmbientDebugMs = 0L;

    public DirtyChunkTracker(ChunkJournal journal) {
        this.journal = journal;
    }

    public static void enterPlayerBlockEdit() {
        PLAYER_BLOCK_EDIT.set(Boolean.TRUE);
    }

    public static void leavePlayerBlockEdit() {
        PLAYER_BLOCK_EDIT.set(Boolean.FALSE);
    }

    public static boolean isPlayerBlockEdit() {
        return Boolean.TRUE.equals(PLAYER_BLOCK_EDIT.get());
    }

    /**
     * Entry point for non-player changes; the baseline is captured before flagging so it holds the
     * chunk as it was before the change.
     */
    public void onAmbientChange(ServerLevel level, ChunkPos pos) {
        if (!WtmConfig.ENABLED.getAsBoolean()) {
            return;
        }
        if (WtmConfig.PLAYER_WATCHED_ONLY.getAsBoolean() && !isWatchedByAnyPlayer(level, pos)) {
            return;
        }
        if (isPlayerBlockEdit()) {
            onPlayerAction(level, pos, "player-mixin");
            return;
        }
        preparePendingStepBaseline(level, pos);
        flagChange(level, pos);
    }

    public void onPlayerAction(ServerLevel level, ChunkPos pos) {
        onPlayerAction(level, pos, "player");
    }

    public void onPlayerAction(ServerLevel level, ChunkPos pos, String reason) {
        if (!WtmConfig.ENABLED.getAsBoolean()) {
            return;
        }
        if (WtmConfig.PLAYER_WATCHED_ONLY.getAsBoolean() && !isWatchedByAnyPlayer(level, pos)) {
            return;
        }
        // The chunk is flagged after the step as well, so tick later records the post-edit state
        // once MIN_SECONDS_BETWEEN_SNAPSHOTS has passed since the chunk's last snapshot.
        commitPlayerStep(level, pos, reason);
        flagChange(level, pos);
    }

    /** @deprecated use {@link #onPlayerAction(ServerLevel, ChunkPos)} */
    @Deprecated
    public void onImminentChange(ServerLevel level, ChunkPos pos) {
        onPlayerAction(level, pos);
    }

    public void flagChange(ServerLevel level, ChunkPos pos) {
        if (!WtmConfig.ENABLED.getAsBoolean()) {
            return;
        }
        if (WtmConfig.PLAYER_WATCHED_ONLY.getAsBoolean() && !isWatchedByAnyPlayer(level, pos)) {
            return;
        }
        // Repeated flags for one chunk collapse into a single set entry.
        checkpointFlags.add(new Key(level.dimension(), pos.toLong()));
    }

    public void flagChange(ServerLevel level, int blockX, int blockZ) {
        // Shifting by 4 turns block into chunk coordinates and floors negatives: block x=-1 gives
        // chunk -1, x=17 gives chunk 1.
        flagChange(level, new ChunkPos(blockX >> 4, blockZ >> 4));
    }

    /** @deprecated use {@link #flagChange(ServerLevel, ChunkPos)} */
    @Deprecated
    public void markDirty(ServerLevel level, ChunkPos pos) {
        flagChange(level, pos);
    }

    /** @deprecated use {@link #flagChange(ServerLevel, int, int)} */
    @Deprecated
    public void markDirty(ServerLevel level, int blockX, int blockZ) {
        flagChange(level, blockX, blockZ);
    }

    /**
     * Visits every flagged chunk once; each is snapshotted and unflagged, dropped, or left flagged
     * for a later call.
     */
    public void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Example: MIN_SECONDS_BETWEEN_SNAPSHOTS of 5 gives 5000 ms, so a chunk last snapshotted
        // 3000 ms ago is skipped and stays flagged.
        long minGap = WtmConfig.MIN_SECONDS_BETWEEN_SNAPSHOTS.getAsInt() * 1000L;
        // While any player is in debug mode the minimum gap is ignored and every flagged, loaded
        // chunk is saved on this call.
        boolean debug = isAnyDebugMode(server);

        Iterator<Key> it = checkpointFlags.iterator();
        while (it.hasNext()) {
            Key key = it.next();
            ServerLevel level = server.getLevel(key.dimension());
            if (level == null) {
                // Flags whose dimension the server no longer returns are discarded.
                it.remove();
                continue;
            }

            ChunkPos pos = new ChunkPos(key.chunkLong());
            if (WtmConfig.PLAYER_WATCHED_ONLY.getAsBoolean() && !isWatchedByAnyPlayer(level, pos)) {
                it.remove();
                continue;
            }

            Long last = lastSnapshotMs.get(key);
            if (!debug && last != null && now - last < minGap) {
                continue;
            }

            // getChunkNow returns only an already-loaded chunk; an unloaded chunk loses its flag
            // instead of being loaded here.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk == null) {
                it.remove();
                continue;
            }

            takeAmbientSnapshot(server, level, chunk, pos, "tick");
            it.remove();
        }

        maybeAnnounce(server, now);
    }

    /**
     * Chebyshev distance check against each player's effective view distance, the smaller of
     * server and requested distance but at least 2. Example: server 10, request 4 gives 4; a chunk
     * 3 across and 4 down is watched, one 5 down is not.
     */
    private static boolean isWatchedByAnyPlayer(ServerLevel level, ChunkPos pos) {
        int serverView = Math.max(2, level.getServer().getPlayerList().getViewDistance());
        for (ServerPlayer player : level.players()) {
            if (player.level() != level) {
                continue;
            }
            int view = Math.max(2, Math.min(serverView, player.requestedViewDistance()));
            ChunkPos pc = player.chunkPosition();
            if (Math.abs(pc.x - pos.x) <= view && Math.abs(pc.z - pos.z) <= view) {
                return true;
            }
        }
        return false;
    }

    private void maybeAnnounce(MinecraftServer server, long now) {
        if (!WtmConfig.CHAT_AUTO_SAVE.getAsBoolean()) {
            return;
        }

        int intervalSec = WtmConfig.CHAT_AUTO_SAVE_SECONDS.getAsInt();
        // A non-positive interval removes the time limit, so a message goes out on any call with
        // at least one new snapshot.
        long intervalMs = intervalSec <= 0 ? 0L : intervalSec * 1000L;
        int count = snapshotsSinceAnnounce.get();
        if (count <= 0) {
            return;
        }
        if (intervalMs > 0L && now - lastAnnounceMs < intervalMs) {
            return;
        }

        // Counter and timestamp reset only when a message is actually sent, so snapshots add up
        // across quiet calls.
        snapshotsSinceAnnounce.set(0);
        lastAnnounceMs = now;

        // Bytes to megabytes: 3145728 bytes prints as 3.00 MB.
        double mb = journal.approximateBytes() / (1024.0 * 1024.0);
        Component message = Component.literal(
                String.format(
                        "WTM auto-checkpoint: %d chunk(s) (window %dm, disk %.2f MB)",
                        count,
                        WtmConfig.WINDOW_MINUTES.getAsInt(),
                        mb));

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Debug players receive the debug lines instead, and players who hide save chat get
            // nothing.
            if (PlayerPrefs.debugMode(player)) {
                continue;
            }
            if (PlayerPrefs.hideSaveChat(player)) {
                continue;
            }
            player.sendSystemMessage(message);
        }
    }

    /**
     * Snapshots every loaded flagged chunk, ignoring the minimum gap and the watched filter, then
     * drops all flags, including those it could not save.
     */
    public void flushAll(MinecraftServer server) {
        // takeAmbientSnapshot removes entries from this set during the loop, which the concurrent
        // set's iterator tolerates.
        for (Key key : checkpointFlags) {
            ServerLevel level = server.getLevel(key.dimension());
            if (level == null) {
                continue;
            }
            ChunkPos pos = new ChunkPos(key.chunkLong());
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk != null) {
                takeAmbientSnapshot(server, level, chunk, pos, "flush");
            }
        }
        checkpointFlags.clear();
    }

    public void forceSnapshot(ServerLevel level, ChunkPos pos) {
        // Unlike the other paths this uses getChunk, which loads the chunk if needed rather than
        // returning only loaded ones.
        LevelChunk chunk = level.getChunk(pos.x, pos.z);
        if (chunk != null) {
            commitForcedStep(level, chunk, pos, "force");
        }
    }

    /**
     * Clears step state only; flags, per-chunk snapshot times and the auto-save counter remain, so
     * the next player action opens step #1.
     */
    public void resetSteps() {
        pendingStepBaseline.clear();
        lastPlayerActivityMs.set(0L);
        globalDebugStep.set(0);
        lastAmbientDebugMs = 0L;
    }

    private void preparePendingStepBaseline(ServerLevel level, ChunkPos pos) {
        long now = System.currentTimeMillis();
        long burstGapMs = WtmConfig.UNDO_BURST_GAP_SECONDS.getAsInt() * 1000L;
        long last = lastPlayerActivityMs.get();
        // Example with a 10 s burst gap: a player action 4 s ago means the change belongs to the
        // open step and needs no baseline.
        if (last != 0L && now - last < burstGapMs) {
            return;
        }

        Key key = new Key(level.dimension(), pos.toLong());
        // Keeps the earliest captured state when the chunk changes several times before the next
        // player step.
        if (pendingStepBaseline.containsKey(key)) {
            return;
        }

        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
        if (chunk == null) {
            return;
        }
        pendingStepBaseline.put(key, journal.captureChunkTag(level, chunk));
    }

    private void commitPlayerStep(ServerLevel level, ChunkPos pos, String reason) {
        long now = System.currentTimeMillis();
        long burstGapMs = WtmConfig.UNDO_BURST_GAP_SECONDS.getAsInt() * 1000L;
        long last = lastPlayerActivityMs.get();
        // Example with a 10 s gap: a last action 12 s ago opens a new step, 6 s ago extends the
        // current one; the first action always opens one.
        boolean newStep = last == 0L || now - last >= burstGapMs;
        Key key = new Key(level.dimension(), pos.toLong());

        // Updated before branching so every action, even inside a step, pushes back the start of
        // the next step.
        lastPlayerActivityMs.set(now);

        if (!newStep) {
            // Inside an open step the chunk's pending baseline is dropped without being journaled.
            pendingStepBaseline.remove(key);
            if (isAnyDebugMode(level.getServer())) {
                debugAnnouncePlayer(level.getServer(), level, pos, reason, false, Math.max(1, globalDebugStep.get()), 0L);
            }
            return;
        }

        // Prefers the baseline taken before this idle period's ambient changes, so the step keeps
        // the chunk as it was before them; otherwise the current state is journaled.
        CompoundTag pending = pendingStepBaseline.remove(key);
        if (pending != null) {
            journal.snapshotCaptured(level, pos, pending, true);
        } else {
            LevelChunk chunk = level.getChunk(pos.x, pos.z);
            if (chunk == null) {
                // Nothing is journaled here, although the activity time above is already updated.
                return;
            }
            journal.snapshotChunk(level, chunk, true);
        }
        lastSnapshotMs.put(key, now);
        snapshotsSinceAnnounce.incrementAndGet();

        int stepNo = globalDebugStep.incrementAndGet();
        MinecraftServer server = level.getServer();
        if (server != null) {
            // -1 marks no earlier activity and prints as n/a; otherwise whole seconds idle, e.g.
            // 12500 ms gives 12.
            long gapSec = last == 0L ? -1L : Math.max(0L, (now - last) / 1000L);
            debugAnnouncePlayer(server, level, pos, reason, true, stepNo, gapSec);
        }
    }

    /**
     * Always journals the chunk as a step snapshot; newStep only decides whether the step number
     * advances. It also refreshes the activity time and unflags the chunk, so tick does not save
     * it again straight after.
     */
    private void commitForcedStep(ServerLevel level, LevelChunk chunk, ChunkPos pos, String reason) {
        long now = System.currentTimeMillis();
        long last = lastPlayerActivityMs.get();
        long burstGapMs = WtmConfig.UNDO_BURST_GAP_SECONDS.getAsInt() * 1000L;
        boolean newStep = last == 0L || now - last >= burstGapMs;
        Key key = new Key(level.dimension(), pos.toLong());
        pendingStepBaseline.remove(key);
        journal.snapshotChunk(level, chunk, true);
        lastPlayerActivityMs.set(now);
        lastSnapshotMs.put(key, now);
        snapshotsSinceAnnounce.incrementAndGet();
        checkpointFlags.remove(key);

        int stepNo = newStep ? globalDebugStep.incrementAndGet() : Math.max(1, globalDebugStep.get());
        MinecraftServer server = level.getServer();
        if (server != null) {
            long gapSec = last == 0L ? -1L : Math.max(0L, (now - last) / 1000L);
            debugAnnouncePlayer(server, level, pos, reason, newStep, stepNo, gapSec);
        }
    }

    /**
     * Journals with false, unlike step snapshots, and drops any pending baseline, so a later
     * player step records the chunk from its current state instead.
     */
    private void takeAmbientSnapshot(
            MinecraftServer server,
            ServerLevel level,
            LevelChunk chunk,
            ChunkPos pos,
            String reason) {
        Key key = new Key(level.dimension(), pos.toLong());
        journal.snapshotChunk(level, chunk, false);
        pendingStepBaseline.remove(key);
        snapshotsSinceAnnounce.incrementAndGet();
        lastSnapshotMs.put(key, System.currentTimeMillis());
        checkpointFlags.remove(key);

        if (server != null && isAnyDebugMode(server)) {
            debugAnnounceAmbient(server, level, pos, reason);
        }
    }

    /**
     * True when at least one online player has debug mode on; a null server counts as none.
     */
    private static boolean isAnyDebugMode(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (PlayerPrefs.debugMode(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one line to debug players only: a new step shows its number and idle seconds against
     * the configured gap, a same-step action shows which step number comes next.
     */
    private void debugAnnouncePlayer(
            MinecraftServer server,
            ServerLevel level,
            ChunkPos pos,
            String reason,
            boolean newStep,
            int stepNo,
            long idleSec) {
        if (!isAnyDebugMode(server)) {
            return;
        }

        int gapCfg = WtmConfig.UNDO_BURST_GAP_SECONDS.getAsInt();
        String dimId = level.dimension().location().toString();
        Component line;
        if (newStep) {
            line = Component.literal(String.format(
                            "[WTM DEBUG] ★ NEW STEP #%d  (idle %ss ≥ %ss)  chunk %d,%d  %s",
                            stepNo,
                            idleSec < 0L ? "n/a" : Long.toString(idleSec),
                            gapCfg,
                            pos.x,
                            pos.z,
                            reason))
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        } else {
            line = Component.literal(String.format(
                            "[WTM DEBUG] same step #%d  chunk %d,%d  %s  — wait %ss idle for step #%d",
                            stepNo,
                            pos.x,
                            pos.z,
                            reason,
                            gapCfg,
                            stepNo + 1))
                    .withStyle(ChatFormatting.YELLOW);
        }

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (PlayerPrefs.debugMode(p)) {
                p.sendSystemMessage(line);
            }
        }
    }

    private void debugAnnounceAmbient(
            MinecraftServer server, ServerLevel level, ChunkPos pos, String reason) {
        long now = System.currentTimeMillis();
        // Allows at most one ambient line every 3 seconds across all chunks, so most ambient saves
        // print nothing.
        if (now - lastAmbientDebugMs < 3000L) {
            return;
        }
        lastAmbientDebugMs = now;

        int stepNo = globalDebugStep.get();
        int gapCfg = WtmConfig.UNDO_BURST_GAP_SECONDS.getAsInt();
        long last = lastPlayerActivityMs.get();
        long remain = 0L;
        if (last != 0L) {
            // Seconds left before an action would open a new step. Example: gap 10, last activity
            // 4500 ms ago gives 10 - 4 = 6.
            remain = Math.max(0L, gapCfg - (now - last) / 1000L);
        }

        // Before any step exists, the full configured gap is shown as the wait.
        String stepLabel = stepNo <= 0 ? "none yet" : "#" + stepNo;
        Component line = Component.literal(String.format(
                        "[WTM DEBUG] ambient save  chunk %d,%d  openStep=%s  nextStepIn≈%ss  (%s)",
                        pos.x, pos.z, stepLabel, stepNo <= 0 ? gapCfg : remain, reason))
                .withStyle(ChatFormatting.DARK_GRAY);

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (PlayerPrefs.debugMode(p)) {
                p.sendSystemMessage(line);
            }
        }
    }
}
