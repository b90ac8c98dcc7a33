package net.minecraft;

/** Stand-in for Minecraft's MathHelper (class_3532): the helpers the mod calls. */
public class class_3532 {
    /** wrapDegrees to [-180, 180) */
    public static double method_15338(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** wrapDegrees to [-180, 180) */
    public static float method_15393(float degrees) {
        return (float) method_15338(degrees);
    }

    /** clamp */
    public static double method_15350(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** clamp */
    public static float method_15363(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
