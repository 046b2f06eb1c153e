// Stand-in for Minecraft 1.21.1: a menu of slots with the stack carried on the cursor.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** A menu built without a type, such as the player's own inventory menu, has none to give. */
    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried.isEmpty() ? ItemStack.EMPTY : carried;
    }

    /** Moves the slot's stack to the menu's other section. */
    public abstract void quickMoveStack(Player player, int index);

    /** PICKUP (left: whole stack, right: half or one) and QUICK_MOVE; other click types change nothing. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Moves once; Minecraft repeats while the slot keeps the same item.
        if (clickType == ClickType.QUICK_MOVE && slotId >= 0 && slotId < slots.size()) {
            quickMoveStack(player, slotId);
        }
        if (clickType != ClickType.PICKUP) return;
        // Outside the window the carried items vanish; Minecraft drops them into the world.
        if (slotId == -999) {
            if (button == 0) carried = ItemStack.EMPTY;
            else carried.shrink(1);
        } else if (slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            if (carried.isEmpty()) {
                if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                    carried = inSlot.split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                    slot.onTake(player, carried);
                }
            } else if (slot.mayPlace(carried)) {
                if (inSlot.isEmpty()) {
                    slot.set(carried.split(button == 0 ? carried.getCount() : 1));
                } else if (inSlot.is(carried.getItem())) {
                    int moved = Math.min(button == 0 ? carried.getCount() : 1, inSlot.getMaxStackSize() - inSlot.getCount());
                    inSlot.grow(moved);
                    carried.shrink(moved);
                } else {
                    slot.set(carried);
                    carried = inSlot;
                }
            }
            if (slot.getItem().isEmpty()) slot.set(ItemStack.EMPTY);
        }
        setCarried(carried);
    }

    /** Merges into stacks of the same item in [start, end), then fills empty slots there. */
    protected void moveItemStackTo(ItemStack stack, int start, int end) {
        for (int index = start; index < end && !stack.isEmpty(); index++) {
            ItemStack there = slots.get(index).getItem();
            if (there.is(stack.getItem())) {
                int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                there.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int index = start; index < end && !stack.isEmpty(); index++) {
            Slot slot = slots.get(index);
            // Takes the whole stack, ignoring the size limit Minecraft applies.
            if (!slot.hasItem() && slot.mayPlace(stack)) slot.set(stack.split(stack.getCount()));
        }
    }
}
