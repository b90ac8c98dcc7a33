/*
 * Holds a fixed in-memory translation table for possession messages and AI chat lines, plus each
 * player's chosen language. The static block fills the table through put, get resolves one key
 * with fallbacks, and getChatMessages collects every line of a chat category by key prefix.
 * Lookups fall back to defaultLang when a language or player has no entry, so changing defaultLang
 * changes the text returned in those cases.
 */
package com.melrano.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 多语言支持
 */
public class LangManager {

    /**
     * Two languages; every key put in the static block has both a ZH_CN and an EN_US entry.
     */
    public enum Lang {
        ZH_CN, EN_US
    }

    /**
     * Per-player language choice keyed by UUID; players without an entry get defaultLang from
     * getPlayerLang.
     */
    private static final Map<UUID, Lang> playerLang = new HashMap<>();

    // 默认语言
    public static Lang defaultLang = Lang.ZH_CN;

    // 翻译表：键 → { 语言 → 文本 }
    private static final Map<String, Map<Lang, String>> TRANSLATIONS = new HashMap<>();

    static {
        // 类型名称
        put("possess.type_bad", Lang.ZH_CN, "恶灵伪人");
        // Chat keys follow the pattern chat.<category>_<n>, which getChatMessages depends on to
        // find them.
        put("possess.type_bad", Lang.EN_US, "Evil Impostor");
        put("possess.type_good", Lang.ZH_CN, "善灵伪人");
        put("possess.type_good", Lang.EN_US, "Kind Impostor");

        // 状态名称
        put("possess.state_mimicking", Lang.ZH_CN, "拟态期");
        put("possess.state_mimicking", Lang.EN_US, "Mimicking");
        put("possess.state_judging", Lang.ZH_CN, "判断期");
        put("possess.state_judging", Lang.EN_US, "Judging");
        put("possess.state_predation", Lang.ZH_CN, "捕食期");
        put("possess.state_predation", Lang.EN_US, "Predation");
        put("possess.state_disguise_1", Lang.ZH_CN, "伪装状态1");
        put("possess.state_disguise_1", Lang.EN_US, "Disguise 1");
        put("possess.state_killing", Lang.ZH_CN, "杀戮模式");
        put("possess.state_killing", Lang.EN_US, "Killing");
        put("possess.state_disguise_2", Lang.ZH_CN, "伪装状态2");
        put("possess.state_disguise_2", Lang.EN_US, "Disguise 2");
        put("possess.state_releasing", Lang.ZH_CN, "释放中");
        put("possess.state_releasing", Lang.EN_US, "Releasing");
        put("possess.state_wandering", Lang.ZH_CN, "闲逛中");
        put("possess.state_wandering", Lang.EN_US, "Wandering");

        // 附身命令反馈
        put("possess.possessed_success", Lang.ZH_CN, "已被附身");
        put("possess.possessed_success", Lang.EN_US, "has been possessed");
        put("possess.released", Lang.ZH_CN, "已释放");
        put("possess.released", Lang.EN_US, "released");
        put("possess.failed_max", Lang.ZH_CN, "附身失败（已达上限或该玩家已被附身）");
        put("possess.failed_max", Lang.EN_US, "Possession failed (max reached or already possessed)");
        put("possess.not_possessed", Lang.ZH_CN, "该玩家未被附身");
        put("possess.not_possessed", Lang.EN_US, "Player is not possessed");
        put("possess.player_not_found", Lang.ZH_CN, "找不到玩家");
        put("possess.player_not_found", Lang.EN_US, "Player not found");
        put("possess.no_target", Lang.ZH_CN, "没有可跟随的目标玩家");
        put("possess.no_target", Lang.EN_US, "No follow target available");
        put("possess.attack_mode", Lang.ZH_CN, "已进入攻击模式！");
        put("possess.attack_mode", Lang.EN_US, "entered attack mode!");

        // 配置反馈
        put("possess.config_updated", Lang.ZH_CN, "配置已更新");
        put("possess.config_updated", Lang.EN_US, "Config updated");
        put("possess.config_unknown", Lang.ZH_CN, "未知配置项或值无效");
        put("possess.config_unknown", Lang.EN_US, "Unknown config key or invalid value");

        // List 命令
        put("possess.list_empty", Lang.ZH_CN, "当前没有玩家被附身。");
        put("possess.list_empty", Lang.EN_US, "No players are currently possessed.");
        put("possess.follow_target", Lang.ZH_CN, "跟随目标");
        put("possess.follow_target", Lang.EN_US, "Follow target");
        put("possess.use_list", Lang.ZH_CN, "使用 /impostor list 查看状态");
        put("possess.use_list", Lang.EN_US, "Use /impostor list to check status");

        // List 缩写标签
        put("possess.good_type_label", Lang.ZH_CN, "善灵");
        put("possess.good_type_label", Lang.EN_US, "Good");
        put("possess.bad_type_label", Lang.ZH_CN, "恶灵");
        put("possess.bad_type_label", Lang.EN_US, "Bad");

        // ========== AI 对话文本 ==========

        // AI困惑聊天
        put("chat.confused_1", Lang.ZH_CN, "...我在哪");
        // The confused, attacked and predation categories each hold three lines; good holds
        // twelve.
        put("chat.confused_1", Lang.EN_US, "...where am i");
        put("chat.confused_2", Lang.ZH_CN, "...我是谁");
        put("chat.confused_2", Lang.EN_US, "...who am i");
        put("chat.confused_3", Lang.ZH_CN, "...");
        put("chat.confused_3", Lang.EN_US, "...");

        // 被攻击聊天
        put("chat.attacked_1", Lang.ZH_CN, "嘿");
        put("chat.attacked_1", Lang.EN_US, "hey");
        put("chat.attacked_2", Lang.ZH_CN, "住手");
        put("chat.attacked_2", Lang.EN_US, "stop");
        put("chat.attacked_3", Lang.ZH_CN, "...");
        put("chat.attacked_3", Lang.EN_US, "...");

        // 善灵普通聊天
        put("chat.good_1", Lang.ZH_CN, "这里不错");
        put("chat.good_1", Lang.EN_US, "nice place");
        put("chat.good_2", Lang.ZH_CN, "嗯...");
        put("chat.good_2", Lang.EN_US, "hmm...");
        put("chat.good_3", Lang.ZH_CN, "天气真好");
        put("chat.good_3", Lang.EN_US, "good weather");
        put("chat.good_4", Lang.ZH_CN, "你在干嘛");
        put("chat.good_4", Lang.EN_US, "what are you doing");
        put("chat.good_5", Lang.ZH_CN, "无聊");
        put("chat.good_5", Lang.EN_US, "bored");
        put("chat.good_6", Lang.ZH_CN, "随便看看");
        put("chat.good_6", Lang.EN_US, "just looking around");
        put("chat.good_7", Lang.ZH_CN, "哦");
        put("chat.good_7", Lang.EN_US, "oh");
        put("chat.good_8", Lang.ZH_CN, "...");
        put("chat.good_8", Lang.EN_US, "...");
        put("chat.good_9", Lang.ZH_CN, "还行");
        put("chat.good_9", Lang.EN_US, "not bad");
        put("chat.good_10", Lang.ZH_CN, "我走了");
        put("chat.good_10", Lang.EN_US, "gotta go");
        put("chat.good_11", Lang.ZH_CN, "好奇怪的地方");
        put("chat.good_11", Lang.EN_US, "weird place");
        put("chat.good_12", Lang.ZH_CN, "有人吗");
        put("chat.good_12", Lang.EN_US, "anyone here");

        // 捕食期聊天
        put("chat.predation_1", Lang.ZH_CN, "...找到你了");
        put("chat.predation_1", Lang.EN_US, "...found you");
        put("chat.predation_2", Lang.ZH_CN, "...别跑");
        put("chat.predation_2", Lang.EN_US, "...don't run");
        put("chat.predation_3", Lang.ZH_CN, "...");
        put("chat.predation_3", Lang.EN_US, "...");

    }

