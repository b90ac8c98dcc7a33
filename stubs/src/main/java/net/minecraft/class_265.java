package net.minecraft;

/** Stand-in for Minecraft's VoxelShape (class_265): here either a full cube or empty. */
public class class_265 {
    static final class_265 FULL_CUBE = new class_265(false);
    static final class_265 EMPTY = new class_265(true);

    private final boolean empty;

    private class_265(boolean empty) {
        this.empty = empty;
    }

    /** isEmpty */
    public boolean method_1110() {
        return empty;
    }
}
