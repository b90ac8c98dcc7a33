/*
 * Checks that the tick handler possesses lone players on its own. It covers the timing against the
 * isolation time, that the pick is BAD with the other player as target, and that a release
 * cooldown and respawn immunity keep players out of the draw. Each test builds a fresh server, and
 * close restores any config set by command.
 */
package com.melrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrano.system.ImpostorPossessionSystem;
import com.melrano.system.ImpostorPossessionSystem.ImpostorType;
import com.melrano.system.ImpostorPossessionSystem.PossessionState;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 12: players left alone become BAD impostors by themselves. */
class AutoPossessionTest {
    private TestServer s;

    @AfterEach
    void stop() throws Exception {
        s.close();
    }

    /**
     * Turns off the night-only rule, sets the isolation time to 5 and the chance to 1, so only
     * elapsed ticks decide the next trigger.
     */
    private void isolationTriggersAtOnce() {
        s.run("impostor config night_only false");
        s.run("impostor config min_isolation_time 5");
        s.run("impostor config trigger_chance 1");
    }

    @Test
    void anIsolatedPlayerBecomesBad() {
        s = new TestServer("Alice", "Bob");
        isolationTriggersAtOnce();
        // The constructor ticked before the config changed. Four ticks later nobody is possessed,
        // and the fifth tick possesses Alice.
        s.tick(4);
        assertTrue(ImpostorPossessionSystem.getPossessedPlayers().isEmpty());
        s.tick(1);
        assertTrue(s.isPossessed("Alice"));
        assertEquals(ImpostorType.BAD, ImpostorPossessionSystem.getImpostorType(s.player("Alice").method_5667()));
        assertEquals(s.player("Bob").method_5667(), s.possessed("Alice").targetUUID);
    }

    @Test
    void aPlayerApartFromEveryoneForThreeMinutesBecomesBadInJudging() {
        s = new TestServer("Alice", "Bob");
        s.player("Bob").method_5814(40.5, 1, 0.5);
        // Under default config, the 1 constructor tick plus 3598 more leave Alice free. Tick 3600,
        // three minutes at 20 ticks a second, possesses her straight into JUDGING.
        s.tick(3598);
        assertFalse(s.isPossessed("Alice"));
        s.tick(1);
        assertEquals(PossessionState.JUDGING, s.state("Alice"));
    }

    @Test
    void cooldownAfterReleaseAndImmunityAfterRespawnAreRespected() {
        s = new TestServer("Alice", "Bob", "Carol");
        // Bob respawns 200 blocks from everyone, so only his immunity, not company, can keep him
        // from being chosen.
        s.server.spawnPoint = new class_243(-200.5, 1, 0.5);
        s.run("impostor possess good Alice");
        s.run("impostor possess release Alice");
        class_3222 bob = s.player("Bob");
        bob.method_5643(bob.method_48923().method_48827(), 100f);
        s.tick(20);
        assertTrue(s.player("Bob").method_5805());

        isolationTriggersAtOnce();
        s.tick(10);
        assertFalse(s.isPossessed("Alice"));
        assertFalse(s.isPossessed("Bob"));
        assertTrue(s.isPossessed("Carol"));
    }
}
