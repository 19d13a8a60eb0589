// Stand-in for Minecraft 1.20.1's RenderType (net.minecraft.client.renderer).
package net.minecraft.client.renderer;

public class RenderType {
}
