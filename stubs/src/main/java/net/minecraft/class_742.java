package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's AbstractClientPlayerEntity (class_742): a player as a client sees it. */
public class class_742 extends class_1657 {
    public class_742(class_1937 world, UUID uuid, String name) {
        super(world, uuid, name);
    }

    /** getSkinTexture: the player's own skin */
    public class_2960 method_3117() {
        return class_2960.method_43902("minecraft", "skins/" + method_5667());
    }
}
