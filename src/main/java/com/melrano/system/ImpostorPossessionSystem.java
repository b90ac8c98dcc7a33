package com.melrano.system;

import com.melrano.ImpostorMod;
import com.melrano.network.ImpostorPackets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1819;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2708;
import net.minecraft.class_2743;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * ImpostorPossessionSystem
 *
 * 关键系统：
 * 1. A* 寻路（绕过障碍物/台阶）
 * 2. 服务端控制的玩家位置、重力与击退
 * 3. 掠食状态机（观察→挂逼名字→追杀→再次伪装→链式附体）
 */
public class ImpostorPossessionSystem {

    public enum PossessionState {
        MIMICKING,      // 模仿目标（约5秒）
        JUDGING,        // 观察评判，跟随目标
        DISGUISE_1,     // 挂逼名字，靠近目标
        KILLING,        // 追杀目标（30秒）
        DISGUISE_2,     // 第二次挂逼名字，靠近目标（等待）
        WANDERING,      // 随机游逛
        RELEASING       // 释放中
    }

    public enum ImpostorType {
        BAD,  // 恶灵：掠食模式
        GOOD  // 善灵：观察/游逛
    }

    public enum AIBehavior {
        FOLLOWING, MIMICKING, STANDING, CROUCH_STAND,
        LOOKING_AROUND, SLOW_APPROACH, STRAFE_LEFT, STRAFE_RIGHT,
        LOOKING_BACK, WANDER_BACK, SPIN_360, FLEEING, FREEZING,
        ATTACKING_BEHAVIOR, RANDOM_WALK, CHANGE_DIRECTION,
        LOOK_RANDOM, MINE_BLOCK, PLACE_BLOCK
    }

    // ==================== 附近玩家语言策略 ====================
    // 根据周围玩家语言比例选择消息模板族
    private static String[] getConfusedMsgs(class_3222 p) {
        return LangManager.getChatMessages("confused", detectNearbyLang(p));
    }
    private static String[] getAttackedMsgs(class_3222 p) {
        return LangManager.getChatMessages("attacked", detectNearbyLang(p));
    }
    private static String[] getPredationMsgs(class_3222 p) {
        return LangManager.getChatMessages("predation", detectNearbyLang(p));
    }
    private static String[] getGoodChatMsgs(class_3222 p) {
        return LangManager.getChatMessages("good", detectNearbyLang(p));
    }

    /** 检测附近玩家语言比例，返回占主导的语言族 */
    private static LangManager.Lang detectNearbyLang(class_3222 sender) {
        int zhCount = 0, enCount = 0;
        for (class_3222 p : sender.method_51469().method_18456()) {
            if (p.method_5667().equals(sender.method_5667())) continue;
            if (p.method_5739(sender) <= 32.0f) {
                LangManager.Lang lang = LangManager.getPlayerLang(p.method_5667());
                if (lang == LangManager.Lang.ZH_CN) zhCount++;
                else enCount++;
            }
        }
        return (zhCount >= enCount) ? LangManager.Lang.ZH_CN : LangManager.Lang.EN_US;
    }

    private static final Random RANDOM = new Random();
    private static final Map<UUID, PossessedPlayer> possessedMap = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> isolationTimers = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> groupLeaveTimers = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> cooldownMap = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> respawnImmunityMap = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastBroadcastTime = new ConcurrentHashMap<>();
    private static MinecraftServer cachedServer = null;

    // ==================== A* 寻路缓存 ====================
    private static final Map<UUID, CachedPath> pathCache = new ConcurrentHashMap<>();
    private static final int PATH_RECALC_INTERVAL = 15;
    private static final int MAX_PATH_DISTANCE = 40;
    private static final int ASTAR_MAX_ITERATIONS = 1500;

    private static class CachedPath {
        List<class_2338> nodes;
        int currentNodeIndex;
        int age;
    }

    // ==================== A* 寻路算法 ====================

    private static List<class_2338> aStarPath(class_3218 world, class_2338 start, class_2338 end) {
        start = findGround(world, start);
        end = findGround(world, end);
        if (start == null || end == null) return null;
        int dx = Math.abs(end.method_10263() - start.method_10263());
        int dz = Math.abs(end.method_10260() - start.method_10260());
        int dy = Math.abs(end.method_10264() - start.method_10264());
        if (dx + dz + dy > MAX_PATH_DISTANCE) return null;

        Map<String, AStarNode> openSet = new HashMap<>();
        Map<String, AStarNode> closedSet = new HashMap<>();

        AStarNode startNode = new AStarNode(start, 0, heuristic(start, end), null);
        openSet.put(nodeKey(start), startNode);

        int iterations = 0;
        while (!openSet.isEmpty() && iterations < ASTAR_MAX_ITERATIONS) {
            iterations++;

            AStarNode current = null;
            String currentKey = null;
            for (Map.Entry<String, AStarNode> entry : openSet.entrySet()) {
                if (current == null || entry.getValue().f < current.f) {
                    current = entry.getValue();
                    currentKey = entry.getKey();
                }
            }

            if (current.pos.equals(end)) return reconstructPath(current);

            openSet.remove(currentKey);
            closedSet.put(currentKey, current);

            int[][] neighbors = {
                {1,0,0},{-1,0,0},{0,0,1},{0,0,-1},
                {1,0,1},{1,0,-1},{-1,0,1},{-1,0,-1},
                {1,1,0},{-1,1,0},{0,1,1},{0,1,-1},{1,-1,0},{-1,-1,0},{0,-1,1},{0,-1,-1},
                {0,2,0},{1,2,0},{-1,2,0},{0,2,1},{0,2,-1}
            };

            for (int[] n : neighbors) {
                class_2338 nextPos = new class_2338(
                    current.pos.method_10263() + n[0],
                    current.pos.method_10264() + n[1],
                    current.pos.method_10260() + n[2]
                );
                String nextKey = nodeKey(nextPos);
                if (closedSet.containsKey(nextKey)) continue;
                if (!canStandAt(world, nextPos)) continue;
                // 防止斜线穿墙：如果是斜线移动，至少一个相邻格子必须可走
                if (n[0] != 0 && n[2] != 0) {
                    class_2338 adj1 = new class_2338(current.pos.method_10263() + n[0], current.pos.method_10264(), current.pos.method_10260());
                    class_2338 adj2 = new class_2338(current.pos.method_10263(), current.pos.method_10264(), current.pos.method_10260() + n[2]);
                    if (!canStandAt(world, adj1) && !canStandAt(world, adj2)) continue;
                }

                // 跳跃（dy=2）需要上方有空间（cost 3，让 A* 优先走平路）
                if (n[1] == 2) {
                    class_2338 midPos = new class_2338(nextPos.method_10263(), current.pos.method_10264() + 1, nextPos.method_10260());
                    if (!canStandAt(world, midPos)) {
                        class_2680 midBlock = world.method_8320(midPos);
                        class_2680 midAbove = world.method_8320(midPos.method_10084());
                        boolean midSolid = (!midBlock.method_26215() && !midBlock.method_26220(world, midPos).method_1110()) ||
                                           (!midAbove.method_26215() && !midAbove.method_26220(world, midPos.method_10084()).method_1110());
                        if (midSolid) continue;
                    }
                }

                double moveCost = (n[0] != 0 && n[2] != 0) ? 1.414 : 1.0;
                if (n[1] == 1) moveCost += 1.0; // 上楼梯
                if (n[1] == 2) moveCost += 3.0; // 一格高跳跃（惩罚高，让 A* 优先走平路）
                if (n[1] == -1) moveCost += 0.5; // 下楼梯

                double g = current.g + moveCost;

                AStarNode existing = openSet.get(nextKey);
                if (existing == null || g < existing.g) {
                    AStarNode nextNode = new AStarNode(nextPos, g, g + heuristic(nextPos, end), current);
                    openSet.put(nextKey, nextNode);
                }
            }
        }
        return null;
    }

    private static class AStarNode {
        class_2338 pos;
        double g, f;
        AStarNode parent;
        AStarNode(class_2338 pos, double g, double f, AStarNode parent) {
            this.pos = pos; this.g = g; this.f = f; this.parent = parent;
        }
    }

    private static String nodeKey(class_2338 pos) {
        return pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    private static double heuristic(class_2338 a, class_2338 b) {
        return Math.abs(a.method_10263() - b.method_10263()) +
               Math.abs(a.method_10264() - b.method_10264()) +
               Math.abs(a.method_10260() - b.method_10260());
    }

    private static boolean canStandAt(class_3218 world, class_2338 feetPos) {
        class_2680 below = world.method_8320(feetPos.method_10074());
        if (below.method_26215()) return false;
        if (below.method_26220(world, feetPos.method_10074()).method_1110()) return false;
        if (below.method_26204() == class_2246.field_10382 ||
            below.method_26204() == class_2246.field_10164) return false;

        class_2680 feet = world.method_8320(feetPos);
        if (!feet.method_26215() && !feet.method_26220(world, feetPos).method_1110()) return false;
        class_2680 body = world.method_8320(feetPos.method_10084());
        if (!body.method_26215() && !body.method_26220(world, feetPos.method_10084()).method_1110()) return false;
        // 检查头顶上方一格是否有空间
        class_2680 head = world.method_8320(feetPos.method_10086(2));
        if (!head.method_26215() && !head.method_26220(world, feetPos.method_10086(2)).method_1110()) return false;
        return true;
    }

    private static class_2338 findGround(class_3218 world, class_2338 pos) {
        for (int y = pos.method_10264() + 3; y >= pos.method_10264() - 5; y--) {
            class_2338 test = new class_2338(pos.method_10263(), y, pos.method_10260());
            if (canStandAt(world, test)) return test;
        }
        return null;
    }

    private static List<class_2338> reconstructPath(AStarNode endNode) {
        LinkedList<class_2338> path = new LinkedList<>();
        AStarNode node = endNode;
        while (node != null) { path.addFirst(node.pos); node = node.parent; }
        if (!path.isEmpty()) path.removeFirst();
        return path;
    }

    private static class_243 getPathDirection(class_3222 player, double targetX, double targetY, double targetZ) {
        UUID uuid = player.method_5667();
        CachedPath cached = pathCache.get(uuid);

        if (cached == null || cached.age >= PATH_RECALC_INTERVAL ||
            cached.nodes == null || cached.currentNodeIndex >= cached.nodes.size()) {
            class_2338 start = class_2338.method_49637(player.method_23317(), player.method_23318(), player.method_23321());
            class_2338 end = class_2338.method_49637(targetX, targetY, targetZ);
            if (start.method_19455(end) <= 2) return null;

            List<class_2338> pathNodes = aStarPath(player.method_51469(), start, end);
            cached = new CachedPath();
            cached.nodes = pathNodes;
            cached.currentNodeIndex = 0;
            cached.age = 0;
            pathCache.put(uuid, cached);
        }

        cached.age++;
        if (cached.nodes == null || cached.nodes.isEmpty() || cached.currentNodeIndex >= cached.nodes.size()) return null;

        while (cached.currentNodeIndex < cached.nodes.size()) {
            class_2338 target = cached.nodes.get(cached.currentNodeIndex);
            double dx = player.method_23317() - (target.method_10263() + 0.5);
            double dz = player.method_23321() - (target.method_10260() + 0.5);
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < 1.0) cached.currentNodeIndex++;
            else break;
        }

        if (cached.currentNodeIndex >= cached.nodes.size()) return null;

        class_2338 nextNode = cached.nodes.get(cached.currentNodeIndex);
        double dx = nextNode.method_10263() + 0.5 - player.method_23317();
        double dy = nextNode.method_10264() - player.method_23318();
        double dz = nextNode.method_10260() + 0.5 - player.method_23321();
        class_243 dir = new class_243(dx, dy, dz);
        if (dir.method_1027() < 0.001) return null;
        return dir.method_1029();
    }

