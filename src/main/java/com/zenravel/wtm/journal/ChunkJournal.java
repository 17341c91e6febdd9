/*
 * Keeps a rolling on-disk journal of gzipped NBT chunk snapshots under the world's
 * "zenravel" folder. There is one folder per dimension and per chunk, and each file is
 * named after its capture time in milliseconds. The snapshot methods check config, the dimension
 * blacklist and free space on the calling thread, then hand the serialized tag to a single daemon
 * IO thread. That thread writes the file, adds its size to approximateBytes and prunes by age and
 * size cap. findSnapshotForUndo, findChangedChunksNear, keepOnlyLatest and clearAll read the same
 * layout back, while awaitIo and shutdown let callers wait for queued writes.
 */
package com.zenravel.wtm.journal;

import com.zenravel.wtm.ZenraVel;
import com.zenravel.wtm.config.WtmConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

public class ChunkJournal {

    private final Path root;
    /**
     * A single thread runs writes and prunes one at a time in submission order, which is what lets
     * awaitIo wait on an empty task; being a daemon, it does not keep the JVM alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "wtm-journal-io");
        t.setDaemon(true);
        return t;
    });

    /**
     * Seeded from disk at construction and recomputed at every prune; writes and deletions adjust
     * it by measured file sizes in between.
     */
    private final AtomicLong approximateBytes = new AtomicLong();
    /**
     * Set and cleared by the free-space check in both snapshot methods, which write nothing while
     * it is set.
     */
    private volatile boolean diskFull;

    public ChunkJournal(MinecraftServer server) {
        this.root = server.getWorldPath(LevelResource.ROOT).resolve("zenravel");
        try {
            Files.createDirectories(root);
            // Counts every file under root, not only journal files, until the first prune replaces
            // the total.
            approximateBytes.set(computeDirectorySize(root));
        } catch (IOException e) {
            ZenraVel.LOGGER.error("Failed to create journal root {}", root, e);
        }
    }

    public Path getRoot() {
        return root;
    }

    public boolean isDiskFull() {
        return diskFull;
    }

    public long approximateBytes() {
        return approximateBytes.get();
    }

