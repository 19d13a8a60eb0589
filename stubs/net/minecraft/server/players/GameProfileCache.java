// Stand-in for Minecraft 1.20.1's GameProfileCache (net.minecraft.server.players): the profiles of players the server has seen, by UUID.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();

    /**
     * Kept in memory only; vanilla also saves usercache.json.
     */
    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }
}
