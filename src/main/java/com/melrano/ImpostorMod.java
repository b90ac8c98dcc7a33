/*
 * Wires the mod into the server at load time. The command tree is added whenever a dispatcher is
 * built, and every server tick ends in the tick handler. Joins and disconnects go to the event
 * handler, while respawns and server shutdown go to the possession system. No state is kept here;
 * the possession system holds it.
 */
package com.melrano;

import com.melrano.command.ImpostorCommands;
import com.melrano.event.ImpostorEventHandler;
import com.melrano.event.ImpostorTickHandler;
import com.melrano.system.ImpostorPossessionSystem;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模组入口：注册指令、tick、连接与重生事件
 */
public class ImpostorMod implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("impostor");

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> ImpostorCommands.register(dispatcher));
        ServerTickEvents.END_SERVER_TICK.register(ImpostorTickHandler::onServerTick);
        ServerPlayConnectionEvents.JOIN.register(ImpostorEventHandler::onPlayerJoin);
        ServerPlayConnectionEvents.DISCONNECT.register(ImpostorEventHandler::onPlayerDisconnect);
        // Passes the respawned player, not the old one, so the possession system works with the
        // entity that lives on after respawn; the alive flag is ignored.
        ServerPlayerEvents.AFTER_RESPAWN.register(
                (oldPlayer, newPlayer, alive) -> ImpostorPossessionSystem.onPlayerRespawn(newPlayer.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ImpostorPossessionSystem.shutdown());
        LOGGER.info("[Impostor] Mod initialized");
    }
}
