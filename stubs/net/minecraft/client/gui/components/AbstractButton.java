// Stand-in for Minecraft 1.20.1's AbstractButton (net.minecraft.client.gui.components): a widget pressed by a click or by Enter/Space while focused.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void onClick(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 Enter, 32 Space, 335 keypad Enter
        if (!f_93623_ || !f_93624_ || !m_93696_() || (keyCode != 257 && keyCode != 32 && keyCode != 335)) {
            return false;
        }
        // No click sound plays here, unlike vanilla.
        m_5691_();
        return true;
    }
}
