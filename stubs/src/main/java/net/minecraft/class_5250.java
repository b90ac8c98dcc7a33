package net.minecraft;

/** Stand-in for Minecraft's MutableText (class_5250): a literal with a style. */
public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style = class_2583.field_24360;

    class_5250(String text) {
        this.text = text;
    }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
