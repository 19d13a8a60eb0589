// Stand-in for the base mod's PollenGUIScreen: Pollen's GUI with its power button.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.Button;

public class PollenGUIScreen extends NastiaKwamiScreen {
    Button imagebutton_bee_button1;

    public PollenGUIScreen() {
        super("Pollen", "pollen");
    }

    @Override
    protected void m_7856_() {
        imagebutton_bee_button1 = powerButton("imagebutton_bee_button1", "Venom", 0);
    }
}