    /**
     * A chunk folder is any directory whose name starts with "c."; SKIP_SUBTREE stops descent into
     * it, and a missing root or IO error yields 0.
     */
    public int countChunkFolders() {
        try {
            if (!Files.isDirectory(root)) {
                return 0;
            }
            int[] count = {0};
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    String name = dir.getFileName().toString();
                    if (name.startsWith("c.")) {
                        count[0]++;
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            return count[0];
        } catch (IOException e) {
            return 0;
        }
    }

    public void snapshotChunk(ServerLevel level, LevelChunk chunk) {
        snapshotChunk(level, chunk, false);
    }

    /**
     * A step anchor gets ".step." in its file name, and findSnapshotForUndo prefers such files
     * over plain snapshots.
     */
    public void snapshotChunk(ServerLevel level, LevelChunk chunk, boolean stepAnchor) {
        if (!WtmConfig.ENABLED.getAsBoolean()) {
            return;
        }

        ResourceKey<Level> dim = level.dimension();
        if (isBlacklisted(dim)) {
            return;
        }

        // getFreeSpace reports bytes, so 5 GiB free becomes 5120 here before the comparison with
        // the configured megabyte threshold.
        long freeMb = root.toFile().getFreeSpace() / (1024 * 1024);
        if (freeMb < WtmConfig.FREE_DISK_WARN_MB.getAsInt()) {
            if (!diskFull) {
                ZenraVel.LOGGER.warn("WTM pausing journal: only {} MB free disk", freeMb);
            }
            diskFull = true;
            return;
        }
        diskFull = false;

        ChunkPos pos = chunk.getPos();
        // Serialization runs on the calling thread, so the tag reflects the chunk at this moment;
        // only the file write is deferred.
        CompoundTag tag = captureChunkTag(level, chunk);

        writeSnapshotAsync(dim, pos, tag, stepAnchor);
    }

    public void snapshotCaptured(ServerLevel level, ChunkPos pos, CompoundTag tag, boolean stepAnchor) {
        if (!WtmConfig.ENABLED.getAsBoolean() || tag == null) {
            return;
        }

        ResourceKey<Level> dim = level.dimension();
        if (isBlacklisted(dim)) {
            return;
        }

        long freeMb = root.toFile().getFreeSpace() / (1024 * 1024);
        if (freeMb < WtmConfig.FREE_DISK_WARN_MB.getAsInt()) {
            diskFull = true;
            return;
        }
        diskFull = false;

        // The IO thread gets a copy, so the caller may keep changing its own tag after this
        // returns.
        writeSnapshotAsync(dim, pos, tag.copy(), stepAnchor);
    }

    public CompoundTag captureChunkTag(ServerLevel level, LevelChunk chunk) {
        CompoundTag tag = ChunkSerializer.write(level, chunk);
        captureEntities(level, chunk.getPos(), tag);
        return tag;
    }

    private void writeSnapshotAsync(ResourceKey<Level> dim, ChunkPos pos, CompoundTag tag, boolean stepAnchor) {
        // The timestamp is taken when the write is queued, not when it runs, and becomes the file
        // name, e.g. "123456.step.nbt.gz"; two snapshots of one kind in the same millisecond map
        // to the same path.
        long timestamp = System.currentTimeMillis();
        String name = stepAnchor ? timestamp + ".step.nbt.gz" : timestamp + ".nbt.gz";
        Path target = chunkDir(dim, pos).resolve(name);
        io.execute(() -> {
            try {
                Files.createDirectories(target.getParent());
                try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(target))))) {
                    NbtIo.write(tag, out);
                }
                // Measured after the stream is closed, so this is the compressed size on disk.
                long size = Files.size(target);
                approximateBytes.addAndGet(size);
                // Pruning after every write keeps age and size limits enforced as the journal
                // grows.
                pruneIfNeeded();
            } catch (Exception e) {
                ZenraVel.LOGGER.error("Failed to journal chunk {} in {}", pos, dim.location(), e);
            }
        });
    }

    /**
     * Collects every entity that is neither a player nor TNT and whose chunk position equals pos,
     * from both the full entity list and a box query, then keeps one entry per UUID.
     */
    private static void captureEntities(ServerLevel level, ChunkPos pos, CompoundTag tag) {
        ListTag entities = new ListTag();
        // The box spans the whole chunk column, with each maximum pushed out by one block.
        AABB box = new AABB(
                pos.getMinBlockX(),
                level.getMinBuildHeight(),
                pos.getMinBlockZ(),
                pos.getMaxBlockX() + 1,
                level.getMaxBuildHeight() + 1,
                pos.getMaxBlockZ() + 1);
        for (Entity entity : level.getEntities().getAll()) {
            captureOne(entities, entity, pos);
        }
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof Player))) {
            captureOne(entities, entity, pos);
        }

        ListTag deduped = new ListTag();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag et = entities.getCompound(i);
            // An entity without a UUID is keyed by its list index, so it is always kept.
            String id = et.hasUUID("UUID") ? et.getUUID("UUID").toString() : "i" + i;
            if (seen.add(id)) {
                deduped.add(et);
            }
        }
        tag.put("entities", deduped);
    }

    private static void captureOne(ListTag entities, Entity entity, ChunkPos pos) {
        if (entity instanceof Player) {
            return;
        }
        // TNT and TNT minecarts are never stored, so restoring a snapshot does not bring them
        // back.
        if (entity.getType() == EntityType.TNT || entity.getType() == EntityType.TNT_MINECART) {
            return;
        }
        // Membership is decided by the entity's own chunk position, not by the box.
        if (entity.chunkPosition().x == pos.x && entity.chunkPosition().z == pos.z) {
            CompoundTag entityTag = new CompoundTag();
            // Entities whose save returns false are left out.
            if (entity.save(entityTag)) {
                entities.add(entityTag);
            }
        }
    }

    /**
     * Sorting uses the numeric timestamp prefix, so "999.nbt.gz" orders before "1000.nbt.gz" even
     * though string order would reverse them.
     */
    public void keepOnlyLatest(ResourceKey<Level> dim, ChunkPos pos) {
        Path dir = chunkDir(dim, pos);
        if (!Files.isDirectory(dir)) {
            return;
        }
        try {
            List<Path> files;
            try (Stream<Path> listing = Files.list(dir)) {
                files = listing
                        .filter(p -> p.getFileName().toString().endsWith(".nbt.gz"))
                        .sorted(Comparator.comparingLong(this::timestampOf))
                        .toList();
            }
            if (files.size() <= 1) {
                return;
            }
            // Delete everything except the newest file (files are sorted oldest→newest).
            for (int i = 0; i < files.size() - 1; i++) {
                Path file = files.get(i);
                try {
                    long size = Files.size(file);
                    Files.deleteIfExists(file);
                    // The counter is lowered only after the delete call returns, by the size
                    // measured just before it.
                    approximateBytes.addAndGet(-size);
                } catch (IOException e) {
                    ZenraVel.LOGGER.warn("Failed trimming {}", file, e);
                }
            }
        } catch (IOException e) {
            ZenraVel.LOGGER.warn("Failed listing journal for trim {} {}", dim.location(), pos, e);
        }
    }

    /**
     * The empty task sits behind all pending work, so waiting on its future waits for everything
     * queued earlier, for at least 1 ms; a timeout or interruption is only logged.
     */
    public void awaitIo(long timeoutMs) {
        try {
            io.submit(() -> { }).get(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            ZenraVel.LOGGER.warn("WTM journal IO wait interrupted/timed out: {}", e.toString());
        }
    }

    public Optional<CompoundTag> findSnapshotForUndo(ResourceKey<Level> dim, ChunkPos pos, int burstSteps) {
        long now = System.currentTimeMillis();
        // Snapshots from the last two seconds are left out, so the capture of the current edit
        // is not picked as the undo target.
        long graceMs = 2000L;
        long newestAllowed = now - graceMs;
        long oldestAllowed = now - (WtmConfig.WINDOW_MINUTES.getAsInt() * 60_000L);
        // A configured gap of 3 seconds becomes 3000 ms between consecutive files of one burst.
        long burstGapMs = WtmConfig.UNDO_BURST_GAP_SECONDS.getAsInt() * 1000L;
        return findSnapshotForUndo(dim, pos, oldestAllowed, newestAllowed, burstGapMs, Math.max(1, burstSteps));
    }

    private Optional<CompoundTag> findSnapshotForUndo(
            ResourceKey<Level> dim,
            ChunkPos pos,
            long oldestAllowedEpochMs,
            long newestAllowedEpochMs,
            long burstGapMs,
            int burstSteps) {
        Path dir = chunkDir(dim, pos);
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }
        try {
            List<Path> all;
            try (Stream<Path> listing = Files.list(dir)) {
                all = listing
                        .filter(p -> p.getFileName().toString().endsWith(".nbt.gz"))
                        .sorted(Comparator.comparingLong(this::timestampOf))
                        .toList();
            }
            if (all.isEmpty()) {
                return Optional.empty();
            }

            // Prefer step anchors; fall back to any journal file when there are none.
            List<Path> stepFiles = all.stream().filter(this::isStepAnchor).toList();
            // As soon as one step anchor exists, plain snapshots are ignored entirely.
            List<Path> files = !stepFiles.isEmpty() ? stepFiles : all;

            // Only files older than the grace cutoff qualify. Those inside the configured window
            // are preferred; if none exist, any older file is used.
            List<Path> inWindow = new ArrayList<>();
            List<Path> beforeGrace = new ArrayList<>();
            for (Path file : files) {
                long ts = timestampOf(file);
                if (ts > newestAllowedEpochMs) {
                    continue;
                }
                beforeGrace.add(file);
                if (ts >= oldestAllowedEpochMs) {
                    inWindow.add(file);
                }
            }
            // For example, if every file is older than the window, beforeGrace still supplies a
            // target.
            List<Path> pool = !inWindow.isEmpty() ? inWindow : beforeGrace;

            if (pool.isEmpty()) {
                // Every file falls inside the grace period: take the second-newest, or the only one.
                Path chosen = files.size() >= 2 ? files.get(files.size() - 2) : files.get(files.size() - 1);
                return Optional.of(readGzipNbt(chosen));
            }

            // Go back burstSteps bursts from the newest and restore the start of that burst.
            Path chosen = startOfBurst(pool, burstGapMs, burstSteps);
            return Optional.of(readGzipNbt(chosen));
        } catch (Exception e) {
            ZenraVel.LOGGER.error("Failed reading snapshot for {} {}", dim.location(), pos, e);
            return Optional.empty();
        }
    }

    private boolean isStepAnchor(Path file) {
        return file.getFileName().toString().contains(".step.");
    }

    /**
     * Splits an ascending timeline into "bursts" — runs of files whose consecutive gaps are at most
     * {@code burstGapMs} — and returns the first file of the burst lying {@code maxSteps} bursts
     * back from the newest (or of the oldest burst if there are fewer).
     */
    private Path startOfBurst(List<Path> sortedAscending, long burstGapMs, int maxSteps) {
        List<Integer> burstStarts = new ArrayList<>();
        burstStarts.add(0);
        for (int i = 1; i < sortedAscending.size(); i++) {
            long newer = timestampOf(sortedAscending.get(i));
            long older = timestampOf(sortedAscending.get(i - 1));
            if (newer - older > burstGapMs) {
                burstStarts.add(i);
            }
        }
        int index = Math.max(0, burstStarts.size() - Math.max(1, maxSteps));
        return sortedAscending.get(burstStarts.get(index));
    }

    /**
     * Distance is Chebyshev in chunks, so maxRadius 2 covers a 5x5 square. A chunk qualifies when
     * any file timestamp falls in the last minutes.
     */
    public List<ChunkPos> findChangedChunksNear(ResourceKey<Level> dim, ChunkPos origin, int maxRadius, int minutes) {
        List<ChunkPos> result = new ArrayList<>();
        Path dimRoot = root.resolve(dimFolderName(dim));
        if (!Files.isDirectory(dimRoot)) {
            return result;
        }
        long now = System.currentTimeMillis();
        long oldest = now - (minutes * 60_000L);
        try (Stream<Path> dirs = Files.list(dimRoot)) {
            dirs.filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().startsWith("c."))
                    .forEach(dir -> {
                        // Folders whose names don't parse as coordinates are skipped.
                        ChunkPos pos = parseChunkDir(dir.getFileName().toString());
                        if (pos == null) {
                            return;
                        }
                        int dist = Math.max(Math.abs(pos.x - origin.x), Math.abs(pos.z - origin.z));
                        if (dist > maxRadius) {
                            return;
                        }
                        if (hasActivityBetween(dir, oldest, now)) {
                            result.add(pos);
                        }
                    });
        } catch (IOException e) {
            ZenraVel.LOGGER.warn("Failed scanning journal for changed chunks", e);
        }
        return result;
    }

    private boolean hasActivityBetween(Path chunkDir, long oldestInclusive, long newestInclusive) {
        try (Stream<Path> files = Files.list(chunkDir)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".nbt.gz"))
                    .mapToLong(this::timestampOf)
                    .anyMatch(ts -> ts >= oldestInclusive && ts <= newestInclusive);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Expects exactly "c.<x>.<z>"; a minus sign is not a dot, so "c.-3.12" parses to (-3, 12).
     */
    private static ChunkPos parseChunkDir(String name) {
        if (!name.startsWith("c.")) {
            return null;
        }
        String[] parts = name.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new ChunkPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String dimFolderName(ResourceKey<Level> dim) {
        // A key such as "minecraft:the_nether" becomes "minecraft_the_nether", a single path
        // segment.
        return dim.location().toString().replace(':', '_').replace('/', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * Deletes every file and subfolder but keeps root itself. It runs on the calling thread rather
     * than through the IO queue.
     */
    public void clearAll() {
        try {
            if (!Files.isDirectory(root)) {
                return;
            }
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if (!dir.equals(root)) {
                        Files.deleteIfExists(dir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            approximateBytes.set(0L);
        } catch (IOException e) {
            ZenraVel.LOGGER.warn("Failed clearing journal", e);
        }
    }

    public void pruneExpired() {
        // Queued on the IO thread, so it runs after any writes already pending.
        io.execute(this::pruneIfNeeded);
    }

    /**
     * Pending tasks get up to 10 seconds to finish before the thread is interrupted.
     */
    public void shutdown() {
        io.shutdown();
        try {
            if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
                io.shutdownNow();
            }
        } catch (InterruptedException e) {
            io.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first pass walks files oldest first and deletes each one that is expired or found while
     * the total exceeds the cap. The second pass deletes the oldest survivors until the total
     * fits.
     */
    private void pruneIfNeeded() {
        long windowMs = WtmConfig.WINDOW_MINUTES.getAsInt() * 60_000L;
        long cutoff = System.currentTimeMillis() - windowMs;
        // The long multiplier avoids int overflow: 512 MB becomes 536870912 bytes.
        long maxBytes = WtmConfig.MAX_DISK_MB.getAsInt() * 1024L * 1024L;
        List<Path> all = new ArrayList<>();
        try {
            if (!Files.isDirectory(root)) {
                return;
            }
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (file.getFileName().toString().endsWith(".nbt.gz")) {
                        all.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            all.sort(Comparator.comparingLong(this::timestampOf));
            long bytes = 0L;
            for (Path file : all) {
                try {
                    bytes += Files.size(file);
                } catch (IOException ignored) {
                }
            }
            // From here the counter covers only journal files, dropping any other bytes under
            // root.
            approximateBytes.set(bytes);

            for (Path file : new ArrayList<>(all)) {
                long ts = timestampOf(file);
                boolean expired = ts < cutoff;
                // The cap is re-read on every iteration, so deletions of unexpired files stop once
                // the total fits.
                boolean overCap = approximateBytes.get() > maxBytes;
                if (!expired && !overCap) {
                    continue;
                }
                try {
                    long size = Files.size(file);
                    Files.deleteIfExists(file);
                    approximateBytes.addAndGet(-size);
                    // Removed from the list so the second pass does not revisit a deleted file.
                    all.remove(file);
                    // Removes the chunk folder once its last file is gone; dimension folders are
                    // left in place.
                    deleteIfEmpty(file.getParent());
                } catch (IOException e) {
                    ZenraVel.LOGGER.warn("Failed pruning {}", file, e);
                }
            }

            all.sort(Comparator.comparingLong(this::timestampOf));
            for (Path file : all) {
                if (approximateBytes.get() <= maxBytes) {
                    break;
                }
                try {
                    long size = Files.size(file);
                    Files.deleteIfExists(file);
                    approximateBytes.addAndGet(-size);
                    deleteIfEmpty(file.getParent());
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            ZenraVel.LOGGER.error("Journal prune failed", e);
        }
    }

    private Path chunkDir(ResourceKey<Level> dim, ChunkPos pos) {
        return root.resolve(dimFolderName(dim)).resolve("c." + pos.x + "." + pos.z);
    }

    private boolean isBlacklisted(ResourceKey<Level> dim) {
        String id = dim.location().toString();
        for (String entry : WtmConfig.DIMENSION_BLACKLIST.get()) {
            if (id.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the digits before the first dot, so "123.step.nbt.gz" gives 123. A missing or leading
     * dot or a non-numeric prefix gives 0, which sorts first and counts as expired when pruning.
     */
    private long timestampOf(Path file) {
        String name = file.getFileName().toString();
        int dot = name.indexOf('.');
        if (dot <= 0) {
            return 0L;
        }
        try {
            return Long.parseLong(name.substring(0, dot));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static CompoundTag readGzipNbt(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file))))) {
            // An unlimited heap accounter places no size limit on the tag read back.
            return NbtIo.read(in, NbtAccounter.unlimitedHeap());
        }
    }

    private static void deleteIfEmpty(Path dir) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // findAny checks for one entry without listing the whole folder.
            if (stream.findAny().isEmpty()) {
                Files.deleteIfExists(dir);
            }
        }
    }

    private static long computeDirectorySize(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return 0L;
        }
        long[] total = {0L};
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Uses the size attribute already supplied by the walk, with no extra call per
                // file.
                total[0] += attrs.size();
                return FileVisitResult.CONTINUE;
            }
        });
        return total[0];
    }
}