    /** 用 A* 寻路移动玩家向目标（统一入口） */
    private static boolean moveTowardTarget(class_3222 player, class_3222 target, double speed) {
        if (target == null) return false;
        class_243 pathDir = getPathDirection(player,
            target.method_23317(), target.method_23318(), target.method_23321());
        if (pathDir != null) {
            return movePlayer(player, pathDir, speed);
        }
        // A* 无路径 → 直接走向目标（由 movePlayer 处理碰撞）
        class_243 dir = target.method_19538().method_1020(player.method_19538()).method_1029();
        return movePlayer(player, dir, speed);
    }

    private static void clearPathCache(UUID uuid) {
        pathCache.remove(uuid);
    }

    // ==================== 恶灵数据结构 ====================

    public static class PossessedPlayer {
        public UUID playerUUID, targetUUID;
        public PossessionState state;
        public AIBehavior currentBehavior;
        public ImpostorType impostorType;
        public int stateTimer, behaviorTimer, crouchCycleLeft, strafeDir;
        public int followDuration, followTimer;
        public class_243 wanderDirection;
        public int wanderChangeCooldown;
        public double lastX, lastZ;
        public int lingerTimer;
        public float targetYaw, targetPitch;
        public boolean hasLookTarget;
        public int chatCooldown, toolUseCooldown, toolUseTimer, crouchAnimTimer;
        public int crouchStandCooldown, counterAttackCooldown, strafeCooldown;
        public int disguisePhase;
        public String fakeName;
        public double velocityY = 0;
        public double fallStartY = Double.NaN;
        public int recentHitCount = 0;
        public int hitCountResetTimer = 0;
        public int shieldTimer = 0;
        public class_243 knockbackVelocity = class_243.field_1353;

        public PossessedPlayer(UUID playerUUID, UUID targetUUID, int followDuration, ImpostorType type) {
            this.playerUUID = playerUUID;
            this.targetUUID = targetUUID;
            this.state = PossessionState.MIMICKING;
            this.currentBehavior = AIBehavior.FOLLOWING;
            this.impostorType = type;
            this.stateTimer = 0; this.behaviorTimer = 0; this.crouchCycleLeft = 0;
            this.strafeDir = 1; this.followDuration = followDuration; this.followTimer = 0;
            this.targetYaw = 0; this.targetPitch = 0; this.hasLookTarget = false;
            this.chatCooldown = 200 + RANDOM.nextInt(300);
            this.toolUseCooldown = 100 + RANDOM.nextInt(200);
            this.toolUseTimer = 0; this.crouchAnimTimer = 0;
            this.crouchStandCooldown = 0; this.counterAttackCooldown = 0; this.strafeCooldown = 0;
            this.disguisePhase = 0; this.fakeName = null;
            float yaw = RANDOM.nextFloat() * 360f;
            this.wanderDirection = new class_243(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
            this.wanderChangeCooldown = 100 + RANDOM.nextInt(200);
            this.lingerTimer = 0;
        }
    }

    // Force-possess another player
    public static boolean forcePossess(UUID playerUUID, UUID followTargetUUID, ImpostorType type) {
        if (!PossessionConfig.enabled) return false;
        if (possessedMap.containsKey(playerUUID)) return false;
        if (type == ImpostorType.BAD) {
            if (possessedMap.size() >= PossessionConfig.maxPossessedAtOnce) return false;
            if (cachedServer != null && !canSpawnBad(cachedServer)) return false;
        }

        int followDuration = PossessionConfig.minFollowDuration + RANDOM.nextInt(
            PossessionConfig.maxFollowDuration - PossessionConfig.minFollowDuration + 1);
        PossessedPlayer pp = new PossessedPlayer(
            playerUUID, followTargetUUID != null ? followTargetUUID : new UUID(0, 0), followDuration, type);
        possessedMap.put(playerUUID, pp);
        ImpostorMod.LOGGER.info("[Possession] Force possess {} as {} -> follow {}",
            playerUUID, type, (followTargetUUID != null ? followTargetUUID : "AUTO"));

        class_3222 player = getServerPlayer(playerUUID);
        if (player != null) {
            sendPossessionPacket(player, true, (byte)PossessionState.MIMICKING.ordinal(), type);
        }
        return true;
    }

    public static boolean forcePossess(UUID playerUUID, UUID followTargetUUID) {
        return forcePossess(playerUUID, followTargetUUID, ImpostorType.BAD);
    }

    // ==================== 状态查询 ====================

    public static boolean isPossessed(UUID uuid) { return possessedMap.containsKey(uuid); }
    public static PossessionState getState(UUID uuid) {
        PossessedPlayer pp = possessedMap.get(uuid); return pp != null ? pp.state : null;
    }
    public static ImpostorType getImpostorType(UUID uuid) {
        PossessedPlayer pp = possessedMap.get(uuid); return pp != null ? pp.impostorType : null;
    }
    public static boolean isBlocking(UUID uuid) {
        PossessedPlayer pp = possessedMap.get(uuid); return pp != null && pp.shieldTimer > 0;
    }
    public static List<PossessedPlayer> getPossessedPlayers() {
        return new ArrayList<>(possessedMap.values());
    }
    public static int getBadCount() {
        int count = 0;
        for (PossessedPlayer pp : possessedMap.values()) {
            if (pp.impostorType == ImpostorType.BAD) count++;
        }
        return count;
    }
    public static boolean canSpawnBad(MinecraftServer server) {
        if (getBadCount() >= 2) return false;
        int freePlayers = 0;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (!possessedMap.containsKey(p.method_5667()) && p.method_5805()) freePlayers++;
        }
        return freePlayers > 1;
    }

    // ==================== 释放系统 ====================

    public static boolean forceRelease(UUID playerUUID) {
        PossessedPlayer pp = possessedMap.remove(playerUUID);
        if (pp == null) return false;
        ImpostorMod.LOGGER.info("[Possession] Force release {} ({})", playerUUID, pp.impostorType);
        cooldownMap.put(playerUUID, System.currentTimeMillis());
        class_3222 player = getServerPlayer(playerUUID);
        if (player != null) {
            player.method_5660(false);
            player.method_5665(null);
            player.method_5880(false);
            sendPossessionPacket(player, false, (byte)0, pp.impostorType);
            clearPathCache(playerUUID);
        }
        isolationTimers.remove(playerUUID);
        groupLeaveTimers.remove(playerUUID);
        lastBroadcastTime.remove(playerUUID);
        return true;
    }

    /** 释放所有恶灵（一个死了全部解除附体） */
    public static void releaseAll(MinecraftServer server) {
        ImpostorMod.LOGGER.info("[Possession] A possessed player died — releasing ALL impostors");
        for (UUID uuid : new ArrayList<>(possessedMap.keySet())) {
            PossessedPlayer pp = possessedMap.remove(uuid);
            if (pp == null) continue;
            cooldownMap.put(uuid, System.currentTimeMillis());
            isolationTimers.remove(uuid);
            groupLeaveTimers.remove(uuid);
            lastBroadcastTime.remove(uuid);
            clearPathCache(uuid);
            class_3222 player = server.method_3760().method_14602(uuid);
            if (player != null) {
                player.method_5660(false);
                player.method_5728(false);
                player.method_5665(null);
                player.method_5880(false);
                sendPossessionPacket(player, false, (byte)0, pp.impostorType);
            }
        }
    }

    public static boolean forceAttack(UUID playerUUID) {
        PossessedPlayer pp = possessedMap.get(playerUUID);
        if (pp == null) return false;
        if (pp.impostorType == ImpostorType.GOOD) {
            ImpostorMod.LOGGER.info("[Possession] Good impostor cannot enter attack mode");
            return false;
        }
        pp.state = PossessionState.KILLING;
        pp.currentBehavior = AIBehavior.ATTACKING_BEHAVIOR;
        pp.stateTimer = 0;
        if (pp.disguisePhase == 0) {
            pp.disguisePhase = 1;
            pp.fakeName = generateFakeName();
        }
        class_3222 player = getServerPlayer(playerUUID);
        if (player != null) sendPossessionPacket(player, true, (byte)PossessionState.KILLING.ordinal(), pp.impostorType);
        return true;
    }

    // ==================== 死亡同步 ====================

    /** Player died/respawned — release possession + immunity */
    public static void onPlayerRespawn(UUID uuid) {
        // 被恶灵击杀后重生：排队链式附体，不走释放逻辑
        PendingPossession pending = pendingPossessionMap.remove(uuid);
        if (pending != null) {
            ImpostorMod.LOGGER.info("[Possession] Chain-possess pending for {} after respawn", uuid);
            pendingRespawnPossess.put(uuid, new PendingRespawnPossess(pending.killerUUID, System.currentTimeMillis()));
            return;
        }
        // 正常死亡（非恶灵击杀）：往常逻辑
        if (possessedMap.containsKey(uuid)) {
            forceRelease(uuid);
            ImpostorMod.LOGGER.info("[Possession] Released on respawn: {}", uuid);
        }
        // 只要有恶灵在场，任何人（恶灵/普通玩家）死亡都释放全部
        if (cachedServer != null && !possessedMap.isEmpty()) {
            releaseAll(cachedServer);
        }
        respawnImmunityMap.put(uuid, System.currentTimeMillis());
    }

    private static final Map<UUID, PendingRespawnPossess> pendingRespawnPossess = new ConcurrentHashMap<>();

    private static class PendingRespawnPossess {
        UUID killerUUID;
        long timestamp;
        PendingRespawnPossess(UUID killerUUID, long timestamp) {
            this.killerUUID = killerUUID;
            this.timestamp = timestamp;
        }
    }

