// Stand-in for Minecraft 1.21.1: a recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    NonNullList<Ingredient> getIngredients();

    RecipeType<?> getType();

    RecipeSerializer<?> getSerializer();

    default String getGroup() {
        return "";
    }

    default boolean isSpecial() {
        return false;
    }
}
