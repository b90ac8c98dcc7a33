/*
 * Drives the impostors' behaviour one server tick at a time on a flat world where players stand at
 * y 1. Blocks are placed before possessing to build walls, steps and pools. Positions and health
 * are read back each tick or after a run of ticks and compared with fixed bounds.
 */
package com.melrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrano.system.LangManager;
import com.melrano.system.ImpostorPossessionSystem.PossessionState;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1296;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: the impostors' AI, driven by server ticks. */
class ImpostorAiTest {
    private TestServer s;

    @AfterEach
    void stop() throws Exception {
        s.close();
    }

    @Test
    void badImpostorMimicsThenJudgesFollowingItsTarget() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        class_3222 bob = s.player("Bob");
        bob.method_5814(15.5, 1, 0.5);
        s.run("impostor possess bad Alice Bob");
        // Bob starts 15 blocks off. After 100 ticks Alice is still MIMICKING yet within 10 blocks,
        // so she followed him, and tick 101 moves her to JUDGING.
        s.tick(100);
        assertEquals(PossessionState.MIMICKING, s.state("Alice"));
        assertTrue(alice.method_5739(bob) < 10, "distance " + alice.method_5739(bob));
        s.tick(1);
        assertEquals(PossessionState.JUDGING, s.state("Alice"));

