package net.minecraft;

/** Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): only a type in client callbacks here. */
public class class_634 {
}
