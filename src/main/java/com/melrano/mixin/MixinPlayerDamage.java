/*
 * Changes damage taken by possessed server players and reports successful hits to
 * ImpostorPossessionSystem. Three injections on the same damage method work together: at the head
 * one stores the damage source in a per-thread slot, another rewrites the incoming amount from
 * that source and the player's impostor type, and at return the last clears the slot and reports
 * the attacker if damage was applied.
 */
package com.melrano.mixin;

import com.melrano.system.ImpostorPossessionSystem;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 被附身玩家受到伤害时的钩子
 * - 坏假人 → 只受 10% 伤害
 * - 好假人 → 只受 50% 伤害
 * - 格挡中被玩家攻击 → 伤害无效
 */
@Mixin(class_1309.class)
public class MixinPlayerDamage {

    /**
     * Worked example for the BAD type: a 20-point hit becomes 20 × 0.1 = 2.0.
     */
    private static final float BAD_DAMAGE_MULTIPLIER = 0.1f;  // 只受10%伤害

    /**
     * For the GOOD type the same 20-point hit becomes 10.0.
     */
    private static final float GOOD_DAMAGE_MULTIPLIER = 0.5f;

    /**
     * Carries the source to onDamageReduce, which receives only the amount; being per-thread,
     * concurrent damage calls on different threads keep separate sources.
     */
    private static final ThreadLocal<class_1282> currentDamageSource =
            new ThreadLocal<>();

    @Inject(method = "damage(Lnet/minecraft/entity/damage/DamageSource;F)Z",
            at = @At("HEAD"))
    private void captureDamageSource(
            class_1282 source,
            float amount,
            CallbackInfoReturnable<Boolean> cir) {

        currentDamageSource.set(source);
    }

    /**
     * Replaces the first float argument before the method body runs, so the rest of the damage
     * logic sees the reduced amount.
     */
    @ModifyVariable(
            method = "damage(Lnet/minecraft/entity/damage/DamageSource;F)Z",
            at = @At("HEAD"),
            ordinal = 0,
            index = 1
    )
    private float onDamageReduce(float amount) {
        class_1309 self = (class_1309) (Object) this;

        // 客户端不处理
        if (self.method_37908().method_8608()) return amount;

        // 只针对玩家
        if (!(self instanceof class_3222 player)) return amount;

        // 不是附身测试员
        if (!ImpostorPossessionSystem.isPossessed(player.method_5667())) return amount;

        // 格挡处理：格挡中被玩家攻击时不受伤害
        class_1282 source = currentDamageSource.get();
        // Relies on captureDamageSource having stored this call's source; if it is null or the
        // causing entity is not a player, the type multiplier applies instead.
        if (ImpostorPossessionSystem.isBlocking(player.method_5667())
                && source != null && source.method_5529() instanceof class_1657) {
            player.method_37908().method_8396(null, player.method_24515(),
                    class_3417.field_15150, class_3419.field_15248, 1.0f, 0.9f);
            // Zero cancels the whole hit, whatever the impostor type.
            return 0f;
        }

        // Any type other than BAD or GOOD, including null, falls through and keeps the full
        // amount.
        var type = ImpostorPossessionSystem.getImpostorType(player.method_5667());

        // 坏假人只受 10% 伤害
        if (type == ImpostorPossessionSystem.ImpostorType.BAD) {
            return amount * BAD_DAMAGE_MULTIPLIER;
        }

        // 好假人 50% 减伤
        if (type == ImpostorPossessionSystem.ImpostorType.GOOD) {
            return amount * GOOD_DAMAGE_MULTIPLIER;
        }

        return amount;
    }

    /**
     * The slot is cleared first, before any early return below, so it never outlives this damage
     * call.
     */
    @Inject(method = "damage(Lnet/minecraft/entity/damage/DamageSource;F)Z",
            at = @At("RETURN"))
    private void onPlayerDamage(
            class_1282 source,
            float amount,
            CallbackInfoReturnable<Boolean> cir) {

        // 清理 ThreadLocal 防止内存泄漏
        currentDamageSource.remove();

        class_1309 self = (class_1309) (Object) this;

        // 客户端不处理
        if (self.method_37908().method_8608()) return;

        // 只针对玩家
        if (!(self instanceof class_3222 player)) return;

        // 只在伤害实际成功时处理
        if (!cir.getReturnValueZ()) return;

        // 附身测试员被攻击 → 通知附身系统
        if (ImpostorPossessionSystem.isPossessed(player.method_5667())) {
            // Only a living causing entity is passed on; otherwise the attacker is null, and
            // onPossessedPlayerAttacked receives null.
            class_1309 attacker = source.method_5529() instanceof class_1309 livingAttacker ? livingAttacker : null;
            ImpostorPossessionSystem.onPossessedPlayerAttacked(player, attacker);
        }
    }
}
