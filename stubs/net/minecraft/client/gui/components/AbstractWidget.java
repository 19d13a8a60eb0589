// Stand-in for Minecraft 1.20.1's AbstractWidget (net.minecraft.client.gui.components).
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
}
