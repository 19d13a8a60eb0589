// Stand-in for Minecraft 1.20.1's ServerLevel (net.minecraft.server.level): a level on the server, with its server,
// rules, seed, spawn, entity lookups by UUID, its players; a chunk is generated when first asked for or read (its
// generator's ground, then the worldgen data's features), then ChunkEvent.Load; an unloaded chunk loaded back is
// announced with ChunkEvent.Load too.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldgenData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ChunkGenerator generator;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType) {
        this(server, dimension, dimensionType, new ChunkGenerator("minecraft:flat"));
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, ChunkGenerator generator) {
        super(dimension, dimensionType, false, server.getWorldSeed());
        this.server = server;
        this.generator = generator;
        setBiome(Biome.key(generator.biome()));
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

    /**
     * Takes no spawn angle, unlike vanilla's setDefaultSpawnPos, which takes the position and an
     * angle.
     */
    public void setDefaultSpawnPos(BlockPos pos) {
        this.sharedSpawnPos = pos.m_7949_();
    }

    @Override
    protected void onChunkCreated(LevelChunk chunk) {
        generator.fillChunk(chunk);
        WorldgenData.decorate(this, chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
    }

    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, false));
    }

    // As a server level loads (or generates) the chunk of a block that is read.
    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (!isOutsideBuildHeight(pos.m_123342_())) {
            m_46865_(pos);
        }
        return super.m_8055_(pos);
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
