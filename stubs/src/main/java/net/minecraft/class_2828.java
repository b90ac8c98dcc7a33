package net.minecraft;

/** Stand-in for Minecraft's PlayerMoveC2SPacket (class_2828): a client moves its player. */
public record class_2828(double x, double y, double z, float yaw, float pitch) implements class_2596 {
}
