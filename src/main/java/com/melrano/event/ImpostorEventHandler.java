package com.melrano.event;

import com.melrano.network.ImpostorPackets;
import com.melrano.system.ImpostorPossessionSystem;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * 服务器事件处理
 */
public class ImpostorEventHandler {

    /**
     * Sends the joining player the current state of every possessed player, in the layout of
     * sendPossessionPacket, so a client that joins late knows who is in predation.
     */
    public static void onPlayerJoin(class_3244 handler, PacketSender sender, MinecraftServer server) {
        for (ImpostorPossessionSystem.PossessedPlayer pp : ImpostorPossessionSystem.getPossessedPlayers()) {
            boolean named = pp.fakeName != null && (pp.state == ImpostorPossessionSystem.PossessionState.KILLING
                    || pp.state == ImpostorPossessionSystem.PossessionState.DISGUISE_2);
            class_2540 buf = PacketByteBufs.create();
            buf.writeBoolean(true);
            buf.writeByte(pp.state.ordinal());
            buf.writeByte(pp.impostorType.ordinal());
            buf.method_10797(pp.playerUUID);
            buf.method_10814(named ? pp.fakeName : "");
            sender.sendPacket(ImpostorPackets.POSSESSION_STATE, buf);
        }
    }

    public static void onPlayerDisconnect(class_3244 handler, MinecraftServer server) {
    }
}
