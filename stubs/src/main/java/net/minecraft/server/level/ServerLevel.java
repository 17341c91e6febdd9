// Stand-in for the game's class, not the real one: a level of the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(chunks);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public BlockPos getSharedSpawnPos() {
        // This is fixed here, where the game takes the spawn from the level's saved data.
        return new BlockPos(0, 64, 0);
    }

    public LevelEntityGetter<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isAlive());
        List<Entity> all = new ArrayList<>(entities);
        return () -> all;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities().getAll()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public boolean addFreshEntity(Entity entity) {
        // This always gives true here, where the game refuses an entity whose UUID is already
        // loaded.
        entities.add(entity);
        return true;
    }
}
