// Stand-in for the game's class, not the real one: the chunks of a level that are loaded.
package net.minecraft.server.level;

import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final Map<Long, LevelChunk> loaded;

    ServerChunkCache(Map<Long, LevelChunk> loaded) {
        this.loaded = loaded;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }
}
