package net.minecraft;

/** Stand-in for Minecraft's Formatting (class_124): the colour the mod uses. */
public enum class_124 {
    /** RED */
    field_1061
}
