// Stand-in for Minecraft 1.20.1's ServerLevel (net.minecraft.server.level): a level on the server, with its server,
// rules, seed, spawn, entity lookups by UUID, its players, and ChunkEvent.Load when a chunk is first made.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, false, server.getWorldSeed());
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public GameRules m_46469_() {
        return server.getGameRules();
    }

    @Override
    public long m_7328_() {
        return server.getWorldSeed();
    }

    public BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos) {
        this.sharedSpawnPos = pos.m_7949_();
    }

    @Override
    protected void onChunkCreated(LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
    }

    public Entity m_8791_(UUID id) {
        return entityByUuid(id);
    }

    public Iterable<Entity> m_8583_() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (!entity.m_213877_()) {
                live.add(entity);
            }
        }
        return live;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof ServerPlayer player && !player.m_213877_()) {
                players.add(player);
            }
        }
        return players;
    }

    // Particles are not shown; the result is, as in vanilla, how many players (within 32 blocks) they were sent to.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : m_6907_()) {
            if (player.m_20275_(x, y, z) < 1024.0D) {
                sent++;
            }
        }
        return sent;
    }
}
