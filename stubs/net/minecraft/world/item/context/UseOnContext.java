// Stand-in for Minecraft 1.20.1's UseOnContext (net.minecraft.world.item.context): an item used on a block.
package net.minecraft.world.item.context;

public class UseOnContext {
}
