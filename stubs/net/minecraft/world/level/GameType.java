// Stand-in for Minecraft 1.21.1: game modes.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    /**
     * Minecraft also has CREATIVE, ADVENTURE and SPECTATOR.
     */
    SURVIVAL;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
