/*
 * Stops a possessed player's own input on the server by cancelling three incoming packet handlers
 * at their start: movement, entity interaction and player actions. Each hook reads the handler's
 * player field and asks ImpostorPossessionSystem whether that player's id is possessed. Control
 * returns as soon as the system stops reporting the player as possessed.
 */
package com.melrano.mixin;

import com.melrano.system.ImpostorPossessionSystem;

import java.util.Collections;

import net.minecraft.class_2708;
import net.minecraft.class_2824;
import net.minecraft.class_2828;
import net.minecraft.class_2846;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 拦截假人玩家的所有移动和交互
 * 让他们无法控制（被AI接管）
 */
@Mixin(class_3244.class)
public class MixinServerPlayNetworkHandler {

    /**
     * The player this handler serves; it may be null, so every hook checks it before use.
     */
    @Shadow
    public class_3222 field_14140;

    /**
     * 拦截移动包
     * 如果是假人，忽略所有移动输入，并把客户端拉回服务端位置
     */
    @Inject(method = "onPlayerMove", at = @At("HEAD"), cancellable = true)
    private void onPlayerMove(class_2828 packet, CallbackInfo ci) {
        if (field_14140 != null && ImpostorPossessionSystem.isPossessed(field_14140.method_5667())) {
            ci.cancel();
            // Sends back the server-side coordinates and rotation, so the client's own predicted
            // position is replaced by where the server keeps the player.
            field_14140.field_13987.method_14364(new class_2708(
                    field_14140.method_23317(),
                    field_14140.method_23318(),
                    field_14140.method_23321(),
                    field_14140.method_36454(),
                    field_14140.method_36455(),
                    Collections.emptySet(),
                    -1
            ));
        }
    }

    @Inject(method = "onPlayerInteractEntity", at = @At("HEAD"), cancellable = true)
    private void onPlayerInteractEntity(class_2824 packet, CallbackInfo ci) {
        if (field_14140 != null && ImpostorPossessionSystem.isPossessed(field_14140.method_5667())) {
            ci.cancel();
        }
    }

    @Inject(method = "onPlayerAction", at = @At("HEAD"), cancellable = true)
    private void onPlayerAction(class_2846 packet, CallbackInfo ci) {
        if (field_14140 != null && ImpostorPossessionSystem.isPossessed(field_14140.method_5667())) {
            ci.cancel();
        }
    }
}
