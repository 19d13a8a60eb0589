// Stand-in for the base mod's SassGuiScreen: Sass's GUI, with the way to the snake preference menu.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class SassGuiScreen extends NastiaKwamiScreen {
    public SassGuiScreen() {
        super("Sass", "sass");
    }

    @Override
    protected void m_7856_() {
        this.m_142416_(Button.m_253074_(Component.m_237113_("Preferences"), pressed -> Minecraft.m_91087_().m_91152_(new SnakePrefMenuScreen()))
                .m_252987_(this.f_96543_ / 2 - 60, this.f_96544_ / 2 - 10, 120, 20)
                .m_253136_());
    }
}
