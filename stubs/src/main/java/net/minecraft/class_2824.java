package net.minecraft;

/** Stand-in for Minecraft's PlayerInteractEntityC2SPacket (class_2824): a client's player attacks an entity. */
public record class_2824(int entityId) implements class_2596 {
}
