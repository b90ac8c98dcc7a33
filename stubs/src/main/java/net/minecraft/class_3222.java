package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player on a server, with the network
 * handler (field_13987) that stands for its connection.
 */
public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, class_3218 world, UUID uuid, String name) {
        super(world, uuid, name);
        this.server = server;
    }

    @Override
    public MinecraftServer method_5682() { return server; }

    /** getServerWorld */
    public class_3218 method_51469() { return (class_3218) world; }

    /** sendMessage: chat and action-bar lines go to the player's connection */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        field_13987.method_14364(new class_7439(message, overlay));
    }

    /** onDeath: the server respawns a dead player about a second later */
    @Override
    public void method_6078(class_1282 source) {
        super.method_6078(source);
        server.onPlayerDied(this);
    }
}
