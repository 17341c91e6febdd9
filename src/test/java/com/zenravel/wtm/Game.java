/*
 * Starts one game server in a temporary world on first use of this class and copies everything
 * written to System.out and System.err into a buffer that printed() hands out and empties. Tests
 * drive the game through run, which types lines and returns what they printed, and through
 * onServer, which runs work on the server thread and waits for it. set remembers each config value
 * it changes so that reset can restore it before flushing flagged chunks, clearing the journal and
 * moving the player back.
 */
package com.zenravel.wtm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.standin.StandInGame;

/** The stand-in game, started once per test JVM on a fresh world, and what it printed. */
public final class Game {
    /**
     * Written by whichever thread prints and read by the test thread; every access locks on it.
     */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    /**
     * Holds the value each config key had before its first change in a test, so reset restores
     * that even when set was called twice.
     */
    private static final Map<ModConfigSpec.ConfigValue<Object>, Object> CHANGED = new HashMap<>();
    public static final Path WORLD;
    public static final StandInGame GAME;
    /** What was printed until the player had logged in. */
    public static final String STARTUP;

    static {
        // The server thread prints while this class is still being initialised: no static field is read here.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = PRINTED;
        PrintStream tee = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (buffer) {
                    buffer.write(b);
                }
                // The byte also goes to the real output, outside the lock.
                out.write(b);
            }
        }, true);
        // Both streams go through the same tee, so error output lands in the same buffer in print
        // order.
        System.setOut(tee);
        System.setErr(tee);
        try {
            WORLD = Files.createTempDirectory("wtm-world");
            GAME = new StandInGame(WORLD);
            // When the server has already stopped during startup, as the self-test makes it do, no
            // line can be run and only the buffer is taken.
            STARTUP = GAME.server.isRunning() ? run("", "") : printed();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {
    }

    /**
     * Reading and resetting under one lock means no byte is lost or returned twice.
     */
    public static String printed() {
        synchronized (PRINTED) {
            String text = PRINTED.toString();
            PRINTED.reset();
            return text;
        }
    }

    /** Runs the typed lines one by one, lets one more tick pass and returns what was printed. */
    public static String run(String... lines) {
        // Drops earlier output so the result holds only what these lines printed.
        printed();
        try {
            for (String line : lines) {
                GAME.run(line);
            }
            GAME.run("");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return printed();
    }

    public static <T> T onServer(Supplier<T> work) {
        CompletableFuture<T> done = new CompletableFuture<>();
        GAME.server.execute(() -> {
            try {
                done.complete(work.get());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // join rethrows a failure of the work wrapped in a CompletionException, and after 20 s
        // fails with a timeout instead of hanging.
        return done.orTimeout(20, TimeUnit.SECONDS).join();
    }

    public static ServerLevel level() {
        return GAME.server.overworld();
    }

    public static BlockState block(int x, int y, int z) {
        return onServer(() -> level().getBlockState(new BlockPos(x, y, z)));
    }

    /** Logs a new player in at 0 64 0 as the game does. */
    public static ServerPlayer join(String name) {
        return onServer(() -> {
            ServerPlayer player = new ServerPlayer(level(), name);
            player.moveTo(0.5, 64, 0.5, 0.0f, 0.0f);
            player.connection = new ServerGamePacketListenerImpl(player);
            level().addFreshEntity(player);
            // Being in the player list lets the player receive chat lines such as the auto-save
            // line.
            GAME.server.getPlayerList().getPlayers().add(player);
            return player;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> void set(ModConfigSpec.ConfigValue<T> value, T setting) {
        // putIfAbsent keeps the value from before the first change.
        CHANGED.putIfAbsent((ModConfigSpec.ConfigValue<Object>) value, value.get());
        value.set(setting);
    }

    /** Puts the config back, snapshots what is still flagged, empties the journal and puts the player at 0 64 0. */
    public static void reset() {
        // Config goes back first so the flush and the clear below run under the restored settings.
        CHANGED.forEach(ModConfigSpec.ConfigValue::set);
        CHANGED.clear();
        onServer(() -> {
            // Chunks still flagged by the last test are snapshotted now, before resetsteps clears
            // the journal, rather than during the next test.
            ZenraVel.dirtyTracker().flushAll(GAME.server);
            return null;
        });
        run("wtm resetsteps", "tp 0.5 64 0.5");
    }

    /** Journal files of an overworld chunk. */
    public static long files(ChunkPos pos) {
        ZenraVel.journal().awaitIo(5000L);
        Path dir = chunkDir(pos);
        // A chunk never journaled has no folder and counts 0.
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path chunkDir(ChunkPos pos) {
        // Chunk (0, 0) maps to WORLD/zenravel/minecraft_overworld/c.0.0.
        return WORLD.resolve("zenravel/minecraft_overworld/c." + pos.x + "." + pos.z);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
