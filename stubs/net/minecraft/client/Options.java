// Stand-in for Minecraft 1.20.1's Options (net.minecraft.client).
package net.minecraft.client;

public class Options {
}
