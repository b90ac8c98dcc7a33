/*
 * Holds the channel id impostor:possession_state, used for possession state packets.
 */
package com.melrano.network;

import net.minecraft.class_2960;

/**
 * 网络包定义
 */
public class ImpostorPackets {

    public static final class_2960 POSSESSION_STATE =
            new class_2960("impostor", "possession_state");
}
