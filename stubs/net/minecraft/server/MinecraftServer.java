// Stand-in for Minecraft 1.20.1's MinecraftServer (net.minecraft.server): the integrated server's levels by key, players,
// game rules, data registries (dimension types, level stems), profile cache, tick count, commands and queued tasks.
package net.minecraft.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

public class MinecraftServer implements Executor {
    private final long worldSeed;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;
    private int tickCount;

    // Registers vanilla's overworld and end dimension types and the overworld's level stem; data dimensions are added
    // to the LEVEL_STEM registry by whoever loads them, before createLevels().
    public MinecraftServer(long worldSeed) {
        this.worldSeed = worldSeed;
        MappedRegistry<DimensionType> types = registryAccess.getOrCreate(Registries.f_256787_);
        Holder<DimensionType> overworld = types.register(BuiltinDimensionTypes.f_223538_, new DimensionType(-64, 384));
        types.register(BuiltinDimensionTypes.f_223540_, new DimensionType(0, 256));
        registryAccess.getOrCreate(Registries.f_256862_).register(
                ResourceKey.m_135785_(Registries.f_256862_, Level.f_46428_.m_135782_()),
                new LevelStem(overworld, ChunkGenerator.overworld()));
    }

    // Makes a level for every level stem not yet made, with the stem's dimension type, keyed by the stem's id.
    public void createLevels() {
        Registry<LevelStem> stems = registryAccess.m_175515_(Registries.f_256862_);
        for (ResourceLocation id : stems.keySet()) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            if (!levels.containsKey(key)) {
                LevelStem stem = stems.m_246971_(ResourceKey.m_135785_(Registries.f_256862_, id)).m_203334_();
                levels.put(key, new ServerLevel(this, key, stem.f_63975_().m_203334_(), stem.f_63976_()));
            }
        }
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    // Builds the command dispatcher (mods add theirs through RegisterCommandsEvent while it is built).
    public void buildCommands() {
        this.commands = new Commands();
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void advanceTickCount() {
        tickCount++;
    }

    // Work handed to the server thread; it runs when the host calls runQueuedTasks().
    @Override
    public void execute(Runnable task) {
        // Always queued here, even from the server thread; vanilla runs a task at once when it is
        // called on its own thread outside another task.
        tasks.add(task);
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
