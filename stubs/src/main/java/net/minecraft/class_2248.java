package net.minecraft;

/** Stand-in for Minecraft's Block (class_2248): solid blocks collide, fluid blocks hold a fluid. */
public class class_2248 {
    final boolean solid;
    final boolean fluid;
    private final class_2680 defaultState = new class_2680(this);

    public class_2248(boolean solid, boolean fluid) {
        this.solid = solid;
        this.fluid = fluid;
    }

    /** getDefaultState */
    public class_2680 method_9564() {
        return defaultState;
    }
}
