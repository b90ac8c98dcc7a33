package net.minecraft;

/** Stand-in for Minecraft's EntityPose (class_4050). */
public enum class_4050 {
    /** STANDING */
    field_18076
}
