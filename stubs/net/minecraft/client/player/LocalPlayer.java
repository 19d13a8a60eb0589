// Stand-in for Minecraft 1.20.1's LocalPlayer (net.minecraft.client.player).
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
}
