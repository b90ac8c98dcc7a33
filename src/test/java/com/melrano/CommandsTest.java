/*
 * Drives the /impostor subcommands through the server's own dispatcher and checks return codes,
 * printed lines and the possession system's state afterwards. A return of 1 means success, and 0
 * means refused or failed. Console and player output both land in s.lines, which printed searches
 * by substring.
 */
package com.melrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrano.system.ImpostorPossessionSystem;
import com.melrano.system.ImpostorPossessionSystem.ImpostorType;
import com.melrano.system.ImpostorPossessionSystem.PossessionState;
import com.melrano.system.PossessionConfig;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2540;
import net.minecraft.class_3218;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 9: the /impostor commands, typed through the server's dispatcher. */
class CommandsTest {
    private TestServer s;

    @AfterEach
    void stop() throws Exception {
        s.close();
    }

    /**
     * Builds a command source at the given permission level whose output goes to s.lines, and
     * returns the suggestion texts for input in order.
     */
    private List<String> complete(String input, int permissionLevel) throws CommandSyntaxException {
        return s.server.getDispatcher().getCompletionSuggestions(input,
                new class_2168(s.server, permissionLevel, s.lines::add)).getList();
    }

    @Test
    void possessGoodFollowsATargetOrWandersAndReportsUnknownNames() {
        s = new TestServer("Alice", "Bob", "Carol");
        assertEquals(1, s.run("impostor possess good Alice Bob"));
        assertTrue(s.printed("善灵伪人 Alice 已被附身"));
        assertTrue(s.printed("跟随目标: Bob"));
        assertEquals(ImpostorType.GOOD, ImpostorPossessionSystem.getImpostorType(s.player("Alice").method_5667()));
        assertEquals(s.player("Bob").method_5667(), s.possessed("Alice").targetUUID);

        // A leading slash is accepted, and with no target name the GOOD impostor reports that it
        // wanders on its own.
        assertEquals(1, s.run("/impostor possess good Carol"));
        assertTrue(s.printed("自主闲逛"));

        assertEquals(0, s.run("impostor possess good Nobody"));
        assertTrue(s.printed("找不到玩家: Nobody"));
        // A valid player with an unknown target is refused before anything changes, so only Alice
        // and Carol stay possessed.
        assertEquals(0, s.run("impostor possess good Bob Nobody"));
        assertTrue(s.printed("找不到目标玩家: Nobody"));
        assertFalse(s.isPossessed("Bob"));
        assertEquals(2, ImpostorPossessionSystem.getPossessedPlayers().size());
    }

    @Test
    void possessBadLocksTheNearestPlayerInItsOwnWorld() {
        s = new TestServer("Alice", "Bob", "Carol");
        // Dave joins a separately created class_3218 one block from Carol. Bob, 60 blocks away,
        // still wins over Alice at 120, so the search skips players outside Carol's world.
        s.server.connect("Dave", new class_3218(s.server), 121.5, 1, 0.5);

        assertEquals(1, s.run("impostor possess bad Carol"));
        assertTrue(s.printed("自动锁定最近玩家: Bob"));
        assertEquals(s.player("Bob").method_5667(), s.possessed("Carol").targetUUID);
        assertEquals(PossessionState.MIMICKING, s.state("Carol"));
    }

    @Test
    void possessBadIsRefusedWithNobodyElseOnline() {
        s = new TestServer("Alice");
        assertEquals(0, s.run("impostor possess bad Alice"));
        assertTrue(s.printed("没有可用的目标玩家"));
        assertFalse(s.isPossessed("Alice"));
    }

    @Test
    void possessBadIsRefusedAtEachLimit() {
        s = new TestServer("Alice", "Bob", "Carol", "Dave");
        // Under the limit of one, Alice fills the only slot and Bob is refused.
        s.run("impostor possess bad Alice");
        assertEquals(0, s.run("impostor possess bad Bob"));
        assertTrue(s.printed("附身失败（已达上限或该玩家已被附身）"));

        s.run("impostor config max_possessed 5");
        assertEquals(1, s.run("impostor possess bad Bob"));
        // Raising the limit to 5 lets Bob in, but Carol would be a third BAD impostor and is
        // refused.
        assertEquals(0, s.run("impostor possess bad Carol"), "no more than two BAD impostors");
        s.run("impostor possess release Bob");

        s.run("impostor possess good Bob");
        s.run("impostor possess good Dave");
        // With Alice BAD and Bob and Dave GOOD, possessing Carol would leave every player
        // possessed, so she is refused.
        assertEquals(0, s.run("impostor possess bad Carol"), "Carol would leave no free player");
        assertFalse(s.isPossessed("Carol"));
    }

