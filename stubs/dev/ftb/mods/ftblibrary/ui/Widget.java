// Stand-in for FTB Library: a GUI widget with screen bounds and a title.
package dev.ftb.mods.ftblibrary.ui;

import net.minecraft.network.chat.Component;

public class Widget {
    static double mouseX = Double.NaN, mouseY = Double.NaN; // set by ScreenWrapper.mouseMoved
    private final Component title;
    private final int x, y, width, height;

    public Widget(Component title, int x, int y, int width, int height) {
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getTitle() { return title; }
    public boolean isEnabled() { return true; }
    public boolean shouldDraw() { return true; }

    public boolean isMouseOver() {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
}
