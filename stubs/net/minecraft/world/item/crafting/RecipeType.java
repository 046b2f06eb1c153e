// Stand-in for Minecraft 1.21.1: recipe types (crafting only).
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<ShapedRecipe> CRAFTING = Registry.register(BuiltInRegistries.RECIPE_TYPE, "crafting", new RecipeType<ShapedRecipe>() { });
}
