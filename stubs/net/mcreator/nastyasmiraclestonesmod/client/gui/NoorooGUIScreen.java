// Stand-in for the base mod's NoorooGUIScreen: Nooroo's GUI, opened by using the kwami with an empty hand.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

public class NoorooGUIScreen extends NastiaKwamiScreen {
    public NoorooGUIScreen() {
        super("Nooroo", "nooroo");
    }
}
