// Stand-in for Minecraft 1.20.1's Screen (net.minecraft.client.gui.screens).
package net.minecraft.client.gui.screens;

public class Screen {
}
