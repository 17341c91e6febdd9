/*
 * With clearing on exit off and 600 s between snapshots, a second file in chunk 0,0 after stopping
 * can only come from the stop snapshotting the still-flagged chunk.
 */
package com.zenravel.wtm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenravel.wtm.config.WtmConfig;

import java.nio.file.Files;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** Server stop without clearJournalOnExit: the chunks still flagged are snapshotted first. */
class StopKeepingTheJournalTest {

    @Test
    void stoppingSnapshotsWhatIsStillFlaggedAndKeepsTheJournal() throws Exception {
        Game.set(WtmConfig.CLEAR_JOURNAL_ON_EXIT, false);
        Game.set(WtmConfig.MIN_SECONDS_BETWEEN_SNAPSHOTS, 600);
        Game.run("break 3 63 3");
        assertEquals(1, Game.files(new ChunkPos(0, 0)));

        Game.GAME.stop();

        // One file from the break, one from the stop.
        assertEquals(2, Files.list(Game.chunkDir(new ChunkPos(0, 0))).count());
    }
}
