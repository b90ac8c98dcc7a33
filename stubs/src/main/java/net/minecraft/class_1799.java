package net.minecraft;

/** Stand-in for Minecraft's ItemStack (class_1799): an item, or nothing. */
public class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(null);

    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    /** getItem */
    public class_1792 method_7909() { return item; }
    /** isEmpty */
    public boolean method_7960() { return item == null; }
}
