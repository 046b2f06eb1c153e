// Stand-in for Minecraft 1.21.1: a player's hunger.
package net.minecraft.world.food;

/**
 * Unlike Minecraft, hunger here never changes.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }
}
