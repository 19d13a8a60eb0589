// Stand-in for Minecraft 1.20.1's Font (net.minecraft.client.gui).
package net.minecraft.client.gui;

public class Font {
}
