package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess (class_7157): the registries commands may look up. */
public class class_7157 {
}
