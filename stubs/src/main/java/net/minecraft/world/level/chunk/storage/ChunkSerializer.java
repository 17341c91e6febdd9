// Stand-in for the game's class, not the real one: writes a chunk's sections and block entities.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;

public class ChunkSerializer {
    /**
     * Unlike the game's serializer, this writes no data version, status, heightmaps, biomes or
     * light.
     */
    public static CompoundTag write(ServerLevel level, LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("zPos", chunk.getPos().z);
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.getSectionsCount(); i++) {
            PalettedContainer<BlockState> states = chunk.getSection(i).getStates();
            List<BlockState> palette = new ArrayList<>();
            // Each block gets a whole long for its palette index, where the game packs several
            // indices into each long; palette entries carry only Name, with no Properties.
            long[] data = new long[4096];
            for (int index = 0; index < data.length; index++) {
                BlockState state = states.get(index & 15, index >> 8, (index >> 4) & 15);
                if (!palette.contains(state)) {
                    palette.add(state);
                }
                data[index] = palette.indexOf(state);
            }
            ListTag paletteTag = new ListTag();
            for (BlockState state : palette) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Name", state.getBlock().getId());
                paletteTag.add(entry);
            }
            CompoundTag blockStates = new CompoundTag();
            blockStates.put("palette", paletteTag);
            if (palette.size() > 1) {
                blockStates.putLongArray("data", data);
            }
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) (chunk.getMinSection() + i));
            section.put("block_states", blockStates);
            sections.add(section);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("block_entities", blockEntities);
        return tag;
    }
}
