package net.minecraft;

/** Stand-in for Minecraft's Packet (class_2596): anything sent over a connection. */
public interface class_2596 {
}
