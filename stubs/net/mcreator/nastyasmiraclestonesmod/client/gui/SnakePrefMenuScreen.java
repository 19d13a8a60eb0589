// Stand-in for the base mod's SnakePrefMenuScreen: Sass's snake miraculous preference menu.
package net.mcreator.nastyasmiraclestonesmod.client.gui;

public class SnakePrefMenuScreen extends NastiaKwamiScreen {
    public SnakePrefMenuScreen() {
        super("Snake Preferences", "sass");
    }
}
