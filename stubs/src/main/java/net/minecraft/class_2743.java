package net.minecraft;

/** Stand-in for Minecraft's EntityVelocityUpdateS2CPacket (class_2743): an entity's velocity for clients. */
public record class_2743(int entityId, class_243 velocity) implements class_2596 {
}
