// Stand-in for Minecraft 1.20.1's AbstractClientPlayer (net.minecraft.client.player).
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
}
