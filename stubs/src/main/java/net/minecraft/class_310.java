package net.minecraft;

/** Stand-in for Minecraft's MinecraftClient (class_310): only a type in client callbacks here. */
public class class_310 {
}
