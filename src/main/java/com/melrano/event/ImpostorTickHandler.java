/*
 * Forwards every server tick to ImpostorPossessionSystem.onServerTick, passing the server along,
 * so the possession system advances each tick.
 */
package com.melrano.event;

import com.melrano.system.ImpostorPossessionSystem;

import net.minecraft.server.MinecraftServer;

/**
 * 服务器 tick 事件处理
 */
public class ImpostorTickHandler {

    public static void onServerTick(MinecraftServer server) {
        // 更新附身系统
        ImpostorPossessionSystem.onServerTick(server);
    }
}
