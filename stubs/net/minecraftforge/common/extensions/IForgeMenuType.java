// Stand-in for Forge 1.20.1's IForgeMenuType (net.minecraftforge.common.extensions): a menu type whose client-side
// menu is built from extra data sent by the server (NetworkHooks.openScreen).
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        // needs: MenuType constructor from an IContainerFactory (the menu type keeps it for its create below)
        return new MenuType<>(factory);
    }

    // Implemented by MenuType, as in Forge: builds the client menu, passing the extra data to the factory.
    T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData);
}
