/*
 * Checks that the mod's initializer, run as the loader runs it, leaves commands and the tick
 * handler working, and that stopping the server releases every impostor.
 */
package com.melrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrano.system.ImpostorPossessionSystem;
import com.melrano.system.ImpostorPossessionSystem.PossessionState;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 17: the loader starts the mod from fabric.mod.json; stopping the server releases all. */
class ModLifecycleTest {

    @Test
    void loaderStartsTheModWhoseCommandsAndTickRun() throws Exception {
        try (TestServer s = new TestServer("Alice", "Bob")) {
            assertEquals(1, s.run("impostor possess list"));
            assertTrue(s.printed("当前没有玩家被附身。"));
            s.run("impostor possess good Alice Bob");
            // WANDERING after 101 ticks shows that the end-of-tick handler advances possessions.
            s.tick(101);
            assertEquals(PossessionState.WANDERING, s.state("Alice"));
        }
    }

    @Test
    void stoppingTheServerReleasesEveryImpostor() throws Exception {
        TestServer s = new TestServer("Alice", "Bob", "Carol");
        s.run("impostor possess bad Alice");
        s.run("impostor possess attack Alice");
        s.run("impostor possess good Carol");
        s.tick(20);
        assertTrue(s.player("Alice").method_5807());
        // Closed by hand so the asserts can run after the stop. The SERVER_STOPPING hook must
        // empty the list and clear Alice's custom name and her method_5807 flag.
        s.close();
        assertTrue(ImpostorPossessionSystem.getPossessedPlayers().isEmpty());
        assertNull(s.player("Alice").method_5797());
        assertFalse(s.player("Alice").method_5807());
    }
}
