// Stand-in for Minecraft 1.21.1: the game's built-in registries with a small vanilla set.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    /**
     * Unknown ids give null, unlike the game's defaulted block, item, entity and fluid registries.
     */
    public static final Registry<Block> BLOCK = new MappedRegistry<>();
    public static final Registry<Item> ITEM = new MappedRegistry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();
    public static final Registry<Fluid> FLUID = new MappedRegistry<>();
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>();
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>();
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new MappedRegistry<>();
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new MappedRegistry<>();

    private BuiltInRegistries() {
    }

    /** Loads the vanilla content classes, which register themselves. */
    public static void bootstrap() {
        // Nothing is frozen or validated here, unlike the game's bootstrap.
        List.of(Fluids.EMPTY, Blocks.AIR, Items.AIR, EntityType.PLAYER, BlockEntityType.CHEST, RecipeType.CRAFTING, RecipeSerializer.SHAPED_RECIPE);
    }
}
