// Stand-in for Minecraft 1.20.1's MinecraftServer (net.minecraft.server): levels, players, rules, ticks, commands
package net.minecraft.server;

public class MinecraftServer {
}
