// Stand-in for Minecraft 1.21.1: a block type with its default state, hardness, fluid and tags.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    final float destroySpeed;
    final Fluid fluid;
    final Set<ResourceLocation> tags;
    private final BlockState defaultState;

    public Block(float destroySpeed, Fluid fluid, Set<ResourceLocation> tags, Map<Property<?>, Comparable<?>> defaults) {
        this.destroySpeed = destroySpeed;
        this.fluid = fluid;
        this.tags = tags;
        this.defaultState = new BlockState(this, new LinkedHashMap<>(defaults));
    }

    public Block(float destroySpeed) {
        this(destroySpeed, Fluids.EMPTY, Set.of(), Map.of());
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public float getDestroySpeed() {
        return destroySpeed;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public boolean hasTag(ResourceLocation tag) {
        return tags.contains(tag);
    }
}
