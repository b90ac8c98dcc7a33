package net.minecraft;

/** Stand-in for Minecraft's CustomPayloadS2CPacket (class_2658): a mod's payload on its channel. */
public record class_2658(class_2960 channel, class_2540 data) implements class_2596 {
}
