// Stand-in for the game's class, not the real one: the few entity types of the stand-in, by id.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Only these few types can be read back from a tag here, where the game knows every registered
     * type.
     */
    private static final Map<String, EntityType<?>> BY_ID = new HashMap<>();

    public static final EntityType<Entity> PIG = new EntityType<>("minecraft:pig", Entity::new);
    public static final EntityType<PrimedTnt> TNT = new EntityType<>("minecraft:tnt", PrimedTnt::new);
    public static final EntityType<MinecartTNT> TNT_MINECART = new EntityType<>("minecraft:tnt_minecart", MinecartTNT::new);
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", null);

    private final String id;
    private final EntityFactory<T> factory;

    private EntityType(String id, EntityFactory<T> factory) {
        this.id = id;
        this.factory = factory;
        if (factory != null) {
            BY_ID.put(id, this);
        }
    }

    public T create(Level level) {
        // PLAYER has a null factory, so this throws here, where the game's returns null.
        return factory.create(this, level);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        EntityType<?> type = BY_ID.get(tag.getString("id"));
        if (type == null) {
            return Optional.empty();
        }
        Entity entity = type.create(level);
        entity.load(tag);
        return Optional.of(entity);
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
