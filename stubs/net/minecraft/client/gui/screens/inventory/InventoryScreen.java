// Stand-in for Minecraft 1.20.1's InventoryScreen (net.minecraft.client.gui.screens.inventory): the player's own inventory screen.
// A plain Screen here: the project only asks whether the open screen is one; the inventory's contents print through `inv`.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    public InventoryScreen(Player player) {
        // Ignores the player, unlike vanilla.
        super(Component.m_237115_("container.crafting"));
    }
}
