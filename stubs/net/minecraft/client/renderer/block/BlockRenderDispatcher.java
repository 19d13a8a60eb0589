// Stand-in for Minecraft 1.20.1's BlockRenderDispatcher (net.minecraft.client.renderer.block).
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
