// Stand-in for Minecraft 1.21.1: the client's survival game mode: slot clicks and recipe placement.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType getPlayerMode() {
        // Fixed to survival; the game returns the local player's current mode.
        return GameType.SURVIVAL;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        // Applies the click locally only; the game also sends it to the server.
        if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, button, clickType, player);
    }

    /** Fills the 2x2 grid from the inventory (once, or as often as the items allow when shiftDown) if the recipe fits. */
    public void handlePlaceRecipe(int containerId, RecipeHolder<?> recipe, boolean shiftDown) {
        // The game only sends the recipe to the server; this stub fills the grid itself, and only
        // for shaped recipes up to 2x2 in the open inventory menu.
        Player player = minecraft.player;
        if (!(player.containerMenu instanceof InventoryMenu menu) || menu.containerId != containerId
                || !(recipe.value() instanceof ShapedRecipe shaped) || shaped.getWidth() > 2 || shaped.getHeight() > 2) return;
        Inventory inventory = player.getInventory();
        Map<Item, Integer> needed = new HashMap<>();
        for (Ingredient ingredient : shaped.getIngredients()) {
            if (!ingredient.isEmpty()) needed.merge(ingredient.getItems()[0].getItem(), 1, Integer::sum);
        }
        if (needed.entrySet().stream().anyMatch(entry -> inventory.countItem(entry.getKey()) + menu.slots.subList(1, 5).stream()
                .filter(slot -> slot.getItem().is(entry.getKey())).mapToInt(slot -> slot.getItem().getCount()).sum() < entry.getValue())) return;
        menu.returnCraftingGrid(inventory);
        for (int set = 0; set < (shiftDown ? 64 : 1); set++) {
            if (needed.entrySet().stream().anyMatch(entry -> inventory.countItem(entry.getKey()) < entry.getValue())) return;
            for (int index = 0; index < shaped.getIngredients().size(); index++) {
                Ingredient ingredient = shaped.getIngredients().get(index);
                if (ingredient.isEmpty()) continue;
                Item item = ingredient.getItems()[0].getItem();
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    if (inventory.getItem(slot).is(item)) {
                        inventory.getItem(slot).shrink(1);
                        if (inventory.getItem(slot).isEmpty()) inventory.setItem(slot, ItemStack.EMPTY);
                        break;
                    }
                }
                int grid = 1 + index / shaped.getWidth() * 2 + index % shaped.getWidth();
                if (menu.slots.get(grid).hasItem()) menu.slots.get(grid).getItem().grow(1);
                else menu.slots.get(grid).set(new ItemStack(item, 1));
            }
        }
    }
}
