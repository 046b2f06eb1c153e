// Stand-in for Minecraft 1.21.1: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        // Fixed at 20 here; the game reads the max health attribute.
        return 20.0F;
    }

    public float getAbsorptionAmount() {
        return 0.0F;
    }

    @Override
    public boolean isAlive() {
        return health > 0.0F;
    }
}
