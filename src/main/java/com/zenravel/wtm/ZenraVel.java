/*
 * Mod entry point that wires the network, a server config, command registration and server
 * lifecycle listeners. On server start it builds one ChunkJournal and hands it to a new
 * DirtyChunkTracker and UndoService, then prunes expired journal entries. Each post-tick drives
 * the undo service and, while the ENABLED config is on, the tracker. On stop it flushes the
 * tracker, shuts the journal down, optionally clears it, then nulls all three, so the static
 * accessors return null whenever no server is running.
 */
package com.zenravel.wtm;

import com.mojang.logging.LogUtils;
import com.zenravel.wtm.command.WtmCommands;
import com.zenravel.wtm.config.WtmConfig;
import com.zenravel.wtm.intro.FirstJoinIntro;
import com.zenravel.wtm.journal.ChunkJournal;
import com.zenravel.wtm.journal.DirtyChunkTracker;
import com.zenravel.wtm.journal.JournalEvents;
import com.zenravel.wtm.network.WtmNetwork;
import com.zenravel.wtm.restore.UndoService;
import com.zenravel.wtm.test.WtmSelfTest;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(ZenraVel.MOD_ID)
public class ZenraVel {
    public static final String MOD_ID = "zenravel";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Per-server state shared through the static accessors; set only in onServerStarting and reset
     * to null in onServerStopping.
     */
    private static ChunkJournal journal;
    private static DirtyChunkTracker dirtyTracker;
    private static UndoService undoService;

    public ZenraVel(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(WtmNetwork::register);

        modContainer.registerConfig(ModConfig.Type.SERVER, WtmConfig.SPEC);

        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);

        // JournalEvents is registered as an instance so its instance handlers receive events,
        // while WtmSelfTest and FirstJoinIntro are registered by class, which on this bus binds
        // only their static handlers.
        NeoForge.EVENT_BUS.register(new JournalEvents());

        NeoForge.EVENT_BUS.register(WtmSelfTest.class);

        NeoForge.EVENT_BUS.register(FirstJoinIntro.class);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("World Time Machine initialized — continuous chunk undo ready");
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        WtmCommands.register(event.getDispatcher());
    }

    private void onServerStarting(ServerStartingEvent event) {
        // The journal is created first because both the tracker and the undo service take it in
        // their constructors.
        journal = new ChunkJournal(event.getServer());
        dirtyTracker = new DirtyChunkTracker(journal);
        undoService = new UndoService(journal);

        // Pruning runs once here, before the first server tick can reach the tracker or undo
        // service.
        journal.pruneExpired();
        LOGGER.info("WTM journal root: {}", journal.getRoot());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        if (journal != null) {
            if (dirtyTracker != null) {
                // The tracker is flushed before journal.shutdown() so whatever it still holds is
                // handed to the journal before that shutdown.
                dirtyTracker.flushAll(event.getServer());
            }
            journal.shutdown();
            // Clearing happens after shutdown and only when the CLEAR_JOURNAL_ON_EXIT config is
            // true.
            if (WtmConfig.CLEAR_JOURNAL_ON_EXIT.getAsBoolean()) {
                journal.clearAll();
                LOGGER.info("WTM journal cleared on world exit ({})", journal.getRoot());
            }
        }
        // Nulling the fields makes onServerTick and the accessors treat the server as gone until
        // the next start.
        dirtyTracker = null;
        undoService = null;
        journal = null;
    }

    private void onServerTick(ServerTickEvent.Post event) {
        // The undo service ticks regardless of the ENABLED config and before the tracker in the
        // same tick; only dirty tracking is gated by ENABLED.
        if (undoService != null) {
            undoService.tick(event.getServer());
        }
        if (dirtyTracker != null && WtmConfig.ENABLED.getAsBoolean()) {
            dirtyTracker.tick(event.getServer());
        }
    }

    /**
     * Returns null before the first server start and after a stop; callers must check.
     */
    public static ChunkJournal journal() {
        return journal;
    }

    public static DirtyChunkTracker dirtyTracker() {
        return dirtyTracker;
    }

    public static UndoService undoService() {
        return undoService;
    }
}
