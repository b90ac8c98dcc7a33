package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for Minecraft's World (class_1937): block states kept in a map (air by default, stone
 * at and below groundY when that is set), the entities in it and the time of day.
 */
public class class_1937 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 =
            class_5321.method_29179(class_7924.field_41223, class_2960.method_43902("minecraft", "overworld"));

    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    final List<class_1297> entities = new ArrayList<>();
    /** Blocks at or below this height are stone unless set otherwise (a flat world). */
    public int groundY = Integer.MIN_VALUE;
    long timeOfDay;

    /** getBlockState */
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        if (state != null) return state;
        boolean ground = pos.method_10264() <= groundY && pos.method_10264() >= method_31607();
        return (ground ? class_2246.field_10340 : class_2246.field_10124).method_9564();
    }

    /** setBlockState */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        // Always true here, while Minecraft gives false when the state did not change or the
        // position lies outside the world.
        blocks.put(pos, state);
        return true;
    }

    /** getFluidState */
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    /** isClient: the stand-in runs server worlds only */
    public boolean method_8608() {
        return false;
    }

    /** getBottomY */
    public int method_31607() {
        // Fixed at -64 for every world here, while Minecraft takes it from the dimension type.
        return -64;
    }

    /** getTimeOfDay */
    public long method_8532() {
        return timeOfDay;
    }

    /** setTimeOfDay */
    public void method_29199(long time) {
        timeOfDay = time;
    }

    /** getPlayers */
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_3222 p) players.add(p);
        return players;
    }

    /** getOtherEntities: entities other than except whose boxes meet box and that pass the filter */
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && e.method_5829().method_994(box) && filter.test(e)) found.add(e);
        }
        return found;
    }

    /** spawnEntity */
    public boolean method_8649(class_1297 entity) {
        entities.add(entity);
        return true;
    }

    /** Takes an entity out of the world (a player who left or respawned). */
    public void removeEntity(class_1297 entity) {
        entities.remove(entity);
    }

    /** playSound at a block: sounds make no noise in the stand-in */
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category,
                            float volume, float pitch) {
    }

    /** playSound at a position: sounds make no noise in the stand-in */
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound,
                             class_3419 category, float volume, float pitch) {
    }
}
