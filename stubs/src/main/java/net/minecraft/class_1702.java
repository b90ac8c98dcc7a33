package net.minecraft;

/** Stand-in for Minecraft's HungerManager (class_1702). */
public class class_1702 {
    private int foodLevel = 20;

    /** setFoodLevel */
    public void method_7580(int foodLevel) { this.foodLevel = foodLevel; }
}
