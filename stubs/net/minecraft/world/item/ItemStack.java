// Stand-in for Minecraft 1.20.1's ItemStack (net.minecraft.world.item): item, count, NBT tag.
package net.minecraft.world.item;

public final class ItemStack {
}
