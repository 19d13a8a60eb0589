// Stand-in for Minecraft 1.20.1's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): draws nothing.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
