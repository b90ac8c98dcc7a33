package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2658;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** Stand-in for Fabric API's ClientPlayNetworking: the client's receivers, one a channel. */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Registers the receiver for a channel; false if the channel already has one. */
    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** Stand-in for the client's connection: a payload that reached the local client goes to its receiver. */
    public static void deliver(class_2658 payload) {
        PlayChannelHandler handler = RECEIVERS.get(payload.channel());
        if (handler == null) return;
        class_2540 received = new class_2540();
        received.writeBytes(payload.data(), payload.data().readerIndex(), payload.data().readableBytes());
        // Client and handler arrive null and replies are dropped, unlike Fabric.
        handler.receive(null, null, received, packet -> { });
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
