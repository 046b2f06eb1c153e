// Stand-in for Minecraft 1.21.1: a key binding and whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private volatile boolean down;

    public void setDown(boolean down) {
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }
}
