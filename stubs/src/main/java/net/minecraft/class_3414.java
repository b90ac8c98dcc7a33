package net.minecraft;

/** Stand-in for Minecraft's SoundEvent (class_3414). */
public class class_3414 {
}
