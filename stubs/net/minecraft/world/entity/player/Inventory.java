// Stand-in for Minecraft 1.21.1: the player's 41 slots (0-8 hotbar, 9-35 main, 36-39 armour, 40 offhand).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public int selected;

    public Inventory() {
        super(41);
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    public int countItem(Item item) {
        return items.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** Merges into stacks of the same item, then fills empty slots of the hotbar and main inventory. */
    public boolean add(ItemStack stack) {
        // Unlike Minecraft, merging here neither tries the selected slot first nor the offhand.
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            ItemStack there = items.get(slot);
            if (there.is(stack.getItem())) {
                int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                there.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        return stack.isEmpty();
    }
}
