// Stand-in for the base mod's TikkyGUIScreen: Tikki's GUI, opened by using the kwami with an empty hand.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

public class TikkyGUIScreen extends NastiaKwamiScreen {
    public TikkyGUIScreen() {
        super("Tikki", "tikki");
    }
}