    /**
     * Chain-possess: 附体被恶灵击杀后重生的玩家，
     * 并把 killer 传送到被击杀者的重生点。
     */
    private static void tickPendingRespawnPossess() {
        if (pendingRespawnPossess.isEmpty()) return;
        Iterator<Map.Entry<UUID, PendingRespawnPossess>> it = pendingRespawnPossess.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PendingRespawnPossess> entry = it.next();
            UUID killedUUID = entry.getKey();
            PendingRespawnPossess prp = entry.getValue();
            it.remove();

            class_3222 killed = getServerPlayer(killedUUID);
            if (killed == null || !killed.method_5805()) {
                ImpostorMod.LOGGER.warn("[Possession] Chain-possess skipped: {} not alive after respawn", killedUUID);
                continue;
            }

            // 附体重生的玩家
            boolean ok = forcePossess(killedUUID, null, ImpostorType.BAD);
            if (!ok) {
                ImpostorMod.LOGGER.warn("[Possession] Chain-possess failed for {}", killedUUID);
                continue;
            }

            // 设置第二阶段 + 直接进入 JUDGING
            PossessedPlayer newPP = possessedMap.get(killedUUID);
            if (newPP != null) {
                newPP.disguisePhase = 2;
                newPP.state = PossessionState.JUDGING;
                newPP.stateTimer = 0;
                sendPossessionPacket(killed, true, (byte)PossessionState.JUDGING.ordinal(), ImpostorType.BAD);
                ImpostorMod.LOGGER.info("[Possession] Chain-possess success: {} at ({},{},{})",
                    killedUUID, killed.method_23317(), killed.method_23318(), killed.method_23321());
            }

            // ===== Killer 传送到被击杀者重生点 =====
            class_3222 killer = getServerPlayer(prp.killerUUID);
            if (killer != null) {
                PossessedPlayer killerPP = possessedMap.get(prp.killerUUID);
                if (killerPP != null) {
                    double rx = killed.method_23317(), ry = killed.method_23318(), rz = killed.method_23321();
                    broadcastPosition(killer, rx, ry, rz);
                    killerPP.targetUUID = killedUUID;
                    ImpostorMod.LOGGER.info("[Possession] Killer {} teleported to respawn point of {}", prp.killerUUID, killedUUID);
                }
            }
        }
    }

    // ==================== 每 Tick 主循环 ====================

    public static void onServerTick(MinecraftServer server) {
        cachedServer = server;

        // 检查是否有已附体的人类死亡 → 全部恶灵释放（pending possession 除外）
        boolean anyDeath = false;
        for (Map.Entry<UUID, PossessedPlayer> entry : possessedMap.entrySet()) {
            class_3222 p = getServerPlayer(entry.getKey());
            if (p != null && !p.method_5805() && !pendingPossessionMap.containsKey(entry.getKey())) {
                anyDeath = true; break;
            }
        }
        if (anyDeath) {
            releaseAll(server);
            return;
        }

        Iterator<Map.Entry<UUID, PossessedPlayer>> it = possessedMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PossessedPlayer> entry = it.next();
            UUID uuid = entry.getKey();
            PossessedPlayer pp = entry.getValue();

            class_3222 player = getServerPlayer(uuid);
            if (player == null || !player.method_5805()) {
                // 死亡的玩家：释放
                if (player != null) {
                    it.remove();
                    cooldownMap.put(uuid, System.currentTimeMillis());
                    player.method_5660(false); player.method_5728(false);
                    player.method_5665(null); player.method_5880(false);
                    sendPossessionPacket(player, false, (byte)0, pp.impostorType);
                    isolationTimers.remove(uuid); groupLeaveTimers.remove(uuid);
                    lastBroadcastTime.remove(uuid); clearPathCache(uuid);
                    ImpostorMod.LOGGER.info("[Possession] Released on death: {} ({})", uuid, pp.impostorType);
                    continue;
                }
                // 离线的玩家：恶灵移除，善灵保留
                if (pp.impostorType != ImpostorType.GOOD) {
                    it.remove();
                    isolationTimers.remove(uuid); groupLeaveTimers.remove(uuid);
                    cooldownMap.put(uuid, System.currentTimeMillis());
                    clearPathCache(uuid);
                }
                continue;  // SKIP all AI ticks for dead/disconnected players
            }

            class_3222 target = getServerPlayer(pp.targetUUID);
            if ((target == null || !target.method_5805() || pp.targetUUID.equals(new UUID(0, 0)))
                && pp.impostorType == ImpostorType.BAD) {
                target = findNearestPlayer(player);
                if (target != null) pp.targetUUID = target.method_5667();
            }

            pp.stateTimer++;
            if (pp.chatCooldown > 0) pp.chatCooldown--;
            if (pp.toolUseCooldown > 0) pp.toolUseCooldown--;
            if (pp.crouchStandCooldown > 0) pp.crouchStandCooldown--;
            if (pp.counterAttackCooldown > 0) pp.counterAttackCooldown--;
            if (pp.strafeCooldown > 0) pp.strafeCooldown--;

            if (pp.shieldTimer > 0) {
                pp.shieldTimer--;
                if (pp.shieldTimer == 0) {
                    if (player.method_5715() && pp.currentBehavior != AIBehavior.CROUCH_STAND) player.method_5660(false);
                }
            }
            if (pp.hitCountResetTimer > 0) {
                pp.hitCountResetTimer--;
                if (pp.hitCountResetTimer == 0) pp.recentHitCount = 0;
            }

            switch (pp.state) {
                case MIMICKING:  tickMimicking(player, target, pp); break;
                case JUDGING:    tickJudging(player, target, pp);   break;
                case DISGUISE_1: tickDisguise1(player, target, pp); break;
                case KILLING:    tickKilling(player, target, pp);   break;
                case DISGUISE_2: tickDisguise2(player, target, pp); break;
                case WANDERING:  tickWandering(player, target, pp); break;
                case RELEASING:  tickReleasing(player, pp, it);     break;
            }

            tickToolUse(player, pp);
            tickChat(player, pp);
            player.method_7344().method_7580(20);
            if (PossessionConfig.debugMode && pp.state != PossessionState.RELEASING) {
                updateDebugDisplay(player, pp, target);
            }
        }

        if (PossessionConfig.enabled) {
            tickIsolationDetection(server);
            tickGroupLeaveDetection(server);
        }

        tickPendingRespawnPossess();
    }

    // ==================== MIMICKING ====================

    private static void tickMimicking(class_3222 player, class_3222 target, PossessedPlayer pp) {
        unstuckIfInBlock(player);
        applyGravity(player);
        handleSwimming(player, target, pp);
        player.method_5728(false);
        // Attack nearby mobs (every 10 ticks)
        if (pp.stateTimer % 10 == 0 && attackNearbyMobs(player, pp)) {
            smoothRotation(player, pp, 10.0f, 6.0f);
            syncPosition(player);
            return;
        }
        if (pp.stateTimer > 100) {
            if (pp.impostorType == ImpostorType.GOOD) {
                transitionState(pp, PossessionState.WANDERING);
            } else {
                transitionState(pp, PossessionState.JUDGING);
            }
            return;
        }
        if (target != null && !pp.targetUUID.equals(new UUID(0, 0))) {
            double dist = player.method_5739(target);
            if (dist > PossessionConfig.followMinDistance && dist < 20.0) {
                player.method_5728(true);
                moveTowardTarget(player, target, 0.15);
            }
            lookAt(player, target);
        }
        smoothRotation(player, pp, 10.0f, 6.0f);
        syncPosition(player);
    }

    // ==================== 攻击附近怪物（自动防御） ====================
    private static boolean attackNearbyMobs(class_3222 player, PossessedPlayer pp) {
        class_3218 world = player.method_51469();
        class_238 box = player.method_5829().method_1014(12);
        class_1308 nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (class_1297 entity : world.method_8333(player, box,
            e -> e instanceof class_1308 mob && !(mob instanceof class_1296) && mob.method_5805())) {
            double d = player.method_5739(entity);
            if (d < nearestDist) { nearestDist = d; nearest = (class_1308) entity; }
        }
        if (nearest == null) return false;
        double dist = player.method_5739(nearest);
        if (dist <= 3.0) {
            player.method_6104(class_1268.field_5808);
            nearest.method_5643(nearest.method_48923().method_48802(player), 4.0f);
            lookAtEntity(player, nearest);
            return true;
        }
        player.method_5728(true);
        double speed = dist > 8.0 ? 0.35 : 0.22;
        class_243 mobDir = getPathDirection(player, nearest.method_23317(), nearest.method_23318(), nearest.method_23321());
        if (mobDir != null) { movePlayer(player, mobDir, speed); }
        else { class_243 dir = nearest.method_19538().method_1020(player.method_19538()).method_1029(); movePlayer(player, dir, speed); }
        lookAtEntity(player, nearest);
        return true;
    }

    private static void lookAtEntity(class_3222 player, class_1309 target) {
        double dx = target.method_23317() - player.method_23317();
        double dz = target.method_23321() - player.method_23321();
        double dy = target.method_18381(class_4050.field_18076) - player.method_18381(class_4050.field_18076);
        float yaw = (float) class_3532.method_15338(Math.toDegrees(Math.atan2(-dx, dz)));
        float pitch = (float) class_3532.method_15350(
            Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz))), -45.0, 45.0);
        PossessedPlayer pp = possessedMap.get(player.method_5667());
        if (pp != null) { pp.targetYaw = yaw; pp.targetPitch = pitch; pp.hasLookTarget = true; }
    }

    // ==================== JUDGING ====================

    private static void tickJudging(class_3222 player, class_3222 target, PossessedPlayer pp) {
        unstuckIfInBlock(player);
        if (target == null) {
            target = findBestTarget(player);
            if (target == null) { player.method_5728(false); syncPosition(player); return; }
            pp.targetUUID = target.method_5667();
        }
        applyGravity(player);
        handleSwimming(player, target, pp);
        pp.followTimer++;

        if (pp.followTimer >= pp.followDuration) {
            transitionState(pp, PossessionState.DISGUISE_1);
            pp.disguisePhase = 1;
            pp.fakeName = generateFakeName();
            return;
        }

        pp.behaviorTimer--;
        if (pp.behaviorTimer <= 0) {
            // 清除蹲起状态
            if (pp.currentBehavior == AIBehavior.CROUCH_STAND) {
                player.method_5660(false);
                pp.crouchAnimTimer = 0;
            }
            chooseJudgingBehavior(pp, player.method_5739(target));
        }
        player.method_5728(pp.currentBehavior == AIBehavior.FOLLOWING ||
                         pp.currentBehavior == AIBehavior.SLOW_APPROACH ||
                         pp.currentBehavior == AIBehavior.FLEEING);
        executeBehavior(player, target, pp);
        smoothRotation(player, pp, 10.0f, 6.0f);
        syncPosition(player);
    }

    // ==================== DISGUISE_1 ====================

    private static void tickDisguise1(class_3222 player, class_3222 target, PossessedPlayer pp) {
        // 重新锁定目标：原目标死亡或不存在时
        if (target == null || !target.method_5805()) {
            target = findBestTarget(player);
            if (target == null) { player.method_5728(false); syncPosition(player); return; }
            pp.targetUUID = target.method_5667();
            target = getServerPlayer(pp.targetUUID);
        }
        unstuckIfInBlock(player);
        applyGravity(player);
        handleSwimming(player, target, pp);
        player.method_5660(false);  // 站立，不蹲下
        player.method_5728(false);  // 不疾跑

        // 挂逼名
        if (pp.stateTimer % 20 == 0) {
            pp.fakeName = generateFakeName();
            player.method_5665(glitchText(pp.fakeName));
            player.method_5880(true);
        }

        // 向最近目标平滑移动（A* 寻路过去再杀）
        double dist = player.method_5739(target);
        if (dist > 3.0) {
            moveTowardTarget(player, target, 0.2);
        }
        lookAt(player, target);

        smoothRotation(player, pp, 10.0f, 6.0f);
        syncPosition(player);

        // 15秒后去杀人
        if (pp.stateTimer > 300) {
            transitionState(pp, PossessionState.KILLING);
        }
    }

    // ==================== KILLING — 追杀所有人 ====================

    private static void tickKilling(class_3222 player, class_3222 target, PossessedPlayer pp) {
        // 维护挂逼名
        if (pp.stateTimer % 20 == 0) {
            pp.fakeName = generateFakeName();
            player.method_5665(glitchText(pp.fakeName));
            player.method_5880(true);
        }
        // 撞墙时攀爬
        enableClimbing(player);

        if (target != null && target.method_5805()) {
            unstuckIfInBlock(player);
            applyGravity(player);
            handleSwimming(player, target, pp);
            player.method_5660(false);
            player.method_5728(true);  // 杀人时疾跑
            double dist = player.method_5739(target);

            // 跳过恶灵目标
            if (isPossessed(target.method_5667()) && getImpostorType(target.method_5667()) == ImpostorType.BAD) {
                class_3222 newTarget = findBestTarget(player);
                if (newTarget != null) { pp.targetUUID = newTarget.method_5667(); }
                return;
            } else {
                // A* 寻路 + 远距离加速
                double speed = 0.595;
                if (dist > 2.0) {
                    if (dist > 20) speed *= 1.5;
                    moveTowardTarget(player, target, speed);
                }
                lookAt(player, target);
                smoothRotation(player, pp, 10.0f, 8.0f);
                syncPosition(player);
                // 秒杀：3 格内每 15 tick 造成 100 伤害
                if (pp.disguisePhase == 1) {
                    if (dist <= 3.0 && pp.stateTimer % 15 == 0) {
                        target.method_5643(target.method_48923().method_48802(player), 100.0f);
                        ImpostorMod.LOGGER.info("[Possession] Kill from DISGUISE_1 -> {}", target.method_5667());
                    }
                    if (pp.stateTimer > 600) { // 30秒超时 → 进入 DISGUISE_2
                        ImpostorMod.LOGGER.info("[Possession] Kill timeout (30s) phase1 -> DISGUISE_2");
                        pp.disguisePhase = 2;
                        transitionState(pp, PossessionState.DISGUISE_2);
                    }
                } else {
                    // phase 2：同样秒杀，被杀者重生后会被重新附体
                    if (dist <= 3.0 && pp.stateTimer % 15 == 0) {
                        target.method_5643(target.method_48923().method_48802(player), 100.0f);
                        ImpostorMod.LOGGER.info("[Possession] Kill from DISGUISE_2 -> respawn + re-possess {}", target.method_5667());
                    }
                    if (pp.stateTimer > 600) {
                        ImpostorMod.LOGGER.info("[Possession] Kill timeout (30s) phase2 -> DISGUISE_2 again");
                        transitionState(pp, PossessionState.DISGUISE_2);
                    }
                }
                return;
            }
        }
        // 等确认在途附体/刚重生的附体期间，恶灵悬停等待重生（不切换目标、不解除）
        if (pendingPossessionMap.containsKey(pp.targetUUID) || pendingRespawnPossess.containsKey(pp.targetUUID)) {
            syncPosition(player); return;
        }

        class_3222 newTarget = findBestTarget(player);
        if (newTarget != null) {
            pp.targetUUID = newTarget.method_5667();
            target = getServerPlayer(pp.targetUUID);
            if (target == null) { syncPosition(player); return; }
        } else {
            player.method_5728(false);
            syncPosition(player);
        }
    }

    // ==================== DISGUISE_2 — 第二次挂逼名字 ====================

    private static void tickDisguise2(class_3222 player, class_3222 target, PossessedPlayer pp) {
        // 重新锁定目标：原目标不存在或已死亡
        if (target == null || !target.method_5805()) {
            target = findBestTarget(player);
            if (target == null) { player.method_5728(false); syncPosition(player); return; }
            pp.targetUUID = target.method_5667();
            target = getServerPlayer(pp.targetUUID);
        }
        unstuckIfInBlock(player);
        applyGravity(player);
        handleSwimming(player, target, pp);
        player.method_5660(false);
        player.method_5728(false);

        if (pp.fakeName != null && !pp.fakeName.isEmpty() && pp.stateTimer % 20 == 0) {
            player.method_5665(glitchText(pp.fakeName));
            player.method_5880(true);
        }

        // 向最近目标平滑移动
        double dist = player.method_5739(target);
        if (dist > 3.0) {
            moveTowardTarget(player, target, 0.2);
        }
        lookAt(player, target);

        smoothRotation(player, pp, 10.0f, 6.0f);
        syncPosition(player);

        // 15秒后回去杀
        if (pp.stateTimer > 300) {
            transitionState(pp, PossessionState.KILLING);
        }
    }

    // ==================== 恶灵击杀玩家通知 ====================

    public static void onKilledByImpostor(class_3222 killed, class_3222 killer) {
        UUID killedUUID = killed.method_5667();
        UUID killerUUID = killer.method_5667();
        PossessedPlayer killerPP = possessedMap.get(killerUUID);
        if (killerPP == null) return;
        if (killerPP.state != PossessionState.KILLING) return;
        ImpostorMod.LOGGER.info("[Possession] onKilledByImpostor: {} killed by {} (phase {})",
            killedUUID, killerUUID, killerPP.disguisePhase);
        String fakeName = killerPP.fakeName != null ? killerPP.fakeName
            : killer.method_5477().getString();
        broadcastDeathMessage(killed, fakeName);
        if (isPossessed(killedUUID)) forceRelease(killedUUID);

        // 注册 pending possession：在途期间不释放
        pendingPossessionMap.put(killedUUID, new PendingPossession(killerUUID, System.currentTimeMillis()));

        killerPP.fakeName = null;
        killerPP.disguisePhase = 2;
        killerPP.state = PossessionState.DISGUISE_2;
        killerPP.stateTimer = 0;
        killerPP.behaviorTimer = 0;
        killer.method_5665(null);
        killer.method_5880(false);
        sendPossessionPacket(killer, false, (byte) 0, killerPP.impostorType);
    }

    private static void broadcastDeathMessage(class_3222 killed, String fakeName) {
        if (killed.method_5682() == null) return;
        for (class_3222 p : killed.method_5682().method_3760().method_14571()) {
            LangManager.Lang lang = LangManager.getPlayerLang(p.method_5667());
            String msg;
            if (lang == LangManager.Lang.EN_US) {
                msg = String.format("§7%s §fwas slain by §c%s", killed.method_5477().getString(), fakeName);
            } else {
                msg = String.format("§7%s §f被§c%s§f击杀了", killed.method_5477().getString(), fakeName);
            }
            p.method_7353(class_2561.method_43470(msg), false);
        }
    }

    private static final Map<UUID, PendingPossession> pendingPossessionMap = new ConcurrentHashMap<>();
    private static final String GLITCH_CHARS = "!@#$%^&*()_+-=[]{}|;:',.<>?/~`0xDEADBEEF0xNULL\u0007\u2666\u2588";

    private static class PendingPossession {
        public UUID killerUUID;
        public long timestamp;
        public PendingPossession(UUID killerUUID, long timestamp) {
            this.killerUUID = killerUUID; this.timestamp = timestamp;
        }
    }

    // ==================== WANDERING ====================

    private static void tickWandering(class_3222 player, class_3222 target, PossessedPlayer pp) {
        unstuckIfInBlock(player);
        applyGravity(player);
        handleSwimming(player, target, pp);
        player.method_5728(false);  // 游荡不疾跑
        // Attack nearby mobs (every 10 ticks)
        if (pp.stateTimer % 10 == 0 && attackNearbyMobs(player, pp)) {
            smoothRotation(player, pp, 10.0f, 6.0f);
            syncPosition(player);
            return;
        }

        if (target != null && !pp.targetUUID.equals(new UUID(0, 0))) {
            double dist = player.method_5739(target);
            if (dist > PossessionConfig.followMinDistance) {
                boolean farAway = dist > PossessionConfig.followMaxDistance;
                player.method_5728(true);
                // 远距离时加速追近
                double speed = farAway ? 0.35 : 0.2 + RANDOM.nextDouble() * 0.1;
                moveTowardTarget(player, target, speed);
            }
            lookAt(player, target);
            smoothRotation(player, pp, 10.0f, 6.0f);
            syncPosition(player);
            return;
        }

        // 停留检测
        double dx = player.method_23317() - pp.lastX;
        double dz = player.method_23321() - pp.lastZ;
        double movedDist = Math.sqrt(dx * dx + dz * dz);
        if (movedDist < 0.5) {
            pp.lingerTimer++;
        } else {
            pp.lingerTimer = Math.max(0, pp.lingerTimer - 2);
        }
        pp.lastX = player.method_23317();
        pp.lastZ = player.method_23321();

        if (pp.lingerTimer > 200) { forceChangeDirection(pp); pp.lingerTimer = 0; }

        pp.wanderChangeCooldown--;
        if (pp.wanderChangeCooldown <= 0) {
            if (RANDOM.nextFloat() < 0.3f) forceChangeDirection(pp);
            pp.wanderChangeCooldown = 100 + RANDOM.nextInt(300);
        }
        pp.behaviorTimer--;
        if (pp.behaviorTimer <= 0) {
            // 清除蹲起状态
            if (pp.currentBehavior == AIBehavior.CROUCH_STAND) {
                player.method_5660(false);
                pp.crouchAnimTimer = 0;
            }
            chooseWanderingBehavior(pp);
        }
        executeWanderingBehavior(player, target, pp);
        smoothRotation(player, pp, 10.0f, 6.0f);
        syncPosition(player);
    }

    private static void forceChangeDirection(PossessedPlayer pp) {
        float newYaw = RANDOM.nextFloat() * 360f;
        pp.wanderDirection = new class_243(-Math.sin(Math.toRadians(newYaw)), 0, Math.cos(Math.toRadians(newYaw)));
        pp.targetYaw = newYaw; pp.hasLookTarget = true;
    }

    private static void chooseWanderingBehavior(PossessedPlayer pp) {
        int r = RANDOM.nextInt(100);
        if (r < 25)      { pp.currentBehavior = AIBehavior.RANDOM_WALK; pp.behaviorTimer = 60 + RANDOM.nextInt(120);
            float yaw = RANDOM.nextFloat() * 360f; pp.wanderDirection = new class_243(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw))); }
        else if (r < 40) { pp.currentBehavior = AIBehavior.STANDING; pp.behaviorTimer = 40 + RANDOM.nextInt(80); }
        else if (r < 55) { pp.currentBehavior = AIBehavior.LOOK_RANDOM; pp.behaviorTimer = 40 + RANDOM.nextInt(80); }
        else if (r < 65) { pp.currentBehavior = AIBehavior.CROUCH_STAND; pp.crouchCycleLeft = 1 + RANDOM.nextInt(2); pp.behaviorTimer = pp.crouchCycleLeft * 30; pp.crouchAnimTimer = 0; }
        else if (r < 75) { pp.currentBehavior = RANDOM.nextBoolean() ? AIBehavior.STRAFE_LEFT : AIBehavior.STRAFE_RIGHT; pp.strafeDir = 1; pp.behaviorTimer = 40 + RANDOM.nextInt(60); }
        else if (r < 85) { pp.currentBehavior = AIBehavior.MINE_BLOCK; pp.behaviorTimer = 20 + RANDOM.nextInt(40); }
        else if (r < 92) { pp.currentBehavior = AIBehavior.PLACE_BLOCK; pp.behaviorTimer = 10 + RANDOM.nextInt(20); }
        else              { pp.currentBehavior = AIBehavior.SLOW_APPROACH; pp.behaviorTimer = 60 + RANDOM.nextInt(100); }
    }

    private static void executeWanderingBehavior(class_3222 player, class_3222 target, PossessedPlayer pp) {
        switch (pp.currentBehavior) {
            case STANDING:
                player.method_5728(false);
                if (RANDOM.nextInt(100) < 5) {
                    pp.targetYaw = player.method_43078() + (RANDOM.nextFloat() - 0.5f) * 30;
                    pp.targetPitch = class_3532.method_15363(player.method_36455() + (RANDOM.nextFloat() - 0.5f) * 10, -45, 45);
                    pp.hasLookTarget = true;
                }
                if (RANDOM.nextInt(200) < 1 && target != null) lookAt(player, target);
                break;
            case CROUCH_STAND:
                player.method_5728(false);
                pp.crouchAnimTimer++;
                player.method_5660(pp.crouchAnimTimer % 10 < 5);
                if (target != null) lookAt(player, target);
                break;
            case LOOK_RANDOM:
                player.method_5728(false);
                pp.targetYaw = player.method_43078() + (RANDOM.nextFloat() - 0.5f) * 6;
                pp.targetPitch = class_3532.method_15363(player.method_36455() + (RANDOM.nextFloat() - 0.5f) * 4, -60, 60);
                pp.hasLookTarget = true;
                break;
            case RANDOM_WALK: {
                player.method_5660(false);
                double speed = 0.2 + RANDOM.nextDouble() * 0.1;
                boolean sprinting = RANDOM.nextFloat() < 0.15f;
                if (sprinting) speed *= 1.5;
                player.method_5728(sprinting);
                // 被挡住时换方向
                if (!movePlayer(player, pp.wanderDirection, speed)) forceChangeDirection(pp);
                pp.targetYaw = (float)Math.toDegrees(Math.atan2(-pp.wanderDirection.field_1352, pp.wanderDirection.field_1350));
                pp.targetPitch = 0; pp.hasLookTarget = true;
                break;
            }
            case SLOW_APPROACH: {
                movePlayer(player, pp.wanderDirection, 0.10);
                pp.targetYaw = (float)Math.toDegrees(Math.atan2(-pp.wanderDirection.field_1352, pp.wanderDirection.field_1350));
                pp.targetPitch = 0; pp.hasLookTarget = true;
                break;
            }
            case STRAFE_LEFT: case STRAFE_RIGHT:
                player.method_5660(false);
                player.method_5728(false);
                class_243 strafeDir = new class_243(-pp.wanderDirection.field_1350 * pp.strafeDir, 0, pp.wanderDirection.field_1352 * pp.strafeDir).method_1029();
                movePlayer(player, strafeDir, 0.15);
                if (RANDOM.nextInt(100) < 2) pp.strafeDir *= -1;
                break;
            case MINE_BLOCK:
                player.method_6104(class_1268.field_5808);
                if (pp.stateTimer % 10 == 0) player.method_37908().method_8396(null, player.method_24515(), class_3417.field_15026, class_3419.field_15245, 0.3f, 0.8f + RANDOM.nextFloat() * 0.4f);
                class_2338 lookAt = player.method_24515().method_10074();
                double lx = lookAt.method_10263() + 0.5 - player.method_23317();
                double lz = lookAt.method_10260() + 0.5 - player.method_23321();
                pp.targetYaw = (float)Math.toDegrees(Math.atan2(-lx, lz));
                pp.targetPitch = 45; pp.hasLookTarget = true;
                break;
            case PLACE_BLOCK:
                player.method_6104(class_1268.field_5808);
                if (pp.stateTimer % 15 == 0) player.method_37908().method_8396(null, player.method_24515(), class_3417.field_14574, class_3419.field_15245, 0.3f, 0.8f + RANDOM.nextFloat() * 0.4f);
                pp.targetYaw = player.method_43078(); pp.targetPitch = 30; pp.hasLookTarget = true;
                break;
            default: break;
        }
    }

    // ==================== RELEASING ====================

    private static void tickReleasing(class_3222 player, PossessedPlayer pp, Iterator<?> it) {
        player.method_5728(false);
        if (pp.stateTimer > 40) {
            it.remove();
            cooldownMap.put(player.method_5667(), System.currentTimeMillis());
            player.method_5660(false);
            sendPossessionPacket(player, false, (byte)0, pp.impostorType);
            isolationTimers.remove(player.method_5667());
            groupLeaveTimers.remove(player.method_5667());
            ImpostorMod.LOGGER.info("[Possession] Released {} ({})", player.method_5667(), pp.impostorType);
        }
    }

    // ==================== 工具与聊天 ====================

    private static void tickToolUse(class_3222 player, PossessedPlayer pp) {
        if (pp.state == PossessionState.RELEASING || pp.state == PossessionState.MIMICKING) return;
        if (pp.impostorType == ImpostorType.BAD && pp.state == PossessionState.JUDGING &&
            pp.toolUseCooldown <= 0 && RANDOM.nextFloat() < 0.01f) {
            player.method_6104(class_1268.field_5808);
            if (!player.method_6047().method_7960()) {
                player.method_37908().method_8396(null, player.method_24515(), class_3417.field_14862, class_3419.field_15248, 0.5f, 1.0f);
            }
            pp.toolUseCooldown = 200 + RANDOM.nextInt(400);
        }
    }

    private static void tickChat(class_3222 player, PossessedPlayer pp) {
        if (pp.state == PossessionState.RELEASING || pp.state == PossessionState.MIMICKING) return;
        if (pp.chatCooldown > 0) return;
        if (pp.impostorType == ImpostorType.GOOD) {
            String[] messages = getGoodChatMsgs(player);
            if (RANDOM.nextFloat() < 0.008f) {
                String msg = messages[RANDOM.nextInt(messages.length)];
                broadcastChat(player, msg);
                pp.chatCooldown = 300 + RANDOM.nextInt(600);
            }
        }
    }

    // ==================== 玩家移动 ====================

    /**
     * Move player with vertical step support (1-2 blocks).
     * Returns false if the move was blocked.
     */
    private static boolean movePlayer(class_3222 player, class_243 dir, double speed) {
        if (speed <= 0 || dir.method_1027() < 0.0001) return true; // Standing = no move
        class_3218 sw = player.method_51469();
        class_2338 feetNow = class_2338.method_49637(
            player.method_23317(), player.method_23318(), player.method_23321());
        boolean inWater = !sw.method_8316(feetNow).method_15769();
        if (inWater) speed *= 0.5;
        double newX = player.method_23317() + dir.field_1352 * speed;
        double newZ = player.method_23321() + dir.field_1350 * speed;
        double newY = player.method_23318();
        class_2338 newFeet = class_2338.method_49637(newX, newY, newZ);

        if (!sw.method_8316(newFeet).method_15769()) {
            // Water: use water physics (no ground check)
            if (!isBlockCollision(sw, newFeet) && !isBlockCollision(sw, newFeet.method_10084())) {
                broadcastPosition(player, newX, newY, newZ);
                return true;
            }
            if (!isBlockCollision(sw, newFeet.method_10084()) && !isBlockCollision(sw, newFeet.method_10086(2))) {
                broadcastPosition(player, newX, newY + 1.0, newZ);
                return true;
            }
            return false;
        }

        // Land: check collision
        boolean horizontalBlocked = isBlockCollision(sw, newFeet)
            || isBlockCollision(sw, newFeet.method_10084());

        if (horizontalBlocked) {
            // Check ground support in current position
            if (!isBlockCollision(sw, feetNow.method_10074())) return false;

            boolean jumped = false;
            class_2338 step1Feet = newFeet.method_10086(1);

            // Try 1-block vertical step (jump up 1 block)
            if (!isBlockCollision(sw, feetNow.method_10086(1)) &&
                !isBlockCollision(sw, feetNow.method_10086(2)) &&
                !isBlockCollision(sw, step1Feet) &&
                !isBlockCollision(sw, step1Feet.method_10084())) {
                newY += 1.0;
                jumped = true;
                PossessedPlayer pp = possessedMap.get(player.method_5667());
                if (pp != null) { pp.velocityY = 0.42; pp.fallStartY = Double.NaN; }
                class_2743 jumpPacket = new class_2743(
                    player.method_5628(), new class_243(dir.field_1352 * speed, 0.42, dir.field_1350 * speed));
                for (class_3222 obs : sw.method_18456()) {
                    if (obs.method_5858(player) < 128*128) obs.field_13987.method_14364(jumpPacket);
                }
            }

            // Try 2-block vertical step (only if 1-block failed)
            if (!jumped) {
                class_2338 step2Feet = newFeet.method_10086(2);
                if (!isBlockCollision(sw, feetNow.method_10086(1)) &&
                    !isBlockCollision(sw, feetNow.method_10086(2)) &&
                    !isBlockCollision(sw, feetNow.method_10086(3)) &&
                    !isBlockCollision(sw, newFeet.method_10086(1)) &&
                    !isBlockCollision(sw, step2Feet) &&
                    !isBlockCollision(sw, step2Feet.method_10084())) {
                    newY += 2.0;
                    jumped = true;
                    PossessedPlayer pp = possessedMap.get(player.method_5667());
                    if (pp != null) { pp.velocityY = 0.6; pp.fallStartY = Double.NaN; }
                    class_2743 jumpPacket = new class_2743(
                        player.method_5628(), new class_243(dir.field_1352 * speed, 0.6, dir.field_1350 * speed));
                    for (class_3222 obs : sw.method_18456()) {
                        if (obs.method_5858(player) < 128*128) obs.field_13987.method_14364(jumpPacket);
                    }
                }
            }

            // Try lateral sliding
            if (!jumped) {
                class_243 leftDir = new class_243(dir.field_1350, 0, -dir.field_1352);
                class_243 rightDir = new class_243(-dir.field_1350, 0, dir.field_1352);
                for (class_243 altDir : new class_243[]{leftDir, rightDir}) {
                    double altX = player.method_23317() + altDir.field_1352 * speed;
                    double altZ = player.method_23321() + altDir.field_1350 * speed;
                    class_2338 altFeet = class_2338.method_49637(altX, newY, altZ);
                    if (!isBlockCollision(sw, altFeet) && !isBlockCollision(sw, altFeet.method_10084())) {
                        broadcastPosition(player, altX, newY, altZ);
                        return true;
                    }
                }
                return false;
            }
        }

        // Gravity: check if support below
        class_2338 belowNew = class_2338.method_49637(newX, newY, newZ).method_10074();
        if (!isBlockCollision(sw, belowNew) && !inWater) {
            class_2338 oneBelow = class_2338.method_49637(newX, newY - 1.0, newZ);
            if (isBlockCollision(sw, oneBelow)) {
                newY -= 1.0; // Walk down 1 block
            }
        }

        broadcastPosition(player, newX, newY, newZ);
        return true;
    }

    /**
     * Simple gravity — pull player down if no ground support.
     */
    private static void applyGravity(class_3222 player) {
        PossessedPlayer pp = possessedMap.get(player.method_5667());
        if (pp == null) return;
        class_3218 sw = player.method_51469();
        double currentX = player.method_23317();
        double currentY = player.method_23318();
        double currentZ = player.method_23321();
        class_2338 bp = class_2338.method_49637(currentX, currentY, currentZ);

        // If in water — stay floating (no gravity in water)
        if (!sw.method_8316(bp).method_15769()) {
            pp.velocityY = 0;
            pp.fallStartY = Double.NaN;
            // 水中仍处理击退
            if (pp.knockbackVelocity.method_1027() > 0.0001) {
                class_243 kb = pp.knockbackVelocity;
                double kbX = currentX + kb.field_1352;
                double kbZ = currentZ + kb.field_1350;
                class_2338 kbFeet = class_2338.method_49637(kbX, currentY, kbZ);
                if (!isBlockCollision(sw, kbFeet) && !isBlockCollision(sw, kbFeet.method_10084())) {
                    broadcastPosition(player, kbX, currentY, kbZ);
                }
                pp.knockbackVelocity = pp.knockbackVelocity.method_1021(0.5);
                if (pp.knockbackVelocity.method_1027() < 0.001) pp.knockbackVelocity = class_243.field_1353;
            }
            return;
        }

        // Check ground support (with step-down tolerance)
        boolean onGround = isBlockCollision(sw, bp.method_10074());
        if (!onGround) {
            // Check 1-3 blocks below for ground support (prevents hovering)
            for (int down = 1; down <= 3; down++) {
                class_2338 below = bp.method_10087(down);
                if (isBlockCollision(sw, below)) {
                    // Verify path is clear between bp and below
                    boolean pathClear = true;
                    for (int check = 1; check < down; check++) {
                        if (isBlockCollision(sw, bp.method_10087(check))) { pathClear = false; break; }
                    }
                    if (pathClear) {
                        // Ground found — snap to it and treat as grounded
                        double correctedY = below.method_10264() + 1.0;
                        // 坠落伤害：吸附落地时同样结算
                        if (!Double.isNaN(pp.fallStartY) && pp.fallStartY - correctedY > 3.0) {
                            player.method_5643(player.method_48923().method_48827(), (float)(pp.fallStartY - correctedY - 3.0));
                        }
                        pp.velocityY = 0;
                        pp.fallStartY = Double.NaN;
                        broadcastPosition(player, currentX, correctedY, currentZ);
                        return;
                    }
                    break;
                }
            }
        }

        // 处理击退（在落地判断之前，让击退优先于下落）
        if (pp.knockbackVelocity.method_1027() > 0.0001) {
            class_243 kb = pp.knockbackVelocity;
            double kbX = currentX + kb.field_1352;
            double kbZ = currentZ + kb.field_1350;
            class_2338 kbFeet = class_2338.method_49637(kbX, currentY, kbZ);
            if (!isBlockCollision(sw, kbFeet) && !isBlockCollision(sw, kbFeet.method_10084())) {
                currentX = kbX; currentZ = kbZ;
            }
            // 击退衰减：在地面上衰减快，在空中衰减慢
            double decay = onGround ? 0.4 : 0.85;
            pp.knockbackVelocity = pp.knockbackVelocity.method_1021(decay);
            if (pp.knockbackVelocity.method_1027() < 0.001) pp.knockbackVelocity = class_243.field_1353;
        }

        if (onGround) {
            // 坠落伤害：从下落起始高度到着陆点超过 3 格时计算
            if (pp.velocityY < 0 && !Double.isNaN(pp.fallStartY)) {
                double fallDist = pp.fallStartY - currentY;
                if (fallDist > 3.0) {
                    float damage = (float)(fallDist - 3.0);
                    player.method_5643(player.method_48923().method_48827(), damage);
                }
            }
            pp.velocityY = 0;
            pp.fallStartY = Double.NaN;
            if (pp.knockbackVelocity.equals(class_243.field_1353) && currentX == player.method_23317() && currentZ == player.method_23321()) return;
            broadcastPosition(player, currentX, currentY, currentZ);
            return;
        }

        // Gravity: apply velocity
        if (Double.isNaN(pp.fallStartY)) pp.fallStartY = currentY;
        pp.velocityY = (pp.velocityY * 0.98) - 0.08;
        if (pp.velocityY < -1.5) pp.velocityY = -1.5;
        double newY = currentY + pp.velocityY;
        // Check each block along the fall path
        int bottomY = sw.method_31607();
        int steps = Math.max(1, (int)Math.abs(pp.velocityY) + 1);
        double stepSize = pp.velocityY / steps;
        double checkY = currentY;
        double landedY = newY;
        boolean hitGround = false;
        for (int i = 0; i < steps; i++) {
            checkY += stepSize;
            if (checkY < bottomY) { landedY = bottomY + 1; hitGround = true; break; }
            class_2338 checkFeet = class_2338.method_49637(currentX, checkY, currentZ);
            if (isBlockCollision(sw, checkFeet)) {
                landedY = checkFeet.method_10264() + 1;
                hitGround = true; break;
            }
        }
        if (hitGround) {
            // 坠落伤害计算
            if (!Double.isNaN(pp.fallStartY)) {
                double fallDist = pp.fallStartY - landedY;
                if (fallDist > 3.0) {
                    float damage = (float)(fallDist - 3.0);
                    player.method_5643(player.method_48923().method_48827(), damage);
                }
            }
            pp.velocityY = 0; pp.fallStartY = Double.NaN; newY = landedY;
        }
        // Verify landing position feet don't collide
        class_2338 landFeet = class_2338.method_49637(currentX, newY, currentZ);
        if (isBlockCollision(sw, landFeet) && !hitGround) return;
        broadcastPosition(player, currentX, newY, currentZ);
    }

    // ==================== 水下支持 ====================

    private static void handleSwimming(class_3222 player, class_3222 target, PossessedPlayer pp) {
        class_3218 sw = player.method_51469();
        class_2338 feet = class_2338.method_49637(player.method_23317(), player.method_23318(), player.method_23321());
        class_2338 head = feet.method_10084();
        boolean feetInWater = !sw.method_8316(feet).method_15769();
        boolean headInWater = !sw.method_8316(head).method_15769();
        if (!feetInWater) return;

        // 头在水面上且脚下无支撑 → 缓慢下沉，直到头部接触水面
        if (!headInWater && !isBlockCollision(sw, feet.method_10074())) {
            double newY = player.method_23318() - 0.05;
            class_2338 newFeet = class_2338.method_49637(player.method_23317(), newY, player.method_23321());
            if (!sw.method_8316(newFeet.method_10084()).method_15769()) return;
            broadcastPosition(player, player.method_23317(), newY, player.method_23321());
            return;
        }

        int air = player.method_5669();
        boolean needAir = air < 80; // 空气不足时上浮

        // 检查目标是否在水中
        boolean targetUnderwater = false;
        if (target != null) {
            class_2338 targetFeet = class_2338.method_49637(target.method_23317(), target.method_23318(), target.method_23321());
            boolean targetHeadInWater = !sw.method_8316(targetFeet.method_10084()).method_15769();
            boolean targetFeetInWater = !sw.method_8316(targetFeet).method_15769();
            targetUnderwater = targetHeadInWater || targetFeetInWater;
        }

        // 空气不足时主动上浮；目标不在水中时也上浮
        if (needAir || !targetUnderwater) {
            // 上浮
            for (int up = 1; up <= 10; up++) {
                class_2338 checkFeet = feet.method_10086(up);
                class_2338 checkHead = checkFeet.method_10084();
                boolean checkFeetWater = !sw.method_8316(checkFeet).method_15769();
                boolean checkHeadWater = !sw.method_8316(checkHead).method_15769();
                if (!checkHeadWater) {
                    double surfaceY = checkHead.method_10264();
                    if (checkFeetWater) {
                        // 漂浮在水面 — 脚在水中头在空气中
                        broadcastPosition(player, player.method_23317(), surfaceY - 0.2, player.method_23321());
                    } else {
                        broadcastPosition(player, player.method_23317(), surfaceY, player.method_23321());
                    }
                    return;
                }
                if (!isBlockCollision(sw, checkFeet) && !isBlockCollision(sw, checkHead)) {
                    broadcastPosition(player, player.method_23317(), checkFeet.method_10264(), player.method_23321());
                    return;
                }
            }
            return;
        }

        // 目标在水下、空气充足 → 盯住目标在水中游行
        if (target != null) {
            double targetY = target.method_23318() - 0.5;
            double currentY = player.method_23318();
            double diff = targetY - currentY;
            if (Math.abs(diff) > 0.05) {
                // 渐入渐出：每tick最多移动0.1格
                double moveY = class_3532.method_15350(diff, -0.1, 0.1);
                broadcastPosition(player, player.method_23317(), currentY + moveY, player.method_23321());
            }
        } else if (needAir) {
            // 没有目标但空气不足 → 缓上浮
            broadcastPosition(player, player.method_23317(), player.method_23318() + 0.1, player.method_23321());
        }
    }

    // ==================== 位置检测与解除卡死 ====================

    /**
     * Check if player is inside blocks and move to nearest free spot.
     */
    private static void unstuckIfInBlock(class_3222 player) {
        class_3218 sw = player.method_51469();
        double px = player.method_23317();
        double py = player.method_23318();
        double pz = player.method_23321();
        class_2338 feet = class_2338.method_49637(px, py, pz);
        class_2338 head = feet.method_10084();

        boolean feetStuck = isBlockCollision(sw, feet);
        boolean headStuck = isBlockCollision(sw, head);
        if (!feetStuck && !headStuck) return; // Not stuck

        // Try moving up first (most common case - inside blocks)
        for (int up = 1; up <= 16; up++) {
            class_2338 testFeet = feet.method_10086(up);
            class_2338 testHead = testFeet.method_10084();
            if (!isBlockCollision(sw, testFeet) && !isBlockCollision(sw, testHead)) {
                broadcastPosition(player, px, testFeet.method_10264(), pz);
                return;
            }
        }

        // Spiral search from current position for wide area
        for (int radius = 1; radius <= 5; radius++) {
            for (int ddx = -radius; ddx <= radius; ddx++) {
                for (int ddz = -radius; ddz <= radius; ddz++) {
                    if (Math.abs(ddx) != radius && Math.abs(ddz) != radius) continue;
                    for (int dy = 0; dy <= 4; dy++) {
                        class_2338 testFeet = feet.method_10069(ddx, dy, ddz);
                        class_2338 testHead = testFeet.method_10084();
                        if (!isBlockCollision(sw, testFeet) && !isBlockCollision(sw, testHead)) {
                            if (isBlockCollision(sw, testFeet.method_10074())) {
                                broadcastPosition(player, testFeet.method_10263() + 0.5,
                                    testFeet.method_10264(), testFeet.method_10260() + 0.5);
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Last resort: move straight up to the first free spot
        for (int up = 1; up <= 12; up++) {
            class_2338 testFeet = feet.method_10086(up);
            if (!isBlockCollision(sw, testFeet) && !isBlockCollision(sw, testFeet.method_10084())) {
                broadcastPosition(player, px, testFeet.method_10264(), pz);
                return;
            }
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * Set the player's position and send a position packet to the player's client.
     */
    private static void broadcastPosition(class_3222 player, double x, double y, double z) {
        player.method_5814(x, y, z);
        player.field_13987.method_14364(new class_2708(x, y, z,
            player.method_36454(), player.method_36455(), Collections.emptySet(), -1));
    }

    /**
     * No-op: position is already sent by broadcastPosition.
     */
    private static void syncPosition(class_3222 player) {
    }

    private static void lookAt(class_3222 player, class_3222 target) {
        double dx = target.method_23317() - player.method_23317();
        double dz = target.method_23321() - player.method_23321();
        double dy = target.method_18381(class_4050.field_18076) - player.method_18381(class_4050.field_18076);
        float yaw = (float)class_3532.method_15338(Math.toDegrees(Math.atan2(-dx, dz)));
        float pitch = (float)class_3532.method_15350(Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx*dx+dz*dz))), -45, 45);
        PossessedPlayer pp = possessedMap.get(player.method_5667());
        if (pp != null) {
            pp.targetYaw = yaw; pp.targetPitch = pitch; pp.hasLookTarget = true;
        }
    }

    private static void smoothRotation(class_3222 player, PossessedPlayer pp, float maxYawStep, float maxPitchStep) {
        if (!pp.hasLookTarget) return;
        float currentYaw = player.method_36454();
        float yawDiff = class_3532.method_15393(pp.targetYaw - currentYaw);
        float newYaw = Math.abs(yawDiff) <= maxYawStep ? pp.targetYaw : currentYaw + Math.signum(yawDiff) * maxYawStep;
        float pitchDiff = pp.targetPitch - player.method_36455();
        float newPitch = Math.abs(pitchDiff) <= maxPitchStep ? pp.targetPitch : player.method_36455() + Math.signum(pitchDiff) * maxPitchStep;
        player.method_36456(newYaw);
        player.method_5636(newYaw);
        player.method_5847(newYaw);
        player.method_36457(newPitch);
    }

    // ==================== 判定行为 ====================

    private static void chooseJudgingBehavior(PossessedPlayer pp, double dist) {
        int r = RANDOM.nextInt(100);
        if (dist > PossessionConfig.followMaxDistance) {
            pp.currentBehavior = AIBehavior.FOLLOWING; pp.behaviorTimer = 40+RANDOM.nextInt(60);
        } else if (dist < PossessionConfig.followMinDistance) {
            pp.currentBehavior = AIBehavior.STANDING; pp.behaviorTimer = 30+RANDOM.nextInt(60);
        } else if (r < 55) { pp.currentBehavior = AIBehavior.FOLLOWING; pp.behaviorTimer = 60+RANDOM.nextInt(100); }
        else if (r < 70)  { pp.currentBehavior = AIBehavior.STANDING; pp.behaviorTimer = 40+RANDOM.nextInt(80); }
        else if (r < 80)  { pp.currentBehavior = AIBehavior.MIMICKING; pp.behaviorTimer = 60+RANDOM.nextInt(100); }
        else if (r < 87)  { pp.currentBehavior = AIBehavior.LOOKING_AROUND; pp.behaviorTimer = 40+RANDOM.nextInt(80); }
        else if (r < 92)  { pp.currentBehavior = AIBehavior.CROUCH_STAND; pp.crouchCycleLeft = 1; pp.behaviorTimer = 30; pp.crouchAnimTimer = 0; }
        else if (r < 95)  { pp.currentBehavior = RANDOM.nextBoolean() ? AIBehavior.STRAFE_LEFT : AIBehavior.STRAFE_RIGHT; pp.strafeDir = 1; pp.behaviorTimer = 40+RANDOM.nextInt(60); }
        else if (r < 98)  { pp.currentBehavior = AIBehavior.LOOKING_BACK; pp.behaviorTimer = 20+RANDOM.nextInt(40); }
        else              { pp.currentBehavior = AIBehavior.WANDER_BACK; pp.behaviorTimer = 40+RANDOM.nextInt(80); }
    }

    private static void executeBehavior(class_3222 player, class_3222 target, PossessedPlayer pp) {
        class_243 toTarget = target.method_19538().method_1020(player.method_19538());
        double dist = toTarget.method_1033();
        class_243 dirFlat = new class_243(toTarget.field_1352, 0, toTarget.field_1350).method_1029();
        switch (pp.currentBehavior) {
            case FOLLOWING:
                player.method_5660(false);
                if (dist > PossessionConfig.followMinDistance) {
                    double speed=0.22*(PossessionConfig.followSpeedMultiplier/100.0);
                    if (RANDOM.nextFloat()<PossessionConfig.sprintChance) speed*=1.3f;
                    if (dist>PossessionConfig.followMaxDistance){speed=Math.max(speed,0.35);player.method_5728(true);}
                    moveTowardTarget(player, target, speed);
                }
                lookAt(player, target); break;
            case MIMICKING:
                if(target.method_5715()&&!player.method_5715())player.method_5660(true);
                else if(!target.method_5715()&&player.method_5715()&&RANDOM.nextInt(20)<1)player.method_5660(false);
                if(RANDOM.nextInt(300)<1)player.method_5660(!player.method_5715());
                lookAt(player,target); break;
            case STANDING:
                if(RANDOM.nextInt(100)<5){pp.targetYaw=player.method_43078()+(RANDOM.nextFloat()-0.5f)*30;pp.targetPitch=class_3532.method_15363(player.method_36455()+(RANDOM.nextFloat()-0.5f)*10,-45,45);pp.hasLookTarget=true;}
                if(RANDOM.nextInt(200)<1)lookAt(player,target); break;
            case CROUCH_STAND:
                pp.crouchAnimTimer++;
                player.method_5660(pp.crouchAnimTimer%10<5);
                if(target!=null)lookAt(player,target); break;
            case LOOKING_AROUND:
                pp.targetYaw=player.method_43078()+(RANDOM.nextFloat()-0.5f)*4;
                pp.targetPitch=class_3532.method_15363(player.method_36455()+(RANDOM.nextFloat()-0.5f)*3,-45,45);
                pp.hasLookTarget=true; break;
            case SLOW_APPROACH:
                player.method_5660(false);
                if(dist>3.0&&dist<8.0)moveTowardTarget(player,target,0.08);
                lookAt(player,target); break;
            case STRAFE_LEFT: case STRAFE_RIGHT:
                class_243 strafeDir=new class_243(-dirFlat.field_1350*pp.strafeDir,0,dirFlat.field_1352*pp.strafeDir).method_1029();
                movePlayer(player,strafeDir,0.017);
                if(RANDOM.nextInt(100)<2)pp.strafeDir*=-1;
                lookAt(player,target); break;
            case LOOKING_BACK:
                pp.targetYaw=player.method_43078()+180+(RANDOM.nextFloat()-0.5f)*30;
                pp.targetPitch=class_3532.method_15363(player.method_36455()+(RANDOM.nextFloat()-0.5f)*10,-45,45);
                pp.hasLookTarget=true; break;
            case WANDER_BACK:
                player.method_5660(false);
                class_243 backDir=dirFlat.method_1024((float)Math.PI);
                movePlayer(player,backDir,0.15); break;
            case SPIN_360:
                player.method_5660(false);
                pp.targetYaw=player.method_43078()+10; pp.targetPitch=player.method_36455();
                pp.hasLookTarget=true; break;
            case FLEEING:
                player.method_5660(false);
                float fleeYaw=RANDOM.nextFloat()*360f;
                double fleeX=-Math.sin(Math.toRadians(fleeYaw));
                double fleeZ=Math.cos(Math.toRadians(fleeYaw));
                movePlayer(player,new class_243(fleeX,0,fleeZ),0.3);
                pp.behaviorTimer--; if(pp.behaviorTimer<=0){pp.currentBehavior=AIBehavior.STANDING;pp.behaviorTimer=60;}
                break;
            case FREEZING:
                pp.behaviorTimer--; if(pp.behaviorTimer<=0){pp.currentBehavior=AIBehavior.STANDING;pp.behaviorTimer=60;}
                break;
            default: break;
        }
    }

    // ==================== 反击系统 ====================

    public static void onPossessedPlayerAttacked(class_3222 player, class_1309 attacker) {
        PossessedPlayer pp = possessedMap.get(player.method_5667());
        if(pp==null||pp.state==PossessionState.RELEASING)return;
        applyKnockback(player, pp, attacker);
        if(!(attacker instanceof class_1657))return;

        pp.recentHitCount++; pp.hitCountResetTimer=100;
        boolean hasShield=player.method_6079().method_7909() instanceof class_1819;
        if(hasShield&&pp.recentHitCount>=3&&pp.shieldTimer<=0){
            pp.shieldTimer=40; pp.recentHitCount=0; player.method_5660(true);
            player.method_37908().method_8396(null,player.method_24515(),class_3417.field_15150,class_3419.field_15248,1.0f,0.8f+RANDOM.nextFloat()*0.4f);
        }

        if(pp.impostorType==ImpostorType.GOOD){
            if(pp.crouchStandCooldown<=0&&pp.shieldTimer<=0&&RANDOM.nextFloat()<0.3f){
                pp.currentBehavior=AIBehavior.CROUCH_STAND; pp.crouchCycleLeft=3; pp.behaviorTimer=30; pp.crouchAnimTimer=0; pp.crouchStandCooldown=1200;
            }
            if(pp.counterAttackCooldown<=0&&RANDOM.nextFloat()<0.05f){
                class_3222 target=getServerPlayer(pp.targetUUID);
                if(target!=null&&target.method_5805()&&target.method_37908()==player.method_37908()){
                    double dist=player.method_5739(target);
                    if(dist<=4.0){target.method_5643(target.method_48923().method_48802(player),5.0f);}
                }
                pp.counterAttackCooldown=1200;
            }
            return;
        }
        if(pp.strafeCooldown<=0&&RANDOM.nextFloat()<0.15f){pp.currentBehavior=RANDOM.nextBoolean()?AIBehavior.STRAFE_LEFT:AIBehavior.STRAFE_RIGHT;pp.strafeDir=1;pp.behaviorTimer=30;pp.strafeCooldown=1200;}
        if(pp.crouchStandCooldown<=0&&pp.shieldTimer<=0&&RANDOM.nextFloat()<0.15f){pp.currentBehavior=AIBehavior.CROUCH_STAND;pp.crouchCycleLeft=3;pp.behaviorTimer=30;pp.crouchAnimTimer=0;pp.crouchStandCooldown=1200;}
        if(pp.counterAttackCooldown<=0&&RANDOM.nextFloat()<0.05f){
            class_3222 target=getServerPlayer(pp.targetUUID);
            if(target!=null&&target.method_5805()&&target.method_37908()==player.method_37908()){
                double dist=player.method_5739(target);
                if(dist<=4.0){target.method_5643(target.method_48923().method_48802(player),5.0f);}
            }
            pp.counterAttackCooldown=1200;
        }
        if(pp.chatCooldown<=0&&RANDOM.nextFloat()<PossessionConfig.chatOnAttackedChance){
            String[] attackedMsgs = getAttackedMsgs(player);
            String msg=attackedMsgs[RANDOM.nextInt(attackedMsgs.length)];
            broadcastChat(player,msg);pp.chatCooldown=300;
        }
    }

    public static void onPossessedPlayerAttacked(class_3222 player) {
        onPossessedPlayerAttacked(player, null);
    }

    private static void applyKnockback(class_3222 player, PossessedPlayer pp, class_1309 attacker) {
        double kbStrength = 0.5;
        if (pp.shieldTimer > 0) kbStrength *= 0.3; // 持盾减速
        class_243 kbDir;
        if (attacker != null) {
            double dx = player.method_23317() - attacker.method_23317();
            double dz = player.method_23321() - attacker.method_23321();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 0.01) { double a = RANDOM.nextDouble() * Math.PI * 2; kbDir = new class_243(Math.cos(a), 0, Math.sin(a)); }
            else kbDir = new class_243(dx / len, 0, dz / len);
        } else {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            kbDir = new class_243(Math.cos(a), 0, Math.sin(a));
        }
        pp.knockbackVelocity = pp.knockbackVelocity.method_1019(kbDir.method_1021(kbStrength));
        if (pp.knockbackVelocity.method_1033() > 1.2) pp.knockbackVelocity = pp.knockbackVelocity.method_1029().method_1021(1.2);
        if (pp.velocityY > -0.1) { pp.velocityY = 0.25; pp.fallStartY = Double.NaN; }
        class_2743 kbPacket = new class_2743(
            player.method_5628(), new class_243(pp.knockbackVelocity.field_1352, pp.velocityY, pp.knockbackVelocity.field_1350));
        for (class_3222 obs : player.method_51469().method_18456()) {
            if (!obs.method_5667().equals(player.method_5667()) && obs.method_5858(player) < 128*128)
                obs.field_13987.method_14364(kbPacket);
        }
    }

    // ==================== 状态转换 ====================

    private static void transitionState(PossessedPlayer pp, PossessionState newState) {
        PossessionState oldState = pp.state;
        pp.state = newState; pp.stateTimer = 0; pp.behaviorTimer = 0;
        ImpostorMod.LOGGER.info("[Possession] State: {} -> {} ({})", oldState, newState, pp.impostorType);
        class_3222 player = getServerPlayer(pp.playerUUID);
        if (player != null) {
            sendPossessionPacket(player, true, (byte)newState.ordinal(), pp.impostorType);
            if (newState == PossessionState.DISGUISE_1 || newState == PossessionState.KILLING ||
                (newState == PossessionState.DISGUISE_2 && pp.disguisePhase == 1)) {
                if (pp.fakeName != null && !pp.fakeName.isEmpty()) {
                    player.method_5665(glitchText(pp.fakeName));
                    player.method_5880(true);
                }
            } else { player.method_5665(null); player.method_5880(false); }
            if (newState == PossessionState.JUDGING && oldState == PossessionState.MIMICKING) {
                player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    class_3417.field_15115, class_3419.field_15248, 1.0f, 1.0f);
            }
        }
    }

    // ==================== 孤独检测 & 目标搜索 ====================

    private static void tickIsolationDetection(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Skip if not nighttime (time of day 0-12999 = day, 13000-23999 = night)
        class_3218 overworld = server.method_3847(class_5321.method_29179(class_7924.field_41223, class_2960.method_43902("minecraft", "overworld")));
        if (overworld == null) return;
        long tickTime = overworld.method_8532() % 24000L; // 0-23999
        if (PossessionConfig.nightOnly && tickTime > 0 && tickTime < 13000) return;
        // Dynamically compute max: 1 + floor(onlineCount / 8), at least the configured max
        int onlineCount = server.method_3760().method_14571().size();
        int dynamicMax = 1 + onlineCount / 8;
        int effectiveMax = Math.max(PossessionConfig.maxPossessedAtOnce, dynamicMax);

        // Check if server has space for more恶魔
        if (!canSpawnBad(server)) return;

        for (class_3222 player : server.method_3760().method_14571()) {
            if (possessedMap.containsKey(player.method_5667())) continue;
            Long cooldownEnd = cooldownMap.get(player.method_5667());
            if (cooldownEnd != null) {
                if (now - cooldownEnd < PossessionConfig.possessionCooldown*50L) continue;
                cooldownMap.remove(player.method_5667());
            }
            Long respawnTime = respawnImmunityMap.get(player.method_5667());
            if (respawnTime != null) {
                if (now - respawnTime < PossessionConfig.immunityAfterRespawn*50L) continue;
                respawnImmunityMap.remove(player.method_5667());
            }
            boolean isolated = player.method_37908().method_18456().stream()
                .filter(p -> !p.method_5667().equals(player.method_5667()))
                .noneMatch(p -> p.method_5739(player) < PossessionConfig.isolationDistance);
            if (isolated) {
                int timer = isolationTimers.getOrDefault(player.method_5667(), 0) + 1;
                isolationTimers.put(player.method_5667(), timer);
                if (timer >= PossessionConfig.minIsolationTime && timer <= PossessionConfig.maxIsolationTime) {
                    if (possessedMap.size() < effectiveMax) {
                        if (RANDOM.nextFloat() < PossessionConfig.triggerChance) {
                            class_3222 target = findBestTarget(player);
                            if (target != null) {
                                int followDuration = PossessionConfig.minFollowDuration + RANDOM.nextInt(PossessionConfig.maxFollowDuration - PossessionConfig.minFollowDuration + 1);
                                PossessedPlayer pp = new PossessedPlayer(player.method_5667(), target.method_5667(), followDuration, ImpostorType.BAD);
                                possessedMap.put(player.method_5667(), pp);
                                ImpostorMod.LOGGER.info("[Possession] Auto-possess {} after {}t isolation (Bad), follow {}", player.method_5477().getString(), timer, target.method_5477().getString());
                                sendPossessionPacket(player, true, (byte)PossessionState.MIMICKING.ordinal(), ImpostorType.BAD);
                            }
                        }
                    }
                }
            } else { isolationTimers.remove(player.method_5667()); }
        }
    }

    // ==================== 第二套检测：与他人分开3分钟 ====================

    private static void tickGroupLeaveDetection(MinecraftServer server) {
        // Check if server has space for more恶魔
        if (!canSpawnBad(server)) return;

        for (class_3222 player : server.method_3760().method_14571()) {
            if (possessedMap.containsKey(player.method_5667())) continue;
            Long cooldownEnd = cooldownMap.get(player.method_5667());
            if (cooldownEnd != null) {
                if (System.currentTimeMillis() - cooldownEnd < PossessionConfig.possessionCooldown*50L) continue;
                cooldownMap.remove(player.method_5667());
            }
            Long respawnTime = respawnImmunityMap.get(player.method_5667());
            if (respawnTime != null) {
                if (System.currentTimeMillis() - respawnTime < PossessionConfig.immunityAfterRespawn*50L) continue;
                respawnImmunityMap.remove(player.method_5667());
            }

            boolean isInGroup = player.method_37908().method_18456().stream()
                .filter(p -> !p.method_5667().equals(player.method_5667()))
                .anyMatch(p -> p.method_5739(player) < 30.0f);

            if (!isInGroup) {
                int timer = groupLeaveTimers.getOrDefault(player.method_5667(), 0) + 1;
                groupLeaveTimers.put(player.method_5667(), timer);
                if (timer >= 3600 && possessedMap.size() < PossessionConfig.maxPossessedAtOnce) {
                    // 3分钟后附体（Bad），直接进入 JUDGING
                    class_3222 target = findNearestPlayer(player);
                    if (target != null) {
                        PossessedPlayer pp = new PossessedPlayer(player.method_5667(), target.method_5667(), PossessionConfig.minFollowDuration, ImpostorType.BAD);
                        pp.state = PossessionState.JUDGING;
                        pp.stateTimer = 0;
                        possessedMap.put(player.method_5667(), pp);
                        groupLeaveTimers.remove(player.method_5667());
                        ImpostorMod.LOGGER.info("[Possession] Quick possess {} after 3min group leave (Bad), follow {}",
                            player.method_5477().getString(), target.method_5477().getString());
                        class_3222 possessed = getServerPlayer(pp.playerUUID);
                        if (possessed != null) {
                            sendPossessionPacket(possessed, true, (byte)PossessionState.JUDGING.ordinal(), ImpostorType.BAD);
                            possessed.method_51469().method_43128(null, possessed.method_23317(), possessed.method_23318(), possessed.method_23321(),
                                class_3417.field_15115, class_3419.field_15248, 1.0f, 1.0f);
                        }
                    }
                }
                continue;
            }
            groupLeaveTimers.remove(player.method_5667());
        }
    }

    public static class_3222 findNearestPlayer(class_3222 exclude) {
        if (cachedServer == null) return null;
        return cachedServer.method_3760().method_14571().stream()
            .filter(p -> !p.method_5667().equals(exclude.method_5667()) && p.method_5805())
            .filter(p -> p.method_37908() == exclude.method_37908())
            .filter(p -> {
                if (!isPossessed(p.method_5667())) return true;
                // 排除恶灵 (BAD)
                return getImpostorType(p.method_5667()) != ImpostorType.BAD;
            })
            .min(Comparator.comparingDouble(p -> p.method_5739(exclude)))
            .orElse(null);
    }

    private static class_3222 findBestTarget(class_1657 from) {
        if (from.method_37908() instanceof class_3218 sw) {
            return sw.method_18456().stream()
                .filter(p -> !p.method_5667().equals(from.method_5667()) && p.method_5805())
                .filter(p -> {
                    if (!isPossessed(p.method_5667())) return true;
                    // 排除恶灵 (BAD)
                    return getImpostorType(p.method_5667()) != ImpostorType.BAD;
                })
                .min(Comparator.comparingDouble(p -> p.method_5739(from)))
                .orElse(null);
        }
        return null;
    }

    // ==================== 挂逼名字 ====================

    private static String generateFakeName() {
        int len = 8 + RANDOM.nextInt(7);
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<len;i++)sb.append(GLITCH_CHARS.charAt(RANDOM.nextInt(GLITCH_CHARS.length())));
        return sb.toString();
    }

    private static class_2561 glitchText(String fakeName) {
        return class_2561.method_43470(fakeName).method_10862(class_2583.field_24360.method_10977(class_124.field_1061));
    }

    // ==================== 显示名 ====================

    public static String getDisplayName(UUID uuid) {
        PossessedPlayer pp = possessedMap.get(uuid);
        if (pp != null && pp.fakeName != null &&
            (pp.state == PossessionState.DISGUISE_1 || pp.state == PossessionState.KILLING ||
             pp.state == PossessionState.DISGUISE_2)) {
            return pp.fakeName;
        }
        class_3222 player = getServerPlayer(uuid);
        return player != null ? player.method_5477().getString() : "???";
    }

    // ==================== 聊天 ====================

    private static void broadcastChat(class_3222 source, String text) {
        long now = System.currentTimeMillis();
        Long lastChat = lastBroadcastTime.get(source.method_5667());
        if (lastChat != null && now - lastChat < 10000) return;
        lastBroadcastTime.put(source.method_5667(), now);
        String name = source.method_5477().getString();
        for (class_3222 nearby : source.method_51469().method_18456()) {
            double dist = nearby.method_5667().equals(source.method_5667()) ? 0.0 : nearby.method_5739(source);
            if (dist <= 32.0) {
                String message;
                if (dist < 8.0) message = String.format("§7<%s> §f%s", name, text);
                else if (dist < 16.0) message = String.format("§8<%s> §7%s", name, text);
                else message = String.format("§8<%s> ...", name);
                nearby.method_7353(class_2561.method_43470(message), false);
            }
        }
    }

    // ==================== 碰撞与攀爬工具方法 ====================

    /**
     * Safe collision check — returns false for air/empty/fluid-filled blocks and on errors.
     */
    private static boolean isBlockCollision(class_3218 sw, class_2338 pos) {
        class_2680 state = sw.method_8320(pos);
        if (state == null || state.method_26215()) return false;
        try {
            class_265 shape = state.method_26220(sw, pos);
            if (shape.method_1110()) return false; // no collision shape
            // 流体不可作为固体碰撞（水中/岩浆中可以移动）
            if (sw.method_8316(pos).method_15769()) return true;
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Custom climbing — simulate ladder climbing when player walks into a wall.
     * Only lifts the player by 0.2 blocks per tick when there's empty space above head.
     */
    private static void enableClimbing(class_3222 player) {
        PossessedPlayer pp = possessedMap.get(player.method_5667());
        if (pp == null) return;
        class_3218 sw = player.method_51469();
        double px = player.method_23317(), py = player.method_23318(), pz = player.method_23321();
        // 计算水平朝向向量
        float yaw = player.method_36454();
        double rad = Math.toRadians(yaw);
        double dx = -Math.sin(rad);
        double dz = Math.cos(rad);
        // 沿视线方向检测前方 1 格内是否有墙
        boolean frontBlocked = false;
        for (double offset : new double[]{0.3, 0.6, 0.9}) {
            class_2338 frontFeet = class_2338.method_49637(px + dx * offset, py, pz + dz * offset);
            class_2338 frontHead = frontFeet.method_10084();
            if (isBlockCollision(sw, frontFeet) || isBlockCollision(sw, frontHead)) {
                frontBlocked = true;
                break;
            }
        }
        if (!frontBlocked) return;
        // 上方有空间时才允许爬
        class_2338 headUp1 = class_2338.method_49637(px, py + 2, pz);
        class_2338 headUp2 = class_2338.method_49637(px, py + 3, pz);
        boolean canClimbUp = !isBlockCollision(sw, headUp1) && !isBlockCollision(sw, headUp2);
        if (canClimbUp) {
            broadcastPosition(player, px, py + 0.2, pz);
            pp.velocityY = 0.2;
            pp.fallStartY = Double.NaN;
            class_2743 climbPacket = new class_2743(
                player.method_5628(), new class_243(0, 0.2, 0));
            for (class_3222 obs : sw.method_18456()) {
                if (obs.method_5858(player) < 128*128) obs.field_13987.method_14364(climbPacket);
            }
        }
    }

    // ==================== 工具方法 ====================

    private static class_3222 getServerPlayer(UUID uuid) {
        if (cachedServer != null) return cachedServer.method_3760().method_14602(uuid);
        return null;
    }

    private static void sendPossessionPacket(class_3222 player, boolean possessed,
                                                byte state, ImpostorType type) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(possessed);
        buf.writeByte(state);
        buf.writeByte(type.ordinal());
        buf.method_10797(player.method_5667());
        // Write fakeName so all watchers receive the glitched name
        PossessedPlayer pp = possessedMap.get(player.method_5667());
        String fakeName = (pp != null && pp.fakeName != null &&
            (state == PossessionState.KILLING.ordinal() || state == PossessionState.DISGUISE_2.ordinal()))
            ? pp.fakeName : "";
        buf.method_10814(fakeName);

        boolean isDisguiseOrKilling = possessed &&
            (state == PossessionState.DISGUISE_1.ordinal() ||
             state == PossessionState.KILLING.ordinal() ||
             state == PossessionState.DISGUISE_2.ordinal());

        if (!isDisguiseOrKilling && possessed) {
            ServerPlayNetworking.send(
                player, ImpostorPackets.POSSESSION_STATE, buf);
        } else {
            for (class_3222 other : player.method_51469().method_18456()) {
                class_2540 copy = PacketByteBufs.create();
                copy.writeBoolean(possessed);
                copy.writeByte(state);
                copy.writeByte(type.ordinal());
                copy.method_10797(player.method_5667());
                copy.method_10814(fakeName);
                ServerPlayNetworking.send(other, ImpostorPackets.POSSESSION_STATE, copy);
            }
        }
    }

    private static void updateDebugDisplay(class_3222 player,PossessedPlayer pp,class_3222 target){
        if(pp.stateTimer%20!=0)return;
        String targetName=target!=null?target.method_5477().getString():"none";
        String distance=target!=null?String.format("%.1f",player.method_5739(target)):"?";
        String typeLabel = pp.impostorType == ImpostorType.GOOD ? "§a善灵" : "§c恶灵";
        String stateColor;
        switch(pp.state){
            case MIMICKING:stateColor="§7";break;case JUDGING:stateColor="§e";break;case DISGUISE_1:stateColor="§6";break;
            case KILLING:stateColor="§c";break;case DISGUISE_2:stateColor="§5";break;
            case WANDERING:stateColor="§b";break;case RELEASING:stateColor="§a";break;default:stateColor="§f";break;
        }
        player.method_7353(class_2561.method_43470(String.format("§8[伪人] %s%s | %s | 目标: %s | 距离: %s | 行为: %s | 跟随: %d/%d",
            typeLabel,stateColor+pp.state.name(),typeLabel,
            targetName,distance,pp.currentBehavior.name(),pp.followTimer/20,pp.followDuration/20)),true);
    }

    // ==================== 全局清理 ====================

    public static void shutdown() {
        for (UUID uuid : new ArrayList<>(possessedMap.keySet())) forceRelease(uuid);
        possessedMap.clear(); isolationTimers.clear(); groupLeaveTimers.clear();
        lastBroadcastTime.clear(); pathCache.clear(); pendingPossessionMap.clear(); pendingRespawnPossess.clear();
    }

    // ==================== 查询 ====================

    public static List<String> getPossessedPlayerNames(MinecraftServer server) {
        List<String> names = new ArrayList<>();
        for (UUID uuid : possessedMap.keySet()) {
            class_3222 p = server.method_3760().method_14602(uuid);
            names.add(p != null ? p.method_5477().getString() : uuid.toString() + "(离线)");
        }
        return names;
    }
}
