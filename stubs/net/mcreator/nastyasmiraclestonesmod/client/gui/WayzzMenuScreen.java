// Stand-in for the base mod's WayzzMenuScreen: Wayzz's GUI with its power button.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.Button;

public class WayzzMenuScreen extends NastiaKwamiScreen {
    Button imagebutton_turtle_button1;

    public WayzzMenuScreen() {
        super("Wayzz", "wayzz");
    }

    @Override
    protected void m_7856_() {
        imagebutton_turtle_button1 = powerButton("imagebutton_turtle_button1", "Shellter", 0);
    }
}
