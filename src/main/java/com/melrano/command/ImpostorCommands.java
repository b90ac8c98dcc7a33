/*
 * Registers the /impostor command tree with a Brigadier dispatcher and sends each branch to a
 * callback that drives ImpostorPossessionSystem or PossessionConfig. register builds a possess
 * subtree (good, bad, release, list, attack) and a config subtree, and gates both literals with
 * the same requires predicate; the root literal has none. Argument nodes read single words and
 * offer tab suggestions built from method_14571. They pass the raw strings to cmdPossessTyped,
 * cmdRelease or cmdAttack, which resolve the names themselves and reply through method_45068.
 * Those three callbacks return 1 on success and 0 on failure, while list and config always return
 * 1.
 */
package com.melrano.command;

import com.melrano.ImpostorMod;
import com.melrano.system.ImpostorPossessionSystem;
import com.melrano.system.PossessionConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.UUID;

/**
 * /impostor 指令处理器
 *
 * /impostor possess good <玩家>          手动附身（善灵：无目标时自主闲逛）
 * /impostor possess good <玩家> <目标>   指定跟随目标
 * /impostor possess bad  <玩家>          手动附身（恶灵：自动锁定最近玩家）
 * /impostor possess bad  <玩家> <目标>   指定猎杀目标
 * /impostor possess release <玩家>       手动解绑
 * /impostor possess list                 查看所有附身状态（含 type）
 * /impostor possess attack <玩家>        强制 BAD 攻击当前目标
 * /impostor config <键> <值>             修改配置
 */
public class ImpostorCommands {

