// Stand-in for Minecraft 1.20.1's Level (net.minecraft.world.level): a world's blocks (by chunk; unset = air), block
// entities, entities with their queries, game and day time, weather, a seeded random, biome, border and rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    public final RandomSource f_46441_;
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    // Unloaded chunks as they were saved; asked for again, they are loaded back.
    private final Map<Long, LevelChunk> unloadedChunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules ownRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    private Holder<Biome> biome = new Holder.Reference<>(Biome.key(new ResourceLocation("minecraft", "plains")), new Biome());
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    // The random is seeded from the world seed and the dimension, so each level of a world has its own sequence.
    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide, long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.f_46443_ = isClientSide;
        // Vanilla's level random is created unseeded instead.
        this.f_46441_ = RandomSource.create(seed ^ dimension.m_135782_().hashCode());
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    public GameRules m_46469_() {
        // Each level holds its own rules here; vanilla's come from the world data and are shared
        // by all levels of a server.
        return ownRules;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    // ---- time and weather

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    // One game tick passes: game time and time of day advance.
    public void tickTime() {
        gameTime++;
        // Day time always advances here; vanilla's server level holds it still when
        // doDaylightCycle is false.
        dayTime++;
    }

    public boolean m_46471_() {
        return raining;
    }

    public boolean m_46470_() {
        return thundering;
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = raining && thundering;
    }

    // ---- height, chunks, biome, border

    @Override
    public int m_141937_() {
        return dimensionType.minY();
    }

    @Override
    public int m_151558_() {
        return dimensionType.minY() + dimensionType.height();
    }

    // A chunk is loaded once it has been made, until it is unloaded; the server keeps those around its players loaded.
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public boolean m_46749_(BlockPos pos) {
        return !isOutsideBuildHeight(pos.m_123342_()) && m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    // The chunk at these chunk coordinates, made (and announced with ChunkEvent.Load on a server level) when first asked for,
    // or loaded back as it was saved when it was unloaded (announced too).
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            LevelChunk saved = unloadedChunks.remove(key);
            chunk = saved != null ? saved : new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            if (saved != null) {
                onChunkLoaded(chunk);
            } else {
                onChunkCreated(chunk);
            }
        }
        return chunk;
    }

    protected void onChunkCreated(LevelChunk chunk) {
    }

    protected void onChunkLoaded(LevelChunk chunk) {
    }

    // Unloads the loaded chunks that keep() refuses: they are saved, no longer loaded, and loaded back when asked for.
    public void unloadChunksExcept(Predicate<ChunkPos> keep) {
        chunks.entrySet().removeIf(entry -> {
            if (keep.test(entry.getValue().m_7697_())) {
                return false;
            }
            unloadedChunks.put(entry.getKey(), entry.getValue());
            return true;
        });
    }

    @Override
    public LevelChunk m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return biome;
    }

    // The biome every position of this level is in.
    public void setBiome(ResourceKey<Biome> key) {
        this.biome = new Holder.Reference<>(key, new Biome());
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    // ---- blocks and block entities

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Out of height gives air, and an absent chunk gives air without being made; vanilla gives
        // void air and loads the chunk.
        if (isOutsideBuildHeight(pos.m_123342_())) {
            return Blocks.f_50016_.m_49966_();
        }
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return chunk != null ? chunk.m_8055_(pos) : Blocks.f_50016_.m_49966_();
    }

    // Sets the state; a block entity is kept while the block stays the same, else dropped, and a new EntityBlock makes its own.
    // The flags (neighbour updates, client sync) have nothing to act on here.
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.m_123342_())) {
            return false;
        }
        BlockPos key = pos.m_7949_();
        LevelChunk chunk = m_46865_(key);
        BlockState old = chunk.m_8055_(key);
        if (old == state) {
            return false;
        }
        // Neither onRemove nor onPlace runs here, unlike vanilla's LevelChunk.setBlockState.
        chunk.setBlockStateAt(key, state);
        Map<BlockPos, BlockEntity> blockEntities = chunk.m_62954_();
        BlockEntity existing = blockEntities.get(key);
        Block block = state.m_60734_();
        if (existing != null && old.m_60734_() == block && block instanceof EntityBlock) {
            existing.setBlockState(state);
            return true;
        }
        if (existing != null) {
            existing.setRemoved();
            blockEntities.remove(key);
        }
        if (block instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(key, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return chunk != null ? chunk.m_62954_().get(pos.m_7949_()) : null;
    }

    // Chest lids and the like: nothing is shown.
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ---- entities

    // The live list of this level's entities, players included, in order of addition.
    public List<Entity> allEntities() {
        return entities;
    }

    public void addEntityQuietly(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntityQuietly(Entity entity) {
        entities.remove(entity);
    }

    public boolean m_7967_(Entity entity) {
        // Only the join event can refuse here; vanilla also refuses a removed entity or a second
        // one with the same UUID.
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        addEntityQuietly(entity);
        return true;
    }

    public Entity m_6815_(int id) {
        for (Entity entity : allEntities()) {
            if (!entity.m_213877_() && entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public Entity entityByUuid(UUID id) {
        for (Entity entity : allEntities()) {
            if (!entity.m_213877_() && entity.m_20148_().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof Player player && !player.m_213877_()) {
                players.add(player);
            }
        }
        return players;
    }

    public Player m_46003_(UUID id) {
        for (Player player : m_6907_()) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(allEntities())) {
            if (!entity.m_213877_() && type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        return m_6443_(Entity.class, box, entity -> entity != except && predicate.test(entity));
    }
}
