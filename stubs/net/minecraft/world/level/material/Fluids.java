// Stand-in for Minecraft 1.21.1: the vanilla fluids of the stand-in (empty and water).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid() { });
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid() { });

    private Fluids() {
    }
}
