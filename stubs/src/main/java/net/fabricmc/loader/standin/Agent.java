package net.fabricmc.loader.standin;

import com.google.gson.JsonObject;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.fabricmc.api.EnvType;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's start, as a java agent: boots Mixin with this loader's service, adds
 * the mixin configs named in each fabric.mod.json, moves Mixin to its DEFAULT phase and lets it
 * transform every game and mod class as it loads. The agent argument "client" runs as a client.
 */
public final class Agent {
    /** Libraries, loaded before or beside Mixin, that no mixin targets. */
    private static final String[] LIBRARIES = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "com/google/",
        "org/slf4j/", "io/netty/", "net/fabricmc/", "com/mojang/", "org/junit/", "org/opentest4j/",
        "org/apiguardian/", "org/apache/"
    };

    private Agent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        Loader.setSide("client".equals(args) ? EnvType.CLIENT : EnvType.SERVER);
        MixinBootstrap.init();
        for (JsonObject mod : Loader.mods()) {
            // Plain strings only, used on both sides; Fabric also takes config and environment
            // objects.
            for (String config : Loader.strings(mod, "mixins")) Mixins.addConfiguration(config);
        }
        // Mixin keeps its phase change to itself; loaders reach it by reflection.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = MixinService.transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                // Fabric Loader instead transforms classes in its own class loader.
                if (loader != ClassLoader.getSystemClassLoader() || className == null) return null;
                for (String library : LIBRARIES) if (className.startsWith(library)) return null;
                String name = className.replace('/', '.');
                return transformer.transformClassBytes(name, name, bytes);
            }
        });
    }
}
