package net.minecraft;

/** Stand-in for Minecraft's BlockState (class_2680): the state of one block. */
public class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    /** getBlock */
    public class_2248 method_26204() {
        return block;
    }

    /** isAir */
    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    /** getCollisionShape: a full cube for solid blocks, empty otherwise */
    public class_265 method_26220(class_1937 world, class_2338 pos) {
        return block.solid ? class_265.FULL_CUBE : class_265.EMPTY;
    }

    /** getFluidState */
    public class_3610 method_26227() {
        return block.fluid ? class_3610.FLOWING : class_3610.EMPTY;
    }
}
