// Stand-in for Minecraft 1.21.1: entity types with their size and a factory for summoning.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = register("player", 0.6F, 1.8F, 1.62F, null);
    /**
     * Pigs and zombies are both built as plain Mob objects here, not the game's own Pig and Zombie
     * classes.
     */
    public static final EntityType<Mob> PIG = register("pig", 0.9F, 0.9F, 0.765F, Mob::new);
    public static final EntityType<Mob> ZOMBIE = register("zombie", 0.6F, 1.95F, 1.74F, Mob::new);
    public static final EntityType<ItemEntity> ITEM = register("item", 0.25F, 0.25F, 0.2125F, (type, level) -> new ItemEntity(level));

    final float width;
    final float height;
    final float eyeHeight;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(float width, float height, float eyeHeight, BiFunction<EntityType<T>, Level, T> factory) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String path, float width, float height, float eyeHeight, BiFunction<EntityType<T>, Level, T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, path, new EntityType<>(width, height, eyeHeight, factory));
    }

    /** A new entity of this type, or null when the type cannot be summoned. */
    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }
}
