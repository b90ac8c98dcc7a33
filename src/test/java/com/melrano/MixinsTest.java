/*
 * Checks the server-side hooks around possessed players. It covers damage scaled by impostor type,
 * a block that starts after player hits, knockback, a kill that chain-possesses its victim,
 * release of everyone on any other possessed death, and dropping of a possessed player's own
 * packets. Health starts at 20, as Bob's 10 after a 10-point hit shows.
 */
package com.melrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrano.system.ImpostorPossessionSystem;
import com.melrano.system.ImpostorPossessionSystem.PossessionState;
import com.melrano.system.LangManager;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2596;
import net.minecraft.class_2708;
import net.minecraft.class_2824;
import net.minecraft.class_2828;
import net.minecraft.class_2846;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 13, 14 and 15: the server-side mixins, applied by the loader stand-in. */
class MixinsTest {
    private TestServer s;

    @AfterEach
    void stop() throws Exception {
        s.close();
    }

    /**
     * Deals amount to victim through a damage source carrying attacker, the case the player-hit
     * rules react to.
     */
    private static void hit(class_3222 victim, class_3222 attacker, float amount) {
        victim.method_5643(attacker.method_48923().method_48802(attacker), amount);
    }

    @Test
    void possessedPlayersTakeScaledDamage() {
        s = new TestServer("Alice", "Bob", "Carol");
        s.run("impostor possess bad Alice");
        s.run("impostor possess good Carol");
        for (String name : List.of("Alice", "Bob", "Carol")) {
            class_3222 p = s.player(name);
            p.method_5643(p.method_48923().method_48827(), 10f);
        }
        // A 10-point hit leaves BAD Alice at 19, unpossessed Bob at 10 and GOOD Carol at 15, so
        // BAD takes a tenth and GOOD half.
        assertEquals(19f, s.player("Alice").method_6032(), 1e-4);
        assertEquals(10f, s.player("Bob").method_6032(), 1e-4);
        assertEquals(15f, s.player("Carol").method_6032(), 1e-4);
    }

