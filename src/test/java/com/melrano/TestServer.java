package com.melrano;

import com.melrano.system.ImpostorPossessionSystem;
import com.melrano.system.PossessionConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * A stand-in server on a flat stone world (ground at y 0) with the mod loaded as the loader does,
 * its players 60 blocks apart along x, ticked once as a running server is before anyone types.
 * Closing it stops the server and puts PossessionConfig back as it was.
 */
public class TestServer implements AutoCloseable {
    public final MinecraftServer server;
    /** Every line the server printed: console output and what each player was sent. */
    public final List<String> lines = new ArrayList<>();
    private final Map<Field, Object> config = new HashMap<>();

    public TestServer(String... names) {
        try {
            // Tests change these static fields through commands and they outlive the server, so
            // every public static value is saved here for close to restore.
            for (Field f : PossessionConfig.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers())) config.put(f, f.get(null));
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        server = new MinecraftServer(lines::add);
        server.method_30002().groundY = 0;
        // Players stand at x 0.5, 60.5, 120.5 and so on, each 60 blocks from the next.
        for (int i = 0; i < names.length; i++) server.connect(names[i], i * 60 + 0.5, 1, 0.5);
        // This tick counts towards every tick-timed test, such as the 3600 ticks of isolation.
        tick(1);
    }

    public class_3222 player(String name) {
        return server.method_3760().method_14566(name);
    }

    /** Runs a command from the operator console. */
    public int run(String command) {
        // Returns the command's result, 0 when refused; the console's output goes to lines.
        return server.runCommand(command, server.console());
    }

    public int run(String command, int permissionLevel) {
        return server.runCommand(command, new class_2168(server, permissionLevel, lines::add));
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    public boolean printed(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    public boolean isPossessed(String name) {
        return ImpostorPossessionSystem.isPossessed(player(name).method_5667());
    }

    public ImpostorPossessionSystem.PossessionState state(String name) {
        return ImpostorPossessionSystem.getState(player(name).method_5667());
    }

    public ImpostorPossessionSystem.PossessedPlayer possessed(String name) {
        // null when the player is not possessed.
        return ImpostorPossessionSystem.getPossessedPlayers().stream()
                .filter(pp -> pp.playerUUID.equals(player(name).method_5667())).findFirst().orElse(null);
    }

    /** The possession payloads a player's client was sent, oldest first. */
    public List<class_2658> payloads(String name) {
        List<class_2658> payloads = new ArrayList<>();
        for (class_2596 packet : player(name).field_13987.sentPackets) {
            if (packet instanceof class_2658 payload) payloads.add(payload);
        }
        return payloads;
    }

    @Override
    public void close() throws IllegalAccessException {
        server.stop();
        // Restored only after stop, so stopping still runs under the test's config.
        for (Map.Entry<Field, Object> e : config.entrySet()) e.getKey().set(null, e.getValue());
    }
}
