// Stand-in for Minecraft 1.20.1's IntegratedServer (net.minecraft.client.server): the singleplayer server in the
// client's process. Its start (data, lifecycle events, commands, levels), its tick (server, level and entity ticks with
// Forge's tick events), players logging in and out (their data kept in between; they come back where they left),
// respawning, and its stop.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldgenData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.CuriosApi;

public class IntegratedServer extends MinecraftServer {
    // How many chunks around each player are kept loaded (vanilla's view distance, made small).
    private static final int LOADED_RADIUS = 3;
    // The overworld's spawn chunks, which vanilla keeps loaded (11 chunks around the spawn).
    private static final int SPAWN_CHUNKS_RADIUS = 11;
    // Each player's data saved when it logged out (vanilla's playerdata files), loaded when it logs in again.
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();

    public IntegratedServer(long worldSeed) {
        super(worldSeed);
    }

    // As the integrated server starts a world: the data packs (tags, dimensions, world-gen), ServerAboutToStartEvent,
    // the commands (RegisterCommandsEvent), the levels, ServerStartingEvent.
    public void start() {
        CuriosApi.newWorld();
        WorldgenData.load();
        WorldgenData.registerDimensions(this);
        if (!ServerLifecycleHooks.handleServerAboutToStart(this)) {
            throw new IllegalStateException("ServerAboutToStartEvent was cancelled");
        }
        buildCommands();
        createLevels();
        if (!ServerLifecycleHooks.handleServerStarting(this)) {
            throw new IllegalStateException("ServerStartingEvent was cancelled");
        }
    }

    // An offline player's profile: the UUID vanilla derives from the name.
    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    // The player joins the level and place of its saved data (a new player the overworld at its spawn) and the player
    // list; PlayerLoggedInEvent comes with loggedIn, once the player's client (if it is this process's) has joined.
    public ServerPlayer login(String name) {
        GameProfile profile = offlineProfile(name);
        CompoundTag data = playerData.get(profile.getId());
        // A saved dimension with no level gives a null level here; vanilla falls back to the
        // overworld.
        ServerLevel level = data == null ? m_129783_()
                : m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(data.m_128461_("Dimension"))));
        ServerPlayer player = new ServerPlayer(this, level, profile);
        if (data != null) {
            player.m_20258_(data);
        }
        level.m_7967_(player);
        m_6846_().addPlayer(player);
        loadChunksAround(player);
        return player;
    }

    // A chunk stays loaded near a player of its level, or among the overworld's spawn chunks; the others are unloaded.
    private boolean keepsLoaded(ServerLevel level, ChunkPos pos) {
        if (level == m_129783_() && near(pos, level.m_220360_(), SPAWN_CHUNKS_RADIUS)) {
            return true;
        }
        for (ServerPlayer player : m_6846_().m_11314_()) {
            if (player.m_284548_() == level && near(pos, player.m_20183_(), LOADED_RADIUS)) {
                return true;
            }
        }
        return false;
    }

    private static boolean near(ChunkPos pos, BlockPos center, int radius) {
        return Math.abs(pos.f_45578_ - (center.m_123341_() >> 4)) <= radius && Math.abs(pos.f_45579_ - (center.m_123343_() >> 4)) <= radius;
    }

    // The chunks around a player are made (generated) as vanilla's chunk map loads them.
    public void loadChunksAround(ServerPlayer player) {
        int chunkX = player.m_20183_().m_123341_() >> 4;
        int chunkZ = player.m_20183_().m_123343_() >> 4;
        for (int dx = -LOADED_RADIUS; dx <= LOADED_RADIUS; dx++) {
            for (int dz = -LOADED_RADIUS; dz <= LOADED_RADIUS; dz++) {
                player.m_284548_().m_6325_(chunkX + dx, chunkZ + dz);
            }
        }
    }

    public void loggedIn(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerData.put(player.m_20148_(), player.savedData());
        m_6846_().removePlayer(player);
        player.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    // A dead player comes back as a new player entity at the world spawn, with what vanilla copies (PlayerEvent.Clone).
    public ServerPlayer respawn(ServerPlayer old) {
        // Always the overworld spawn; vanilla uses the player's bed or respawn anchor and its
        // dimension when set.
        ServerLevel level = m_129783_();
        old.m_142687_(Entity.RemovalReason.DISCARDED);
        m_6846_().removePlayer(old);
        ServerPlayer player = new ServerPlayer(this, level, old.m_36316_());
        player.restoreFrom(old, false);
        level.m_7967_(player);
        m_6846_().addPlayer(player);
        loadChunksAround(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    // One server tick: first the work received since the last tick, the chunks around the players loaded and those away
    // from them unloaded, then each level ticks its time and a copy of its
    // entities (an entity may leave the level during the tick), inside Forge's server and level tick events.
    public void tickServer() {
        runQueuedTasks();
        NetworkEvent.Context.runQueuedWork();
        for (ServerPlayer player : new ArrayList<>(m_6846_().m_11314_())) {
            loadChunksAround(player);
        }
        for (ServerLevel level : m_129785_()) {
            level.unloadChunksExcept(pos -> keepsLoaded(level, pos));
        }
        advanceTickCount();
        // The haveTime suppliers always say true; vanilla reports whether the tick still has time
        // left.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        for (ServerLevel level : m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, () -> true));
            level.tickTime();
            for (Entity entity : new ArrayList<>(level.allEntities())) {
                // Every entity left in the level ticks, passengers too; vanilla skips passengers
                // (their vehicle ticks them) and entities outside ticking chunks.
                if (!entity.m_213877_() && entity.m_9236_() == level) {
                    entity.m_8119_();
                }
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }

    // As vanilla stops: ServerStoppingEvent, then every player is logged out.
    public void stop() {
        ServerLifecycleHooks.handleServerStopping(this);
        for (ServerPlayer player : new ArrayList<>(m_6846_().m_11314_())) {
            logout(player);
        }
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
