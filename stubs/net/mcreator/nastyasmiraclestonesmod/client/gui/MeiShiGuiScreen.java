// Stand-in for the base mod's MeiShiGuiScreen: Mei Shi's GUI, opened by using the kwami with an empty hand.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

public class MeiShiGuiScreen extends NastiaKwamiScreen {
    public MeiShiGuiScreen() {
        super("Mei Shi", "mei_shi");
    }
}
