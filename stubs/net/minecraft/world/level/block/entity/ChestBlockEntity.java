// Stand-in for Minecraft 1.21.1: a chest's 27 slots.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(27);

    public ChestBlockEntity(BlockPos pos) {
        super(BlockEntityType.CHEST, pos);
    }

    @Override
    public int getContainerSize() {
        return items.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty()) {
                stacks.add("{Slot:" + slot + "b,count:" + stack.getCount() + ",id:\"" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + "\"}");
            }
        }
        // Writes Items as one built text value here, unlike Minecraft, which saves a list tag of
        // compound tags.
        tag.put("Items", "[" + String.join(",", stacks) + "]");
    }
}
