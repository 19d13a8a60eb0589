// Stand-in for Minecraft 1.20.1's Button (net.minecraft.client.gui.components).
package net.minecraft.client.gui.components;

public class Button extends AbstractButton {
}
