// Stand-in for Minecraft 1.21.1: the player's own menu (0 result, 1-4 craft grid, 5-8 armour, 9-35 main, 36-44 hotbar, 45 offhand).
package net.minecraft.world.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        addSlot(new Slot(new SimpleContainer(1), 0, 154, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            /** Taking the result uses one item from each filled grid slot. */
            @Override
            public void onTake(Player player, ItemStack stack) {
                for (Slot grid : slots.subList(1, 5)) {
                    if (grid.hasItem()) grid.getItem().shrink(1);
                    if (!grid.hasItem()) grid.set(ItemStack.EMPTY);
                }
                updateResult();
            }
        });
        SimpleContainer craftSlots = new SimpleContainer(4) {
            @Override
            public void setItem(int slot, ItemStack stack) {
                super.setItem(slot, stack);
                updateResult();
            }
        };
        for (int index = 0; index < 4; index++) addSlot(new Slot(craftSlots, index, 98 + index % 2 * 18, 18 + index / 2 * 18));
        for (int index = 0; index < 4; index++) addSlot(new Slot(inventory, 39 - index, 8, 8 + index * 18));
        for (int index = 0; index < 27; index++) addSlot(new Slot(inventory, 9 + index, 8 + index % 9 * 18, 84 + index / 9 * 18));
        for (int index = 0; index < 9; index++) addSlot(new Slot(inventory, index, 8 + index * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Shows in slot 0 the result of the stand-in recipe that the 2x2 grid matches, or nothing. */
    private void updateResult() {
        ItemStack result = ItemStack.EMPTY;
        for (RecipeHolder<?> holder : Minecraft.getInstance().level.getRecipeManager().getRecipes()) {
            // Only shaped recipes are tried here, and a later match replaces an earlier one,
            // unlike Minecraft, which also matches shapeless recipes and takes the first match.
            if (holder.value() instanceof ShapedRecipe recipe && fits(recipe)) {
                ItemStack made = recipe.getResultItem(null);
                result = new ItemStack(made.getItem(), made.getCount());
            }
        }
        slots.get(0).set(result);
    }

    /** Whether the pattern, at some place in the grid, matches it with every other grid slot empty. */
    private boolean fits(ShapedRecipe recipe) {
        // Tries the pattern unmirrored only, unlike Minecraft, which also accepts a horizontally
        // mirrored arrangement.
        for (int left = 0; left + recipe.getWidth() <= 2; left++) {
            for (int top = 0; top + recipe.getHeight() <= 2; top++) {
                boolean matches = true;
                for (int cell = 0; cell < 4; cell++) {
                    int x = cell % 2 - left;
                    int y = cell / 2 - top;
                    ItemStack stack = slots.get(1 + cell).getItem();
                    matches &= x >= 0 && y >= 0 && x < recipe.getWidth() && y < recipe.getHeight()
                            ? recipe.getIngredients().get(y * recipe.getWidth() + x).test(stack)
                            : stack.isEmpty();
                }
                if (matches) return true;
            }
        }
        return false;
    }

    /** Moves the crafting grid's stacks back into the inventory. */
    public void returnCraftingGrid(Inventory inventory) {
        for (int index = 1; index <= 4; index++) {
            inventory.add(slots.get(index).getItem());
            slots.get(index).set(ItemStack.EMPTY);
        }
    }

    /**
     * Moves a result stack once, unlike Minecraft, which repeats a shift-click craft while the
     * result stays the same.
     */
    @Override
    public void quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return;
        if (index >= 9 && index < 36) moveItemStackTo(stack, 36, 45);
        else if (index >= 36 && index < 45) moveItemStackTo(stack, 9, 36);
        else moveItemStackTo(stack, 9, 45);
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
            slot.onTake(player, stack);
        }
    }
}
