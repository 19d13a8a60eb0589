// Stand-in for the base mod's DuusuGUIScreen: Duusu's GUI with its power button.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.Button;

public class DuusuGUIScreen extends NastiaKwamiScreen {
    Button imagebutton_peacock_button1;

    public DuusuGUIScreen() {
        super("Duusu", "duusu");
    }

    @Override
    protected void m_7856_() {
        imagebutton_peacock_button1 = powerButton("imagebutton_peacock_button1", "Amok", 0);
    }
}
