package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's LivingEntity (class_1309): health, the items in its hands, damage that
 * lowers health and calls onDeath (method_6078) at 0.
 */
public class class_1309 extends class_1297 {
    private float health = 20.0f;
    private class_1799 mainHand = class_1799.field_8037;
    private class_1799 offHand = class_1799.field_8037;

    public class_1309(class_1937 world, UUID uuid) {
        super(world, uuid);
    }

    /** getHealth */
    public float method_6032() { return health; }
    /** setHealth */
    public void method_6033(float health) { this.health = Math.max(0, health); }

    @Override
    public boolean method_5805() { return super.method_5805() && health > 0; }

    /** damage: lowers health by the amount; at 0 health the entity dies */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_37908().method_8608() || !method_5805()) return false;
        // The full amount comes off health here, while Minecraft first applies invulnerability,
        // hurt cooldown and armor.
        method_6033(health - amount);
        if (health <= 0) method_6078(source);
        return true;
    }

    /** onDeath */
    public void method_6078(class_1282 source) {
    }

    /** swingHand: the swing is an animation for clients to draw */
    public void method_6104(class_1268 hand) { }

    /** getMainHandStack */
    public class_1799 method_6047() { return mainHand; }
    /** getOffHandStack */
    public class_1799 method_6079() { return offHand; }

    /** setStackInHand */
    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) mainHand = stack;
        else offHand = stack;
    }
}
