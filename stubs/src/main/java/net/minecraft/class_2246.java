package net.minecraft;

/** Stand-in for Minecraft's Blocks (class_2246): the few blocks the mod and the stand-in world use. */
public class class_2246 {
    /** AIR */
    public static final class_2248 field_10124 = new class_2248(false, false);
    /** STONE */
    public static final class_2248 field_10340 = new class_2248(true, false);
    /** WATER */
    public static final class_2248 field_10382 = new class_2248(false, true);
    /** LAVA */
    public static final class_2248 field_10164 = new class_2248(false, true);
}
