// Stand-in for Minecraft 1.20.1's KeyMapping (net.minecraft.client): a named key binding with a pressed state and a click count the host sets.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /**
     * The category is ignored here, unlike the game, which keeps it for the controls screen.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Type keyType() {
        return type;
    }

    public int keyCode() {
        return keyCode;
    }

    // A key press as the game sees it: one more queued click.
    public void click() {
        clickCount++;
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean m_90857_() {
        return down;
    }

    public void m_7249_(boolean down) {
        this.down = down;
    }

    // What opening a screen does to every mapping: let go and forget queued clicks.
    public void release() {
        clickCount = 0;
        down = false;
    }

    public boolean m_90832_(int keysym, int scancode) {
        if (keysym == InputConstants.UNKNOWN_KEY) {
            return type == InputConstants.Type.SCANCODE && keyCode == scancode;
        }
        return type == InputConstants.Type.KEYSYM && keyCode == keysym;
    }

    @Override
    public String toString() {
        return name;
    }
}
