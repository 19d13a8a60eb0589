// Stand-in for Minecraft 1.20.1's OverlayTexture (net.minecraft.client.renderer.texture).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
