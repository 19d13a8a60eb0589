/*
 * Runs a per-player pocket realm in two custom dimensions. A player who is remote-controlling a
 * kwami is teleported and hidden below a generated platform, and control moves to a floating copy
 * of that kwami inside the realm. Entry records a return point and the player's grid cell in
 * persistent player data, then rebuilds the cell: chunks, cleanup, platform, podiums, floating
 * miraculous items and idle kwamis. It then sets a pending-control request that the player tick
 * retries for up to 160 ticks. Tick handlers keep the body hidden and still, send the player back
 * when control ends or never starts, pin items in place and walk idle kwamis toward random
 * targets. Return through the centre pedestal, an external call or logout restores the saved
 * dimension, pose and invisibility and clears every realm key, while other handlers cancel block
 * edits in the realm and any interaction with or attack on marked displays.
 */
package com.beldebex.realm;

import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBond;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiRealmEvents {
    /**
     * Realm for the main box family; NATIVE_KWAMI_REALM below serves boxes that
     * isNativeRussianMiracleBox reports, and isKwamiRealm treats both as realm dimensions for
     * every handler in this class.
     */
    public static final ResourceKey<Level> KWAMI_REALM = ResourceKey.m_135785_(
        Registries.f_256858_,
        new ResourceLocation("kwami_plus", "kwami_realm"));
    public static final ResourceKey<Level> NATIVE_KWAMI_REALM = ResourceKey.m_135785_(
        Registries.f_256858_,
        new ResourceLocation("kwami_plus", "native_kwami_realm"));
    /**
     * Player persistent-data keys holding the point recorded at entry; returnPlayer reads each
     * with its own fallback and then removes all of them.
     */
    private static final String RETURN_DIM_KEY = "BeldeBexRealmReturnDim";
    private static final String RETURN_X_KEY = "BeldeBexRealmReturnX";
    private static final String RETURN_Y_KEY = "BeldeBexRealmReturnY";
    private static final String RETURN_Z_KEY = "BeldeBexRealmReturnZ";
    private static final String RETURN_YAW_KEY = "BeldeBexRealmReturnYaw";
    private static final String RETURN_PITCH_KEY = "BeldeBexRealmReturnPitch";
    private static final String RETURN_WAS_INVISIBLE_KEY = "BeldeBexRealmWasInvisible";
    /**
     * Keys written by markRealmDisplay on spawned items and kwamis: the marker flag, the kind, the
     * display id and the home position that stabilizeMiraculousDisplay pins items to.
     */
    private static final String REALM_DISPLAY_KEY = "BeldeBexRealmDisplay";
    private static final String REALM_DISPLAY_KIND_KEY = "BeldeBexRealmDisplayKind";
    private static final String REALM_DISPLAY_KWAMI_KEY = "BeldeBexRealmDisplayKwami";
    private static final String REALM_HOME_X_KEY = "BeldeBexRealmHomeX";
    private static final String REALM_HOME_Y_KEY = "BeldeBexRealmHomeY";
    private static final String REALM_HOME_Z_KEY = "BeldeBexRealmHomeZ";
    /**
     * Written both on the player (their cell) and on each display (the cell it was spawned for);
     * sameRealmCenter compares them to drop displays that sit in the wrong cell.
     */
    private static final String REALM_CENTER_X_KEY = "BeldeBexRealmCenterX";
    private static final String REALM_CENTER_Z_KEY = "BeldeBexRealmCenterZ";
    /**
     * Current wander target of an idle kwami, plus the game time after which roamRealmKwami picks
     * a new one.
     */
    private static final String REALM_TARGET_X_KEY = "BeldeBexRealmTargetX";
    private static final String REALM_TARGET_Y_KEY = "BeldeBexRealmTargetY";
    private static final String REALM_TARGET_Z_KEY = "BeldeBexRealmTargetZ";
    private static final String REALM_TARGET_UNTIL_KEY = "BeldeBexRealmTargetUntil";
    private static final String DISPLAY_KIND_MIRACULOUS = "miraculous";
    private static final String DISPLAY_KIND_KWAMI = "kwami";
    /**
     * Kwami type the player should be put in control of and the game time the request expires;
     * both are cleared once control starts.
     */
    private static final String PENDING_REALM_KWAMI_KEY = "BeldeBexRealmPendingKwami";
    private static final String PENDING_REALM_KWAMI_UNTIL_KEY = "BeldeBexRealmPendingKwamiUntil";
    /**
     * Kept for the whole visit, so returnPlayer can still restore the companion kwami after the
     * pending key is gone and control has stopped.
     */
    private static final String VISITING_REALM_KWAMI_KEY = "BeldeBexRealmVisitingKwami";
    /**
     * Player cells use only its Y of 64; a display with no stored centre falls back to this whole
     * position.
     */
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);
    private static final double ENTRY_X = 0.5;
    private static final double ENTRY_Y = 66.05;
    private static final double ENTRY_Z = 0.5;
    /**
     * Radius of the platform disc; also the horizontal limit past which a roaming kwami is given a
     * new target.
     */
    private static final int PLATFORM_RADIUS = 18;
    /**
     * Distance from the cell centre to each podium.
     */
    private static final int DISPLAY_RADIUS = 9;
    /**
     * Gap between neighbouring cells; it exceeds the 69-block width of realmDisplayArea, so the
     * scan boxes of two cells never overlap.
     */
    private static final int REALM_CELL_SPACING = 128;
    private static final double SOCIAL_RADIUS = 14.0;
    /**
     * Most blocks an idle kwami moves in one tick.
     */
    private static final double KWAMI_REALM_SPEED = 0.085;
    /**
     * List order fixes podium placement: index 0 sits at negative Z from the centre and the other
     * seven follow 45 degrees apart around the circle.
     */
    private static final List<RealmDisplay> MAIN_DISPLAYS = List.of(
        new RealmDisplay("tikki", NastyasMiracleStonesModModEntities.TIKKI, NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE, Blocks.f_50214_),
        new RealmDisplay("plagg", NastyasMiracleStonesModModEntities.PLAGG, NastyasMiracleStonesModModItems.CAT_MIRACULOUS_ACTIVE, Blocks.f_50215_),
        new RealmDisplay("nooroo", NastyasMiracleStonesModModEntities.NOOROO, NastyasMiracleStonesModModItems.ACTIVE_BUTTERFLY_MIRACULOUS, Blocks.f_50210_),
        new RealmDisplay("duusu", NastyasMiracleStonesModModEntities.DUUSU, NastyasMiracleStonesModModItems.ACTIVE_PEACOCK_MIRACULOUS, Blocks.f_50203_),
        new RealmDisplay("trixx", NastyasMiracleStonesModModEntities.TRIXX, NastyasMiracleStonesModModItems.ACTIVE_FOX_MIRACULOUS, Blocks.f_50148_),
        new RealmDisplay("pollen", NastyasMiracleStonesModModEntities.POLLEN, NastyasMiracleStonesModModItems.ACTIVE_BEE_MIRACULOUS, Blocks.f_50204_),
        new RealmDisplay("wayzz", NastyasMiracleStonesModModEntities.WAYZZ, NastyasMiracleStonesModModItems.ACTIVE_TURTLE_MIRACULOUS, Blocks.f_50213_),
        new RealmDisplay("sass", NastyasMiracleStonesModModEntities.SASS, NastyasMiracleStonesModModItems.ACTIVE_SNAKE_MIRACULOUS, Blocks.f_50205_));
    /**
     * Displays for native Russian boxes, shown only in NATIVE_KWAMI_REALM;
     * displayUsesNativeRussianBox must list the same three ids, or removeInvalidRealmDisplays
     * discards these displays every tick.
     */
    private static final List<RealmDisplay> RUSSIAN_DISPLAYS = List.of(
        new RealmDisplay("luuna", NastyasMiracleStonesModModEntities.LUUNA, NastyasMiracleStonesModModItems.WOLF_MIRACULOUS_ACTIVE, Blocks.f_50209_),
        new RealmDisplay("croaak", NastyasMiracleStonesModModEntities.CROAAK, NastyasMiracleStonesModModItems.ACTIVE_TOAD_MIRACULOUS, Blocks.f_50213_),
        new RealmDisplay("wexx", NastyasMiracleStonesModModEntities.WEXX, NastyasMiracleStonesModModItems.ACTIVE_SPIDER_MIRACULOUS, Blocks.f_50210_));
    /**
     * All eleven displays, used at entry to check that the controlled kwami has any display at all
     * before the box family check runs.
     */
    private static final List<RealmDisplay> ALL_DISPLAYS = allDisplays();

    private KwamiRealmEvents() {}

    /**
     * Joins the main list and then the native list into an unmodifiable copy; it must run after
     * both lists exist, which the field order above ensures.
     */
    private static List<RealmDisplay> allDisplays() {
        List<RealmDisplay> displays = new ArrayList<>(MAIN_DISPLAYS);
        displays.addAll(RUSSIAN_DISPLAYS);
        return List.copyOf(displays);
    }

    private static List<RealmDisplay> displaysForBox(BlockEntity sourceBox) {
        return MiracleBoxKwamiEvents.isNativeRussianMiracleBox(sourceBox) ? RUSSIAN_DISPLAYS : MAIN_DISPLAYS;
    }

    /**
     * Picks which realm dimension a box leads to, using the same box family test as the display
     * lists.
     */
    private static ResourceKey<Level> realmForBox(BlockEntity sourceBox) {
        return MiracleBoxKwamiEvents.isNativeRussianMiracleBox(sourceBox) ? NATIVE_KWAMI_REALM : KWAMI_REALM;
    }

    private static boolean isKwamiRealm(ResourceKey<Level> dimension) {
        return KWAMI_REALM.equals(dimension) || NATIVE_KWAMI_REALM.equals(dimension);
    }

    /**
     * Any dimension other than the native realm, including levels that are not realms, maps to the
     * main list.
     */
    private static List<RealmDisplay> displaysForDimension(ResourceKey<Level> dimension) {
        return NATIVE_KWAMI_REALM.equals(dimension) ? RUSSIAN_DISPLAYS : MAIN_DISPLAYS;
    }

    /**
     * True when the id's family matches the dimension: "wexx" in the native realm gives true ==
     * true, and "tikki" in the main realm gives false == false, but "wexx" in the main realm gives
     * true == false and is rejected. Null or blank ids are rejected, so displays without an id get
     * removed.
     */
    private static boolean displayBelongsInDimension(ResourceKey<Level> dimension, String displayId) {
        if (displayId == null || displayId.isBlank()) {
            return false;
        }
        return displayUsesNativeRussianBox(displayId) == NATIVE_KWAMI_REALM.equals(dimension);
    }

    /**
     * Hard-coded family of an id, matching RUSSIAN_DISPLAYS; every other id, known or not, counts
     * as main family.
     */
    private static boolean displayUsesNativeRussianBox(String displayId) {
        return switch (displayId) {
            case "luuna", "croaak", "wexx" -> true;
            default -> false;
        };
    }

    /**
     * Checks come before any change: a known controlled kwami type, ownership of the box, matching
     * families of box and kwami, and a loaded realm level. Each failure sends a message and leaves
     * the player where they are.
     */
    public static void enterFromAncientControl(ServerPlayer player, BlockPos boxPos) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ResourceLocation visitingKwamiType = AncientKwamiControlEvents.getControlledKwamiType(player);
        // Normalised once, so the display lookup, the family check and the stored keys all use the
        // same form.
        ResourceLocation normalizedVisitingKwamiType = visitingKwamiType == null ? null : KwamiBond.normalizeKwamiType(visitingKwamiType);
        if (normalizedVisitingKwamiType == null || displayFor(normalizedVisitingKwamiType) == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.realm.no_controlled_kwami"));
            return;
        }
        ServerLevel returnLevel = player.m_284548_();
        // Loads the chunk holding the box so the block entity lookup below can find it when that
        // chunk was not loaded.
        returnLevel.m_46865_(boxPos);
        BlockEntity sourceBox = returnLevel.m_7702_(boxPos);
        if (!MiracleBoxKwamiEvents.playerOwnsMiracleBox(player, sourceBox)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.realm.not_your_box"));
            return;
        }
        boolean nativeRussianBox = MiracleBoxKwamiEvents.isNativeRussianMiracleBox(sourceBox);
        boolean nativeRussianKwami = MiracleBoxKwamiEvents.kwamiUsesNativeRussianBox(normalizedVisitingKwamiType);
        // A native box only accepts a native kwami and the reverse, so the visitor always has a
        // display in the realm chosen below.
        if (nativeRussianBox != nativeRussianKwami) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.realm.wrong_box_family"));
            return;
        }
        ServerLevel realm = server.m_129880_(realmForBox(sourceBox));
        if (realm == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.realm.missing"));
            return;
        }
        // Current control ends before the return point is saved and the player moves;
        // tryStartPendingRealmControl later starts control on the realm copy.
        AncientKwamiControlEvents.stopControlForRealmTransfer(player);
        CompoundTag data = player.getPersistentData();
        // Fresh cell from the UUID, stored so later calls read it through currentRealmCenter.
        BlockPos realmCenter = realmCenterFor(player);
        data.m_128405_(REALM_CENTER_X_KEY, realmCenter.m_123341_());
        data.m_128405_(REALM_CENTER_Z_KEY, realmCenter.m_123343_());
        // The return point is the player's position and look at this moment, plus whether they
        // were already invisible, so returnPlayer can undo the forced invisibility.
        data.m_128359_(RETURN_DIM_KEY, returnLevel.m_46472_().m_135782_().toString());
        data.m_128347_(RETURN_X_KEY, player.m_20185_());
        data.m_128347_(RETURN_Y_KEY, player.m_20186_());
        data.m_128347_(RETURN_Z_KEY, player.m_20189_());
        data.m_128350_(RETURN_YAW_KEY, player.m_146908_());
        data.m_128350_(RETURN_PITCH_KEY, player.m_146909_());
        data.m_128379_(RETURN_WAS_INVISIBLE_KEY, player.m_20145_());
        // Setup runs before the teleport, so the cell is rebuilt and populated before the player
        // arrives.
        setupRealm(realm, returnLevel, boxPos, player, normalizedVisitingKwamiType, realmCenter);
        // The body goes 8 blocks under the platform centre, for example Y 56 for a centre at Y 64,
        // and keepRealmPlayerHidden holds it there.
        player.m_8999_(realm, realmCenter.m_123341_() + 0.5, hiddenPlayerY(realmCenter), realmCenter.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        player.m_6842_(true);
        data.m_128359_(PENDING_REALM_KWAMI_KEY, normalizedVisitingKwamiType.toString());
        // Control may not start in this tick; finishPendingRealmControl retries each player tick
        // until 160 game ticks after entry, and after that tryStartPendingRealmControl gives up
        // and returns the player.
        data.m_128356_(PENDING_REALM_KWAMI_UNTIL_KEY, realm.m_46467_() + 160L);
        data.m_128359_(VISITING_REALM_KWAMI_KEY, normalizedVisitingKwamiType.toString());
        // First attempt right away; on success the pending keys are cleared here and the tick
        // retries never run.
        tryStartPendingRealmControl(player, realm, data);
        realm.m_5594_(null, realmCenter, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.85F, 1.3F);
        player.m_213846_(Component.m_237115_("message.kwami_plus.realm.entered"));
    }

    /**
     * Highest priority, so the return is handled before other click handlers; the click is
     * cancelled with a success result so the block itself is not used.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void returnFromRealm(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!isKwamiRealm(level.m_46472_()) || !isReturnPedestal(event.getPos(), currentRealmCenter(player))) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        returnPlayer(player);
    }

    /**
     * Same checks as the click handler for callers that have no event; returns true only when the
     * player was actually sent back.
     */
    public static boolean tryReturnFromRealm(ServerPlayer player, BlockPos pos) {
        if (!(player.m_9236_() instanceof ServerLevel level) || !isKwamiRealm(level.m_46472_())
            || !isReturnPedestal(pos, currentRealmCenter(player))) {
            return false;
        }
        returnPlayer(player);
        return true;
    }

    @SubscribeEvent
    public static void returnRealmPlayerBeforeLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (isKwamiRealm(level.m_46472_())) {
            returnPlayer(player);
        }
    }

    /**
     * Public test for the marker flag that markRealmDisplay sets; an entity without the flag reads
     * false.
     */
    public static boolean isRealmDisplay(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(REALM_DISPLAY_KEY);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventRealmBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isKwamiRealm(level.m_46472_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventRealmBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isKwamiRealm(level.m_46472_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels right-click interaction with any marked display, in any dimension, and reports
     * success so the entity's own interaction does not run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelRealmDisplayInteraction(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        if (!target.getPersistentData().m_128471_(REALM_DISPLAY_KEY)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Same cancel for the position-specific interact event, which fires on its own.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelRealmDisplaySpecificInteraction(PlayerInteractEvent.EntityInteractSpecific event) {
        Entity target = event.getTarget();
        if (!target.getPersistentData().m_128471_(REALM_DISPLAY_KEY)) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Attacks on marked displays are cancelled in any dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelRealmDisplayAttack(AttackEntityEvent event) {
        if (!event.getTarget().getPersistentData().m_128471_(REALM_DISPLAY_KEY)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void animateRealmDisplays(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_) {
            return;
        }
        if (!(event.level instanceof ServerLevel level) || !isKwamiRealm(level.m_46472_())) {
            return;
        }
        // animated stops an entity from moving twice when two players share one cell, and
        // cleanedCenters makes the cleanup passes run once per cell per tick.
        Set<UUID> animated = new HashSet<>();
        Set<BlockPos> cleanedCenters = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            CompoundTag playerData = player.getPersistentData();
            if (!playerData.m_128441_(RETURN_DIM_KEY)) {
                continue;
            }
            BlockPos center = currentRealmCenter(player);
            // Cleanup comes first, so invalid and duplicate displays are removed before any
            // display is animated.
            if (cleanedCenters.add(center)) {
                removeInvalidRealmDisplays(level, center);
                removeDuplicateRealmDisplays(level, center);
            }
            for (Entity entity : level.m_6249_(null, realmDisplayArea(center), candidate -> candidate.getPersistentData().m_128471_(REALM_DISPLAY_KEY))) {
                if (!animated.add(entity.m_20148_())) {
                    continue;
                }
                CompoundTag data = entity.getPersistentData();
                String kind = data.m_128461_(REALM_DISPLAY_KIND_KEY);
                // Items are pinned to their home point; a marked entity whose class does not fit
                // its kind is left alone.
                if (DISPLAY_KIND_MIRACULOUS.equals(kind) && entity instanceof Display.ItemDisplay item) {
                    stabilizeMiraculousDisplay(level, item, data);
                    continue;
                }
                if (DISPLAY_KIND_KWAMI.equals(kind) && entity instanceof LivingEntity kwami) {
                    // A kwami under player control is moved by that control, not by the wander
                    // code.
                    if (AncientKwamiControlEvents.isControlledKwami(kwami)) {
                        continue;
                    }
                    roamRealmKwami(level, kwami, data);
                }
            }
        }
    }

    @SubscribeEvent
    public static void finishPendingRealmControl(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
            || !(player.m_9236_() instanceof ServerLevel level) || !isKwamiRealm(level.m_46472_())) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(PENDING_REALM_KWAMI_KEY)) {
            return;
        }
        // Control already running means the pending attempt succeeded; tryStartPendingRealmControl
        // clears the pending key when it starts control.
        if (AncientKwamiControlEvents.getControlledKwamiType(player) != null) {
            return;
        }
        tryStartPendingRealmControl(player, level, data);
    }

    @SubscribeEvent
    public static void keepRealmPlayerHidden(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
            || !(player.m_9236_() instanceof ServerLevel level) || !isKwamiRealm(level.m_46472_())
            || !player.getPersistentData().m_128441_(RETURN_DIM_KEY)) {
            return;
        }
        player.m_6842_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
        CompoundTag data = player.getPersistentData();
        if (!AncientKwamiControlEvents.isControllingAny(player) && !data.m_128441_(PENDING_REALM_KWAMI_KEY)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.realm.control_failed"));
            returnPlayer(player);
        }
    }

    /**
     * An unparsable type or a game time past the deadline clears the request, reports failure and
     * returns the player. Otherwise it finds or spawns the visitor kwami in the player's cell and
     * hands control to it, with the body anchored at the hidden spot. The keys are cleared only on
     * success, so a failed start is tried again next tick.
     */
    private static void tryStartPendingRealmControl(ServerPlayer player, ServerLevel level, CompoundTag data) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_(PENDING_REALM_KWAMI_KEY));
        // The deadline is inclusive: with it at 1160, the attempt at game time 1160 still runs and
        // the one at 1161 gives up.
        if (kwamiType == null || level.m_46467_() > data.m_128454_(PENDING_REALM_KWAMI_UNTIL_KEY)) {
            data.m_128473_(PENDING_REALM_KWAMI_KEY);
            data.m_128473_(PENDING_REALM_KWAMI_UNTIL_KEY);
            player.m_213846_(Component.m_237115_("message.kwami_plus.realm.control_failed"));
            returnPlayer(player);
            return;
        }
        BlockPos center = currentRealmCenter(player);
        LivingEntity visitor = findOrCreateRealmVisitor(level, kwamiType, center);
        Vec3 bodyAnchor = new Vec3(center.m_123341_() + 0.5, hiddenPlayerY(center), center.m_123343_() + 0.5);
        if (visitor != null && AncientKwamiControlEvents.startRealmControl(player, visitor, bodyAnchor)) {
            data.m_128473_(PENDING_REALM_KWAMI_KEY);
            data.m_128473_(PENDING_REALM_KWAMI_UNTIL_KEY);
        }
    }

    /**
     * Undoes a visit in a fixed order: work out which kwami to hand back, stop realm control,
     * resolve the destination, clear every realm key, teleport, restore invisibility, then restore
     * the companion kwami. It only returns early if the player has no server.
     */
    private static void returnPlayer(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // The kwami type is read before stopRealmControl. It tries live control first, then the
        // pending key, then the visiting key, because control and pending data may already be
        // gone.
        ResourceLocation returningKwamiType = AncientKwamiControlEvents.getControlledKwamiType(player);
        if (returningKwamiType == null && data.m_128441_(PENDING_REALM_KWAMI_KEY)) {
            returningKwamiType = ResourceLocation.m_135820_(data.m_128461_(PENDING_REALM_KWAMI_KEY));
        }
        if (returningKwamiType == null && data.m_128441_(VISITING_REALM_KWAMI_KEY)) {
            returningKwamiType = ResourceLocation.m_135820_(data.m_128461_(VISITING_REALM_KWAMI_KEY));
        }
        AncientKwamiControlEvents.stopRealmControl(player);
        ResourceLocation dimension = ResourceLocation.m_135820_(data.m_128461_(RETURN_DIM_KEY));
        // An unparsable stored dimension, or one the server does not have, falls back to the
        // server's overworld.
        ServerLevel target = dimension == null
            ? server.m_129783_()
            : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
        if (target == null) {
            target = server.m_129783_();
        }
        // Each coordinate and angle falls back on its own: a missing coordinate uses the target's
        // spawn position, centred on the block and one above it, and a missing angle keeps the
        // current look.
        double x = data.m_128441_(RETURN_X_KEY) ? data.m_128459_(RETURN_X_KEY) : target.m_220360_().m_123341_() + 0.5;
        double y = data.m_128441_(RETURN_Y_KEY) ? data.m_128459_(RETURN_Y_KEY) : target.m_220360_().m_123342_() + 1.0;
        double z = data.m_128441_(RETURN_Z_KEY) ? data.m_128459_(RETURN_Z_KEY) : target.m_220360_().m_123343_() + 0.5;
        float yaw = data.m_128441_(RETURN_YAW_KEY) ? data.m_128457_(RETURN_YAW_KEY) : player.m_146908_();
        float pitch = data.m_128441_(RETURN_PITCH_KEY) ? data.m_128457_(RETURN_PITCH_KEY) : player.m_146909_();
        boolean wasInvisible = data.m_128471_(RETURN_WAS_INVISIBLE_KEY);
        // Every realm key, including the stored cell, is removed before the teleport, so the realm
        // tick handlers ignore this player and a later entry computes the cell again from the
        // UUID.
        data.m_128473_(RETURN_DIM_KEY);
        data.m_128473_(RETURN_X_KEY);
        data.m_128473_(RETURN_Y_KEY);
        data.m_128473_(RETURN_Z_KEY);
        data.m_128473_(RETURN_YAW_KEY);
        data.m_128473_(RETURN_PITCH_KEY);
        data.m_128473_(RETURN_WAS_INVISIBLE_KEY);
        data.m_128473_(REALM_CENTER_X_KEY);
        data.m_128473_(REALM_CENTER_Z_KEY);
        data.m_128473_(PENDING_REALM_KWAMI_KEY);
        data.m_128473_(PENDING_REALM_KWAMI_UNTIL_KEY);
        data.m_128473_(VISITING_REALM_KWAMI_KEY);
        player.m_8999_(target, x, y, z, yaw, pitch);
        // Restores the invisibility the player had on entry; false when it was never recorded.
        player.m_6842_(wasInvisible);
        if (returningKwamiType != null) {
            MiracleBoxKwamiEvents.restoreCompanionKwamiAfterRealm(player, returningKwamiType);
        }
        target.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_11738_, SoundSource.BLOCKS, 0.75F, 1.1F);
        player.m_213846_(Component.m_237115_("message.kwami_plus.realm.returned"));
    }

    // The player's body waits below the platform while they control the kwami.
    private static double hiddenPlayerY(BlockPos center) {
        return center.m_123342_() - 8.0;
    }

    /**
     * Matches any block within one block on each axis of the spot just above the cell centre, a
     * 3x3x3 cube. For centre (0, 64, 0) that is X and Z from -1 to 1 and Y from 64 to 66, which
     * covers the two pedestal blocks buildPlatform places at Y 65 and 66.
     */
    private static boolean isReturnPedestal(BlockPos pos, BlockPos center) {
        return Math.abs(pos.m_123341_() - center.m_123341_()) <= 1
            && Math.abs(pos.m_123342_() - (center.m_123342_() + 1)) <= 1
            && Math.abs(pos.m_123343_() - center.m_123343_()) <= 1;
    }

    /**
     * Order matters: chunks are loaded before entities are searched and blocks are set, and
     * leftovers are removed before new displays spawn. The box is read after its chunk is loaded
     * so the displays match its current contents, and the final passes remove any display spawned
     * twice.
     */
    private static void setupRealm(ServerLevel level, ServerLevel sourceLevel, BlockPos sourceBoxPos, ServerPlayer player, ResourceLocation visitingKwamiType, BlockPos center) {
        loadRealmChunks(level, center);
        cleanupRealmEntities(level, center);
        clearSpace(level, center);
        buildPlatform(level, center);
        sourceLevel.m_46865_(sourceBoxPos);
        BlockEntity sourceBox = sourceLevel.m_7702_(sourceBoxPos);
        spawnDisplays(level, sourceBox, player, visitingKwamiType, center, displaysForDimension(level.m_46472_()));
        removeInvalidRealmDisplays(level, center);
        removeDuplicateRealmDisplays(level, center);
    }

    /**
     * Overwrites a 45 by 45 area, 13 layers high from platform level upward (26,325 positions),
     * with one block state. The box reaches centre Y + 12, so it covers the platform and the
     * podium beams and caps from an earlier visit.
     */
    private static void clearSpace(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -22; x <= 22; x++) {
            for (int y = center.m_123342_(); y <= center.m_123342_() + 12; y++) {
                for (int z = -22; z <= 22; z++) {
                    cursor.m_122178_(center.m_123341_() + x, y, center.m_123343_() + z);
                    level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Fills a disc: a position with x² + z² up to 324 gets a block, and one with x² + z² of at
     * least 289 gets the border block instead of the floor. (17, 0) gives 289 and (13, 12) gives
     * 313, both border; (12, 12) gives 288 and becomes floor; (18, 1) gives 325 and is skipped.
     */
    private static void buildPlatform(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int radiusSqr = PLATFORM_RADIUS * PLATFORM_RADIUS;
        int borderInnerSqr = (PLATFORM_RADIUS - 1) * (PLATFORM_RADIUS - 1);
        for (int x = -PLATFORM_RADIUS; x <= PLATFORM_RADIUS; x++) {
            for (int z = -PLATFORM_RADIUS; z <= PLATFORM_RADIUS; z++) {
                int distanceSqr = x * x + z * z;
                if (distanceSqr > radiusSqr) {
                    continue;
                }
                cursor.m_122178_(center.m_123341_() + x, center.m_123342_(), center.m_123343_() + z);
                level.m_7731_(cursor, distanceSqr >= borderInnerSqr ? Blocks.f_50472_.m_49966_() : Blocks.f_50542_.m_49966_(), 3);
            }
        }
        // The two blocks stacked on the centre form the pedestal that isReturnPedestal detects.
        level.m_7731_(center.m_7494_(), Blocks.f_50386_.m_49966_(), 3);
        level.m_7731_(center.m_6630_(2), Blocks.f_50147_.m_49966_(), 3);
    }

    /**
     * Places one podium per display on a circle of radius 9. A display gets an item when the box
     * holds its active miraculous or the player is linked to it by visiting with, holding or
     * knowing it. It gets an idle kwami only when the box holds it and the player neither visits
     * with nor holds it; the visiting kwami is spawned separately by findOrCreateRealmVisitor.
     */
    private static void spawnDisplays(ServerLevel level, BlockEntity sourceBox, ServerPlayer player, ResourceLocation visitingKwamiType, BlockPos center, List<RealmDisplay> displays) {
        int count = displays.size();
        for (int index = 0; index < count; index++) {
            RealmDisplay display = displays.get(index);
            boolean present = MiracleBoxKwamiEvents.boxHasActiveMiraculous(sourceBox, display.kwamiType());
            boolean isVisitor = visitingKwamiType != null && display.kwamiType().equals(visitingKwamiType);
            boolean playerHasMiraculous = MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, display.kwamiType());
            boolean knownOutsideBox = !present
                && (isVisitor
                || playerHasMiraculous
                || MiracleBoxKwamiEvents.playerKnowsMiraculous(player, display.kwamiType()));
            boolean coloredBeam = present || isVisitor || playerHasMiraculous;
            // Index 0 starts at -90 degrees. With 8 displays, index 0 gives cos 0 and sin -1, a
            // podium at (cx, cz - 9), and index 2 gives angle 0 and (cx + 9, cz). With 3 displays,
            // index 1 gives 30 degrees, offsets 7.79 and 4.5, rounded to (cx + 8, cz + 5).
            double angle = Math.PI * 2.0 * index / count - Math.PI / 2.0;
            int podiumX = center.m_123341_() + (int) Math.round(Math.cos(angle) * DISPLAY_RADIUS);
            int podiumZ = center.m_123343_() + (int) Math.round(Math.sin(angle) * DISPLAY_RADIUS);
            placePodium(level, display, podiumX, podiumZ, coloredBeam, center);

            if (present || knownOutsideBox) {
                double itemX = podiumX + 0.5;
                double itemZ = podiumZ + 0.5;
                // The active item is shown only when the box holds it and the player is not linked
                // to it; otherwise the inactive stack from MiracleBoxKwamiEvents is used, and if
                // that stack is empty no item is spawned.
                ItemStack stack = isVisitor || !present || playerHasMiraculous
                    ? MiracleBoxKwamiEvents.inactiveDisplayStackForMiraculous(player, display.kwamiType())
                    : new ItemStack(display.miraculous().get());
                // The item floats at centre Y + 2.95 above the podium, turned by yawTowardCenter.
                spawnMiraculousDisplay(level, display, stack, itemX, center.m_123342_() + 2.95, itemZ, yawTowardCenter(itemX, itemZ, center), center);
                if (present && !isVisitor && !playerHasMiraculous) {
                    // The kwami floats 2.2 blocks nearer the centre than its podium, 6.8 out, with
                    // yaw degrees(-angle + 90); for angle -90 degrees that is 180.
                    spawnKwamiDisplay(level, display, center.m_123341_() + Math.cos(angle) * (DISPLAY_RADIUS - 2.2) + 0.5,
                        center.m_123342_() + 3.2,
                        center.m_123343_() + Math.sin(angle) * (DISPLAY_RADIUS - 2.2) + 0.5,
                        (float) Math.toDegrees(-angle + Math.PI / 2.0), center);
                }
            }
        }
    }

    /**
     * Builds the podium column: a base block one above the platform, a block above it, a beam from
     * base + 4 to base + 9 and a cap at base + 10. For centre Y 64 that is Y 65, 66, 69 to 74 and
     * 75. The beam uses the display's own block only when coloredBeam is set, otherwise the shared
     * default.
     */
    private static void placePodium(ServerLevel level, RealmDisplay display, int x, int z, boolean coloredBeam, BlockPos center) {
        BlockPos base = new BlockPos(x, center.m_123342_() + 1, z);
        level.m_7731_(base, Blocks.f_50283_.m_49966_(), 3);
        level.m_7731_(base.m_7494_(), Blocks.f_50650_.m_49966_(), 3);
        Block beamBlock = coloredBeam ? display.beamBlock() : Blocks.f_50207_;
        for (int yOffset = 4; yOffset <= 9; yOffset++) {
            level.m_7731_(base.m_6630_(yOffset), beamBlock.m_49966_(), 3);
        }
        level.m_7731_(base.m_6630_(10), Blocks.f_50386_.m_49966_(), 3);
    }

    /**
     * Loads the 5 by 5 chunks around the cell centre, reaching 32 to 47 blocks each way depending
     * on where the centre sits in its chunk. For centre X -10752 the centre chunk is -672, so
     * chunks -674 to -670 are loaded.
     */
    private static void loadRealmChunks(ServerLevel level, BlockPos center) {
        int chunkRadius = 2;
        int centerChunkX = center.m_123341_() >> 4;
        int centerChunkZ = center.m_123343_() >> 4;
        for (int chunkX = -chunkRadius; chunkX <= chunkRadius; chunkX++) {
            for (int chunkZ = -chunkRadius; chunkZ <= chunkRadius; chunkZ++) {
                level.m_6325_(centerChunkX + chunkX, centerChunkZ + chunkZ);
            }
        }
    }

    /**
     * Before the rebuild, every non-player cleanup candidate in the cell's area is removed,
     * including marked displays, so displays from an earlier visit are replaced rather than kept.
     */
    private static void cleanupRealmEntities(ServerLevel level, BlockPos center) {
        AABB cleanupArea = realmDisplayArea(center);
        for (Entity entity : level.m_6249_(null, cleanupArea, KwamiRealmEvents::shouldRemoveRealmLeftover)) {
            entity.m_146870_();
        }
    }

    /**
     * Runs after setup and every tick. It discards unmarked candidates such as dropped items,
     * unmarked displays or supported kwamis. It also discards marked ones whose stored cell
     * differs or whose id belongs to the other realm family.
     */
    private static void removeInvalidRealmDisplays(ServerLevel level, BlockPos center) {
        AABB cleanupArea = realmDisplayArea(center);
        for (Entity entity : level.m_6249_(null, cleanupArea, KwamiRealmEvents::isRealmCleanupCandidate)) {
            CompoundTag data = entity.getPersistentData();
            if (!data.m_128471_(REALM_DISPLAY_KEY)) {
                entity.m_146870_();
                continue;
            }
            String displayId = data.m_128461_(REALM_DISPLAY_KWAMI_KEY);
            if (!sameRealmCenter(data, center) || !displayBelongsInDimension(level.m_46472_(), displayId)) {
                entity.m_146870_();
            }
        }
    }

    private static boolean shouldRemoveRealmLeftover(Entity entity) {
        return isRealmCleanupCandidate(entity);
    }

    /**
     * Players never qualify; any other entity does if it carries the marker, is a supported kwami
     * type per BeldeBexTags, or is an item or display entity.
     */
    private static boolean isRealmCleanupCandidate(Entity entity) {
        return !(entity instanceof ServerPlayer)
            && (entity.getPersistentData().m_128471_(REALM_DISPLAY_KEY)
            || BeldeBexTags.isSupportedKwami(entity.m_6095_())
            || entity instanceof ItemEntity
            || entity instanceof Display);
    }

    /**
     * Keeps one entity per kind and id in the cell's area, choosing with shouldReplaceKeptDisplay,
     * and discards the rest after the scan. A miraculous item and a kwami with the same id have
     * different keys, so both stay.
     */
    private static void removeDuplicateRealmDisplays(ServerLevel level, BlockPos center) {
        Map<String, Entity> keptDisplays = new HashMap<>();
        List<Entity> duplicates = new ArrayList<>();
        for (Entity entity : level.m_6249_(null, realmDisplayArea(center), candidate -> candidate.getPersistentData().m_128471_(REALM_DISPLAY_KEY))) {
            CompoundTag data = entity.getPersistentData();
            String key = realmDisplayKey(data);
            Entity kept = keptDisplays.get(key);
            if (kept == null) {
                keptDisplays.put(key, entity);
                continue;
            }
            if (shouldReplaceKeptDisplay(kept, entity)) {
                duplicates.add(kept);
                keptDisplays.put(key, entity);
            } else {
                duplicates.add(entity);
            }
        }
        for (Entity duplicate : duplicates) {
            duplicate.m_146870_();
        }
    }

    /**
     * A kwami display of tikki gets the key "kwami:tikki"; the cell is not part of the key, only
     * of the scanned area.
     */
    private static String realmDisplayKey(CompoundTag data) {
        return data.m_128461_(REALM_DISPLAY_KIND_KEY) + ":" + data.m_128461_(REALM_DISPLAY_KWAMI_KEY);
    }

    // Prefer the controlled kwami, otherwise the older (lower id) entity.
    private static boolean shouldReplaceKeptDisplay(Entity kept, Entity candidate) {
        boolean keptControlled = kept instanceof LivingEntity living && AncientKwamiControlEvents.isControlledKwami(living);
        boolean candidateControlled = candidate instanceof LivingEntity candidateLiving && AncientKwamiControlEvents.isControlledKwami(candidateLiving);
        // With neither controlled, a kept id of 40 and a candidate id of 12 make the candidate
        // replace the kept entity; a controlled candidate wins whatever its id.
        if (keptControlled != candidateControlled) {
            return candidateControlled;
        }
        return candidate.m_19879_() < kept.m_19879_();
    }

    /**
     * Yaw that turns the item toward the cell centre: for an item at (cx + 0.5, cz - 8.5), dx is 0
     * and dz is 9, atan2 gives 90 degrees and the result is 0.
     */
    private static float yawTowardCenter(double x, double z, BlockPos center) {
        double dx = center.m_123341_() + 0.5 - x;
        double dz = center.m_123343_() + 0.5 - z;
        return (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
    }

    /**
     * Spawns one fixed item display from a single-count copy of the stack, so the caller's stack
     * keeps its count; an empty stack spawns nothing. The visual settings are loaded from a tag
     * first, then position, flags and marker are set before the display is added to the level.
     */
    private static void spawnMiraculousDisplay(ServerLevel level, RealmDisplay display, ItemStack stack, double x, double y, double z, float yaw, BlockPos center) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack displayStack = stack.m_41777_();
        displayStack.m_41764_(1);
        Display.ItemDisplay item = new Display.ItemDisplay(EntityType.f_268643_, level);
        CompoundTag displayData = new CompoundTag();
        displayData.m_128365_("item", displayStack.m_41739_(new CompoundTag()));
        displayData.m_128359_("item_display", "fixed");
        displayData.m_128365_("transformation", displayTransform());
        item.m_20258_(displayData);
        item.m_7678_(x, y, z, yaw, 0.0F);
        item.m_20242_(true);
        item.f_19794_ = true;
        item.m_20256_(Vec3.f_82478_);
        markRealmDisplay(item, DISPLAY_KIND_MIRACULOUS, display, x, y, z, center);
        level.m_7967_(item);
    }

    /**
     * Lifts the item by 0.08, scales it evenly to 0.55 and leaves it unrotated, with both
     * rotations given as the quaternion (0, 0, 0, 1).
     */
    private static CompoundTag displayTransform() {
        CompoundTag transform = new CompoundTag();
        transform.m_128365_("translation", floatList(0.0F, 0.08F, 0.0F));
        transform.m_128365_("scale", floatList(0.55F, 0.55F, 0.55F));
        transform.m_128365_("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transform.m_128365_("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        return transform;
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.m_128566_(value));
        }
        return list;
    }

    /**
     * Creates the kwami from the display's entity type; a type that does not produce a living
     * entity is skipped. The kwami is made weightless, invulnerable and non-colliding at its home
     * point and then marked. A mob also has its AI turned off and is kept from despawning before
     * it is added.
     */
    private static void spawnKwamiDisplay(ServerLevel level, RealmDisplay display, double x, double y, double z, float yaw, BlockPos center) {
        Entity entity = display.entityType().get().m_20615_(level);
        if (!(entity instanceof LivingEntity kwami)) {
            return;
        }
        kwami.m_7678_(x, y, z, yaw, 0.0F);
        kwami.m_20242_(true);
        kwami.m_20331_(true);
        kwami.f_19794_ = true;
        kwami.m_20256_(Vec3.f_82478_);
        markRealmDisplay(kwami, DISPLAY_KIND_KWAMI, display, x, y, z, center);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }
        level.m_7967_(kwami);
    }

    /**
     * Reuses the realm's kwami display for this type in the cell when one exists, so retries do
     * not spawn more. Otherwise it spawns one 1.8 blocks from the centre at a random angle, 3.15
     * above the platform, facing degrees(-angle). It returns null when the type has no display in
     * this realm's family, the entity is not living, or adding it fails.
     */
    private static LivingEntity findOrCreateRealmVisitor(ServerLevel level, ResourceLocation kwamiType, BlockPos center) {
        RealmDisplay display = displayFor(level.m_46472_(), kwamiType);
        if (display == null) {
            return null;
        }
        LivingEntity existing = findRealmKwami(level, display, center);
        if (existing != null) {
            return existing;
        }
        Entity entity = display.entityType().get().m_20615_(level);
        if (!(entity instanceof LivingEntity kwami)) {
            return null;
        }
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double x = center.m_123341_() + 0.5 + Math.cos(angle) * 1.8;
        double z = center.m_123343_() + 0.5 + Math.sin(angle) * 1.8;
        double y = center.m_123342_() + 3.15;
        kwami.m_7678_(x, y, z, (float) Math.toDegrees(-angle), 0.0F);
        kwami.m_20242_(true);
        kwami.m_20331_(true);
        kwami.f_19794_ = true;
        markRealmDisplay(kwami, DISPLAY_KIND_KWAMI, display, x, y, z, center);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }
        return level.m_7967_(kwami) ? kwami : null;
    }

    /**
     * Returns the first marked living kwami display in the area with this id and cell; a
     * miraculous item with the same id fails the kind check.
     */
    private static LivingEntity findRealmKwami(ServerLevel level, RealmDisplay display, BlockPos center) {
        for (Entity entity : level.m_6249_(null, realmDisplayArea(center), candidate -> candidate.getPersistentData().m_128471_(REALM_DISPLAY_KEY))) {
            CompoundTag data = entity.getPersistentData();
            if (entity instanceof LivingEntity living
                && DISPLAY_KIND_KWAMI.equals(data.m_128461_(REALM_DISPLAY_KIND_KEY))
                && display.id().equals(data.m_128461_(REALM_DISPLAY_KWAMI_KEY))
                && sameRealmCenter(data, center)) {
                return living;
            }
        }
        return null;
    }

    /**
     * A one-block box at the centre, grown by 34 horizontally and 48 vertically: X and Z run from
     * centre - 34 to centre + 35, and Y from 16 to 113 for a centre at Y 64.
     */
    private static AABB realmDisplayArea(BlockPos center) {
        return new AABB(center).m_82377_(34.0, 48.0, 34.0);
    }

    private static RealmDisplay displayFor(ResourceLocation kwamiType) {
        return displayFor(ALL_DISPLAYS, kwamiType);
    }

    private static RealmDisplay displayFor(ResourceKey<Level> dimension, ResourceLocation kwamiType) {
        return displayFor(displaysForDimension(dimension), kwamiType);
    }

    /**
     * Normalises the type, then matches either the full type or a path equal to a display id, so a
     * type in any namespace whose path is "plagg" still finds the plagg display. Null input or no
     * match gives null.
     */
    private static RealmDisplay displayFor(List<RealmDisplay> displays, ResourceLocation kwamiType) {
        if (kwamiType == null) {
            return null;
        }
        ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
        for (RealmDisplay display : displays) {
            if (display.kwamiType().equals(normalizedType) || display.id().equals(normalizedType.m_135815_())) {
                return display;
            }
        }
        return null;
    }

    /**
     * Stores the marker, the kind, the id, the spawn point as home and the cell centre in the
     * entity's persistent data, which every cleanup, scan and animation pass reads.
     */
    private static void markRealmDisplay(Entity entity, String kind, RealmDisplay display, double x, double y, double z, BlockPos center) {
        CompoundTag data = entity.getPersistentData();
        data.m_128379_(REALM_DISPLAY_KEY, true);
        data.m_128359_(REALM_DISPLAY_KIND_KEY, kind);
        data.m_128359_(REALM_DISPLAY_KWAMI_KEY, display.id());
        data.m_128347_(REALM_HOME_X_KEY, x);
        data.m_128347_(REALM_HOME_Y_KEY, y);
        data.m_128347_(REALM_HOME_Z_KEY, z);
        data.m_128405_(REALM_CENTER_X_KEY, center.m_123341_());
        data.m_128405_(REALM_CENTER_Z_KEY, center.m_123343_());
    }

    /**
     * Snaps the item to its home point each tick with a small vertical bob. The bob has an
     * amplitude of 0.055 blocks and a period of about 52 ticks (2π / 0.12), and its phase is
     * shifted by 17 times the entity id so nearby items do not bob in step.
     */
    private static void stabilizeMiraculousDisplay(ServerLevel level, Display.ItemDisplay item, CompoundTag data) {
        double x = data.m_128459_(REALM_HOME_X_KEY);
        double y = data.m_128459_(REALM_HOME_Y_KEY);
        double z = data.m_128459_(REALM_HOME_Z_KEY);
        double bob = Math.sin((level.m_46467_() + item.m_19879_() * 17L) * 0.12) * 0.055;
        item.m_20242_(true);
        item.f_19794_ = true;
        item.m_20256_(Vec3.f_82478_);
        item.m_6034_(x, y + bob, z);
        item.f_19864_ = true;
    }

    /**
     * Each tick this reapplies the float and no-collision settings and stops mob navigation, then
     * moves the kwami in a straight line toward its target.
     */
    private static void roamRealmKwami(ServerLevel level, LivingEntity kwami, CompoundTag data) {
        kwami.m_20242_(true);
        kwami.m_20331_(true);
        kwami.f_19794_ = true;
        kwami.f_19789_ = 0.0f;
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }
        if (AncientKwamiControlEvents.isControlledKwami(kwami)) {
            return;
        }
        long gameTime = level.m_46467_();
        BlockPos center = displayCenter(data);
        Vec3 target = currentTarget(data);
        // A new target is picked when there is none, its time is up, the kwami is within about
        // 0.67 blocks of it (squared distance under 0.45), or it has drifted more than 18 blocks
        // from the centre horizontally.
        if (target == null || gameTime >= data.m_128454_(REALM_TARGET_UNTIL_KEY) || kwami.m_20182_().m_82557_(target) < 0.45
            || distanceFromCenterSqr(kwami.m_20182_(), center) > PLATFORM_RADIUS * PLATFORM_RADIUS) {
            target = chooseNewTarget(level, kwami, data, center);
        }
        Vec3 delta = target.m_82546_(kwami.m_20182_());
        double distance = delta.m_82553_();
        // Skips normalising a zero vector when the kwami already sits on its target.
        if (distance < 0.001) {
            kwami.m_20256_(Vec3.f_82478_);
            return;
        }
        // The step is the speed capped by the remaining distance: at 5 blocks away it moves 0.085
        // per tick and arrives in about 59 ticks, while at 0.05 away it moves 0.05 and lands
        // exactly.
        Vec3 movement = delta.m_82541_().m_82490_(Math.min(KWAMI_REALM_SPEED, distance));
        Vec3 next = kwami.m_20182_().m_82549_(movement);
        // Facing follows the step: a step along +X gives atan2(0, 1) = 0, so yaw -90. The entity
        // yaw and all four body and head yaw fields get the same value.
        float yaw = (float) (Math.atan2(movement.m_7094_(), movement.m_7096_()) * 180.0 / Math.PI) - 90.0F;
        kwami.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        kwami.m_146922_(yaw);
        kwami.f_20883_ = yaw;
        kwami.f_20884_ = yaw;
        kwami.f_20885_ = yaw;
        kwami.f_20886_ = yaw;
        kwami.m_20256_(movement);
        kwami.f_19864_ = true;
    }

    /**
     * Null unless all three coordinates are stored, so a partly written target forces a new one.
     */
    private static Vec3 currentTarget(CompoundTag data) {
        if (!data.m_128441_(REALM_TARGET_X_KEY) || !data.m_128441_(REALM_TARGET_Y_KEY) || !data.m_128441_(REALM_TARGET_Z_KEY)) {
            return null;
        }
        return new Vec3(data.m_128459_(REALM_TARGET_X_KEY), data.m_128459_(REALM_TARGET_Y_KEY), data.m_128459_(REALM_TARGET_Z_KEY));
    }

    /**
     * Picks a random point in a ring 3.5 to 14 blocks from the centre (3.5 + r × 10.5), 2.4 to 7.4
     * above the platform. It stores the point on the entity with a deadline 90 to 219 ticks ahead.
     */
    private static Vec3 chooseNewTarget(ServerLevel level, LivingEntity kwami, CompoundTag data, BlockPos center) {
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double radius = 3.5 + level.f_46441_.m_188500_() * (PLATFORM_RADIUS - 7.5);
        double x = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
        double y = center.m_123342_() + 2.4 + level.f_46441_.m_188500_() * 5.0;
        double z = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
        Vec3 target = new Vec3(x, y, z);
        data.m_128347_(REALM_TARGET_X_KEY, target.f_82479_);
        data.m_128347_(REALM_TARGET_Y_KEY, target.f_82480_);
        data.m_128347_(REALM_TARGET_Z_KEY, target.f_82481_);
        data.m_128356_(REALM_TARGET_UNTIL_KEY, level.m_46467_() + 90L + level.f_46441_.m_188503_(130));
        return target;
    }

    private static double distanceFromCenterSqr(Vec3 position, BlockPos center) {
        double dx = position.f_82479_ - (center.m_123341_() + 0.5);
        double dz = position.f_82481_ - (center.m_123343_() + 0.5);
        return dx * dx + dz * dz;
    }

    // Each player gets a cell of the realm grid derived from their UUID.
    private static BlockPos realmCenterFor(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        // Each grid coordinate runs from -128 to 127. A hash of 300 gives floorMod 44 and cell
        // -84, so centre X -10752; a hash of -1 gives 255, cell 127, X 16256. Two UUIDs can land
        // in the same cell.
        int gridX = Math.floorMod(Long.hashCode(uuid.getMostSignificantBits()), 256) - 128;
        int gridZ = Math.floorMod(Long.hashCode(uuid.getLeastSignificantBits()), 256) - 128;
        return new BlockPos(gridX * REALM_CELL_SPACING, CENTER.m_123342_(), gridZ * REALM_CELL_SPACING);
    }

    /**
     * Uses the cell stored at entry and falls back to the UUID cell when either coordinate is
     * missing.
     */
    private static BlockPos currentRealmCenter(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(REALM_CENTER_X_KEY) || !data.m_128441_(REALM_CENTER_Z_KEY)) {
            return realmCenterFor(player);
        }
        return new BlockPos(data.m_128451_(REALM_CENTER_X_KEY), CENTER.m_123342_(), data.m_128451_(REALM_CENTER_Z_KEY));
    }

    /**
     * Display version of currentRealmCenter; a display has no UUID cell to fall back on, so it
     * uses CENTER.
     */
    private static BlockPos displayCenter(CompoundTag data) {
        if (!data.m_128441_(REALM_CENTER_X_KEY) || !data.m_128441_(REALM_CENTER_Z_KEY)) {
            return CENTER;
        }
        return new BlockPos(data.m_128451_(REALM_CENTER_X_KEY), CENTER.m_123342_(), data.m_128451_(REALM_CENTER_Z_KEY));
    }

    /**
     * Compares X and Z only, since every cell centre takes its Y from CENTER.
     */
    private static boolean sameRealmCenter(CompoundTag data, BlockPos center) {
        return displayCenter(data).m_123341_() == center.m_123341_() && displayCenter(data).m_123343_() == center.m_123343_();
    }

    /**
     * One podium entry: the id is also the path of its kwami type, and both suppliers are resolved
     * only when a display is spawned.
     */
    private record RealmDisplay(String id, Supplier<? extends EntityType<?>> entityType, Supplier<? extends Item> miraculous, Block beamBlock) {
        /**
         * Id "tikki" gives nastyas_miracle_stones_mod:tikki; a new location is built on each call,
         * so comparisons use equals.
         */
        private ResourceLocation kwamiType() {
            return new ResourceLocation("nastyas_miracle_stones_mod", id);
        }
    }
}
