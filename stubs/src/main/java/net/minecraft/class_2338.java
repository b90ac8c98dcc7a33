package net.minecraft;

/** Stand-in for Minecraft's BlockPos (class_2338): an integer block position. */
public class class_2338 {
    private final int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** BlockPos.ofFloored */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int method_10263() { return x; }
    public int method_10264() { return y; }
    public int method_10260() { return z; }

    /** add */
    public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); }
    /** up */
    public class_2338 method_10084() { return method_10086(1); }
    /** up(n) */
    public class_2338 method_10086(int n) { return method_10069(0, n, 0); }
    /** down */
    public class_2338 method_10074() { return method_10087(1); }
    /** down(n) */
    public class_2338 method_10087(int n) { return method_10069(0, -n, 0); }

    /** getManhattanDistance */
    public int method_19455(class_2338 o) {
        return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        // Prints (x, y, z), as (1, -2, 3), where Minecraft prints a BlockPos{x=1, y=-2, z=3} form.
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
