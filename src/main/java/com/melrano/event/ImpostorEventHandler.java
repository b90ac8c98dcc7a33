package com.melrano.event;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * 服务器事件处理
 */
public class ImpostorEventHandler {

    public static void onPlayerJoin(class_3244 handler, PacketSender sender, MinecraftServer server) {
    }

    public static void onPlayerDisconnect(class_3244 handler, MinecraftServer server) {
        class_3222 player = handler.method_32311();
    }
}
