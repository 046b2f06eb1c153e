// Stand-in for Minecraft 1.21.1: the items that may fill one recipe slot.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(Item... items) {
        return new Ingredient(Arrays.stream(items).map(item -> new ItemStack(item, 1)).toArray(ItemStack[]::new));
    }

    public ItemStack[] getItems() {
        return items.clone();
    }

    public boolean test(ItemStack stack) {
        // Ingredient.EMPTY matches nothing here, unlike Minecraft, where it matches an empty
        // stack.
        return Arrays.stream(items).anyMatch(item -> stack.is(item.getItem()));
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    public boolean isCustom() {
        return false;
    }
}