    /**
     * Creates the inner map on first use of a key; a second put for the same key and language
     * replaces the earlier text.
     */
    private static void put(String key, Lang lang, String value) {
        TRANSLATIONS.computeIfAbsent(key, k -> new HashMap<>()).put(lang, value);
    }

    /**
     * 获取翻译文本
     */
    public static String get(String key, Lang lang) {
        // Resolution order is the asked language, then defaultLang, then the key itself, so the
        // result is never null. Example: get on possess.released with EN_US gives released, and an
        // unknown key such as possess.x comes back as possess.x.
        Map<Lang, String> map = TRANSLATIONS.get(key);
        if (map == null) return key;
        String value = map.get(lang);
        if (value == null) value = map.get(defaultLang);
        if (value == null) value = key;
        return value;
    }

    /**
     * 获取某类别的全部聊天文本（默认语言）
     * @param category 聊天类别前缀: "confused", "attacked", "good", "predation"
     */
    public static String[] getChatMessages(String category) {
        // Uses defaultLang as read at call time, not any player's language.
        return getChatMessages(category, defaultLang);
    }

    /**
     * 获取聊天文本（带语言参数）
     */
    public static String[] getChatMessages(String category, Lang lang) {
        // The trailing underscore stops a category from matching another that only starts with the
        // same letters; for good the prefix is chat.good_, matching chat.good_1 through
        // chat.good_12.
        String prefix = "chat." + category + "_";
        List<String> messages = new ArrayList<>();
        // Iterates a HashMap, so a line's position in the returned array does not follow its
        // number.
        for (String key : TRANSLATIONS.keySet()) {
            if (key.startsWith(prefix)) {
                messages.add(get(key, lang));
            }
        }
        // An unknown category yields a one-element array holding an ellipsis, never an empty
        // array, so callers can pick an element without a length check.
        return messages.isEmpty() ? new String[]{"..."} : messages.toArray(new String[0]);
    }

    public static void setPlayerLang(UUID uuid, Lang lang) {
        // Replaces any earlier choice for the same player.
        playerLang.put(uuid, lang);
    }

    public static Lang getPlayerLang(UUID uuid) {
        return playerLang.getOrDefault(uuid, defaultLang);
    }
}
