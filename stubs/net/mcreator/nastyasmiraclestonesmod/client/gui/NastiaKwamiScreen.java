// Stand-in for what the base mod's kwami GUI screens share: a titled screen whose power buttons tell the server
// which power was pressed.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.mcreator.nastyasmiraclestonesmod.network.NastiaMessages;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class NastiaKwamiScreen extends Screen {
    private final String kwami;

    protected NastiaKwamiScreen(String title, String kwami) {
        super(Component.m_237113_(title));
        this.kwami = kwami;
    }

    // A power button, in row `row` below the screen's centre; `field` names it to the server.
    protected Button powerButton(String field, String label, int row) {
        Button button = Button.m_253074_(Component.m_237113_(label), pressed -> NastiaMessages.sendPowerButton(kwami, field))
                .m_252987_(this.f_96543_ / 2 - 60, this.f_96544_ / 2 - 10 + row * 24, 120, 20)
                .m_253136_();
        this.m_142416_(button);
        return button;
    }
}
