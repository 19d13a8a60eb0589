// Stand-in for Forge 1.20.1's IContainerFactory (net.minecraftforge.network): builds a menu on the client from the
// window id, the player's inventory and the extra data the server wrote when it opened the menu.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> {
    T create(int windowId, Inventory inv, FriendlyByteBuf data);
}
