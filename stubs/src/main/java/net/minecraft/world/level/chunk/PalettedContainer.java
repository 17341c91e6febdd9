// Stand-in for the game's class, not the real one: 16x16x16 values, one shared value until one differs.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.IdMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class PalettedContainer<T> {
    private final T initial;
    private Object[] values;

    public PalettedContainer(IdMap<T> registry, T initialValue, Strategy strategy) {
        this.initial = initialValue;
    }

    /** Index of a block in a section, as the game orders them: y, then z, then x. */
    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return values == null ? initial : (T) values[index(x, y, z)];
    }

    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (values == null && value != initial) {
            values = new Object[4096];
            Arrays.fill(values, initial);
        }
        if (values != null) {
            values[index(x, y, z)] = value;
        }
        return old;
    }

    /**
     * Reads {palette: [entries], data: [one palette index per block]}, data left out when the
     * palette has one entry, as ChunkSerializer writes it.
     */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <U> DataResult<PalettedContainer<T>> parse(DynamicOps<U> ops, U input) {
                try {
                    CompoundTag tag = (CompoundTag) input;
                    List<T> palette = new ArrayList<>();
                    for (Tag entry : tag.getList("palette", Tag.TAG_COMPOUND)) {
                        palette.add(codec.parse(ops, (U) entry).getOrThrow());
                    }
                    PalettedContainer<T> container = new PalettedContainer<>(registry, palette.get(0), strategy);
                    if (palette.size() > 1) {
                        long[] data = tag.getLongArray("data");
                        for (int i = 0; i < 4096; i++) {
                            container.getAndSet(i & 15, i >> 8, (i >> 4) & 15, palette.get((int) data[i]));
                        }
                    }
                    return DataResult.success(container);
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Bad block_states: " + e);
                }
            }
        };
    }

    public enum Strategy {
        SECTION_STATES
    }
}
