package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): one player's connection. It keeps
 * the packets sent to the player (standing for its client) and applies the packets the client sends.
 */
public class class_3244 {
    public class_3222 field_14140;
    private final MinecraftServer server;
    /** Every packet sent to this player's client, oldest first. */
    public final List<class_2596> sentPackets = new ArrayList<>();

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    /** getPlayer */
    public class_3222 method_32311() {
        return field_14140;
    }

    /** sendPacket: chat lines are printed; payloads to the local client reach its receivers */
    public void method_14364(class_2596 packet) {
        sentPackets.add(packet);
        String name = field_14140.method_5477().getString();
        if (packet instanceof class_7439 message) {
            server.print("[" + name + "] " + message.content().getString());
        } else if (packet instanceof class_2658 payload && name.equals(server.localPlayer)) {
            ClientPlayNetworking.deliver(payload);
        }
    }

    /** onPlayerMove: the client moved its player */
    public void method_12063(class_2828 packet) {
        field_14140.method_5814(packet.x(), packet.y(), packet.z());
        field_14140.method_36456(packet.yaw());
        field_14140.method_36457(packet.pitch());
    }

    /** onPlayerInteractEntity: the player attacks the entity with its fist */
    public void method_12062(class_2824 packet) {
        // Every interaction is an attack here, with no reach or type check.
        for (class_1297 entity : new ArrayList<>(field_14140.method_37908().entities)) {
            if (entity.method_5628() == packet.entityId()) {
                entity.method_5643(field_14140.method_48923().method_48802(field_14140), 1.0f);
            }
        }
    }

    /** onPlayerAction: the player breaks the block */
    public void method_12066(class_2846 packet) {
        // Every action breaks the block here, unchecked.
        field_14140.method_37908().method_8501(packet.pos(), class_2246.field_10124.method_9564());
    }
}
