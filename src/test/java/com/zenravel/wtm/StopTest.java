/*
 * Breaks once so chunk 0,0 has a file, keeps the journal instance and its root before stopping,
 * then checks both after the stop.
 */
package com.zenravel.wtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenravel.wtm.journal.ChunkJournal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** Server stop: the journal is shut down and, with clearJournalOnExit, emptied. */
class StopTest {

    @Test
    void stoppingShutsTheJournalDownAndEmptiesIt() throws Exception {
        Game.run("break 3 63 3");
        assertEquals(1, Game.files(new ChunkPos(0, 0)));
        ChunkJournal journal = ZenraVel.journal();
        Path root = journal.getRoot();

        Game.GAME.stop();

        assertNull(ZenraVel.journal());
        // The journal's executor refuses new work once shut down, so pruneExpired throws.
        assertThrows(RejectedExecutionException.class, journal::pruneExpired);
        assertTrue(Files.isDirectory(root));
        // Clearing leaves the root folder in place but empty.
        assertEquals(0, Files.list(root).count());
        assertTrue(Game.printed().contains("WTM journal cleared on world exit"));
    }
}
