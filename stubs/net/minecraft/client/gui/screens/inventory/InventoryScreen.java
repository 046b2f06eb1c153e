// Stand-in for Minecraft 1.21.1: the player's inventory screen with its recipe-book button.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private boolean recipeBookVisible;

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, Component.literal("Crafting"));
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(new Button(leftPos + 104, height / 2 - 22, 20, 18, Component.literal("Recipe Book"), button -> {
            // Only the flag and the offset change; no recipe list opens or takes clicks as in
            // Minecraft.
            recipeBookVisible = !recipeBookVisible;
            leftPos = recipeBookVisible ? 177 + (width - imageWidth - 200) / 2 : (width - imageWidth) / 2;
            button.setPosition(leftPos + 104, height / 2 - 22);
        }));
    }
}
