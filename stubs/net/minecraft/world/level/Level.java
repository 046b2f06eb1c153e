// Stand-in for Minecraft 1.21.1: a world (dimension).
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    /**
     * Always the overworld in this stub, unlike Minecraft, where each level returns its own
     * dimension key.
     */
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }
}