    @Test
    void aShieldRaisedAfterThreePlayerHitsBlocksPlayerHitsOnly() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        class_3222 bob = s.player("Bob");
        alice.method_6122(class_1268.field_5810, new class_1799(new class_1819()));
        s.run("impostor possess bad Alice");
        // Three player hits of 10 cost a tenth each, taking her from 20 to 17, and raise the
        // block.
        for (int i = 0; i < 3; i++) hit(alice, bob, 10f);
        assertTrue(ImpostorPossessionSystem.isBlocking(alice.method_5667()));
        assertEquals(17f, alice.method_6032(), 1e-4);
        // A fourth player hit is fully blocked, while a 10-point generic hit still costs a tenth,
        // from 17 to 16.
        hit(alice, bob, 10f);
        assertEquals(17f, alice.method_6032(), 1e-4);
        alice.method_5643(alice.method_48923().method_48827(), 10f);
        assertEquals(16f, alice.method_6032(), 1e-4);
    }

    @Test
    void aHitKnocksTheImpostorAway() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        class_3222 bob = s.player("Bob");
        bob.method_5814(2.0, 1, 0.5);
        s.run("impostor possess bad Alice Bob");
        float before = alice.method_5739(bob);
        // A 1-point hit and one tick must push Alice more than 0.2 blocks further from Bob.
        hit(alice, bob, 1f);
        s.tick(1);
        assertTrue(alice.method_5739(bob) > before + 0.2, "distance " + alice.method_5739(bob));
    }

    @Test
    void aKillInKillingShowsTheFakeNameAndChainPossessesTheVictim() {
        s = new TestServer("Alice", "Bob", "Carol");
        class_3222 bob = s.player("Bob");
        LangManager.setPlayerLang(bob.method_5667(), LangManager.Lang.EN_US);
        bob.method_5814(20.5, 1, 0.5);
        // A limit of two leaves room to possess the victim as well as Alice.
        s.run("impostor config max_possessed 2");
        s.run("impostor possess bad Alice Bob");
        s.run("impostor possess attack Alice");
        String fakeName = null;
        // fakeName is read before each tick, so after the loop it holds the name in use on the
        // tick Bob died.
        for (int t = 0; t < 200 && bob.method_5805(); t++) {
            fakeName = s.possessed("Alice").fakeName;
            s.tick(1);
        }
        assertFalse(bob.method_5805(), "Alice caught and killed Bob");
        // The death message names the fake killer in each receiver's language: Chinese for Alice
        // and Carol, English for Bob.
        assertTrue(s.printed("[Alice] Bob 被" + fakeName + "击杀了"));
        assertTrue(s.printed("[Carol] Bob 被" + fakeName + "击杀了"));
        assertTrue(s.printed("[Bob] Bob was slain by " + fakeName));
        assertEquals(PossessionState.DISGUISE_2, s.state("Alice"));

        // Within 20 ticks Bob respawns possessed in JUDGING, and Alice retargets the new entity
        // and stands within a block of it.
        s.tick(20);
        class_3222 respawned = s.player("Bob");
        assertTrue(respawned.method_5805());
        assertEquals(PossessionState.JUDGING, s.state("Bob"));
        assertEquals(respawned.method_5667(), s.possessed("Alice").targetUUID);
        assertTrue(s.player("Alice").method_5739(respawned) < 1.0, "Alice moved to Bob's respawn point");
    }

    @Test
    void anyOtherDeathOfAPossessedPlayerReleasesAll() {
        s = new TestServer("Alice", "Bob", "Carol");
        s.run("impostor possess bad Alice");
        s.run("impostor possess good Carol");
        class_3222 carol = s.player("Carol");
        // 100 generic damage kills GOOD Carol even at half scale, and one tick later every
        // impostor is released, BAD Alice included.
        carol.method_5643(carol.method_48923().method_48827(), 100f);
        s.tick(1);
        assertTrue(ImpostorPossessionSystem.getPossessedPlayers().isEmpty());
    }

    @Test
    void aPossessedPlayersOwnInputIsDropped() {
        s = new TestServer("Alice", "Bob", "Carol");
        class_3222 alice = s.player("Alice");
        class_3222 bob = s.player("Bob");
        class_3222 carol = s.player("Carol");
        class_2338 underAlice = alice.method_24515().method_10074();
        class_2338 underBob = bob.method_24515().method_10074();
        s.run("impostor possess good Alice");
        class_3244 aliceConnection = alice.field_13987;

        // Alice's move packet is ignored, and the server's last answer is a class_2708 still at x
        // 0.5.
        aliceConnection.method_12063(new class_2828(10, 1, 10, 0, 0));
        assertEquals(0.5, alice.method_23317());
        List<class_2596> sent = aliceConnection.sentPackets;
        class_2708 back = assertInstanceOf(class_2708.class, sent.get(sent.size() - 1));
        assertEquals(0.5, back.x());
        aliceConnection.method_12062(new class_2824(bob.method_5628()));
        assertEquals(20f, bob.method_6032());
        aliceConnection.method_12066(new class_2846(underAlice));
        assertEquals(class_2246.field_10340, s.server.method_30002().method_8320(underAlice).method_26204());

        // The same three packets from unpossessed Bob take effect: they move him, cost Carol 1
        // health and clear the block under him.
        bob.field_13987.method_12063(new class_2828(70, 1, 10, 0, 0));
        assertEquals(70, bob.method_23317());
        bob.field_13987.method_12062(new class_2824(carol.method_5628()));
        assertEquals(19f, carol.method_6032());
        bob.field_13987.method_12066(new class_2846(underBob));
        assertTrue(s.server.method_30002().method_8320(underBob).method_26215());
    }
}
