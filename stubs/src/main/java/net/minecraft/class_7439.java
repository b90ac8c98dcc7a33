package net.minecraft;

/** Stand-in for Minecraft's GameMessageS2CPacket (class_7439): a chat or action-bar line. */
public record class_7439(class_2561 content, boolean overlay) implements class_2596 {
}
