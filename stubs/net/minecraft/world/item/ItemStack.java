// Stand-in for Minecraft 1.21.1: a count of one item.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = new ItemStack(item, taken);
        shrink(taken);
        return part;
    }

    public DataComponentMap getComponents() {
        return DataComponentMap.EMPTY;
    }

    /**
     * Title-cases the words of the registry path, unlike Minecraft, which uses a custom name or
     * the item's translated name.
     */
    public Component getHoverName() {
        String path = BuiltInRegistries.ITEM.getKey(getItem()).getPath();
        return Component.literal(Arrays.stream(path.split("_"))
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1)).collect(Collectors.joining(" ")));
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    /**
     * Damage and max damage are always 0 here, unlike Minecraft, which reads the stack's damage
     * components.
     */
    public int getDamageValue() {
        return 0;
    }

    public int getMaxDamage() {
        return 0;
    }
}
