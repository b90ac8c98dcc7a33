package net.minecraft;

/** Stand-in for Minecraft's SoundEvents (class_3417): the sounds the mod plays. */
public class class_3417 {
    public static final class_3414 field_15150 = new class_3414();
    public static final class_3414 field_15026 = new class_3414();
    public static final class_3414 field_14574 = new class_3414();
    public static final class_3414 field_14862 = new class_3414();
    public static final class_3414 field_15115 = new class_3414();
}