        s.run("impostor config debug_mode true");
        // The debug line reaches Alice's own output, prefixed with her name, within 20 ticks of
        // enabling debug_mode.
        s.tick(20);
        assertTrue(s.printed("[Alice] [伪人] 恶灵JUDGING | 恶灵 | 目标: Bob"));
    }

    @Test
    void badImpostorWalksAroundAWall() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        s.player("Bob").method_5814(8.5, 1, 0.5);
        class_1937 world = s.server.method_30002();
        // A wall 3 high at x 4 across z -3 to 3 stands between Alice at x 0.5 and Bob at 8.5.
        for (int z = -3; z <= 3; z++) {
            for (int y = 1; y <= 3; y++) world.method_8501(new class_2338(4, y, z), class_2246.field_10340.method_9564());
        }
        s.run("impostor possess bad Alice Bob");
        // Stops once Alice passes x 5. On every tick she must be outside the wall's column and
        // still at y 1, so going through or over it fails.
        for (int t = 0; t < 100 && alice.method_23317() < 5; t++) {
            s.tick(1);
            double x = alice.method_23317(), z = alice.method_23321();
            boolean inWall = x >= 4 && x < 5 && z >= -3 && z < 4;
            assertFalse(inWall || alice.method_23318() != 1.0, "went through or over the wall: " + alice.method_19538());
        }
        assertTrue(alice.method_23317() >= 5, "got past the wall: " + alice.method_19538());
    }

    @Test
    void anImpostorLeavesACupRoundItsCornerAndStepsUpToItsTarget() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        class_3222 bob = s.player("Bob");
        class_1937 world = s.server.method_30002();
        // A cup round Alice open towards -x, its +z side running on, and Bob on a step behind it
        for (int y = 1; y <= 3; y++) {
            for (int i = -6; i <= 2; i++) {
                world.method_8501(new class_2338(i, y, 2), class_2246.field_10340.method_9564());
                // Rows with i below -2 only extend the +z wall to x -6; the walls at x 2 and z -2
                // span just -2 to 2.
                if (i < -2) continue;
                world.method_8501(new class_2338(2, y, i), class_2246.field_10340.method_9564());
                world.method_8501(new class_2338(i, y, -2), class_2246.field_10340.method_9564());
            }
        }
        // A step one block high at x 5 to 7 and z -1 to 1. Bob stands on it at y 2, so reaching
        // him needs a step up after leaving the cup.
        for (int x = 5; x <= 7; x++) {
            for (int z = -1; z <= 1; z++) world.method_8501(new class_2338(x, 1, z), class_2246.field_10340.method_9564());
        }
        bob.method_5814(6.5, 2, 0.5);
        s.run("impostor possess good Alice Bob");
        s.tick(400);
        assertTrue(alice.method_5739(bob) < 3 && alice.method_23318() == 2.0, "reached Bob: " + alice.method_19538());
    }

    @Test
    void aFallTakesFallDamageScaledForTheImpostor() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        alice.method_5814(0.5, 12, 0.5);
        s.run("impostor possess bad Alice Bob");
        s.tick(40);
        // Landing leaves 19.2 of the starting 20 health, a loss of 0.8; the tolerance absorbs
        // float rounding.
        assertEquals(1.0, alice.method_23318());
        assertEquals(19.2f, alice.method_6032(), 1e-4);
    }

    @Test
    void anImpostorStuckInBlocksClimbsOut() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        // At y -3 Alice is inside the solid ground, and one tick puts her back on top at y 1.
        alice.method_5814(0.5, -3, 0.5);
        s.run("impostor possess good Alice Bob");
        s.tick(1);
        assertEquals(1.0, alice.method_23318());
    }

    @Test
    void anImpostorAtTheBottomOfWaterSwimsUpToTheSurface() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        class_1937 world = s.server.method_30002();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Fills x and z -2 to 2, y -4 to 0 with field_10382, so the surface lies between y
                // 0 and 1.
                for (int y = -4; y <= 0; y++) world.method_8501(new class_2338(x, y, z), class_2246.field_10382.method_9564());
            }
        }
        alice.method_5814(0.5, -4, 0.5);
        s.run("impostor possess good Alice Bob");
        s.tick(20);
        assertTrue(alice.method_23318() > 0 && alice.method_23318() < 1, "floats at the surface: " + alice.method_23318());
    }

    @Test
    void anImpostorFightsHostileMobsButNotPassiveOnes() {
        s = new TestServer("Alice", "Bob");
        class_1937 world = s.server.method_30002();
        class_1308 zombie = new class_1308(world);
        zombie.method_5814(2.5, 1, 0.5);
        class_1296 sheep = new class_1296(world);
        sheep.method_5814(0.5, 1, 1.5);
        world.method_8649(zombie);
        world.method_8649(sheep);
        s.run("impostor possess bad Alice Bob");
        s.tick(10);
        // After 10 ticks the zombie, two blocks off, has lost 4 health while the sheep, one block
        // off, is untouched, so nearness alone does not pick the target.
        assertEquals(16f, zombie.method_6032());
        assertEquals(20f, sheep.method_6032());
    }

    @Test
    void goodImpostorWandersAfterMimickingFollowsItsTargetAndChatsNearby() {
        s = new TestServer("Alice", "Bob", "Carol");
        class_3222 alice = s.player("Alice");
        class_3222 bob = s.player("Bob");
        bob.method_5814(15.5, 1, 0.5);
        LangManager.setPlayerLang(bob.method_5667(), LangManager.Lang.EN_US);
        s.run("impostor possess good Alice Bob");
        // 101 ticks close the mimicking phase and leave GOOD Alice WANDERING.
        s.tick(101);
        assertEquals(PossessionState.WANDERING, s.state("Alice"));
        s.tick(2000);
        assertTrue(alice.method_5739(bob) < 4, "distance " + alice.method_5739(bob));
        List<String> english = Arrays.asList(LangManager.getChatMessages("good", LangManager.Lang.EN_US));
        // Lines show the recipient in brackets, then the sender; Bob, set to EN_US, must get one
        // of the English good messages verbatim.
        assertTrue(s.lines.stream().filter(l -> l.startsWith("[Bob] <Alice> "))
                .anyMatch(l -> english.contains(l.substring("[Bob] <Alice> ".length()))), "Alice chatted in English");
        // Carol starts 120 blocks from Alice and never receives her chat.
        assertFalse(s.printed("[Carol] <Alice>"), "Carol is too far to hear");
    }

    @Test
    void goodImpostorWithoutTargetMovesAboutOnItsOwn() {
        s = new TestServer("Alice", "Bob");
        class_3222 alice = s.player("Alice");
        s.run("impostor possess good Alice");
        s.tick(2000);
        assertEquals(PossessionState.WANDERING, s.state("Alice"));
        // The summed x and z offsets from the start at 0.5, 0.5 must exceed one block.
        assertTrue(Math.abs(alice.method_23317() - 0.5) + Math.abs(alice.method_23321() - 0.5) > 1);
    }
}
