package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;

/**
 * Stand-in for Fabric Loader's mod loading: finds every fabric.mod.json on the class path and calls
 * the mods' "main" entrypoints, then their "client" ones when the game runs as a client.
 */
public final class Loader {
    private static EnvType side = EnvType.SERVER;
    private static boolean initialized;

    private Loader() {
    }

    public static EnvType side() {
        return side;
    }

    static void setSide(EnvType envType) {
        side = envType;
    }

    /** Every fabric.mod.json on the class path. */
    static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new JsonParser().parse(reader).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }

    /** The strings of a mod's array field, such as "mixins" or an entrypoint list. */
    static List<String> strings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        if (object != null && object.has(key)) {
            // Strings only; Fabric entrypoints may also be objects with an adapter and value.
            for (JsonElement e : object.getAsJsonArray(key)) values.add(e.getAsString());
        }
        return values;
    }

    /** Calls the entrypoints once, as the loader does while the game starts. */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        List<JsonObject> mods = mods();
        for (JsonObject mod : mods) {
            for (String name : strings(mod.getAsJsonObject("entrypoints"), "main")) {
                create(name, ModInitializer.class).onInitialize();
            }
        }
        if (side != EnvType.CLIENT) return;
        for (JsonObject mod : mods) {
            for (String name : strings(mod.getAsJsonObject("entrypoints"), "client")) {
                create(name, ClientModInitializer.class).onInitializeClient();
            }
        }
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            // A bare class name only; Fabric also takes Class::member references.
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }
}
