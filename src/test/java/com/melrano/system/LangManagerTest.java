/*
 * Calls LangManager's static lookups directly: texts by key in a given language, the language
 * stored for a player, and chat lines by category.
 */
package com.melrano.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Job 18: texts by language, falling back to the default language and then to the key. */
class LangManagerTest {

    @Test
    void textsFallBackToTheDefaultLanguageAndThenToTheKey() {
        assertEquals("Evil Impostor", LangManager.get("possess.type_bad", LangManager.Lang.EN_US));
        assertEquals("恶灵伪人", LangManager.get("possess.type_bad", LangManager.Lang.ZH_CN));
        assertEquals("no.such.key", LangManager.get("no.such.key", LangManager.Lang.EN_US));

        // A random id gives a player who has surely never been given a language, so the first
        // check sees the default.
        UUID player = UUID.randomUUID();
        assertEquals(LangManager.defaultLang, LangManager.getPlayerLang(player));
        LangManager.setPlayerLang(player, LangManager.Lang.EN_US);
        assertEquals(LangManager.Lang.EN_US, LangManager.getPlayerLang(player));
    }

    @Test
    void chatLinesComeByCategoryInTheAskedLanguage() {
        List<String> good = Arrays.asList(LangManager.getChatMessages("good", LangManager.Lang.EN_US));
        assertEquals(12, good.size());
        assertTrue(good.containsAll(List.of("nice place", "anyone here", "gotta go")));
        List<String> attacked = Arrays.asList(LangManager.getChatMessages("attacked"));
        assertTrue(attacked.containsAll(List.of("嘿", "住手", "...")) && attacked.size() == 3);
        // An unknown category gives a single "..." line rather than an empty array.
        assertArrayEquals(new String[]{"..."}, LangManager.getChatMessages("nothing"));
    }
}
