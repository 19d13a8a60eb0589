// Stand-in for Minecraft 1.20.1's CreativeModeTabs (net.minecraft.world.item): vanilla tab keys.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
