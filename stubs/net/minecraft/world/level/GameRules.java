// Stand-in for Minecraft 1.20.1's GameRules (net.minecraft.world.level): registrable rule keys and per-server values
package net.minecraft.world.level;

public class GameRules {
}
