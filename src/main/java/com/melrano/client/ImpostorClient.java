/*
 * Registers, once at client start, a receiver that decodes each possession-state packet and hands
 * its possessed flag and state to the client-side predation record.
 */
package com.melrano.client;

import com.melrano.network.ImpostorPackets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * 客户端入口：接收附身状态包
 */
@Environment(EnvType.CLIENT)
public class ImpostorClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Same layout as sendPossessionPacket: possessed, state, type, uuid, fakeName.
        ClientPlayNetworking.registerGlobalReceiver(ImpostorPackets.POSSESSION_STATE,
                (client, handler, buf, responseSender) -> {
                    boolean possessed = buf.readBoolean();
                    byte state = buf.readByte();
                    // Reads and drops the type byte; the read must stay so that the uuid which
                    // follows starts at the right offset. The trailing fake name is left unread.
                    buf.readByte();
                    ImpostorClientState.update(buf.method_10790(), possessed, state);
                });
    }
}
