// Stand-in for the base mod's client screen opening: builds a kwami GUI screen by its simple class name.
package net.mcreator.nastyasmiraclestonesmod.client;

import net.mcreator.nastyasmiraclestonesmod.client.gui.DuusuGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.MeiShiGuiScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.NoorooGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.PlaggGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.PollenGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.RevealedPollenGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.SassGuiScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.TikkyGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.TrixxGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.WayzzMenuScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class NastiaScreens {
    private NastiaScreens() {
    }

    public static void open(String name) {
        Screen screen = switch (name) {
            case "TikkyGUIScreen" -> new TikkyGUIScreen();
            case "PlaggGUIScreen" -> new PlaggGUIScreen();
            case "NoorooGUIScreen" -> new NoorooGUIScreen();
            case "DuusuGUIScreen" -> new DuusuGUIScreen();
            case "PollenGUIScreen" -> new PollenGUIScreen();
            case "RevealedPollenGUIScreen" -> new RevealedPollenGUIScreen();
            case "TrixxGUIScreen" -> new TrixxGUIScreen();
            case "WayzzMenuScreen" -> new WayzzMenuScreen();
            case "MeiShiGuiScreen" -> new MeiShiGuiScreen();
            case "SassGuiScreen" -> new SassGuiScreen();
            default -> null;
        };
        if (screen != null) {
            Minecraft.m_91087_().m_91152_(screen);
        }
    }
}
