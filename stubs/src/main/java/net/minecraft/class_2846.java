package net.minecraft;

/** Stand-in for Minecraft's PlayerActionC2SPacket (class_2846): a client's player breaks a block. */
public record class_2846(class_2338 pos) implements class_2596 {
}
