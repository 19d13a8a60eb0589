// Stand-in for Minecraft 1.20.1's MenuType (net.minecraft.world.inventory): a menu type with its factory.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
