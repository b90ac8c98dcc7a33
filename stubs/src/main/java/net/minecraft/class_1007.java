package net.minecraft;

/** Stand-in for Minecraft's PlayerEntityRenderer (class_1007): picks the texture a player is drawn with. */
public class class_1007 {
    /** getTexture */
    public class_2960 method_4216(class_742 player) {
        return player.method_3117();
    }
}
