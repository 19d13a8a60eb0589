// Stand-in for Minecraft 1.20.1's InventoryScreen (net.minecraft.client.gui.screens.inventory).
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
