// Stand-in for FTB Library: the Minecraft screen that shows an FTB Library GUI.
package dev.ftb.mods.ftblibrary.ui;

import net.minecraft.client.gui.screens.Screen;

public class ScreenWrapper extends Screen {
    private final Panel gui;

    public ScreenWrapper(Panel gui) {
        super(gui.getTitle());
        this.gui = gui;
    }

    public Panel getGui() {
        return gui;
    }

    @Override
    public void mouseMoved(double x, double y) {
        Widget.mouseX = x;
        Widget.mouseY = y;
    }
}
