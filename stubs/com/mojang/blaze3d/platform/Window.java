// Stand-in for Mojang's Blaze3D window: a fixed 854x480 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Fixed here, unlike Minecraft, whose size follows the real window.
     */
    public int getWidth() {
        return 854;
    }

    public int getHeight() {
        return 480;
    }

    public double getGuiScale() {
        return 2.0;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(getWidth() / getGuiScale());
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(getHeight() / getGuiScale());
    }
}
