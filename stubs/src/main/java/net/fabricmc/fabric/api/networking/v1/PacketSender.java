package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2960;

/** Stand-in for Fabric API's PacketSender: sends packets over one connection. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(class_2596 packet);

    default void sendPacket(class_2960 channel, class_2540 buf) {
        sendPacket(new class_2658(channel, buf));
    }
}
