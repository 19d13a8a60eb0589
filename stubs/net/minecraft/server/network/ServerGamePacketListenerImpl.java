// Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl (net.minecraft.server.network): a player's connection on the server; teleports it.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    // Moves the player to the position and rotation in its current level (the client follows the server player).
    public void m_9774_(double x, double y, double z, float yaw, float pitch) {
        player.m_7678_(x, y, z, yaw, pitch);
    }
}
