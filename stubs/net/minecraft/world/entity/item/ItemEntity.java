// Stand-in for Minecraft 1.21.1: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    /**
     * Always one stone here; the game's item entities carry a settable stack.
     */
    private ItemStack item = new ItemStack(Items.STONE, 1);

    public ItemEntity(Level level) {
        super(EntityType.ITEM, level);
    }

    public ItemStack getItem() {
        return item;
    }
}