    /**
     * The whole tree is built in this one register call, with both subtrees chained off the root
     * literal by then. A new subcommand has to be chained the same way, and it needs its own
     * requires call because the root literal applies no predicate.
     */
    public static void register(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(
                net.minecraft.class_2170.method_9247("impostor")

                        // ── /impostor possess ──
                        .then(net.minecraft.class_2170.method_9247("possess")
                                .requires(src -> src.method_9259(2))

                                // ── possess good <player> ──
                                .then(net.minecraft.class_2170.method_9247("good")
                                        .then(net.minecraft.class_2170.method_9244("player", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Every entry from method_14571 is suggested without
                                                    // filtering, because good and bad may possess
                                                    // anyone. The suggestion is only a hint: a typed
                                                    // name that matches nothing is caught later by the
                                                    // null check in cmdPossessTyped.
                                                    for (net.minecraft.class_3222 p : ctx.getSource().method_9211()
                                                            .method_3760().method_14571()) {
                                                        builder.suggest(p.method_5477().getString());
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> cmdPossessTyped(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"), null, ImpostorPossessionSystem.ImpostorType.GOOD))
                                                .then(net.minecraft.class_2170.method_9244("target", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> {
                                                            // The optional target argument reuses the same
                                                            // unfiltered suggestion list. Leaving it out runs
                                                            // the shorter executes above, which passes null as
                                                            // targetName.
                                                            for (net.minecraft.class_3222 p : ctx.getSource().method_9211()
                                                                    .method_3760().method_14571()) {
                                                                builder.suggest(p.method_5477().getString());
                                                            }
                                                            return builder.buildFuture();
                                                        })
                                                        .executes(ctx -> cmdPossessTyped(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "target"),
                                                                ImpostorPossessionSystem.ImpostorType.GOOD))
                                                )
                                        )
                                )

                                // ── possess bad <player> ──
                                .then(net.minecraft.class_2170.method_9247("bad")
                                        .then(net.minecraft.class_2170.method_9244("player", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // The suggestions match the good branch. The only
                                                    // difference when it runs is the BAD type, which
                                                    // makes a missing target trigger the nearest-entry
                                                    // lookup in cmdPossessTyped instead of wandering
                                                    // mode.
                                                    for (net.minecraft.class_3222 p : ctx.getSource().method_9211()
                                                            .method_3760().method_14571()) {
                                                        builder.suggest(p.method_5477().getString());
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> cmdPossessTyped(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"), null, ImpostorPossessionSystem.ImpostorType.BAD))
                                                .then(net.minecraft.class_2170.method_9244("target", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> {
                                                            // Same unfiltered list as the other target
                                                            // suggestions; an explicit target here skips the
                                                            // automatic nearest-entry lookup.
                                                            for (net.minecraft.class_3222 p : ctx.getSource().method_9211()
                                                                    .method_3760().method_14571()) {
                                                                builder.suggest(p.method_5477().getString());
                                                            }
                                                            return builder.buildFuture();
                                                        })
                                                        .executes(ctx -> cmdPossessTyped(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "target"),
                                                                ImpostorPossessionSystem.ImpostorType.BAD))
                                                )
                                        )
                                )

                                // ── possess release <player> ──
                                .then(net.minecraft.class_2170.method_9247("release")
                                        .then(net.minecraft.class_2170.method_9244("player", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Release suggestions are filtered through
                                                    // isPossessed on method_5667, so only entries that
                                                    // are currently possessed are offered. A name typed
                                                    // by hand bypasses this filter, which is why
                                                    // cmdRelease still relies on the result of
                                                    // forceRelease.
                                                    for (net.minecraft.class_3222 p : ctx.getSource().method_9211()
                                                            .method_3760().method_14571()) {
                                                        if (ImpostorPossessionSystem.isPossessed(p.method_5667())) {
                                                            builder.suggest(p.method_5477().getString());
                                                        }
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> cmdRelease(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player")))
                                        )
                                )

                                // ── possess list ──
                                .then(net.minecraft.class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            // Takes one snapshot from getPossessedPlayers, then
                                            // prints a header, one line per entry and a closing
                                            // string. The result is 1 even when the list is empty.
                                            net.minecraft.class_2168 source = ctx.getSource();
                                            List<ImpostorPossessionSystem.PossessedPlayer> possessed =
                                                    ImpostorPossessionSystem.getPossessedPlayers();

                                            // The same fixed string is sent before and after the
                                            // title and once more at the very end, framing the
                                            // output.
                                            source.method_45068(net.minecraft.class_2561.method_43470("\u00a78\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
                                            source.method_45068(net.minecraft.class_2561.method_43470("§e  伪人附身 — 当前状态 (Good/Bad)"));
                                            source.method_45068(net.minecraft.class_2561.method_43470("\u00a78\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));

                                            if (possessed.isEmpty()) {
                                                source.method_45068(net.minecraft.class_2561.method_43470("§7当前没有玩家被附身。"));
                                            } else {
                                                for (ImpostorPossessionSystem.PossessedPlayer pp : possessed) {
                                                    // Both UUIDs are resolved through method_14602 every
                                                    // time list runs. Either result may be null, and the
                                                    // fallbacks below keep the line printable instead of
                                                    // throwing.
                                                    net.minecraft.class_3222 p = ctx.getSource().method_9211()
                                                            .method_3760().method_14602(pp.playerUUID);
                                                    net.minecraft.class_3222 t = ctx.getSource().method_9211()
                                                            .method_3760().method_14602(pp.targetUUID);

                                                    // Without a resolved entry, the name falls back to
                                                    // the first 8 characters of the UUID string, which
                                                    // is its first group. For
                                                    // 123e4567-e89b-12d3-a456-426614174000 that prints
                                                    // 123e4567.
                                                    String pName = p != null ? p.method_5477().getString() : pp.playerUUID.toString().substring(0, 8);
                                                    // An unresolved target prints as ??? rather than
                                                    // failing the whole listing.
                                                    String tName = t != null ? t.method_5477().getString() : "???";
                                                    // stateTimer is turned into seconds by integer
                                                    // division by 20, so the column truncates: 59 shows
                                                    // as 2, and 19 shows as 0.
                                                    int seconds = pp.stateTimer / 20;

                                                    // Only GOOD gets the first label. Any other
                                                    // impostorType value falls into the second.
                                                    String typeLabel = pp.impostorType == ImpostorPossessionSystem.ImpostorType.GOOD
                                                            ? "§a善灵" : "§c恶灵";

                                                    // This switch expression has no default branch, so
                                                    // it compiles only while these seven cases cover
                                                    // every constant of the state enum. Adding a state
                                                    // means adding its colour code here.
                                                    String stateColor = switch (pp.state) {
                                                        case MIMICKING -> "§7";
                                                        case JUDGING -> "§e";
                                                        case DISGUISE_1 -> "§6";
                                                        case KILLING -> "§c";
                                                        case DISGUISE_2 -> "§5";
                                                        case WANDERING -> "§b";
                                                        case RELEASING -> "§a";
                                                    };

                                                    // Each line holds the type label, name, target name,
                                                    // colour-prefixed state name and whole seconds. For
                                                    // example, a bad entry in KILLING with a stateTimer
                                                    // of 140 prints KILLING after §c and ends with 7秒.
                                                    source.method_45068(net.minecraft.class_2561.method_43470(String.format(
                                                            "  §8- %s §f%s §8→ 跟随 §f%s §8| %s%s §8| %d秒",
                                                            typeLabel, pName, tName, stateColor, pp.state.name(), seconds)));
                                                }
                                            }
                                            source.method_45068(net.minecraft.class_2561.method_43470("\u00a78\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
                                            return 1;
                                        })
                                )

                                // ── possess attack <player> ──
                                .then(net.minecraft.class_2170.method_9247("attack")
                                        .then(net.minecraft.class_2170.method_9244("player", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Like release, attack suggestions offer only
                                                    // entries for which isPossessed is true. cmdAttack
                                                    // still depends on forceAttack for the real check.
                                                    for (net.minecraft.class_3222 p : ctx.getSource().method_9211()
                                                            .method_3760().method_14571()) {
                                                        if (ImpostorPossessionSystem.isPossessed(p.method_5667())) {
                                                            builder.suggest(p.method_5477().getString());
                                                        }
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> cmdAttack(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player")))
                                        )
                                )
                        )

                        // ── /impostor config ──
                        .then(net.minecraft.class_2170.method_9247("config")
                                .requires(src -> src.method_9259(2))
                                .then(net.minecraft.class_2170.method_9244("key", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // The eight suggested keys are hints only. The key
                                            // argument accepts any word, and the boolean from
                                            // setConfig alone decides whether the key and value
                                            // were accepted.
                                            builder.suggest("trigger_chance");
                                            builder.suggest("min_isolation_time");
                                            builder.suggest("max_isolation_time");
                                            builder.suggest("isolation_distance");
                                            builder.suggest("debug_mode");
                                            builder.suggest("max_possessed");
                                            builder.suggest("attack_damage");
                                            builder.suggest("enabled");
                                            return builder.buildFuture();
                                        })
                                        .then(net.minecraft.class_2170.method_9244("value", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // Because value is read with word(), it reaches
                                                    // setConfig as the raw typed token. This class does
                                                    // no conversion, and a value containing spaces
                                                    // cannot be entered.
                                                    String key = StringArgumentType.getString(ctx, "key");
                                                    String value = StringArgumentType.getString(ctx, "value");
                                                    boolean ok = PossessionConfig.setConfig(key, value);
                                                    // Both outcomes return 1, so the result count does
                                                    // not tell success from failure; only the message
                                                    // differs.
                                                    if (ok) {
                                                        ctx.getSource().method_45068(net.minecraft.class_2561.method_43470(
                                                                "§a[伪人] 配置已更新: §f" + key + " = " + value));
                                                    } else {
                                                        ctx.getSource().method_45068(net.minecraft.class_2561.method_43470(
                                                                "§c[伪人] 未知配置项或值无效: §f" + key));
                                                    }
                                                    return 1;
                                                })
                                        )
                                )
                        )
        );
    }

    /** 指令回调：附身指定类型的玩家 */
    private static int cmdPossessTyped(net.minecraft.class_2168 source, String playerName, String targetName,
                                        ImpostorPossessionSystem.ImpostorType type) {
        // playerName is resolved through method_14566 before anything else. A null result sends an
        // error and returns 0, so the possession system is never called.
        net.minecraft.class_3222 player = source.method_9211().method_3760().method_14566(playerName);
        if (player == null) {
            source.method_45068(net.minecraft.class_2561.method_43470("§c[伪人] 找不到玩家: §f" + playerName));
            return 0;
        }

        // followTargetUUID ends in one of three states. It holds the named target's UUID, or the
        // nearest entry's UUID for BAD with no target, or stays null for GOOD with no target,
        // which the success message reports as wandering mode.
        UUID followTargetUUID = null;
        if (targetName != null) {
            net.minecraft.class_3222 followTarget = source.method_9211().method_3760()
                    .method_14566(targetName);
            // An explicit target that cannot be resolved ends the command with 0, even for GOOD,
            // instead of falling back to wandering.
            if (followTarget == null) {
                source.method_45068(net.minecraft.class_2561.method_43470("§c[伪人] 找不到目标玩家: §f" + targetName));
                return 0;
            }
            followTargetUUID = followTarget.method_5667();
        } else if (type == ImpostorPossessionSystem.ImpostorType.BAD) {
            // 善灵可以没有跟随目标（自主闲逛），恶灵自动找最近的玩家作为初始猎杀目标
            net.minecraft.class_3222 nearest = ImpostorPossessionSystem.findNearestPlayer(player);
            // If findNearestPlayer returns null, a BAD command ends with 0. This path therefore
            // never asks forcePossess for BAD with a null target.
            if (nearest == null) {
                source.method_45068(net.minecraft.class_2561.method_43470("§c[伪人] 没有可用的目标玩家"));
                return 0;
            }
            // The auto-picked name is reported before forcePossess runs, so it still appears if
            // possession then fails.
            followTargetUUID = nearest.method_5667();
            source.method_45068(net.minecraft.class_2561.method_43470(
                    "§7[伪人] 自动锁定最近玩家: §f" + nearest.method_5477().getString()));
        }

        // forcePossess alone decides success. The failure message below attributes false to either
        // the limit being reached or the player already being possessed.
        boolean ok = ImpostorPossessionSystem.forcePossess(player.method_5667(), followTargetUUID, type);

        if (ok) {
            String typeLabel = type == ImpostorPossessionSystem.ImpostorType.GOOD ? "§a善灵伪人" : "§c恶灵伪人";
            source.method_45068(net.minecraft.class_2561.method_43470(
                    "§a[伪人] " + typeLabel + " §f" + playerName + " §a已被附身"));
            if (followTargetUUID != null) {
                // The target is looked up again by UUID only to build the reply. If that lookup
                // returns null, the target line is skipped and the success already reported still
                // stands.
                net.minecraft.class_3222 followTarget = source.method_9211().method_3760()
                        .method_14602(followTargetUUID);
                if (followTarget != null) {
                    source.method_45068(net.minecraft.class_2561.method_43470(
                            "§7跟随目标: §f" + followTarget.method_5477().getString()));
                }
            } else {
                source.method_45068(net.minecraft.class_2561.method_43470(
                        "§7模式: §b自主闲逛（无跟随目标）"));
            }
            source.method_45068(net.minecraft.class_2561.method_43470("§8使用 /impostor possess list 查看状态"));
            // The log line writes NONE instead of null when there is no follow target.
            ImpostorMod.LOGGER.info("[Command] Possess {} as {} -> follow {}",
                    playerName, type, followTargetUUID != null ? followTargetUUID : "NONE");
        } else {
            source.method_45068(net.minecraft.class_2561.method_43470("§c[伪人] 附身失败（已达上限或该玩家已被附身）"));
        }

        // The Brigadier result mirrors forcePossess. Earlier lookup failures have already returned
        // 0.
        return ok ? 1 : 0;
    }

    /** 指令回调：释放指定玩家 */
    private static int cmdRelease(net.minecraft.class_2168 source, String playerName) {
        // The name is resolved first, so an unknown name gets the not-found message, which is
        // distinct from the message for a known but unpossessed entry.
        net.minecraft.class_3222 player = source.method_9211().method_3760()
                .method_14566(playerName);
        if (player == null) {
            source.method_45068(net.minecraft.class_2561.method_43470("§c[伪人] 找不到玩家: §f" + playerName));
            return 0;
        }

        // Release works by UUID, so the entry must resolve by name at the moment the command runs.
        boolean ok = ImpostorPossessionSystem.forceRelease(player.method_5667());
        if (ok) {
            source.method_45068(net.minecraft.class_2561.method_43470(
                    "§a[伪人] §f" + playerName + " §a已释放"));
        } else {
            // 提供更友好的错误信息
            List<String> possessed = ImpostorPossessionSystem.getPossessedPlayerNames(source.method_9211());
            // The names from getPossessedPlayerNames are gathered only when release fails, so the
            // operator sees the valid choices; an empty list gets its own hint instead of an empty
            // join.
            String matchHint = possessed.isEmpty()
                    ? "§7（当前无被附身玩家）"
                    : "§7当前被附身: §f" + String.join(", ", possessed);
            source.method_45068(net.minecraft.class_2561.method_43470(
                    "§c[伪人] " + playerName + " 未被附身。 " + matchHint));
        }

        return ok ? 1 : 0;
    }

    /** 指令回调：强制 BAD 攻击 */
    private static int cmdAttack(net.minecraft.class_2168 source, String playerName) {
        // An unknown name returns 0 here, before forceAttack is reached.
        net.minecraft.class_3222 player = source.method_9211().method_3760().method_14566(playerName);
        if (player == null) {
            source.method_45068(net.minecraft.class_2561.method_43470("§c[伪人] 找不到玩家: §f" + playerName));
            return 0;
        }

        // cmdAttack does no type check of its own. The failure message covers both an unpossessed
        // entry and a Good one, leaving forceAttack to decide which requests to accept.
        boolean ok = ImpostorPossessionSystem.forceAttack(player.method_5667());
        if (ok) {
            source.method_45068(net.minecraft.class_2561.method_43470(
                    "§c[伪人] §f" + playerName + " §c已进入攻击模式！"));
        } else {
            source.method_45068(net.minecraft.class_2561.method_43470(
                    "§c[伪人] 该玩家未被附身（或为 Good 伪人）"));
        }
        // Returns 1 only when forceAttack accepted the request.
        return ok ? 1 : 0;
    }
}
