/*
 * Hooks the start of a server player's death handling: if the entity that caused the death is a
 * server player who is currently possessed, ImpostorPossessionSystem.onKilledByImpostor receives
 * the victim and that killer before the rest of the death logic runs.
 */
package com.melrano.mixin;

import com.melrano.system.ImpostorPossessionSystem;

import net.minecraft.class_1282;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 玩家死亡的钩子
 */
@Mixin(class_3222.class)
public class MixinPlayerDeath {

    @Inject(method = "onDeath", at = @At("HEAD"))
    private void onDeathHead(class_1282 source, CallbackInfo ci) {
        class_3222 self = (class_3222) (Object) this;

        // 如果是附身测试员杀死了这个玩家
        if (source != null && source.method_5529() instanceof class_3222 attacker) {
            if (ImpostorPossessionSystem.isPossessed(attacker.method_5667())) {
                ImpostorPossessionSystem.onKilledByImpostor(self, attacker);
            }
        }
    }
}
