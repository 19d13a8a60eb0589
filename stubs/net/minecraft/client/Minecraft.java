// Stand-in for Minecraft 1.20.1's Minecraft (net.minecraft.client).
package net.minecraft.client;

public class Minecraft {
}
