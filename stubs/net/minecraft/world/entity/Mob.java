// Stand-in for Minecraft 1.21.1: a plain living creature (pigs and zombies of the stand-in world).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
