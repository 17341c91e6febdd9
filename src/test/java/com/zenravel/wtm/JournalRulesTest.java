/*
 * Writes hand-made snapshot files with chosen ages into chunk folders, then asks the journal which
 * file undo would pick, which chunks changed and what pruning leaves, checking each rule against
 * those ages. The later tests drive real breaks and places through Game.run and count files per
 * chunk. A snapshot file's name is its creation time in milliseconds, with .step.nbt.gz marking a
 * step anchor and .nbt.gz a plain snapshot.
 */
package com.zenravel.wtm;

import static com.zenravel.wtm.Game.files;
import static com.zenravel.wtm.Game.run;
import static com.zenravel.wtm.Game.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenravel.wtm.config.WtmConfig;
import com.zenravel.wtm.journal.WorldChangeHooks;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The journal's rules for choosing, pruning and taking snapshots. */
class JournalRulesTest {

    @BeforeEach
    void reset() {
        Game.reset();
    }

    /** Writes a journal file of the chunk, ageMs old, marked so that the file undo picks can be told. */
    private static Path snapshot(int chunkX, long ageMs, boolean step, String mark) throws IOException {
        Path dir = Files.createDirectories(Game.chunkDir(new ChunkPos(chunkX, 100)));
        // An age of 60_000 names the file 60 s before now, so the journal sees it as a minute old.
        Path file = dir.resolve((System.currentTimeMillis() - ageMs) + (step ? ".step.nbt.gz" : ".nbt.gz"));
        CompoundTag tag = new CompoundTag();
        tag.putString("mark", mark);
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            NbtIo.write(tag, out);
        }
        return file;
    }

    private static String undoTarget(int chunkX, int steps) {
        // Reads back the mark of the chosen file, or none when nothing is picked.
        return ZenraVel.journal().findSnapshotForUndo(Level.OVERWORLD, new ChunkPos(chunkX, 100), steps)
                .map(tag -> tag.getString("mark")).orElse("none");
    }

    @Test
    void stepAnchorsWinOverNewerPlainSnapshots() throws IOException {
        snapshot(100, 30_000, true, "step");
        snapshot(100, 10_000, false, "plain");
        // The step anchor 30 s old is chosen over the plain snapshot 10 s old.
        assertEquals("step", undoTarget(100, 1));
    }

    @Test
    void theGracePeriodAndTheWindowLimitTheChoice() throws IOException {
        snapshot(100, 60_000, true, "before");
        snapshot(100, 1_000, true, "in grace");
        // A lone step anchor 1 s old is passed over for the one 60 s old.
        assertEquals("before", undoTarget(100, 1));

        snapshot(101, 500, true, "newest");
        snapshot(101, 1_000, true, "second newest");
        // With two anchors 0.5 s apart, one step picks the older of the two, not the newest.
        assertEquals("second newest", undoTarget(101, 1));

        snapshot(102, 20 * 60_000, true, "expired");
        snapshot(102, 5 * 60_000, true, "in window");
        // The 20-minute file lies outside the window, so even two steps stop at the 5-minute one.
        assertEquals("in window", undoTarget(102, 2));

        snapshot(103, 20 * 60_000, true, "only expired");
        // When nothing lies inside the window, the expired file is still picked rather than none.
        assertEquals("only expired", undoTarget(103, 1));
    }

    @Test
    void burstsSplitByTheConfiguredGapAndStepsStopAtTheOldestBurst() throws IOException {
        snapshot(100, 100_000, true, "first");
        snapshot(100, 98_000, true, "first, later");
        snapshot(100, 60_000, true, "second");
        snapshot(100, 58_000, true, "second, later");
        // Each pair is 2 s apart and the pairs are 38 s apart, so the default gap splits them into
        // two bursts, and one step lands on the start of the newer burst.
        assertEquals("second", undoTarget(100, 1));
        assertEquals("first", undoTarget(100, 2));
        // Asking for more steps than there are bursts stops at the oldest burst.
        assertEquals("first", undoTarget(100, 5));
        set(WtmConfig.UNDO_BURST_GAP_SECONDS, 45);
        // A 45 s gap exceeds the 38 s between the pairs, so all four form one burst and one step
        // reaches first.
        assertEquals("first", undoTarget(100, 1));
    }

    @Test
    void pruningDropsExpiredFilesThenTheOldestOverTheDiskCap() throws IOException {
        Path expired = snapshot(100, 20 * 60_000, false, "expired");
        ZenraVel.journal().pruneExpired();
        ZenraVel.journal().awaitIo(5000L);
        // The 20-minute plain file is deleted and its chunk folder, left empty, goes with it.
        assertFalse(Files.exists(expired.getParent()));

        set(WtmConfig.MAX_DISK_MB, 64);
        Path[] big = {snapshot(101, 30_000, false, "a"), snapshot(101, 20_000, false, "b"), snapshot(101, 10_000, false, "c")};
        for (Path file : big) {
            try (RandomAccessFile sparse = new RandomAccessFile(file.toFile(), "rw")) {
                // Each file is made 30L << 20 = 31,457,280 bytes (30 MiB) long without writing
                // data, so the three total 90 MiB against the 64 MB cap.
                sparse.setLength(30L << 20);
            }
        }
        ZenraVel.journal().pruneExpired();
        ZenraVel.journal().awaitIo(5000L);
        assertFalse(Files.exists(big[0]));
        // Dropping only the oldest, a, brings the total to 60 MiB, under the cap, so b and c stay.
        assertTrue(Files.exists(big[1]) && Files.exists(big[2]));
    }

    @Test
    void keepOnlyLatestOrdersByNumberNotByString() throws IOException {
        Path dir = Files.createDirectories(Game.chunkDir(new ChunkPos(100, 100)));
        Files.createFile(dir.resolve("999.nbt.gz"));
        Files.createFile(dir.resolve("1000.nbt.gz"));
        ZenraVel.journal().keepOnlyLatest(Level.OVERWORLD, new ChunkPos(100, 100));
        // As strings "1000" sorts before "999"; what is kept is 1000, the larger number.
        assertEquals(List.of(dir.resolve("1000.nbt.gz")), Files.list(dir).toList());
    }

    @Test
    void changedChunksKeepToTheRadiusAndTheWindow() throws IOException {
        snapshot(100, 60_000, false, "near");
        snapshot(103, 60_000, false, "too far");
        snapshot(101, 20 * 60_000, false, "too old");
        // Chunk 103 is 3 chunks from the centre, past radius 2; the last argument, 15, shuts out
        // the 20-minute-old file and keeps the 1-minute-old one.
        assertEquals(List.of(new ChunkPos(100, 100)),
                ZenraVel.journal().findChangedChunksNear(Level.OVERWORLD, new ChunkPos(100, 100), 2, 15));
    }

    @Test
    void aBlacklistedDimensionIsNotJournaled() {
        set(WtmConfig.DIMENSION_BLACKLIST, List.of("minecraft:overworld"));
        run("break 3 63 11");
        assertEquals(0, files(new ChunkPos(0, 0)));
    }

    @Test
    void onlyWatchedChunksAreJournaledWhilePlayerWatchedOnly() {
        run("break 400 63 0");
        // Block x 400 lies in chunk 25, far from the player at 0 64 0, so with the default setting
        // no file is written; x 401 is in the same chunk.
        assertEquals(0, files(new ChunkPos(25, 0)));
        set(WtmConfig.PLAYER_WATCHED_ONLY, false);
        run("break 401 63 0");
        assertEquals(1, files(new ChunkPos(25, 0)));
    }

    @Test
    void journalingPausesWhileDiskSpaceIsLowAndResumesWhenItIsBack() {
        set(WtmConfig.FREE_DISK_WARN_MB, Integer.MAX_VALUE);
        run("break 3 63 13");
        assertEquals(0, files(new ChunkPos(0, 0)));
        assertTrue(ZenraVel.journal().isDiskFull());
        set(WtmConfig.FREE_DISK_WARN_MB, 64);
        run("/wtm checkpoint");
        // Once the threshold is back at 64 MB, journaling resumes and the checkpoint writes chunk
        // 0,0.
        assertEquals(1, files(new ChunkPos(0, 0)));
    }

    @Test
    void flaggedChunksWaitOutTheMinimumTimeBetweenSnapshots() {
        run("break 3 63 12");
        assertEquals(1, files(new ChunkPos(0, 0)));
        // The chunk stays flagged after its first snapshot; 2.1 s later one more tick writes the
        // second, so the minimum time in use is at most that.
        Game.sleep(2100);
        run();
        assertEquals(2, files(new ChunkPos(0, 0)));
    }

    @Test
    void aChangeReportedBeforeAPlaceMakesItUndoableUnlessSuppressed() {
        BlockPos pos = new BlockPos(40, 64, 40);
        ChunkPos chunk = new ChunkPos(pos);
        Game.onServer(() -> {
            WorldChangeHooks.suppress(true);
            // While suppressed, the report flags nothing: even after a tick no file is written.
            WorldChangeHooks.onBlockAboutToChange(Game.level(), pos, Blocks.STONE.defaultBlockState());
            WorldChangeHooks.suppress(false);
            return null;
        });
        run();
        assertEquals(0, files(chunk));

        Game.onServer(() -> {
            // This report comes before the place, so the snapshot undo uses holds the air that was
            // there and undo brings air back.
            WorldChangeHooks.onBlockAboutToChange(Game.level(), pos, Blocks.STONE.defaultBlockState());
            return null;
        });
        run("place 40 64 40 minecraft:stone");
        assertEquals(Blocks.STONE.defaultBlockState(), Game.block(40, 64, 40));
        run("/wtm undo");
        assertTrue(Game.block(40, 64, 40).isAir());
    }

    @Test
    void aChangeAlreadyJournaledIsNotUndoneWithTheNextPlace() {
        BlockPos earlier = new BlockPos(-24, 64, -24);
        Game.onServer(() -> {
            WorldChangeHooks.onBlockAboutToChange(Game.level(), earlier, Blocks.STONE.defaultBlockState());
            return Game.level().setBlock(earlier, Blocks.STONE.defaultBlockState(), 3);
        });
        run();
        // The first change in the chunk already produced one snapshot.
        assertEquals(1, files(new ChunkPos(earlier)));

        Game.onServer(() -> {
            WorldChangeHooks.onBlockAboutToChange(Game.level(), new BlockPos(-23, 64, -24), Blocks.STONE.defaultBlockState());
            return null;
        });
        run("place -23 64 -24 minecraft:stone", "/wtm undo");
        assertTrue(Game.block(-23, 64, -24).isAir());
        // Undo rewinds only the later change at -23; the stone at -24, journaled earlier, stays.
        assertEquals(Blocks.STONE.defaultBlockState(), Game.block(-24, 64, -24));
    }
}
