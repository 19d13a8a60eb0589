// Stand-in for Minecraft 1.20.1's MenuType (net.minecraft.world.inventory): a registered kind of menu with its factory.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.registries.ForgeRegistries;

public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
    // The vanilla menu of chests and barrels.
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((MenuSupplier<ChestMenu>) ChestMenu::threeRows);

    static {
        ForgeRegistries.MENU_TYPES.register(new ResourceLocation("minecraft", "generic_9x3"), GENERIC_9x3);
    }

    private final MenuSupplier<T> constructor;
    @Nullable
    private final IContainerFactory<T> factory;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
        this.factory = null;
    }

    // Forge's menu types (IForgeMenuType.create): the client menu is built from the server's extra data.
    public MenuType(IContainerFactory<T> factory) {
        this.constructor = (containerId, inventory) -> factory.create(containerId, inventory, null);
        this.factory = factory;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    @Override
    public T create(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        return factory != null ? factory.create(containerId, inventory, extraData) : constructor.create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
