// Stand-in for Minecraft 1.20.1's IClientItemExtensions (net.minecraftforge.client.extensions.common).
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {
}
