/*
 * Keeps an entity's position, rotation, flags and air as plain fields; unlike Minecraft's Entity,
 * its box is always 0.6 by 1.8 and its eye height always 1.62, whatever the pose or kind of
 * entity.
 */
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's Entity (class_1297): uuid, network id, name, position, rotation,
 * sneaking/sprinting flags, air and custom name, in a world.
 */
public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    protected class_1937 world;
    private final UUID uuid;
    private final int id = NEXT_ID.getAndIncrement();
    private double x, y, z;
    private float yaw, pitch, headYaw, bodyYaw;
    private boolean sneaking, sprinting, customNameVisible;
    private class_2561 customName;
    private int air = 300;
    protected boolean removed;

    public class_1297(class_1937 world, UUID uuid) {
        this.world = world;
        this.uuid = uuid;
    }

    /** getUuid */
    public UUID method_5667() { return uuid; }
    /** getId */
    public int method_5628() { return id; }
    /** getWorld */
    public class_1937 method_37908() { return world; }
    /** getServer */
    public MinecraftServer method_5682() {
        return world instanceof class_3218 sw ? sw.method_8503() : null;
    }

    /** getName: the custom name if any, else the kind of entity */
    public class_2561 method_5477() {
        // Without a custom name this gives the Java class's simple name, such as class_1308, where
        // Minecraft gives the entity type's display name.
        return customName != null ? customName : class_2561.method_43470(getClass().getSimpleName());
    }

    /** setCustomName */
    public void method_5665(class_2561 name) { customName = name; }
    /** getCustomName */
    public class_2561 method_5797() { return customName; }
    /** setCustomNameVisible */
    public void method_5880(boolean visible) { customNameVisible = visible; }
    /** isCustomNameVisible */
    public boolean method_5807() { return customNameVisible; }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    /** getPos */
    public class_243 method_19538() { return new class_243(x, y, z); }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getBlockPos */
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }

    /** getBoundingBox: 0.6 wide and 1.8 high around the feet */
    public class_238 method_5829() { return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    /** getEyeHeight */
    public float method_18381(class_4050 pose) { return 1.62f; }

    public float method_36454() { return yaw; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public float method_36455() { return pitch; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    /** getHeadYaw */
    public float method_43078() { return headYaw; }
    /** setHeadYaw */
    public void method_5847(float headYaw) { this.headYaw = headYaw; }
    /** setBodyYaw */
    public void method_5636(float bodyYaw) { this.bodyYaw = bodyYaw; }

    /** distanceTo */
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }

    /** squaredDistanceTo */
    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** isSneaking */
    public boolean method_5715() { return sneaking; }
    /** setSneaking */
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
    /** setSprinting */
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    /** getAir */
    public int method_5669() { return air; }

    /** isAlive */
    public boolean method_5805() { return !removed; }

    /** getDamageSources */
    public class_8109 method_48923() { return new class_8109(); }

    /** damage: plain entities take none */
    public boolean method_5643(class_1282 source, float amount) { return false; }
}
