/*
 * Runs possess commands on a TestServer and checks which texture a player is drawn with, through a
 * client-side player entity made fresh for each lookup. Each test sets s.server.localPlayer to
 * choose whose client receives the payloads, and compares against ownSkin, the texture that entity
 * reports for itself.
 */
package com.melrano.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrano.TestServer;

import net.minecraft.class_1007;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_742;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 16: possession states reach the local client, which draws players in predation with the null skin. */
class PossessionStateClientTest {
    private static final class_2960 NULL_SKIN = class_2960.method_43902("impostor", "textures/entity/null.png");
    /**
     * Made inside each test because each test needs a different player list, and closed after it.
     */
    private TestServer s;

    @AfterEach
    void stop() throws Exception {
        s.close();
    }

    private class_2960 skinOf(String name) {
        class_3222 p = s.player(name);
        return new class_1007().method_4216(new class_742(p.method_37908(), p.method_5667(), name));
    }

    private class_2960 ownSkin(String name) {
        class_3222 p = s.player(name);
        return new class_742(p.method_37908(), p.method_5667(), name).method_3117();
    }

    @Test
    void anImpostorInPredationIsDrawnWithTheNullSkinUntilReleased() {
        s = new TestServer("Alice", "Bob", "Carol");
        // Set before any command so that Bob's client is the one that receives the state changes.
        s.server.localPlayer = "Bob";
        s.run("impostor possess bad Alice");
        // A type set on its own leaves the skin as it was; only attack switches it to NULL_SKIN.
        assertEquals(ownSkin("Alice"), skinOf("Alice"));
        s.run("impostor possess attack Alice");
        assertEquals(NULL_SKIN, skinOf("Alice"));
        assertEquals(ownSkin("Carol"), skinOf("Carol"));
        assertEquals(ownSkin("Bob"), skinOf("Bob"));
        s.run("impostor possess release Alice");
        assertEquals(ownSkin("Alice"), skinOf("Alice"));
    }

    @Test
    void aPlayerWhoJoinsDuringAHuntLearnsWhoIsInPredation() {
        s = new TestServer("Alice", "Bob");
        s.run("impostor possess bad Alice");
        s.run("impostor possess attack Alice");
        s.server.localPlayer = "Dave";
        // localPlayer is set before connect so that the joining client is the one that receives
        // what is sent when it joins.
        s.server.connect("Dave", 200, 1, 0);
        assertEquals(NULL_SKIN, skinOf("Alice"));
        assertEquals(ownSkin("Bob"), skinOf("Bob"));
    }
}
