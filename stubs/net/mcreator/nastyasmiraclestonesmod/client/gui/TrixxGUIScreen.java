// Stand-in for the base mod's TrixxGUIScreen: Trixx's GUI with its power button.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.Button;

public class TrixxGUIScreen extends NastiaKwamiScreen {
    Button imagebutton_fox_button1;

    public TrixxGUIScreen() {
        super("Trixx", "trixx");
    }

    @Override
    protected void m_7856_() {
        imagebutton_fox_button1 = powerButton("imagebutton_fox_button1", "Mirage", 0);
    }
}
