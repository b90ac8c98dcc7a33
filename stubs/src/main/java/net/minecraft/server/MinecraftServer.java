package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.standin.Loader;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_7157;

/**
 * Stand-in for Minecraft's MinecraftServer: one world, the players online, the command dispatcher,
 * and the ticks. It fires Fabric API's events where the real server does: commands at start,
 * END_SERVER_TICK after each tick, JOIN and DISCONNECT, AFTER_RESPAWN and SERVER_STOPPING.
 */
public class MinecraftServer {
    private static final int RESPAWN_DELAY = 20;

    private final class_3218 overworld = new class_3218(this);
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Map<class_3222, Integer> respawnTimers = new LinkedHashMap<>();
    private final Consumer<String> out;
    /** Where players respawn. */
    public class_243 spawnPoint = new class_243(0.5, 1, 0.5);
    /** The name of the player whose client runs in this process: payloads to it reach the client's receivers. */
    public String localPlayer;

    /** out receives every line the server prints. The mods are loaded first, as the loader does. */
    public MinecraftServer(Consumer<String> out) {
        this.out = out;
        Loader.initialize();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(),
                Loader.side() == EnvType.CLIENT ? class_2170.class_5364.field_25421 : class_2170.class_5364.field_25420);
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getWorld */
    public class_3218 method_3847(class_5321<class_1937> key) {
        // Only the overworld exists here, so other keys give null; Minecraft also has the nether
        // and the end.
        return key.equals(class_1937.field_25179) ? overworld : null;
    }

    /** getOverworld */
    public class_3218 method_30002() {
        return overworld;
    }

    public CommandDispatcher<class_2168> getDispatcher() {
        return dispatcher;
    }

    /** A source for the operator console, which prints what is sent to it. */
    public class_2168 console() {
        return new class_2168(this, 4, this::print);
    }

    /** Runs one command line (a leading '/' optional); a syntax error is told to the source. */
    public int runCommand(String line, class_2168 source) {
        String command = line.strip();
        if (command.startsWith("/")) command = command.substring(1);
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_45068(net.minecraft.class_2561.method_43470(e.getMessage()));
            return 0;
        }
    }

    /** Connects a new player at the given position; JOIN is fired once it is in the world. */
    public class_3222 connect(String name, double x, double y, double z) {
        return connect(name, overworld, x, y, z);
    }

    public class_3222 connect(String name, class_3218 world, double x, double y, double z) {
        class_3222 player = new class_3222(this, world, UUID.randomUUID(), name);
        player.method_5814(x, y, z);
        class_3244 handler = new class_3244(this, player);
        world.method_8649(player);
        playerManager.method_14571().add(player);
        print(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, handler::method_14364, this);
        return player;
    }

    /** Disconnects a player; DISCONNECT is fired. */
    public void disconnect(class_3222 player) {
        playerManager.method_14571().remove(player);
        overworld.removeEntity(player);
        respawnTimers.remove(player);
        print(player.method_5477().getString() + " left the game");
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
    }

    /** Called by a player's onDeath: it respawns about a second later. */
    public void onPlayerDied(class_3222 player) {
        print(player.method_5477().getString() + " died");
        // Respawn follows by itself after RESPAWN_DELAY ticks here; Minecraft waits for the client
        // to ask for it.
        respawnTimers.put(player, RESPAWN_DELAY);
    }

    /** One tick: time goes on, dead players due are respawned, then END_SERVER_TICK. */
    public void tick() {
        // A tick only advances time and respawns here, with no START_SERVER_TICK; Minecraft also
        // ticks worlds, entities and connections.
        overworld.method_29199(overworld.method_8532() + 1);
        for (class_3222 dead : new ArrayList<>(respawnTimers.keySet())) {
            int left = respawnTimers.get(dead) - 1;
            if (left > 0) {
                respawnTimers.put(dead, left);
            } else {
                respawnTimers.remove(dead);
                respawn(dead);
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** A new player object with the same uuid takes the dead one's place and connection. */
    private void respawn(class_3222 dead) {
        class_3222 player = new class_3222(this, overworld, dead.method_5667(), dead.method_5477().getString());
        player.method_5814(spawnPoint.field_1352, spawnPoint.field_1351, spawnPoint.field_1350);
        class_3244 handler = dead.field_13987;
        handler.field_14140 = player;
        player.field_13987 = handler;
        List<class_3222> players = playerManager.method_14571();
        players.set(players.indexOf(dead), player);
        overworld.removeEntity(dead);
        overworld.method_8649(player);
        print(player.method_5477().getString() + " respawned");
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(dead, player, false);
    }

    /** Stops the server: SERVER_STOPPING is fired. */
    public void stop() {
        print("Stopping the server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** Prints a line without its formatting codes, as a server console does. */
    public void print(String line) {
        out.accept(line.replaceAll("\u00a7.", ""));
    }
}
