package net.minecraft;

/** Stand-in for Minecraft's RegistryKeys (class_7924). */
public class class_7924 {
    /** WORLD */
    public static final class_5321<class_2378<class_1937>> field_41223 =
            class_5321.method_29180(class_2960.method_43902("minecraft", "dimension"));
}
