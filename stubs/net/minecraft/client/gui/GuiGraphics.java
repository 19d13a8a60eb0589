// Stand-in for Minecraft 1.20.1's GuiGraphics (net.minecraft.client.gui).
package net.minecraft.client.gui;

public class GuiGraphics {
}
