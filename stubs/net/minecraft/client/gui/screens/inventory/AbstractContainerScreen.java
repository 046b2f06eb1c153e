// Stand-in for Minecraft 1.21.1: a screen showing a menu; clicks on its slots go to the game mode.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (super.mouseClicked(x, y, button)) return true;
        int slotId = -999;
        for (Slot slot : menu.slots) {
            if (x >= leftPos + slot.x - 1 && x < leftPos + slot.x + 17 && y >= topPos + slot.y - 1 && y < topPos + slot.y + 17) slotId = slot.index;
        }
        boolean outside = x < leftPos || y < topPos || x >= leftPos + imageWidth || y >= topPos + imageHeight;
        if (slotId == -999 && !outside) return false;
        // Always PICKUP; Minecraft uses QUICK_MOVE for shift-clicks, CLONE for the middle button
        // and PICKUP_ALL for double clicks, and splits stacks when dragging over slots.
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, ClickType.PICKUP, minecraft.player);
        return true;
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
    }
}
