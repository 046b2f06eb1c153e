// Stand-in for Minecraft 1.21.1: an item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        super(64);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
