/*
 * Records, per player, whether the last possession packet put them in a predation state, so that
 * client code can query it.
 */
package com.melrano.client;

import com.melrano.system.ImpostorPossessionSystem.PossessionState;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 客户端记录：哪些玩家处于捕食期
 */
@Environment(EnvType.CLIENT)
public class ImpostorClientState {

    /**
     * A concurrent key set, so updates from the packet receiver and lookups can run on different
     * threads without extra locking.
     */
    private static final Set<UUID> predation = ConcurrentHashMap.newKeySet();

    /** Keeps what the last packet for this uuid said. */
    public static void update(UUID uuid, boolean possessed, byte state) {
        // Compares against enum ordinals, so the sent byte must be the ordinal, and reordering
        // PossessionState changes the result. A false possessed flag always removes the entry, and
        // removing an absent uuid does nothing.
        if (possessed && (state == PossessionState.DISGUISE_1.ordinal()
                || state == PossessionState.KILLING.ordinal()
                || state == PossessionState.DISGUISE_2.ordinal())) {
            predation.add(uuid);
        } else {
            predation.remove(uuid);
        }
    }

    public static boolean isPredation(UUID uuid) {
        return predation.contains(uuid);
    }
}
