// Stand-in for Minecraft 1.20.1's PlayerList (net.minecraft.server.players): the server's players
package net.minecraft.server.players;

public class PlayerList {
}
