// Stand-in for the base mod's RevealedPollenGUIScreen: revealed Pollen's GUI. Its four venom buttons share one place;
// the base mod shows one at a time by power state, here the first.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.Button;

public class RevealedPollenGUIScreen extends NastiaKwamiScreen {
    Button imagebutton_bee_button1;
    Button imagebutton_bee_button11;
    Button imagebutton_bee_button12;
    Button imagebutton_bee_button13;

    public RevealedPollenGUIScreen() {
        super("Pollen", "pollen");
    }

    @Override
    protected void m_7856_() {
        imagebutton_bee_button1 = powerButton("imagebutton_bee_button1", "Venom", 0);
        imagebutton_bee_button11 = powerButton("imagebutton_bee_button11", "Venom II", 0);
        imagebutton_bee_button12 = powerButton("imagebutton_bee_button12", "Venom III", 0);
        imagebutton_bee_button13 = powerButton("imagebutton_bee_button13", "Venom IV", 0);
        imagebutton_bee_button11.f_93624_ = false;
        imagebutton_bee_button12.f_93624_ = false;
        imagebutton_bee_button13.f_93624_ = false;
    }
}
