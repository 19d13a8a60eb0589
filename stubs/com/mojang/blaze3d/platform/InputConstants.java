// Stand-in for Minecraft 1.20.1's InputConstants (com.mojang.blaze3d.platform): the kinds of input a key mapping binds.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int UNKNOWN_KEY = -1;

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
