// Stand-in for Minecraft 1.20.1's PlayerList (net.minecraft.server.players): the server's players, by UUID and name, and broadcasts.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    // Adds a player that has joined (the host does the rest of logging in) and remembers its profile.
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
        server.m_129927_().add(player.m_36316_());
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // Sends the message to every player: as a chat line, or on the action bar when overlay is set.
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : new ArrayList<>(players)) {
            if (overlay) {
                player.m_5661_(message, true);
            } else {
                player.m_213846_(message);
            }
        }
    }
}
