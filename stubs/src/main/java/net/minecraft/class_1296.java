package net.minecraft;

/** Stand-in for Minecraft's PassiveEntity (class_1296): a peaceful mob. */
public class class_1296 extends class_1308 {
    public class_1296(class_1937 world) {
        super(world);
    }
}
