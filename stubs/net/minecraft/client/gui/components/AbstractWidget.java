// Stand-in for Minecraft 1.20.1's AbstractWidget (net.minecraft.client.gui.components): a widget's place, label, active/visible state and focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public boolean m_93696_() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y
                && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Plays no click sound, unlike the game's AbstractWidget, which plays the button press sound
     * before onClick.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || !m_5953_(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char character, int modifiers) {
        return false;
    }

    /**
     * Only a grey fill, darker when inactive; the game's render tracks hovering and leaves the
     * drawing to each widget's renderWidget.
     */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) {
            graphics.m_280509_(x, y, x + width, y + height, f_93623_ ? 0xFF6F6F6F : 0xFF2F2F2F);
        }
    }

    // One line for printing a screen: kind, label, place and state.
    public String describe() {
        String state = (f_93623_ ? "" : " (inactive)") + (f_93624_ ? "" : " (hidden)") + (focused ? " (focused)" : "");
        return "[" + getClass().getSimpleName() + "] " + message.getString() + " @" + x + "," + y + state;
    }
}
