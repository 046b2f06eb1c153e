// Stand-in for Minecraft 1.21.1: a key binding and whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private volatile boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }
}
