// Stand-in for Minecraft 1.20.1's LevelRenderer (net.minecraft.client.renderer).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
