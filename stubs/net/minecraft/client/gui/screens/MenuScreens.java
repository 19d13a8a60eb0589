// Stand-in for Minecraft 1.20.1's MenuScreens (net.minecraft.client.gui.screens): the screen constructor registered for each menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) {
            throw new IllegalStateException("Duplicate registration for " + type);
        }
    }

    // Opens the registered screen for an opened menu, as the client does when the server opens a menu; false when none is registered.
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> boolean open(MenuType<?> type, M menu, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (factory == null) {
            return false;
        }
        // Unlike vanilla, the client player's open menu is not set to this one.
        Minecraft.m_91087_().m_91152_(factory.create(menu, inventory, title));
        return true;
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
