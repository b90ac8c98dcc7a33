package net.minecraft;

/** Stand-in for Minecraft's DamageSources (class_8109): the sources the mod and the host use. */
public class class_8109 {
    /** playerAttack */
    public class_1282 method_48802(class_1657 attacker) { return new class_1282(attacker); }
    /** fall */
    public class_1282 method_48827() { return new class_1282(null); }
}
