// Stand-in for the base mod's PlaggGUIScreen: Plagg's GUI with its power button.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.Button;

public class PlaggGUIScreen extends NastiaKwamiScreen {
    Button imagebutton_cat_button1;

    public PlaggGUIScreen() {
        super("Plagg", "plagg");
    }

    @Override
    protected void m_7856_() {
        imagebutton_cat_button1 = powerButton("imagebutton_cat_button1", "Cataclysm", 0);
    }
}
