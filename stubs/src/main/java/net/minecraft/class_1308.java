package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's MobEntity (class_1308): a mob that stands where it is put. */
public class class_1308 extends class_1309 {
    public class_1308(class_1937 world) {
        super(world, UUID.randomUUID());
    }
}
