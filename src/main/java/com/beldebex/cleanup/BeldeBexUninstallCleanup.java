/*
 * Adds an operator command that strips the mod's content out of a running server, where mod
 * content means any item, block, entity type or dimension whose registry id has the namespace
 * "kwami_plus". runCleanup works in three passes. First, for each online player, it ends active
 * control, moves them out of mod dimensions, empties mod items from their containers and Curios
 * slots, and clears their bond data. Second, it scans a square of chunks around each player, plus
 * the command source when that is not a player, emptying containers and replacing blocks with air.
 * Third, it discards mod entities and dropped mod items across every level, with every count
 * gathered in one CleanupStats and reported at the end.
 */
package com.beldebex.cleanup;

import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.haywire.KwamiHaywireEvents;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class BeldeBexUninstallCleanup {
    /**
     * Radius in blocks used by the plain confirm form; the radius form bounds its argument to
     * MIN_RADIUS..MAX_RADIUS (16 to 128) through the integer argument type, so runCleanup never
     * sees a value outside that range from the command.
     */
    private static final int DEFAULT_RADIUS = 64;
    private static final int MIN_RADIUS = 16;
    private static final int MAX_RADIUS = 128;

    private BeldeBexUninstallCleanup() {}

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds two paths, "beldebex uninstall_cleanup confirm" and "beldebex uninstall_cleanup
     * radius <blocks> confirm". Only the trailing confirm literal carries an executes handler, so
     * typing the command without it runs nothing. The requires check with level 2 sits on the root
     * node and gates both paths.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("beldebex")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("uninstall_cleanup")
                        .then(Commands.m_82127_("confirm")
                                .executes(context -> runCleanup(context.getSource(), DEFAULT_RADIUS)))
                        .then(Commands.m_82127_("radius")
                                .then(Commands.m_82129_("blocks", IntegerArgumentType.integer(MIN_RADIUS, MAX_RADIUS))
                                        .then(Commands.m_82127_("confirm")
                                                .executes(context -> runCleanup(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "blocks"))))))));
    }

    /**
     * Returns the sum of removed items, entities, blocks and cleared players, but at least 1, so a
     * run that finds nothing still reports success; for example, all zeros gives Math.max(1, 0) =
     * 1. Moved players and stopped haywire events are reported in the message but left out of the
     * returned sum.
     */
    private static int runCleanup(CommandSourceStack source, int radius) {
        MinecraftServer server = source.m_81377_();
        CleanupStats stats = new CleanupStats();

        stats.haywireStopped += KwamiHaywireEvents.stopAll(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Control is stopped before the player is moved or their inventories are emptied.
            AncientKwamiControlEvents.stopControl(player);
            stats.playersMoved += moveOutOfBeldeBexDimension(server, player);
            stats.itemsRemoved += removeBeldeBexItems(player.m_150109_());
            stats.itemsRemoved += removeBeldeBexItems(player.m_36327_());
            stats.itemsRemoved += removeBeldeBexCuriosItems(player);
            if (clearBondData(player)) {
                stats.playersCleared++;
            }
            // Both containers are marked changed and the player's menu field is called after all
            // removals, even when nothing was removed for this player.
            player.m_150109_().m_6596_();
            player.m_36327_().m_6596_();
            player.f_36096_.m_38946_();
        }

        // Each key is the dimension id plus the packed chunk position. Two players standing near
        // each other share chunks, and a shared chunk is scanned only once, while equal chunk
        // coordinates in different dimensions remain distinct keys.
        Set<String> scannedChunks = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            cleanupArea(player.m_284548_(), player.m_20183_(), radius, scannedChunks, stats);
        }
        // A player source is already covered by the player loop above, so only a non-player source
        // such as the console has its own position added as a scan centre.
        if (!(source.m_81373_() instanceof ServerPlayer)) {
            cleanupArea(source.m_81372_(), BlockPos.m_274446_(source.m_81371_()), radius, scannedChunks, stats);
        }

        // This pass is not limited by the radius: it visits every level the server holds, but only
        // the entities that level currently reports.
        for (ServerLevel level : server.m_129785_()) {
            cleanupLoadedEntities(level, stats);
        }

        source.m_288197_(() -> Component.m_237110_(
                "commands.kwami_plus.uninstall_cleanup.done",
                stats.itemsRemoved,
                stats.entitiesRemoved,
                stats.blocksRemoved,
                stats.playersCleared,
                stats.playersMoved,
                stats.haywireStopped,
                radius
        ), true);
        source.m_288197_(() -> Component.m_237115_("commands.kwami_plus.uninstall_cleanup.warning"), false);
        return Math.max(1, stats.itemsRemoved + stats.entitiesRemoved + stats.blocksRemoved + stats.playersCleared);
    }

    /**
     * Matches any dimension whose id namespace is "kwami_plus". The player is placed at the
     * overworld spawn, offset by +0.5 on X and Z and +1 on Y. Returns 1 or 0 so the result can be
     * added straight into playersMoved. If the overworld lookup yields null, the player stays
     * where they are.
     */
    private static int moveOutOfBeldeBexDimension(MinecraftServer server, ServerPlayer player) {
        ResourceLocation dimensionId = player.m_9236_().m_46472_().m_135782_();
        if (!"kwami_plus".equals(dimensionId.m_135827_())) {
            return 0;
        }
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) {
            return 0;
        }
        BlockPos spawn = overworld.m_220360_();
        player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_() + 1.0, spawn.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        return 1;
    }

    /**
     * Clears and syncs the bond even when none existed, but reports true only if a bond was
     * present beforehand. A player without the capability yields false and is left untouched.
     */
    private static boolean clearBondData(ServerPlayer player) {
        return player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().map(bond -> {
            boolean hadBond = bond.hasBond();
            bond.clear();
            KwamiBondNetwork.syncTo(player, bond);
            return hadBond;
        }).orElse(false);
    }

    private static void cleanupLoadedEntities(ServerLevel level, CleanupStats stats) {
        // The entities are copied into a list first, so that discarding entities does not happen
        // while the level's own iterable is being walked.
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer) {
                continue;
            }
            // A dropped mod item adds its stack count to itemsRemoved, not to entitiesRemoved, and
            // the continue keeps it from being counted twice by the entity-type check below.
            if (entity instanceof ItemEntity itemEntity && isBeldeBexItem(itemEntity.m_32055_())) {
                stats.itemsRemoved += itemEntity.m_32055_().m_41613_();
                itemEntity.m_146870_();
                continue;
            }

            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (entityId != null && "kwami_plus".equals(entityId.m_135827_())) {
                entity.m_146870_();
                stats.entitiesRemoved++;
            }
        }
    }

    /**
     * The >> 4 shift is a floor division by 16, so negative coordinates round toward lower chunks.
     * For example, centre x = -10 with radius 16 gives (-26)>>4 = -2 and (6)>>4 = 0, which scans
     * chunk columns -2 to 0.
     */
    private static void cleanupArea(ServerLevel level, BlockPos center, int radius, Set<String> scannedChunks, CleanupStats stats) {
        int minChunkX = (center.m_123341_() - radius) >> 4;
        int maxChunkX = (center.m_123341_() + radius) >> 4;
        int minChunkZ = (center.m_123343_() - radius) >> 4;
        int maxChunkZ = (center.m_123343_() + radius) >> 4;
        String dimensionKey = level.m_46472_().m_135782_().toString();

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                String chunkKey = dimensionKey + ":" + ChunkPos.m_45589_(chunkX, chunkZ);
                // The key is recorded before the load check, so a chunk that fails the check is
                // marked as scanned and is skipped by later centres in the same run.
                if (!scannedChunks.add(chunkKey)) {
                    continue;
                }
                // The probe sits at the chunk's minimum corner at the level's lowest build height;
                // only chunks that pass the check at that position are fetched and cleaned.
                BlockPos chunkProbe = new BlockPos(chunkX << 4, level.m_141937_(), chunkZ << 4);
                if (level.m_46805_(chunkProbe)) {
                    LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
                    cleanupChunkContainers(chunk, stats);
                    cleanupChunkBlocks(level, chunkX, chunkZ, stats);
                }
            }
        }
    }

    /**
     * Only block entities that implement Container are emptied, and removals are counted by item
     * count rather than by stacks.
     */
    private static void cleanupChunkContainers(LevelChunk chunk, CleanupStats stats) {
        for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            if (blockEntity instanceof Container container) {
                stats.itemsRemoved += removeBeldeBexItems(container);
            }
        }
    }

    /**
     * Walks the whole column height of all 16 by 16 positions, from the minimum build height to
     * one below the maximum. A level 384 blocks tall costs 16*16*384 = 98,304 block lookups per
     * chunk. Each match is set to the air block's default state with flag 3.
     */
    private static void cleanupChunkBlocks(ServerLevel level, int chunkX, int chunkZ, CleanupStats stats) {
        int minY = level.m_141937_();
        int maxY = level.m_151558_() - 1;
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x < minX + 16; x++) {
                for (int z = minZ; z < minZ + 16; z++) {
                    cursor.m_122178_(x, y, z);
                    if (isBeldeBexBlock(level.m_8055_(cursor).m_60734_())) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 3);
                        stats.blocksRemoved++;
                    }
                }
            }
        }
    }

    /**
     * Returns the total item count removed, not the number of slots. The container is marked
     * changed once, and only when at least one slot was emptied.
     */
    private static int removeBeldeBexItems(Container container) {
        int removed = 0;
        boolean changed = false;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (isBeldeBexItem(stack)) {
                removed += stack.m_41613_();
                container.m_6836_(slot, ItemStack.f_41583_);
                changed = true;
            }
        }
        if (changed) {
            container.m_6596_();
        }
        return removed;
    }

    // Curios is optional, so it is reached through reflection and any failure counts as nothing removed.
    private static int removeBeldeBexCuriosItems(ServerPlayer player) {
        try {
            // The API class and method are looked up by name on every call; invoke is passed null
            // as the receiver because getCuriosInventory is called statically here.
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) {
                return 0;
            }

            Method getCurios = accessibleMethod(resolved.get(), "getCurios");
            Object curiosObject = getCurios.invoke(resolved.get());
            // The inventory's getCurios result must be a Map; each of its values is treated as one
            // stacks handler.
            if (!(curiosObject instanceof Map<?, ?> curios)) {
                return 0;
            }

            int removed = 0;
            for (Object stacksHandler : curios.values()) {
                removed += removeBeldeBexCurioStacks(stacksHandler);
            }
            return removed;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Reads the handler's stacks object and walks its slots through getSlots, getStackInSlot and
     * setStackInSlot. A reflective exception is passed up to removeBeldeBexCuriosItems, which then
     * returns 0 for that player, even if some slots here were already set to empty.
     */
    private static int removeBeldeBexCurioStacks(Object stacksHandler) throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");
        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);

        int removed = 0;
        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
            if (isBeldeBexItem(stack)) {
                removed += stack.m_41613_();
                setStackInSlot.invoke(stacks, slot, ItemStack.f_41583_);
            }
        }
        return removed;
    }

    /**
     * Accepts either a Forge LazyOptional or a plain Optional as the Curios result; any other
     * value becomes empty, which makes the caller return 0.
     */
    private static Optional<?> resolveCuriosInventory(Object inventoryResult) {
        if (inventoryResult instanceof LazyOptional<?> lazyOptional) {
            return lazyOptional.resolve();
        }
        if (inventoryResult instanceof Optional<?> optional) {
            return optional;
        }
        return Optional.empty();
    }

    /**
     * getMethod finds only public methods, including inherited ones, on the runtime class.
     * setAccessible lets such a method be invoked even when the class that declares it is not
     * public.
     */
    private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = target.getClass().getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Empty stacks never match, whatever item they hold.
     */
    private static boolean isBeldeBexItem(ItemStack stack) {
        return !stack.m_41619_() && isBeldeBexItem(stack.m_41720_());
    }

    /**
     * Items with no registry key never match.
     */
    private static boolean isBeldeBexItem(Item item) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
        return itemId != null && "kwami_plus".equals(itemId.m_135827_());
    }

    private static boolean isBeldeBexBlock(Block block) {
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(block);
        return blockId != null && "kwami_plus".equals(blockId.m_135827_());
    }

    /**
     * Plain counters that are only added to during one run and read for the final message and
     * return value.
     */
    private static final class CleanupStats {
        private int itemsRemoved;
        private int entitiesRemoved;
        private int blocksRemoved;
        private int playersCleared;
        private int playersMoved;
        private int haywireStopped;
    }
}
