// Stand-in for Minecraft 1.21.1: the vanilla items of the stand-in.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, "air", new Item(64));
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK);
    public static final Item BEDROCK = block("bedrock", Blocks.BEDROCK);
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG);
    public static final Item BIRCH_LOG = block("birch_log", Blocks.BIRCH_LOG);
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS);
    public static final Item DIAMOND_ORE = block("diamond_ore", Blocks.DIAMOND_ORE);
    public static final Item CHEST = block("chest", Blocks.CHEST);
    public static final Item CRAFTING_TABLE = block("crafting_table", Blocks.CRAFTING_TABLE);
    public static final Item STICK = Registry.register(BuiltInRegistries.ITEM, "stick", new Item(64));
    public static final Item DIAMOND = Registry.register(BuiltInRegistries.ITEM, "diamond", new Item(64));

    private Items() {
    }

    private static Item block(String path, Block block) {
        return Registry.register(BuiltInRegistries.ITEM, path, new BlockItem(block));
    }
}
