package net.minecraft;

/** Stand-in for Minecraft's Registry (class_2378): only used as a type of registry keys. */
public interface class_2378<T> {
}
