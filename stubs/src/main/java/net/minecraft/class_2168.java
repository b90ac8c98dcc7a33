package net.minecraft;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, at what permission level. */
public class class_2168 {
    private final MinecraftServer server;
    private final int level;
    private final Consumer<String> output;

    /** output receives each line sent to this source */
    public class_2168(MinecraftServer server, int level, Consumer<String> output) {
        this.server = server;
        this.level = level;
        this.output = output;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int required) {
        return level >= required;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** sendMessage */
    public void method_45068(class_2561 message) {
        output.accept(message.getString());
    }
}
