/*
 * On the client, replaces the skin texture of any player that ImpostorClientState reports as in
 * predation with one fixed texture. Every other player's texture goes through the normal lookup
 * untouched, because the return value is set only in that case.
 */
package com.melrano.mixin;

import com.melrano.client.ImpostorClientState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_2960;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 渲染假人皮肤 Mixin
 * 当玩家处于捕食期时，使用全黑皮肤
 * 客户端生效
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public class MixinPlayerEntityRenderer {

    /**
     * Same path as PossessionConfig.nullSkinTexture but built here, so changing that config field
     * does not change the texture used.
     */
    private static final class_2960 NULL_SKIN =
            new class_2960("impostor", "textures/entity/null.png");

    @Inject(method = "getTexture", at = @At("HEAD"), cancellable = true)
    private void onGetTexture(class_742 player, CallbackInfoReturnable<class_2960> cir) {
        if (ImpostorClientState.isPredation(player.method_5667())) {
            cir.setReturnValue(NULL_SKIN);
        }
    }
}
