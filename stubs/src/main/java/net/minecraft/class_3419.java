package net.minecraft;

/** Stand-in for Minecraft's SoundCategory (class_3419). */
public enum class_3419 {
    /** PLAYERS */
    field_15248,
    /** BLOCKS */
    field_15245
}
