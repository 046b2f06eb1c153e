// Stand-in for Minecraft 1.21.1: the vanilla blocks of the stand-in world.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final EnumProperty<Direction.Axis> AXIS = new EnumProperty<>("axis");
    public static final EnumProperty<Direction> FACING = new EnumProperty<>("facing");
    private static final Set<ResourceLocation> LOGS = Set.of(ResourceLocation.withDefaultNamespace("logs"));

    public static final Block AIR = register("air", new Block(0.0F));
    public static final Block STONE = register("stone", new Block(1.5F));
    public static final Block DIRT = register("dirt", new Block(0.5F));
    /**
     * Lacks Minecraft's snowy=false property.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(0.6F));
    public static final Block BEDROCK = register("bedrock", new Block(-1.0F));
    public static final Block OAK_LOG = register("oak_log", new Block(2.0F, Fluids.EMPTY, LOGS, Map.of(AXIS, Direction.Axis.Y)));
    public static final Block BIRCH_LOG = register("birch_log", new Block(2.0F, Fluids.EMPTY, LOGS, Map.of(AXIS, Direction.Axis.Y)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(2.0F));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(3.0F));
    /**
     * Only facing here, while Minecraft's chest state also has type=single and waterlogged=false.
     */
    public static final Block CHEST = register("chest", new Block(2.5F, Fluids.EMPTY, Set.of(), Map.of(FACING, Direction.NORTH)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(2.5F));
    /**
     * No level property here, while Minecraft's water has level=0.
     */
    public static final Block WATER = register("water", new Block(100.0F, Fluids.WATER, Set.of(), Map.of()));

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, path, block);
    }
}
