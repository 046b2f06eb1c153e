// Stand-in for Minecraft 1.21.1: a menu type; the player's inventory menu has none.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