    @Test
    void releaseClearsTheNamesAndTellsClientsOrListsWhoIsPossessed() {
        s = new TestServer("Alice", "Bob", "Carol");
        s.run("impostor possess bad Alice");
        s.run("impostor possess attack Alice");
        // Twenty ticks in KILLING give Alice a custom name, which release has to clear.
        s.tick(20);
        assertNotNull(s.player("Alice").method_5797());

        assertEquals(1, s.run("impostor possess release Alice"));
        assertTrue(s.printed("Alice 已释放"));
        assertFalse(s.isPossessed("Alice"));
        assertNull(s.player("Alice").method_5797());
        assertFalse(s.player("Alice").method_5807());
        List<net.minecraft.class_2658> payloads = s.payloads("Alice");
        // Reads byte 0 of the last payload without moving the reader; it is the possessed flag,
        // matching the client's decode order.
        class_2540 last = payloads.get(payloads.size() - 1).data();
        assertFalse(last.getBoolean(0), "the last state sent says not possessed");

        assertEquals(0, s.run("impostor possess release Bob"));
        // Releasing an unpossessed player either says nobody is possessed or lists who is.
        assertTrue(s.printed("Bob 未被附身。 （当前无被附身玩家）"));
        s.run("impostor possess good Carol");
        s.run("impostor possess release Bob");
        assertTrue(s.printed("当前被附身: Carol"));
    }

    @Test
    void listShowsEachEntryOrThatNobodyIsPossessed() {
        s = new TestServer("Alice", "Bob", "Carol");
        s.run("impostor possess list");
        assertTrue(s.printed("当前没有玩家被附身。"));

        s.run("impostor possess bad Alice");
        s.run("impostor possess good Carol");
        // Forty ticks show as 2 seconds at 20 ticks a second. Carol has no target, so her follow
        // name prints as ???.
        s.tick(40);
        // Clears earlier output so the final assertFalse cannot match the empty-list line printed
        // at the start.
        s.lines.clear();
        s.run("impostor possess list");
        assertTrue(s.printed("恶灵 Alice → 跟随 Bob | MIMICKING | 2秒"), String.join("\n", s.lines));
        assertTrue(s.printed("善灵 Carol → 跟随 ??? | MIMICKING | 2秒"));
        assertFalse(s.printed("当前没有玩家被附身。"));
    }

    @Test
    void attackSendsBadToKillingAndRefusesGoodAndUnpossessed() {
        s = new TestServer("Alice", "Bob", "Carol");
        s.run("impostor possess bad Alice");
        assertEquals(1, s.run("impostor possess attack Alice"));
        assertTrue(s.printed("Alice 已进入攻击模式！"));
        assertEquals(PossessionState.KILLING, s.state("Alice"));
        s.tick(20);
        assertTrue(s.player("Alice").method_5807());
        assertEquals(s.possessed("Alice").fakeName, s.player("Alice").method_5797().getString());

        s.run("impostor possess good Bob");
        assertEquals(0, s.run("impostor possess attack Bob"));
        // GOOD Bob and unpossessed Carol get the same refusal, and Bob stays in MIMICKING.
        assertEquals(0, s.run("impostor possess attack Carol"));
        assertTrue(s.printed("该玩家未被附身（或为 Good 伪人）"));
        assertEquals(PossessionState.MIMICKING, s.state("Bob"));
    }

    @Test
    void configChangesKnownKeysAndLeavesTheRestAlone() {
        s = new TestServer("Alice");
        s.run("impostor config trigger_chance 0.5");
        assertTrue(s.printed("配置已更新: trigger_chance = 0.5"));
        assertEquals(0.5f, PossessionConfig.triggerChance);

        s.run("impostor config no_such_key 3");
        assertTrue(s.printed("未知配置项或值无效: no_such_key"));
        // An unknown key and an unparsable value share one message, and the failed parse leaves
        // max_possessed at 1.
        s.run("impostor config max_possessed many");
        assertTrue(s.printed("未知配置项或值无效: max_possessed"));
        assertEquals(1, PossessionConfig.maxPossessedAtOnce);
    }

    @Test
    void tabCompletionOffersNamesPossessedNamesAndConfigKeys() throws Exception {
        s = new TestServer("Alice", "Bob", "Carol");
        s.run("impostor possess good Bob");
        assertEquals(List.of("Alice", "Bob", "Carol"), complete("impostor possess bad ", 4));
        // Only Carol starts with c, ignoring case, so she is the one name offered.
        assertEquals(List.of("Carol"), complete("impostor possess good Alice c", 4));
        // Release and attack both offer only possessed names, here GOOD Bob, even though attack
        // refuses GOOD impostors.
        assertEquals(List.of("Bob"), complete("impostor possess release ", 4));
        assertEquals(List.of("Bob"), complete("impostor possess attack ", 4));
        assertTrue(complete("impostor config ", 4).containsAll(List.of("trigger_chance", "max_possessed", "debug_mode")));
        assertEquals(List.of("release"), complete("impostor possess rel", 4));
    }

    @Test
    void onlyOperatorsCanPossessOrConfigure() throws Exception {
        s = new TestServer("Alice", "Bob");
        // Level 0 cannot possess and level 1 cannot configure; both get the unknown-command error.
        // Level 2 sees both subcommands offered.
        assertEquals(0, s.run("impostor possess bad Alice", 0));
        assertEquals(0, s.run("impostor config enabled false", 1));
        assertTrue(s.printed("Unknown or incomplete command"));
        assertFalse(s.isPossessed("Alice"));
        assertTrue(PossessionConfig.enabled);
        assertEquals(List.of(), complete("impostor ", 0));
        assertEquals(List.of("possess", "config"), complete("impostor ", 2));
    }
}
