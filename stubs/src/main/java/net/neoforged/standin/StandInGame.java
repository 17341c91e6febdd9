// Stand-in for the game, not the real one: loads the mod as NeoForge would, opens a flat world and plays typed lines.
package net.neoforged.standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class StandInGame {
    public final MinecraftServer server;
    public final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CountDownLatch stopped = new CountDownLatch(1);

    public static void main(String[] args) throws Exception {
        // The game logs at info, whatever level the calling Maven set for its own log.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        StandInGame game = new StandInGame(Path.of("run", "world"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.server.isRunning() && (line = in.readLine()) != null) {
            try {
                game.run(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        game.stop();
    }

    /** Loads the mod, starts the server on the world folder, logs the player in and starts ticking. */
    public StandInGame(Path worldFolder) throws Exception {
        List<ModContainer> mods = loadMods();
        for (ModContainer mod : mods) {
            mod.getEventBus().post(new FMLCommonSetupEvent());
            mod.getEventBus().post(new RegisterPayloadHandlersEvent());
        }
        server = new MinecraftServer(worldFolder);
        for (ModContainer mod : mods) {
            IConfigSpec spec = mod.getConfig(ModConfig.Type.SERVER);
            Path file = worldFolder.resolve("serverconfig").resolve(mod.getModId() + "-server.toml");
            // When the file is absent the defaults simply stay; NeoForge would write a new file
            // holding the default values.
            if (spec != null && Files.isRegularFile(file)) {
                spec.load(file);
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.overworld();
        player = new ServerPlayer(overworld, "Dev");
        if (server.isRunning()) {
            player.moveTo(0.5, 64, 0.5, 0.0f, 0.0f);
            for (int x = -player.requestedViewDistance(); x <= player.requestedViewDistance(); x++) {
                for (int z = -player.requestedViewDistance(); z <= player.requestedViewDistance(); z++) {
                    overworld.getChunk(x, z);
                }
            }
            player.connection = new ServerGamePacketListenerImpl(player);
            overworld.addFreshEntity(player);
            server.getPlayerList().getPlayers().add(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
        Thread thread = new Thread(this::tickLoop, "Server thread");
        thread.start();
    }

    /** Constructs the @Mod classes beside META-INF/neoforge.mods.toml whose id is listed there and whose dist fits. */
    private static List<ModContainer> loadMods() throws Exception {
        ClassLoader loader = StandInGame.class.getClassLoader();
        Map<String, ModContainer> mods = new HashMap<>();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            for (String table : new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8).split("\\[\\[")) {
                Matcher modId = Pattern.compile("^mods]].*?modId\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(table);
                if (modId.find()) {
                    mods.put(modId.group(1), new ModContainer(modId.group(1), BusBuilder.builder().build()));
                }
            }
            Path root = Language.pathOf(toml.toURI()).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                    classes.add(Class.forName(name, false, loader));
                }
            }
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mods.containsKey(mod.value()) && Arrays.asList(mod.dist()).contains(FMLEnvironment.dist)) {
                    ModContainer container = mods.get(mod.value());
                    Constructor<?> constructor = type.getConstructors()[0];
                    constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
                            .map(p -> p == IEventBus.class ? container.getEventBus() : p == ModContainer.class ? container : FMLEnvironment.dist)
                            .toArray());
                }
            }
        }
        return new ArrayList<>(mods.values());
    }

    private void tickLoop() {
        try {
            long next = System.nanoTime();
            while (server.isRunning()) {
                server.runAllTasks();
                // Only the Post tick event is posted; the game also posts ServerTickEvent.Pre
                // before each tick.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                // Each tick is planned 50 ms after the previous one, giving 20 ticks a second as
                // in the game; a late tick gives a negative wait, so parkNanos returns at once and
                // the following ticks catch up.
                next += 50_000_000L;
                LockSupport.parkNanos(next - System.nanoTime());
            }
        } finally {
            server.halt(false);
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            stopped.countDown();
        }
    }

    /** Runs one typed line on the server thread and returns when it is done. */
    public void run(String line) throws Exception {
        if (!server.isRunning()) {
            throw new IllegalStateException("The server has stopped");
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                handle(line.trim());
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(60, TimeUnit.SECONDS);
    }

    /** Stops the server: ServerStoppingEvent, then the server thread ends. */
    public void stop() throws InterruptedException {
        server.halt(false);
        stopped.await();
    }

    private void handle(String line) throws CommandSyntaxException {
        String[] words = line.split(" +");
        ServerLevel level = (ServerLevel) player.level();
        switch (words[0]) {
            case "" -> {
            }
            case "stop" -> server.halt(false);
            case "break" -> {
                BlockPos pos = blockPos(words);
                // Both events are posted in one step with no digging time; the game posts
                // LeftClickBlock when the player starts hitting and BreakEvent when the block
                // actually breaks.
                if (!post(new PlayerInteractEvent.LeftClickBlock(player)).isCanceled()
                        && !post(new BlockEvent.BreakEvent(level, pos, player)).isCanceled()) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
            case "place" -> {
                BlockPos pos = blockPos(words);
                CompoundTag name = new CompoundTag();
                name.putString("Name", words[4]);
                // Only the Name tag is given, so the block takes its default properties, unlike a
                // player's placement, which can set facing and other properties from context.
                BlockState state = BlockState.CODEC.parse(NbtOps.INSTANCE, name).getOrThrow();
                level.setBlock(pos, state, 3);
                // The result is ignored, so cancelling the place event leaves the block placed,
                // whereas NeoForge restores the earlier block when the event is cancelled.
                post(new BlockEvent.EntityPlaceEvent(level, pos, player));
            }
            case "explode" -> {
                BlockPos center = blockPos(words);
                int power = Integer.parseInt(words[4]);
                Explosion explosion = new Explosion(new Vec3(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5), power);
                if (!post(new ExplosionEvent.Start(level, explosion)).isCanceled()) {
                    List<BlockPos> blown = new ArrayList<>();
                    // Unlike the game's ray-based explosion, every non-air block inside the sphere
                    // is removed whatever its resistance, and no entity is hurt; with power 2,
                    // offset (1,1,1) gives 3 ≤ 4 and goes, while (2,1,0) gives 5 and stays.
                    for (int x = -power; x <= power; x++) {
                        for (int y = -power; y <= power; y++) {
                            for (int z = -power; z <= power; z++) {
                                BlockPos pos = new BlockPos(center.getX() + x, center.getY() + y, center.getZ() + z);
                                if (x * x + y * y + z * z <= power * power && !level.getBlockState(pos).isAir()) {
                                    blown.add(pos);
                                }
                            }
                        }
                    }
                    post(new ExplosionEvent.Detonate(level, explosion, blown));
                    blown.forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
                }
            }
            case "block" -> System.out.println("[block] " + line.substring(6) + " is " + level.getBlockState(blockPos(words)));
            case "tp" -> player.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    player.getYRot(), player.getXRot());
            case "click" -> click(line.substring(6));
            default -> {
                boolean asPlayer = line.startsWith("/");
                CommandSourceStack source = asPlayer ? player.createCommandSourceStack() : server.createCommandSourceStack();
                try {
                    dispatcher.execute(asPlayer ? line.substring(1) : line, source);
                } catch (CommandSyntaxException e) {
                    source.sendFailure(Component.literal(e.getMessage()));
                }
            }
        }
    }

    private void click(String label) {
        Minecraft minecraft = Minecraft.getInstance();
        for (Button button : minecraft.screen == null ? List.<Button>of() : minecraft.screen.children()) {
            if (button.active && button.getMessage().getString().equals(label)) {
                button.onPress();
                if (minecraft.screen != null) {
                    minecraft.render();
                }
                return;
            }
        }
        System.out.println("[screen] no active button " + label);
    }

    private static <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    private static BlockPos blockPos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }
}
