/*
 * Holds the tunable settings of the possession system as public static fields that other code
 * reads directly and that can change at runtime. Durations are in game ticks, and the inline
 * comments count 20 ticks per second (6000 ticks = 5 minutes). setConfig is the text-driven setter
 * and covers only part of the fields; the rest keep their initial values unless code assigns them.
 */
package com.melrano.system;

/**
 * 配置文件
 * 可以通过命令实时调整
 */
public class PossessionConfig {

    /** 是否启用附身系统 */
    public static boolean enabled = true;

    /** 隔离距离（格） */
    public static double isolationDistance = 50;

    /** 隔离最短时间（游戏刻） */
    public static int minIsolationTime = 1200;

    /** 隔离最长时间（游戏刻） */
    public static int maxIsolationTime = 3600;

    /** 附身触发概率 */
    public static float triggerChance = 0.2f;

    /** 仅夜晚触发 */
    public static boolean nightOnly = true;

    /** 最多同时附身几个 */
    public static int maxPossessedAtOnce = 1;

    /** 附身冷却时间（游戏刻） */
    public static int possessionCooldown = 36000;

    /** 重生后免疫时间（游戏刻） */
    public static int immunityAfterRespawn = 1200;

    /** 善灵假人的声望削减值 */
    public static int goodReputationReduction = 50;

    // ================== 跟随参数 ==================
    /** 跟随最近距离（方块） */
    public static int followMinDistance = 2;
    /** 跟随最远距离（方块） */
    public static int followMaxDistance = 10;

    // ================== 行为参数 ==================
    /** 跟随速度倍率：100为标准 */
    public static int followSpeedMultiplier = 100;
    /** 跟随最短持续时间（刻）—— 随机范围下限 */
    public static int minFollowDuration = 6000;  // 5分钟
    /** 跟随最长持续时间（刻）—— 随机范围上限 */
    public static int maxFollowDuration = 9000;  // 7.5分钟
    /** 善灵假人在跟随过程中随机疾跑的概率（0~1） */
    public static float sprintChance = 0.30f;

    // ================== 杀戮参数 ==================
    /** 坏假人一击必杀 */
    public static int instantKill = 1;
    /** 非一击必杀模式：攻速 */
    public static float attackSpeed = 0.35f;
    /** 非一击必杀模式：攻击力 */
    public static int attackDamage = 19;
    /** 声望惩罚 */
    public static int reputationPenalty = 1;

    // ================== 下蹲参数 ==================
    /** 下蹲循环次数 */
    public static int crouchCycleCount = 3;

    // ================== AI反应概率 ==================
    public static float crouchReactChance = 0.35f;
    /**
     * Together with crouchReactChance, these six chances sum to 0.35 + 0.35 + 0.10 + 0.10 + 0.05 +
     * 0.05 = 1.0.
     */
    public static float dodgeReactChance = 0.35f;
    public static float fightReactChance = 0.10f;
    public static float fleeReactChance = 0.10f;
    public static float freezeReactChance = 0.05f;
    public static float vanishReactChance = 0.05f;
    /** 被攻击聊天概率 */
    public static float chatOnAttackedChance = 0.30f;
    /** 困惑聊天概率 */
    public static float chatConfusedChance = 0.005f;

    //  语音配置
    /** 是否启用录音/播放假人语音 */
    public static boolean voiceEnabled = true;
    /** 录制时长（刻）
     */
    public static int recordingDuration = 1200;  // 1分钟
    /** 播放间隔最小值（刻）*/
    public static int playIntervalMin = 300;   // 15秒
    /** 播放间隔最大值（刻）*/
    public static int playIntervalMax = 900;   // 45秒
    /** 录音片段最小时长（刻）*/
    public static int clipDurationMin = 20;    // 1秒
    /** 录音片段最大时长（刻）*/
    public static int clipDurationMax = 100;   // 5秒
    /** 是否对录音进行音调处理 */
    public static boolean enablePitchShifting = true;
    /** 音调偏移范围 */
    public static float pitchShiftRange = 2.0f;
    /** 是否启用录音反转 */
    public static boolean enableReverse = true;
    /** 录音反转概率（0-1）*/
    public static float reverseChance = 0.05f;
    /** 前后裁剪的概率（0-1）*/
    public static float trimChance = 0.3f;
    /** 片段重复播放的概率（0-1）*/
    public static float repeatChance = 0.2f;
    /** 是否开启调试模式 */
    public static boolean debugMode = false;
    /** 全黑皮肤纹理路径 */
    public static String nullSkinTexture = "impostor:textures/entity/null.png";

    /**
     * 从命令设置配置值
     */
    public static boolean setConfig(String key, String value) {
        // Maps a snake_case key to one field and returns true when the key is known and the value
        // parsed; an unknown key or a number that fails to parse returns false and leaves the
        // field unchanged.
        try {
            switch (key) {
                // Boolean.parseBoolean never throws: any text other than true, in any letter case,
                // stores false and still returns true, so the value yes turns the system off.
                case "enabled" -> enabled = Boolean.parseBoolean(value);
                case "trigger_chance" -> triggerChance = Float.parseFloat(value);
                // Values are stored as parsed without bounds checks, so a min_isolation_time above
                // max_isolation_time, or a negative duration, is accepted.
                case "min_isolation_time" -> minIsolationTime = Integer.parseInt(value);
                case "max_isolation_time" -> maxIsolationTime = Integer.parseInt(value);
                // Parsed as a double, so a fractional distance such as 37.5 is stored, while the
                // integer keys reject 37.5 through NumberFormatException.
                case "isolation_distance" -> isolationDistance = Double.parseDouble(value);
                case "night_only" -> nightOnly = Boolean.parseBoolean(value);
                case "max_possessed" -> maxPossessedAtOnce = Integer.parseInt(value);
                case "possession_cooldown" -> possessionCooldown = Integer.parseInt(value);
                case "immunity_after_respawn" -> immunityAfterRespawn = Integer.parseInt(value);
                case "good_rep_reduction" -> goodReputationReduction = Integer.parseInt(value);
                case "instant_kill" -> instantKill = Integer.parseInt(value);
                // attackSpeed, reputationPenalty, the follow speed and duration, sprintChance, the
                // reaction chances and most voice settings have no key here.
                case "attack_damage" -> attackDamage = Integer.parseInt(value);
                case "voice_enabled" -> voiceEnabled = Boolean.parseBoolean(value);
                case "debug_mode" -> debugMode = Boolean.parseBoolean(value);
                case "follow_min_distance" -> followMinDistance = Integer.parseInt(value);
                case "follow_max_distance" -> followMaxDistance = Integer.parseInt(value);
                case "crouch_cycle_count" -> crouchCycleCount = Integer.parseInt(value);
                // Returning inside the switch skips the true below.
                default -> { return false; }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
