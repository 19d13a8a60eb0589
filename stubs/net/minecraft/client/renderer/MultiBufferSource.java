// Stand-in for Minecraft 1.20.1's MultiBufferSource (net.minecraft.client.renderer).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
