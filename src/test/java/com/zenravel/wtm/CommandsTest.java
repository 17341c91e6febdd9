/*
 * Drives the /wtm subcommands through Game.run, which types each line and returns everything
 * printed, and asserts on that text and on the journal folders. Lines with a leading slash come
 * from the player Dev and lines without it from the console, which is why the unslashed quiet is
 * refused. Each test starts from Game.reset.
 */
package com.zenravel.wtm;

import static com.zenravel.wtm.Game.run;
import static com.zenravel.wtm.Game.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenravel.wtm.config.WtmConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /wtm commands other than undo, and the first-join tip. */
class CommandsTest {

    @BeforeEach
    void reset() {
        Game.reset();
    }

    @Test
    void statusReportsTheJournalsChunkCountAndState() {
        run("break 3 63 3");
        // Waits for pending journal writes so the status line counts the snapshot the break just
        // made.
        ZenraVel.journal().awaitIo(5000L);
        String out = run("/wtm status");
        // Only chunk 0,0 holds a snapshot, since the break at 3 63 3 lies inside it.
        assertTrue(out.contains("enabled=true") && out.contains("chunks=1 diskFull=false undoBusy=false"), out);
    }

    @Test
    void checkpointSnapshotsTheChunksAroundTheSource() {
        set(WtmConfig.DEFAULT_RADIUS_CHUNKS, 1);
        // Radius 1 around the source's chunk is a 3×3 square: (2·1+1)² = 9.
        assertTrue(run("/wtm checkpoint").contains("Checkpoint saved for 9 chunk(s)"));
        ZenraVel.journal().awaitIo(5000L);
        assertEquals(9, ZenraVel.journal().countChunkFolders());
    }

    @Test
    void quietHidesTheAutoSaveLineForThatPlayerOnly() {
        set(WtmConfig.CHAT_AUTO_SAVE_SECONDS, 0);
        Game.join("Alex");
        assertTrue(run("/wtm quiet").contains("Auto-save chat lines are now hidden for you."));
        String out = run("break 3 63 5");
        assertTrue(out.contains("[chat to Alex] WTM auto-checkpoint: 1 chunk(s)"), out);
        assertFalse(out.contains("[chat to Dev] WTM auto-checkpoint"), out);

        assertTrue(run("/wtm quiet").contains("Auto-save chat lines are shown again."));
        run("wtm resetsteps");
        assertTrue(run("break 3 63 6").contains("[chat to Dev] WTM auto-checkpoint"));
        // Without the slash the command comes from the console, which has no player to toggle.
        assertTrue(run("wtm quiet").contains("[failure] Only players can toggle save chat"));
    }

    @Test
    void debugShowsEachNewStepUntilSwitchedOff() {
        assertTrue(run("/wtm debug").contains("WTM debug on: each step and save is shown. A new step starts after 5 s"));
        // The first break after debug is switched on opens step #1.
        assertTrue(run("break 3 63 7").contains("[WTM DEBUG] ★ NEW STEP #1"));
        assertTrue(run("/wtm debug").contains("WTM debug off."));
        assertFalse(run("break 4 63 7").contains("[WTM DEBUG]"));
    }

    @Test
    void resetStepsEmptiesTheJournalButNotWhileAnUndoRuns() throws Exception {
        run("break 3 63 8");
        assertEquals(1, Game.files(new ChunkPos(0, 0)));
        assertTrue(run("wtm resetsteps").contains("WTM journal cleared"));
        assertEquals(0, ZenraVel.journal().countChunkFolders());

        set(WtmConfig.CHUNKS_PER_TICK, 1);
        set(WtmConfig.DEFAULT_RADIUS_CHUNKS, 1);
        run("/wtm checkpoint");
        // GAME.run, unlike Game.run, lets no extra tick pass, and at 1 chunk per tick the 9 queued
        // chunks keep the undo busy while resetsteps is typed.
        Game.GAME.run("/wtm undo");
        assertTrue(run("/wtm resetsteps").contains("[failure] Cannot reset while undo is running"));
        // Ticks until the undo is done, so the next test's reset, which types resetsteps, is not
        // refused.
        while (ZenraVel.undoService().isBusy()) {
            run();
        }
    }

    @Test
    void helpOpensThePagedScreenOnThePlayersClientAndPrintsOnTheConsole() {
        String screen = run("/wtm help", "click Next", "click Next", "click Prev", "click Done");
        // No untranslated zenravel.* key may show through.
        assertFalse(screen.contains("zenravel."), screen);
        String[] pages = screen.split("\\[screen] World Time Machine\n");
        // Splitting on the screen title yields the text before the first render plus one piece per
        // render: opening, Next, Next and Prev make 4, so 5 pieces; Done adds the closed line but
        // no render.
        assertEquals(5, pages.length, screen);
        assertTrue(pages[1].contains("What it does") && pages[1].contains("[Prev] (inactive)   [Next]   [Done]"), pages[1]);
        assertTrue(pages[2].contains("after 5 s without") && pages[2].contains("[Prev]   [Next]   [Done]"), pages[2]);
        assertTrue(pages[3].contains("/wtm checkpoint — save the chunks") && pages[3].contains("[Next] (inactive)"), pages[3]);
        // Prev brought the screen back from page 3 to page 2 of 3, and Done's closed line ends
        // that last piece.
        assertTrue(pages[4].contains("Page 2 of 3") && pages[4].endsWith("[screen] closed\n"), pages[4]);

        String console = run("wtm help");
        assertFalse(console.contains("zenravel."), console);
        assertTrue(console.contains("[feedback] Built, waited 5 s, built again? /wtm undo 2"), console);
        // The number of pieces minus one is the number of [feedback] lines, 17 for the console
        // help.
        assertEquals(17, console.split("\\[feedback]").length - 1, console);
    }

    @Test
    void theFirstJoinTipIsSentOncePerPlayerAndNotInTheSelfTest() {
        // The tip went to Dev when the game started.
        assertTrue(Game.STARTUP.contains("[chat to Dev] World Time Machine is on"), Game.STARTUP);
        ServerPlayer steve = Game.join("Steve");
        System.setProperty("wtm.selftest", "true");
        // Posting the login event by hand fires what a real login fires, without joining the
        // player again.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(steve));
        // The empty lines let ticks pass so any tip would have been printed.
        assertFalse(run("", "").contains("[chat to Steve]"));
        System.clearProperty("wtm.selftest");
        // The login under the self-test property did not use up the one tip: the first login after
        // it gets the tip, the second gets none.
        for (int login = 1; login <= 2; login++) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(steve));
            assertEquals(login == 1, run("", "").contains("[chat to Steve] World Time Machine is on"));
        }
    }
}
