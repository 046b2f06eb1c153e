// Stand-in for Minecraft 1.21.1: the player's own menu (0 result, 1-4 craft grid, 5-8 armour, 9-35 main, 36-44 hotbar, 45 offhand).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        addSlot(new Slot(new SimpleContainer(1), 0, 154, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        SimpleContainer craftSlots = new SimpleContainer(4);
        for (int index = 0; index < 4; index++) addSlot(new Slot(craftSlots, index, 98 + index % 2 * 18, 18 + index / 2 * 18));
        for (int index = 0; index < 4; index++) addSlot(new Slot(inventory, 39 - index, 8, 8 + index * 18));
        for (int index = 0; index < 27; index++) addSlot(new Slot(inventory, 9 + index, 8 + index % 9 * 18, 84 + index / 9 * 18));
        for (int index = 0; index < 9; index++) addSlot(new Slot(inventory, index, 8 + index * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Moves the crafting grid's stacks back into the inventory. */
    public void returnCraftingGrid(Inventory inventory) {
        for (int index = 1; index <= 4; index++) {
            inventory.add(slots.get(index).getItem());
            slots.get(index).set(ItemStack.EMPTY);
        }
    }

    @Override
    public void quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return;
        if (index >= 9 && index < 36) moveItemStackTo(stack, 36, 45);
        else if (index >= 36 && index < 45) moveItemStackTo(stack, 9, 36);
        else moveItemStackTo(stack, 9, 45);
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
    }
}
