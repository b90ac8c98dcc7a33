package net.minecraft;

import java.util.Set;

/** Stand-in for Minecraft's PlayerPositionLookS2CPacket (class_2708): the server sets a player's position. */
public record class_2708(double x, double y, double z, float yaw, float pitch, Set<?> flags, int teleportId)
        implements class_2596 {
}
