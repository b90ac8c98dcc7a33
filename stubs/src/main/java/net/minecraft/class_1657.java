package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's PlayerEntity (class_1657): a named player with a hunger bar. */
public class class_1657 extends class_1309 {
    private final String name;
    private final class_1702 hungerManager = new class_1702();

    public class_1657(class_1937 world, UUID uuid, String name) {
        super(world, uuid);
        this.name = name;
    }

    /** getName: a player's name is its profile name, whatever its custom name */
    @Override
    public class_2561 method_5477() { return class_2561.method_43470(name); }

    /** getHungerManager */
    public class_1702 method_7344() { return hungerManager; }

    /** sendMessage: a player on no server hears nothing */
    public void method_7353(class_2561 message, boolean overlay) {
    }
}
