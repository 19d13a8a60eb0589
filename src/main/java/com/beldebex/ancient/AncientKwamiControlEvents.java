/*
 * Lets a player steer a kwami entity on the server while the player's own body is held at a saved
 * position, and then undoes every change when control ends. Control starts in toggleControl or
 * startRealmControl, which lead to startControl. That writes the controller's state into the
 * player's persistent data and a back-reference into the kwami's. It also swaps the player's real
 * inventory for a proxy that mirrors the kwami's single stored stack. Client input then reaches
 * handleInput, attackAsKwami and useAsKwami, and the tick handler reapplies the kwami's flags each
 * tick and stops control if the kwami is lost or strays too far. stopControl,
 * stopControlForRealmTransfer and the death, login and logout handlers restore the real inventory,
 * game mode and body position from that shared persistent data.
 */
package com.beldebex.ancient;

import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.kwami.KwamiAnimations;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class AncientKwamiControlEvents {
    /**
     * The PLAYER_ keys live in the controlling player's persistent data and the KWAMI_ keys in the
     * kwami's. The two sides name each other by UUID, and getControlledKwami only resolves a kwami
     * whose controller UUID matches the player, so one-sided leftovers resolve to no kwami.
     */
    private static final String PLAYER_CONTROL_KWAMI_KEY = "BeldeBexAncientControlKwami";
    /**
     * Body position keys hold where the player's body must stay while it steers the kwami. The
     * three are only trusted together: each reader checks that all three exist before using them.
     */
    private static final String PLAYER_BODY_X_KEY = "BeldeBexAncientBodyX";
    private static final String PLAYER_BODY_Y_KEY = "BeldeBexAncientBodyY";
    private static final String PLAYER_BODY_Z_KEY = "BeldeBexAncientBodyZ";
    /**
     * Written from the kwami's position at control start and removed with the rest of the control
     * state on stop.
     */
    private static final String PLAYER_LAST_SAFE_X_KEY = "BeldeBexAncientLastSafeX";
    private static final String PLAYER_LAST_SAFE_Y_KEY = "BeldeBexAncientLastSafeY";
    private static final String PLAYER_LAST_SAFE_Z_KEY = "BeldeBexAncientLastSafeZ";
    /**
     * Stored as the game mode's integer id; on stop it is read back and applied only if the
     * current mode differs.
     */
    private static final String PLAYER_PREVIOUS_GAME_MODE_KEY = "BeldeBexAncientPreviousGameMode";
    /**
     * Saved list of the real inventory and its selected slot while the proxy inventory is shown.
     * Only restorePlayerInventoryFromKwamiProxy loads them back and removes them, and
     * addToSavedPlayerInventory may add to the list in place.
     */
    private static final String PLAYER_REAL_INVENTORY_KEY = "BeldeBexAncientRealInventory";
    private static final String PLAYER_REAL_SELECTED_SLOT_KEY = "BeldeBexAncientRealSelectedSlot";
    /**
     * True while the player's visible inventory is the proxy mirroring the kwami. It is tracked
     * apart from the control UUID, so a proxy left behind without control still counts in
     * stopControl and hasControlOrProxyInventory.
     */
    private static final String PLAYER_PROXY_INVENTORY_ACTIVE_KEY = "BeldeBexAncientProxyInventoryActive";
    /**
     * Record of a proxy stack that could not be handed to the kwami because the kwami did not
     * resolve when control ended; reconcilePendingProxyStack retries it each tick.
     */
    private static final String PLAYER_PENDING_PROXY_STACK_KEY = "BeldeBexAncientPendingProxyStack";
    private static final String PLAYER_PENDING_PROXY_KWAMI_KEY = "BeldeBexAncientPendingProxyKwami";
    private static final String KWAMI_CONTROLLED_BY_KEY = "BeldeBexAncientControlledBy";
    private static final String KWAMI_INVENTORY_KEY = "BeldeBexAncientInventory";
    /**
     * Freeze and perch keys belong to other kwami behaviour and are removed by
     * clearStateThatWouldFightControl before control begins.
     */
    private static final String FROZEN_KEY = "BeldeBexFrozen";
    private static final String FROZEN_GROUNDED_KEY = "BeldeBexFrozenGrounded";
    private static final String PERCH_OWNER_KEY = "BeldeBexPerchOwner";
    private static final String PERCH_SLOT_KEY = "BeldeBexPerchSlot";
    /**
     * Compared squared in withinControlDistance: 128 blocks gives a limit of 16384 squared blocks
     * between the kwami and the saved body.
     */
    private static final double CONTROL_DISTANCE = 128.0;
    /**
     * Collision is sampled every 0.35 blocks along a move, and a single move is capped at 4
     * blocks, so one move checks at most ceil(4 / 0.35) = 12 points.
     */
    private static final double CONTROL_COLLISION_STEP = 0.35;
    private static final double MAX_CONTROL_TRAVEL_PER_TICK = 4.0;
    /**
     * Upper bound on the width and height of the collision box used while steering; smaller kwamis
     * use their own size.
     */
    private static final double CONTROL_COLLISION_SIZE = 0.3;
    /**
     * Distance moved per input packet after the input direction is normalised, walking or
     * sprinting.
     */
    private static final double CONTROL_MOVE_SPEED = 0.38;
    private static final double CONTROL_SPRINT_SPEED = 0.58;
    private static final double CONTROLLED_KWAMI_BACK_OFFSET = 0.65;
    /**
     * Reach in blocks for attacking and using; attackAsKwami passes its square, 9.0, as the entity
     * distance limit.
     */
    private static final double KWAMI_REACH = 3.0;
    private static final float KWAMI_PUNCH_DAMAGE = 1.0f;
    /**
     * The one proxy slot that mirrors the kwami's stored stack; it is also forced to be the
     * selected slot.
     */
    private static final int KWAMI_PROXY_SLOT = 0;

    private AncientKwamiControlEvents() {
    }

    /**
     * Toggles control after a fixed order of checks: controlling this same kwami stops control; a
     * kwami held by another controller, stolen from another bond owner or player, or lacking the
     * player's matching Miraculous is refused with a message; otherwise control starts.
     */
    public static void toggleControl(ServerPlayer player, LivingEntity targetKwami, ResourceLocation kwamiType) {
        if (isControlling(player, targetKwami)) {
            stopControl(player);
            return;
        }
        if (isControlledByAnotherPlayer(targetKwami, player)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.already_controlled"));
            return;
        }

        // A blocking bond owner being present, or the kwami belonging to another player, is
        // treated as stolen, and either one refuses control.
        Optional<?> blockingBond = MiracleBoxKwamiEvents.findBlockingBondOwner(player, kwamiType, targetKwami);
        boolean stolenFromAnother = blockingBond.isPresent() || MiracleBoxKwamiEvents.belongsToAnotherPlayer(targetKwami, player);
        if (stolenFromAnother) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.stolen"));
            return;
        }

        if (!MiracleBoxKwamiEvents.playerHasMiraculous(player, kwamiType)) {
            player.m_213846_(Component.m_237110_("message.kwami_plus.ancient.needs_miraculous", targetKwami.m_5446_()));
            return;
        }
        startControl(player, targetKwami);
    }

    /**
     * Uses the player's current position as the body position to return to.
     */
    public static boolean startRealmControl(ServerPlayer player, LivingEntity targetKwami) {
        return startRealmControl(player, targetKwami, player.m_20182_());
    }

    /**
     * Unlike toggleControl this skips the bond and Miraculous checks and only refuses a kwami held
     * by another controller. startControl records the player's own position as the body, and that
     * is then overwritten with bodyPosition, so the caller chooses where the player returns.
     */
    public static boolean startRealmControl(ServerPlayer player, LivingEntity targetKwami, Vec3 bodyPosition) {
        if (isControlledByAnotherPlayer(targetKwami, player)) {
            return false;
        }
        startControl(player, targetKwami);
        CompoundTag data = player.getPersistentData();
        data.m_128347_(PLAYER_BODY_X_KEY, bodyPosition.m_7096_());
        data.m_128347_(PLAYER_BODY_Y_KEY, bodyPosition.m_7098_());
        data.m_128347_(PLAYER_BODY_Z_KEY, bodyPosition.m_7094_());
        return true;
    }

    /**
     * Registry id of the controlled kwami's entity type, or null when no controlled kwami
     * resolves.
     */
    public static ResourceLocation getControlledKwamiType(ServerPlayer player) {
        LivingEntity kwami = getControlledKwami(player);
        return kwami == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
    }

    /**
     * stopControl runs first so any earlier control and any proxy inventory left from it are fully
     * undone. Otherwise stashPlayerInventoryForKwami would see an active proxy and skip saving the
     * real inventory, and the old kwami would keep its back-reference.
     */
    private static void startControl(ServerPlayer player, LivingEntity targetKwami) {
        stopControl(player);
        clearStateThatWouldFightControl(targetKwami);

        CompoundTag data = player.getPersistentData();
        GameType previousGameMode = player.f_8941_.m_9290_();
        data.m_128362_(PLAYER_CONTROL_KWAMI_KEY, targetKwami.m_20148_());
        data.m_128347_(PLAYER_BODY_X_KEY, player.m_20185_());
        data.m_128347_(PLAYER_BODY_Y_KEY, player.m_20186_());
        data.m_128347_(PLAYER_BODY_Z_KEY, player.m_20189_());
        data.m_128347_(PLAYER_LAST_SAFE_X_KEY, targetKwami.m_20185_());
        data.m_128347_(PLAYER_LAST_SAFE_Y_KEY, targetKwami.m_20186_());
        data.m_128347_(PLAYER_LAST_SAFE_Z_KEY, targetKwami.m_20189_());
        data.m_128405_(PLAYER_PREVIOUS_GAME_MODE_KEY, previousGameMode.m_46392_());
        targetKwami.getPersistentData().m_128362_(KWAMI_CONTROLLED_BY_KEY, player.m_20148_());
        // Runs after the control UUID is written, and it replaces the player's inventory with the
        // proxy.
        stashPlayerInventoryForKwami(player, targetKwami);

        // The Mob-specific calls and the flags set below are reapplied every tick by
        // keepControlledKwamiStable and by each input packet; stopControl passes false to the same
        // Mob setter and resets the field set here.
        if (targetKwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
        targetKwami.m_20242_(true);
        targetKwami.f_19794_ = true;
        setAnimation(targetKwami, "fly");
        // Tells the client which entity id is being steered; stopping sends -1 in its place.
        KwamiBondNetwork.syncAncientKwamiControl(player, targetKwami.m_19879_());
        player.m_213846_(Component.m_237110_("message.kwami_plus.ancient.control_started", targetKwami.m_5446_()));
    }

    /**
     * The body position and previous game mode are read before their keys are removed, because the
     * restore steps at the end need them. The double reads return a default when keys are missing,
     * which is why hasBody checks all three keys separately.
     */
    public static void stopControl(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean hasControl = data.m_128403_(PLAYER_CONTROL_KWAMI_KEY);
        boolean hasProxyInventory = data.m_128471_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY);
        // Returns early with nothing to undo; a proxy inventory without control still goes through
        // the full restore.
        if (!hasControl && !hasProxyInventory) {
            return;
        }
        LivingEntity controlledKwami = getControlledKwami(player);
        double bodyX = data.m_128459_(PLAYER_BODY_X_KEY);
        double bodyY = data.m_128459_(PLAYER_BODY_Y_KEY);
        double bodyZ = data.m_128459_(PLAYER_BODY_Z_KEY);
        boolean hasBody = data.m_128441_(PLAYER_BODY_X_KEY) && data.m_128441_(PLAYER_BODY_Y_KEY) && data.m_128441_(PLAYER_BODY_Z_KEY);
        GameType previousGameMode = data.m_128441_(PLAYER_PREVIOUS_GAME_MODE_KEY)
                ? GameType.m_46393_(data.m_128451_(PLAYER_PREVIOUS_GAME_MODE_KEY))
                : player.f_8941_.m_9290_();

        // Must run before the kwami menus close, because restorePlayerInventoryFromKwamiProxy
        // picks the direction of its last sync from whether the kwami inventory menu is still
        // open.
        restorePlayerInventoryFromKwamiProxy(player, controlledKwami);
        if (player.f_36096_ instanceof AncientKwamiInventoryMenu
                || player.f_36096_ instanceof AncientKwamiContainerMenu) {
            player.m_6915_();
        }
        data.m_128473_(PLAYER_CONTROL_KWAMI_KEY);
        data.m_128473_(PLAYER_BODY_X_KEY);
        data.m_128473_(PLAYER_BODY_Y_KEY);
        data.m_128473_(PLAYER_BODY_Z_KEY);
        data.m_128473_(PLAYER_LAST_SAFE_X_KEY);
        data.m_128473_(PLAYER_LAST_SAFE_Y_KEY);
        data.m_128473_(PLAYER_LAST_SAFE_Z_KEY);
        data.m_128473_(PLAYER_PREVIOUS_GAME_MODE_KEY);

        // A kwami that did not resolve keeps its own back-reference, but the player's side is
        // already cleared, so it no longer resolves to this player.
        if (controlledKwami != null) {
            controlledKwami.getPersistentData().m_128473_(KWAMI_CONTROLLED_BY_KEY);
            controlledKwami.m_20256_(Vec3.f_82478_);
            controlledKwami.m_20242_(true);
            controlledKwami.f_19794_ = false;
            controlledKwami.m_20124_(Pose.STANDING);
            if (controlledKwami instanceof Mob mob) {
                mob.m_21557_(false);
                mob.m_21573_().m_26573_();
            }
            setAnimation(controlledKwami, "fly");
            controlledKwami.f_19864_ = true;
        }

        if (player.f_8941_.m_9290_() != previousGameMode) {
            player.m_143403_(previousGameMode);
        }
        // Teleports the player back to the saved body after the real inventory and game mode are
        // back.
        if (hasBody) {
            teleportServerPlayer(player, bodyX, bodyY, bodyZ, player.m_146908_(), player.m_146909_());
        }
        // Chooses how the kwami's stored stack gets home. Stack and far: try a recall, and if that
        // fails hand the stack over directly. Stack only: hand it over. Far only: recall. Far
        // means more than 64 squared blocks, so a kwami 10 blocks from the body (100) counts and
        // one 7 blocks away (49) does not.
        boolean hasStoredStack = controlledKwami != null && !getStoredStack(controlledKwami).m_41619_();
        // A realm visitor stays in its realm, as stopRealmControl ensures: it is never recalled.
        boolean farFromBody = controlledKwami != null
                && hasBody
                && !KwamiRealmEvents.isRealmDisplay(controlledKwami)
                && controlledKwami.m_20275_(bodyX, bodyY, bodyZ) > 64.0;
        if (hasStoredStack && farFromBody) {
            if (!sendKwamiBackToPlayer(player, controlledKwami)) {
                deliverStoredStackToPlayer(controlledKwami, player);
            }
        } else if (hasStoredStack) {
            deliverStoredStackToPlayer(controlledKwami, player);
        } else if (farFromBody) {
            sendKwamiBackToPlayer(player, controlledKwami);
        }
        // -1 tells the client that no kwami is being steered.
        KwamiBondNetwork.syncAncientKwamiControl(player, -1);
    }

    /**
     * Places the kwami 0.75 blocks above the player and stops its motion before the shared stop
     * path runs, so it starts from the player's position at the moment of release.
     */
    public static void stopRealmControl(ServerPlayer player) {
        LivingEntity controlledKwami = getControlledKwami(player);
        if (controlledKwami != null) {
            controlledKwami.m_6034_(player.m_20185_(), player.m_20186_() + 0.75, player.m_20189_());
            controlledKwami.m_20256_(Vec3.f_82478_);
            controlledKwami.f_19864_ = true;
        }
        stopControl(player);
    }

    /**
     * Shares stopControl's restore of inventory, game mode and body position. It does not close
     * open kwami menus, hand over the stored stack or recall the kwami, so the kwami keeps its
     * item.
     */
    public static void stopControlForRealmTransfer(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean hasControl = data.m_128403_(PLAYER_CONTROL_KWAMI_KEY);
        boolean hasProxyInventory = data.m_128471_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY);
        if (!hasControl && !hasProxyInventory) {
            return;
        }

        LivingEntity controlledKwami = getControlledKwami(player);
        boolean hasBody = data.m_128441_(PLAYER_BODY_X_KEY) && data.m_128441_(PLAYER_BODY_Y_KEY) && data.m_128441_(PLAYER_BODY_Z_KEY);
        double bodyX = data.m_128459_(PLAYER_BODY_X_KEY);
        double bodyY = data.m_128459_(PLAYER_BODY_Y_KEY);
        double bodyZ = data.m_128459_(PLAYER_BODY_Z_KEY);
        GameType previousGameMode = data.m_128441_(PLAYER_PREVIOUS_GAME_MODE_KEY)
                ? GameType.m_46393_(data.m_128451_(PLAYER_PREVIOUS_GAME_MODE_KEY))
                : player.f_8941_.m_9290_();

        restorePlayerInventoryFromKwamiProxy(player, controlledKwami);

        data.m_128473_(PLAYER_CONTROL_KWAMI_KEY);
        data.m_128473_(PLAYER_BODY_X_KEY);
        data.m_128473_(PLAYER_BODY_Y_KEY);
        data.m_128473_(PLAYER_BODY_Z_KEY);
        data.m_128473_(PLAYER_LAST_SAFE_X_KEY);
        data.m_128473_(PLAYER_LAST_SAFE_Y_KEY);
        data.m_128473_(PLAYER_LAST_SAFE_Z_KEY);
        data.m_128473_(PLAYER_PREVIOUS_GAME_MODE_KEY);

        if (controlledKwami != null) {
            controlledKwami.getPersistentData().m_128473_(KWAMI_CONTROLLED_BY_KEY);
            controlledKwami.m_20256_(Vec3.f_82478_);
            controlledKwami.m_20242_(true);
            controlledKwami.f_19794_ = false;
            controlledKwami.m_20124_(Pose.STANDING);
            if (controlledKwami instanceof Mob mob) {
                mob.m_21557_(false);
                mob.m_21573_().m_26573_();
            }
            setAnimation(controlledKwami, "fly");
            controlledKwami.f_19864_ = true;
        }

        if (player.f_8941_.m_9290_() != previousGameMode) {
            player.m_143403_(previousGameMode);
        }
        if (hasBody) {
            teleportServerPlayer(player, bodyX, bodyY, bodyZ, player.m_146908_(), player.m_146909_());
        }
        KwamiBondNetwork.syncAncientKwamiControl(player, -1);
    }

    /**
     * Only checks for the control UUID on the player's side, without resolving the kwami.
     */
    public static boolean isControllingAny(ServerPlayer player) {
        return player.getPersistentData().m_128403_(PLAYER_CONTROL_KWAMI_KEY);
    }

    /**
     * Any entity that is not a server player never counts as controlling.
     */
    public static boolean isControlling(Entity entity, LivingEntity kwami) {
        if (entity instanceof ServerPlayer player) {
            CompoundTag data = player.getPersistentData();
            return data.m_128403_(PLAYER_CONTROL_KWAMI_KEY)
                    && data.m_128342_(PLAYER_CONTROL_KWAMI_KEY).equals(kwami.m_20148_());
        }
        return false;
    }

    /**
     * Only checks the kwami's side for a controller UUID; it does not confirm that the player
     * still points back.
     */
    public static boolean isControlledKwami(LivingEntity kwami) {
        return kwami.getPersistentData().m_128403_(KWAMI_CONTROLLED_BY_KEY);
    }

    /**
     * Parses the stack from the kwami's compound tag (NBT type 10) on every call, so callers
     * change the kwami's item only through setStoredStack. A missing or non-compound entry reads
     * as the empty stack.
     */
    public static ItemStack getStoredStack(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        if (!data.m_128425_(KWAMI_INVENTORY_KEY, 10)) {
            return ItemStack.f_41583_;
        }
        return ItemStack.m_41712_(data.m_128469_(KWAMI_INVENTORY_KEY));
    }

    /**
     * Keeps three cases. Empty clears the entry. An item that canStoreInKwamiInventory rejects is
     * dropped as a copy and the entry cleared. Anything else is saved as a copy. The held-item
     * display follows the result in each case.
     */
    public static void setStoredStack(LivingEntity kwami, ItemStack stack) {
        CompoundTag data = kwami.getPersistentData();
        if (stack.m_41619_()) {
            data.m_128473_(KWAMI_INVENTORY_KEY);
            updateDisplayedHeldItem(kwami, ItemStack.f_41583_);
        } else if (!canStoreInKwamiInventory(stack)) {
            // Miraculous items cannot be carried by a kwami; drop them instead.
            if (!kwami.m_9236_().m_5776_()) {
                kwami.m_19983_(stack.m_41777_());
            }
            data.m_128473_(KWAMI_INVENTORY_KEY);
            updateDisplayedHeldItem(kwami, ItemStack.f_41583_);
        } else {
            CompoundTag stored = new CompoundTag();
            stack.m_41777_().m_41739_(stored);
            data.m_128365_(KWAMI_INVENTORY_KEY, stored);
            updateDisplayedHeldItem(kwami, stack);
        }
    }

    /**
     * Empty counts as storable; otherwise only stacks that map to no kwami type are allowed.
     */
    public static boolean canStoreInKwamiInventory(ItemStack stack) {
        return stack.m_41619_() || MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(stack) == null;
    }

    /**
     * Clears the kwami's slot before inserting, then gives a copy to the player's current
     * inventory and drops whatever does not fit. Returns false only when nothing was stored.
     * stopControl calls it after the real inventory is restored, so the item lands in the real
     * inventory.
     */
    public static boolean deliverStoredStackToPlayer(LivingEntity kwami, ServerPlayer player) {
        ItemStack stack = getStoredStack(kwami);
        if (stack.m_41619_()) {
            return false;
        }
        setStoredStack(kwami, ItemStack.f_41583_);
        ItemStack remainder = stack.m_41777_();
        player.m_150109_().m_36054_(remainder);
        if (!remainder.m_41619_()) {
            player.m_36176_(remainder.m_41777_(), false);
        }
        player.m_150109_().m_6596_();
        syncInventoryMenus(player);
        return true;
    }

    public static void openInventory(ServerPlayer player) {
        LivingEntity kwami = getControlledKwami(player);
        if (kwami == null) {
            return;
        }
        // The extra buffer carries the kwami's entity id so the client side of the menu can locate
        // the same kwami.
        NetworkHooks.openScreen(player, new SimpleMenuProvider((containerId, inventory, ignored) -> new AncientKwamiInventoryMenu(containerId, inventory, kwami),
                Component.m_237110_("screen.kwami_plus.ancient_inventory.title", kwami.m_5446_())), buffer -> buffer.writeInt(kwami.m_19879_()));
    }

    /**
     * A packet that arrives when no controlled kwami resolves ends control, so stale persistent
     * state is cleared and not left active.
     */
    public static void handleInput(ServerPlayer player, AncientKwamiInputPacket packet) {
        LivingEntity kwami = getControlledKwami(player);
        if (kwami == null) {
            stopControl(player);
            return;
        }

        Vec3 movement = controlMovement(packet);
        // Moves below a squared length of 0.0001 are skipped, but the rotation below is still
        // applied, so looking around works while standing still.
        if (movement.m_82556_() > 0.0001) {
            Vec3 targetPosition = resolveKwamiControlPosition(player.m_9236_(), kwami, kwami.m_20182_(), kwami.m_20182_().m_82549_(movement));
            // Position and rotation come from the collision-checked target; three further position
            // fields are then set to the same coordinates.
            kwami.m_7678_(targetPosition.m_7096_(), targetPosition.m_7098_(), targetPosition.m_7094_(), packet.yaw(), packet.pitch());
            kwami.f_19854_ = targetPosition.m_7096_();
            kwami.f_19855_ = targetPosition.m_7098_();
            kwami.f_19856_ = targetPosition.m_7094_();
        }
        kwami.m_146922_(packet.yaw());
        kwami.m_5618_(packet.yaw());
        kwami.m_5616_(packet.yaw());
        kwami.m_146926_(packet.pitch());
        // Velocity is zeroed and the flags reapplied on every packet, so the kwami never drifts or
        // falls between packets.
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
    }

    /**
     * Casts from the kwami's eyes along its own look, 3 blocks long with a squared limit of 9, and
     * leaves out the controller. Only a living target that passes the check takes 1 damage, from a
     * source attributed to the kwami.
     */
    public static void attackAsKwami(ServerPlayer player) {
        LivingEntity kwami = getControlledKwami(player);
        if (kwami == null) {
            stopControl(player);
            return;
        }

        Vec3 start = kwami.m_146892_();
        Vec3 look = Vec3.m_82498_(kwami.m_146909_(), kwami.m_146908_());
        Entity target = findLookedAtEntity(player, kwami, start, look, KWAMI_REACH, 9.0, false);
        if (target instanceof LivingEntity living && target.m_6084_()) {
            kwami.m_21011_(InteractionHand.MAIN_HAND, true);
            living.m_6469_(kwami.m_269291_().m_269333_(kwami), KWAMI_PUNCH_DAMAGE);
            setAnimation(kwami, "fly");
            kwami.f_19864_ = true;
        }
    }

    /**
     * Tries targets in a fixed order and stops at the first that acts: an entity (handing the
     * stored item to a player, else interacting), a dropped item to pick up, a realm exit at the
     * hit block, a Miracle Box to enter, a container to open, and finally a plain block use.
     */
    public static void useAsKwami(ServerPlayer player) {
        LivingEntity kwami = getControlledKwami(player);
        if (kwami == null) {
            stopControl(player);
            return;
        }

        Vec3 start = kwami.m_146892_();
        Vec3 look = Vec3.m_82498_(kwami.m_146909_(), kwami.m_146908_());
        Vec3 blockEnd = start.m_82549_(look.m_82490_(KWAMI_REACH));
        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(start, blockEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, kwami));
        // Entities and items are only picked if nearer than the block hit. A block 2 blocks away
        // gives 4.0, so an entity at 2.5 blocks (6.25) is ignored; a miss allows the full 9.0.
        double blockDistanceSqr = blockHit.m_6662_() == HitResult.Type.MISS ? KWAMI_REACH * KWAMI_REACH : start.m_82557_(blockHit.m_82450_());
        boolean hasStoredItem = !getStoredStack(kwami).m_41619_();
        // The controller may be picked only while the kwami holds an item, so the controller can
        // receive it.
        Entity entityTarget = findLookedAtEntity(player, kwami, start, look, KWAMI_REACH, blockDistanceSqr, hasStoredItem);
        if (entityTarget != null) {
            if (entityTarget instanceof Player targetPlayer && giveStoredItemToPlayer(player, kwami, targetPlayer)) {
                kwami.m_21011_(InteractionHand.MAIN_HAND, true);
                setAnimation(kwami, "fly");
                kwami.f_19864_ = true;
                return;
            }
            // The interaction is made as the player, not the kwami; the arm only swings when the
            // result counts as consumed.
            InteractionResult result = entityTarget.m_6096_(player, InteractionHand.MAIN_HAND);
            if (result.m_19077_()) {
                kwami.m_21011_(InteractionHand.MAIN_HAND, true);
            }
            return;
        }

        ItemEntity itemTarget = findLookedAtItem(player, kwami, start, look, KWAMI_REACH, blockDistanceSqr);
        if (itemTarget != null && pickUpItemAsKwami(player, kwami, itemTarget)) {
            kwami.m_21011_(InteractionHand.MAIN_HAND, true);
            setAnimation(kwami, "fly");
            kwami.f_19864_ = true;
            return;
        }

        if (blockHit.m_6662_() == HitResult.Type.MISS) {
            return;
        }

        if (KwamiRealmEvents.tryReturnFromRealm(player, blockHit.m_82425_())) {
            kwami.m_21011_(InteractionHand.MAIN_HAND, true);
            return;
        }

        BlockState state = player.m_9236_().m_8055_(blockHit.m_82425_());
        if (MiracleBoxKwamiEvents.isMiracleBoxBlock(state)) {
            kwami.m_21011_(InteractionHand.MAIN_HAND, true);
            KwamiRealmEvents.enterFromAncientControl(player, blockHit.m_82425_());
            return;
        }
        // A chest yields its container through ChestBlock, which can join double chests. Otherwise
        // any block entity that implements Container is used.
        Container container = null;
        if (state.m_60734_() instanceof ChestBlock chestBlock) {
            container = ChestBlock.m_51511_(chestBlock, state, player.m_9236_(), blockHit.m_82425_(), true);
        }
        if (container == null && player.m_9236_().m_7702_(blockHit.m_82425_()) instanceof Container blockContainer) {
            container = blockContainer;
        }
        if (container != null) {
            openContainer(player, kwami, container);
            kwami.m_21011_(InteractionHand.MAIN_HAND, true);
            return;
        }

        // Fallback: the block is used as the player with the kwami's ray hit, so the block reacts
        // to where the kwami is looking.
        InteractionResult result = state.m_60664_(player.m_9236_(), player, InteractionHand.MAIN_HAND, blockHit);
        if (result.m_19077_()) {
            kwami.m_21011_(InteractionHand.MAIN_HAND, true);
        }
    }

    /**
     * Opens the kwami's view of a container; the buffer sends the kwami id and the container size
     * so the client can build a matching menu.
     */
    private static void openContainer(ServerPlayer player, LivingEntity kwami, Container container) {
        NetworkHooks.openScreen(player, new SimpleMenuProvider((containerId, inventory, ignored) -> new AncientKwamiContainerMenu(
                containerId, inventory, kwami, container), Component.m_237110_("screen.kwami_plus.ancient_container.title", kwami.m_5446_())),
                buffer -> {
                    buffer.writeInt(kwami.m_19879_());
                    buffer.m_130130_(container.m_6643_());
                });
    }

    /**
     * Hands the whole stored stack to a player and returns false only when the kwami holds
     * nothing. When the target is the controller with a proxy active, the item goes into the saved
     * real inventory, since the visible one is the proxy. Anything that does not fit is dropped by
     * the receiving player.
     */
    private static boolean giveStoredItemToPlayer(ServerPlayer controller, LivingEntity kwami, Player player) {
        ItemStack stack = getStoredStack(kwami);
        if (stack.m_41619_()) {
            return false;
        }
        ItemStack remainder = stack.m_41777_();
        // The controller's real inventory is stashed while the proxy is active, so add to the saved copy.
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.m_20148_().equals(controller.m_20148_())
                && controller.getPersistentData().m_128471_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY)) {
            remainder = addToSavedPlayerInventory(controller, remainder);
        } else {
            player.m_150109_().m_36054_(remainder);
        }
        if (!remainder.m_41619_()) {
            player.m_36176_(remainder.m_41777_(), false);
        }
        // The kwami's slot is cleared after the hand-over, and the proxy is rewritten so slot 0
        // shows the now empty slot.
        setStoredStack(kwami, ItemStack.f_41583_);
        syncProxyInventoryFromKwami(controller, kwami);
        player.m_150109_().m_6596_();
        if (player instanceof ServerPlayer serverPlayer) {
            syncInventoryMenus(serverPlayer);
        }
        return true;
    }

    /**
     * Loads the saved list (NBT type 9) into a separate Inventory, adds the stack there, and
     * writes the list back. Returns what did not fit; with no saved list the stack comes back
     * unchanged.
     */
    private static ItemStack addToSavedPlayerInventory(ServerPlayer player, ItemStack stack) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_(PLAYER_REAL_INVENTORY_KEY, 9)) {
            return stack;
        }
        Inventory savedInventory = new Inventory(player);
        savedInventory.m_36035_(data.m_128437_(PLAYER_REAL_INVENTORY_KEY, 10));
        ItemStack remainder = stack.m_41777_();
        savedInventory.m_36054_(remainder);
        ListTag list = new ListTag();
        savedInventory.m_36026_(list);
        data.m_128365_(PLAYER_REAL_INVENTORY_KEY, list);
        return remainder;
    }

    /**
     * Picks up into the kwami's one slot. The item must be alive, storable, and either the slot is
     * empty or it holds a matching stack. Example: stored 60 of max 64 with 10 on the ground moves
     * min(4, 10) = 4 and leaves 6 on the ground. An empty slot takes up to the ground stack's own
     * maximum.
     */
    private static boolean pickUpItemAsKwami(ServerPlayer player, LivingEntity kwami, ItemEntity itemEntity) {
        if (!itemEntity.m_6084_() || itemEntity.m_32055_().m_41619_()) {
            return false;
        }
        ItemStack groundStack = itemEntity.m_32055_();
        if (!canStoreInKwamiInventory(groundStack)) {
            return false;
        }
        ItemStack storedStack = getStoredStack(kwami);
        if (!storedStack.m_41619_() && !ItemStack.m_150942_(storedStack, groundStack)) {
            return false;
        }
        int transferAmount;
        if (storedStack.m_41619_()) {
            transferAmount = Math.min(groundStack.m_41741_(), groundStack.m_41613_());
        } else {
            transferAmount = Math.min(storedStack.m_41741_() - storedStack.m_41613_(), groundStack.m_41613_());
        }
        // A full stored stack gives a transfer of zero, which refuses the pickup and leaves the
        // ground item untouched.
        if (transferAmount <= 0) {
            return false;
        }

        ItemStack newStored = storedStack.m_41619_() ? groundStack.m_41777_() : storedStack.m_41777_();
        newStored.m_41764_(storedStack.m_41619_() ? transferAmount : storedStack.m_41613_() + transferAmount);
        groundStack.m_41774_(transferAmount);
        // The ground entity is removed only when emptied; otherwise it is given the reduced stack.
        if (groundStack.m_41619_()) {
            itemEntity.m_146870_();
        } else {
            itemEntity.m_32045_(groundStack);
        }
        setStoredStack(kwami, newStored);
        // Keeps proxy slot 0 in step with the kwami's new stack.
        syncProxyInventoryFromKwami(player, kwami);
        kwami.m_9236_().m_5594_(null, kwami.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.55f, 1.25f);
        return true;
    }

    /**
     * Runs at highest priority so lower-priority death listeners see the real inventory and not
     * the proxy.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restorePlayerBeforeDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && hasControlOrProxyInventory(player)) {
            stopControl(player);
        }
    }

    /**
     * Persistent data survives an unclean exit, so a player who logs in still marked as
     * controlling or with a proxy inventory is restored at once.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restorePlayerAfterUncleanExit(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && hasControlOrProxyInventory(player)) {
            stopControl(player);
        }
    }

    /**
     * Restores the player before logout, so the player is saved with the real inventory and at the
     * body position.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restorePlayerBeforeLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && hasControlOrProxyInventory(player)) {
            stopControl(player);
        }
    }

    /**
     * Acts once per server tick, at the end phase, and only for server players.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void keepControlledKwamiStable(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Runs before the control check, because a pending record is left behind only after
        // control has ended.
        reconcilePendingProxyStack(player);
        if (!isControllingAny(player)) {
            return;
        }
        LivingEntity kwami = getControlledKwami(player);
        if (kwami == null || !kwami.m_6084_()) {
            stopControl(player);
            return;
        }
        // Ends control with a message when the kwami is beyond CONTROL_DISTANCE of the saved body.
        if (!withinControlDistance(player, kwami)) {
            stopControl(player);
            player.m_213846_(Component.m_237115_("message.kwami_plus.ancient.too_far"));
            return;
        }
        // Resends the controlled entity id every 20 player ticks, once a second, so the client
        // recovers a missed update.
        if (player.f_19797_ % 20 == 0) {
            KwamiBondNetwork.syncAncientKwamiControl(player, kwami.m_19879_());
        }
        // Holds the body in place, then reapplies the kwami's flags in case other code changed
        // them during the tick.
        keepPlayerBodyAnchored(player);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
        kwami.m_20242_(true);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.f_19794_ = true;
        setAnimation(kwami, "fly");
        kwami.f_19789_ = 0.0f;
        // Runs every tick, so the held item follows stored-stack changes and the periodic network
        // refresh in updateDisplayedHeldItem is reached.
        updateDisplayedHeldItem(kwami, getStoredStack(kwami));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelPlayerBlockUseWhileControlling(PlayerInteractEvent.RightClickBlock event) {
        // While controlling, the player's own right-clicks on blocks are cancelled with a fail
        // result, so only useAsKwami acts on blocks.
        if (event.getEntity() instanceof ServerPlayer player && isControllingAny(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelPlayerPickupWhileControlling(EntityItemPickupEvent event) {
        // Keeps the player's body from picking items into the proxy inventory.
        if (event.getEntity() instanceof ServerPlayer player && isControllingAny(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cancelPlayerDropWhileControlling(ItemTossEvent event) {
        // A toss from the proxy is cancelled, and the proxy is rewritten from the kwami's stored
        // stack so it mirrors the kwami again.
        if (event.getPlayer() instanceof ServerPlayer player && isControllingAny(player)) {
            event.setCanceled(true);
            LivingEntity kwami = getControlledKwami(player);
            if (kwami != null) {
                syncProxyInventoryFromKwami(player, kwami);
            }
        }
    }

    private static boolean hasControlOrProxyInventory(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        return data.m_128403_(PLAYER_CONTROL_KWAMI_KEY) || data.m_128471_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY);
    }

    /**
     * If a proxy is already active, the proxy contents are folded into the kwami and nothing is
     * saved again, because saving now would overwrite the stored real inventory with the proxy.
     * Otherwise the real inventory and selected slot are saved and the flag set before
     * syncProxyInventoryFromKwami, which does nothing without the flag.
     */
    private static void stashPlayerInventoryForKwami(ServerPlayer player, LivingEntity kwami) {
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY)) {
            syncProxyInventoryToKwami(player, kwami);
            return;
        }
        Inventory inventory = player.m_150109_();
        ListTag list = new ListTag();
        inventory.m_36026_(list);
        data.m_128365_(PLAYER_REAL_INVENTORY_KEY, list);
        data.m_128405_(PLAYER_REAL_SELECTED_SLOT_KEY, inventory.f_35977_);
        data.m_128379_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY, true);
        inventory.m_6211_();
        inventory.f_35977_ = KWAMI_PROXY_SLOT;
        syncProxyInventoryFromKwami(player, kwami);
    }

    /**
     * Reverses stashPlayerInventoryForKwami. With the kwami inventory menu open, the menu has
     * already changed the kwami, so the proxy is rewritten from the kwami; otherwise changes made
     * in the proxy are folded into the kwami. An unresolved kwami leaves its proxy stack recorded
     * as pending.
     */
    private static void restorePlayerInventoryFromKwamiProxy(ServerPlayer player, LivingEntity kwami) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY)) {
            return;
        }
        if (kwami != null) {
            if (player.f_36096_ instanceof AncientKwamiInventoryMenu) {
                syncProxyInventoryFromKwami(player, kwami);
            } else {
                syncProxyInventoryToKwami(player, kwami);
            }
        } else {
            preserveUnresolvedProxyStack(player);
        }
        Inventory inventory = player.m_150109_();
        inventory.m_6211_();
        // If the saved list is missing the inventory stays empty; the selected slot reads as 0
        // when absent and is clamped between 0 and one less than the hotbar size.
        if (data.m_128425_(PLAYER_REAL_INVENTORY_KEY, 9)) {
            inventory.m_36035_(data.m_128437_(PLAYER_REAL_INVENTORY_KEY, 10));
        }
        inventory.f_35977_ = Mth.m_14045_(data.m_128451_(PLAYER_REAL_SELECTED_SLOT_KEY), 0, Inventory.m_36059_() - 1);
        data.m_128473_(PLAYER_REAL_INVENTORY_KEY);
        data.m_128473_(PLAYER_REAL_SELECTED_SLOT_KEY);
        data.m_128473_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY);
        syncInventoryMenus(player);
    }

    // Folds everything in the proxy inventory into the single kwami slot; what doesn't fit is dropped.
    private static void syncProxyInventoryToKwami(ServerPlayer player, LivingEntity kwami) {
        if (!player.getPersistentData().m_128471_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY)) {
            return;
        }
        Inventory inventory = player.m_150109_();
        // Starts from a copy of slot 0. Example: slot 0 has 40 of an item and slot 5 has 30 of the
        // same item; the transfer is min(24, 30) = 24, slot 0 reaches 64 and the 6 left in slot 5
        // are dropped. A slot with a different item is dropped whole.
        ItemStack mirrored = inventory.m_8020_(KWAMI_PROXY_SLOT).m_41777_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (slot == KWAMI_PROXY_SLOT) {
                continue;
            }
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            if (mirrored.m_41619_()) {
                // With slot 0 empty, the first non-empty slot becomes the kwami's stack and is
                // emptied, so it is neither dropped nor cleared twice.
                mirrored = stack.m_41777_();
                stack.m_41764_(0);
            } else if (ItemStack.m_150942_(mirrored, stack)) {
                int transfer = Math.min(mirrored.m_41741_() - mirrored.m_41613_(), stack.m_41613_());
                if (transfer > 0) {
                    mirrored.m_41769_(transfer);
                    stack.m_41774_(transfer);
                }
            }
            if (!stack.m_41619_()) {
                player.m_36176_(stack.m_41777_(), false);
            }
            inventory.m_6836_(slot, ItemStack.f_41583_);
        }
        inventory.m_6836_(KWAMI_PROXY_SLOT, mirrored);
        inventory.f_35977_ = KWAMI_PROXY_SLOT;
        // setStoredStack decides the outcome: a Miraculous that reached the proxy is dropped, not
        // stored.
        setStoredStack(kwami, mirrored);
        syncInventoryMenus(player);
    }

    /**
     * Wipes every proxy slot and puts a copy of the kwami's stored stack in slot 0, so the proxy
     * always shows exactly the kwami's item.
     */
    static void syncProxyInventoryFromKwami(ServerPlayer player, LivingEntity kwami) {
        if (!player.getPersistentData().m_128471_(PLAYER_PROXY_INVENTORY_ACTIVE_KEY)) {
            return;
        }
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            inventory.m_6836_(slot, slot == KWAMI_PROXY_SLOT ? getStoredStack(kwami).m_41777_() : ItemStack.f_41583_);
        }
        inventory.f_35977_ = KWAMI_PROXY_SLOT;
        syncInventoryMenus(player);
    }

    /**
     * Records the proxy stack and the kwami UUID. It runs inside
     * restorePlayerInventoryFromKwamiProxy, before stopControl removes the control UUID, which is
     * why that UUID is still readable here. An empty proxy or missing control UUID records
     * nothing.
     */
    private static void preserveUnresolvedProxyStack(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        ItemStack mirrored = player.m_150109_().m_8020_(KWAMI_PROXY_SLOT);
        if (mirrored.m_41619_() || !data.m_128403_(PLAYER_CONTROL_KWAMI_KEY)) {
            return;
        }
        data.m_128365_(PLAYER_PENDING_PROXY_STACK_KEY, mirrored.m_41739_(new CompoundTag()));
        data.m_128362_(PLAYER_PENDING_PROXY_KWAMI_KEY, data.m_128342_(PLAYER_CONTROL_KWAMI_KEY));
    }

    /**
     * Retries a pending record once the kwami is loaded in any level. The kwami is looked up
     * without the controller back-reference check, since control has already ended. The intended
     * stack is only placed when the kwami's slot is empty.
     */
    private static void reconcilePendingProxyStack(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_(PLAYER_PENDING_PROXY_STACK_KEY, 10)
                || !data.m_128403_(PLAYER_PENDING_PROXY_KWAMI_KEY)
                || player.m_20194_() == null) {
            return;
        }
        LivingEntity kwami = findLoadedControlledKwami(player, data.m_128342_(PLAYER_PENDING_PROXY_KWAMI_KEY), false);
        if (kwami == null) {
            return;
        }
        ItemStack intended = ItemStack.m_41712_(data.m_128469_(PLAYER_PENDING_PROXY_STACK_KEY));
        ItemStack stored = getStoredStack(kwami);
        if (stored.m_41619_() && !intended.m_41619_()) {
            setStoredStack(kwami, intended);
            stored = getStoredStack(kwami);
            // A Miraculous is dropped once by setStoredStack, so the record is done with.
            if (!canStoreInKwamiInventory(intended)) {
                data.m_128473_(PLAYER_PENDING_PROXY_STACK_KEY);
                data.m_128473_(PLAYER_PENDING_PROXY_KWAMI_KEY);
                return;
            }
        }
        // The pending record is cleared only once the kwami holds exactly the intended stack. If
        // the stacks differ, for example because the kwami already holds another item, the record
        // stays and is checked again next tick.
        if ((intended.m_41619_() && stored.m_41619_())
                || intended.m_41613_() == stored.m_41613_() && ItemStack.m_150942_(intended, stored)) {
            data.m_128473_(PLAYER_PENDING_PROXY_STACK_KEY);
            data.m_128473_(PLAYER_PENDING_PROXY_KWAMI_KEY);
        }
    }

    /**
     * Marks the inventory changed and pushes both the player's inventory menu and the open menu to
     * the client, so proxy rewrites show up at once.
     */
    private static void syncInventoryMenus(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }

    /**
     * Shows one item of the stored stack in the kwami's main hand. The hand is only set when it
     * differs by item, tags or count. The client is sent the item on a change and every 40 ticks
     * of the kwami's tick count, so a missed update is repaired.
     */
    private static void updateDisplayedHeldItem(LivingEntity kwami, ItemStack storedStack) {
        ItemStack desired = storedStack.m_41777_();
        if (!desired.m_41619_()) {
            desired.m_41764_(1);
        }
        boolean changed = !sameDisplayStack(kwami.m_21205_(), desired);
        if (changed) {
            kwami.m_21008_(InteractionHand.MAIN_HAND, desired);
            kwami.f_19864_ = true;
        }
        if (changed || kwami.f_19797_ % 40 == 0) {
            KwamiBondNetwork.syncKwamiHeldItem(kwami, desired);
        }
    }

    /**
     * Equal only when counts match and the two-stack comparison used elsewhere in this class also
     * holds.
     */
    private static boolean sameDisplayStack(ItemStack first, ItemStack second) {
        return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
    }

    /**
     * Returns a kwami only when both sides agree: the player's control UUID names it and its
     * controller UUID names the player. Either side alone resolves to null.
     */
    private static LivingEntity getControlledKwami(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128403_(PLAYER_CONTROL_KWAMI_KEY)) {
            return null;
        }
        LivingEntity kwami = findLoadedControlledKwami(player, data.m_128342_(PLAYER_CONTROL_KWAMI_KEY), true);
        if (kwami == null) {
            return null;
        }
        if (!kwami.getPersistentData().m_128403_(KWAMI_CONTROLLED_BY_KEY)
                || !kwami.getPersistentData().m_128342_(KWAMI_CONTROLLED_BY_KEY).equals(player.m_20148_())) {
            return null;
        }
        return kwami;
    }

    /**
     * Searches every level of the player's server for the UUID, accepting only entities of
     * supported kwami types. With requireLiveController it also needs the kwami's controller UUID
     * to equal the player's. Returns null without a server.
     */
    private static LivingEntity findLoadedControlledKwami(ServerPlayer player, UUID kwamiId, boolean requireLiveController) {
        if (player.m_20194_() == null) {
            return null;
        }
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            Entity entity = level.m_8791_(kwamiId);
            if (entity instanceof LivingEntity living && BeldeBexTags.isSupportedKwami(living.m_6095_())) {
                if (!requireLiveController) {
                    return living;
                }
                CompoundTag kwamiData = living.getPersistentData();
                if (kwamiData.m_128403_(KWAMI_CONTROLLED_BY_KEY)
                        && kwamiData.m_128342_(KWAMI_CONTROLLED_BY_KEY).equals(player.m_20148_())) {
                    return living;
                }
            }
        }
        return null;
    }

    /**
     * A kwami with no controller, or one controlled by this same player, does not count as taken.
     */
    private static boolean isControlledByAnotherPlayer(LivingEntity kwami, ServerPlayer player) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128403_(KWAMI_CONTROLLED_BY_KEY)
                && !data.m_128342_(KWAMI_CONTROLLED_BY_KEY).equals(player.m_20148_());
    }

    /**
     * The perch removal is sent to clients before the keys are removed, because it reads the perch
     * owner and slot from those keys.
     */
    private static void clearStateThatWouldFightControl(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        if (data.m_128403_(PERCH_OWNER_KEY)) {
            KwamiBondNetwork.syncPerch(kwami, data.m_128342_(PERCH_OWNER_KEY), data.m_128451_(PERCH_SLOT_KEY), false);
        }
        data.m_128473_(FROZEN_KEY);
        data.m_128473_(FROZEN_GROUNDED_KEY);
        data.m_128473_(PERCH_OWNER_KEY);
        data.m_128473_(PERCH_SLOT_KEY);
    }

    /**
     * Returns false when the entity type has no registry id or the recall is refused, which lets
     * stopControl fall back to handing over the stored stack.
     */
    private static boolean sendKwamiBackToPlayer(ServerPlayer player, LivingEntity kwami) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
        if (type == null || !MiracleBoxKwamiEvents.recallKwamiToPlayer(kwami, player, type)) {
            return false;
        }
        player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.recall_started"));
        return true;
    }

    /**
     * Inside the kwami realm dimension the distance is never checked, and without a complete saved
     * body it always passes; otherwise the kwami must be within 128 blocks (16384 squared) of the
     * body.
     */
    private static boolean withinControlDistance(ServerPlayer player, LivingEntity kwami) {
        if (player.m_9236_() instanceof ServerLevel level && level.m_46472_().equals(KwamiRealmEvents.KWAMI_REALM)) {
            return true;
        }
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(PLAYER_BODY_X_KEY) || !data.m_128441_(PLAYER_BODY_Y_KEY) || !data.m_128441_(PLAYER_BODY_Z_KEY)) {
            return true;
        }
        double x = data.m_128459_(PLAYER_BODY_X_KEY);
        double y = data.m_128459_(PLAYER_BODY_Y_KEY);
        double z = data.m_128459_(PLAYER_BODY_Z_KEY);
        return kwami.m_20275_(x, y, z) <= CONTROL_DISTANCE * CONTROL_DISTANCE;
    }

    /**
     * Teleports the player back if it drifted more than 1.0E-4 squared blocks (0.01 blocks), then
     * zeroes its velocity and resets the same field the tick handler zeroes on the kwami.
     */
    private static void keepPlayerBodyAnchored(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(PLAYER_BODY_X_KEY) || !data.m_128441_(PLAYER_BODY_Y_KEY) || !data.m_128441_(PLAYER_BODY_Z_KEY)) {
            return;
        }
        double x = data.m_128459_(PLAYER_BODY_X_KEY);
        double y = data.m_128459_(PLAYER_BODY_Y_KEY);
        double z = data.m_128459_(PLAYER_BODY_Z_KEY);
        if (player.m_20275_(x, y, z) > 1.0E-4) {
            teleportServerPlayer(player, x, y, z, player.m_146908_(), player.m_146909_());
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0f;
    }

    private static Vec3 spectatorPositionForKwami(ServerPlayer player, LivingEntity kwami) {
        return kwami.m_20182_().m_82492_(0.0, kwamiYOffsetFromSpectator(player, kwami), 0.0);
    }

    private static Vec3 kwamiTargetPosition(ServerPlayer player, LivingEntity kwami, Vec3 spectatorPosition) {
        Vec3 look = player.m_20154_();
        Vec3 behind = new Vec3(-look.m_7096_(), 0.0, -look.m_7094_());
        if (behind.m_82556_() < 1.0E-4) {
            behind = Vec3.m_82498_(0.0f, player.m_146908_()).m_82490_(-1.0);
        }
        behind = behind.m_82541_().m_82490_(CONTROLLED_KWAMI_BACK_OFFSET);
        return spectatorPosition.m_82520_(behind.m_7096_(), kwamiYOffsetFromSpectator(player, kwami), behind.m_7094_());
    }

    private static double kwamiYOffsetFromSpectator(ServerPlayer player, LivingEntity kwami) {
        return Math.max(0.35, player.m_20192_() - kwami.m_20206_() * 0.5);
    }

    private static Vec3 lastSafeSpectatorPosition(CompoundTag data, Vec3 fallback) {
        if (data.m_128441_(PLAYER_LAST_SAFE_X_KEY)
                && data.m_128441_(PLAYER_LAST_SAFE_Y_KEY)
                && data.m_128441_(PLAYER_LAST_SAFE_Z_KEY)) {
            return new Vec3(data.m_128459_(PLAYER_LAST_SAFE_X_KEY), data.m_128459_(PLAYER_LAST_SAFE_Y_KEY), data.m_128459_(PLAYER_LAST_SAFE_Z_KEY));
        }
        return fallback;
    }

    private static Vec3 resolveControlPosition(ServerPlayer player, LivingEntity kwami, Vec3 start, Vec3 desired) {
        Vec3 delta = desired.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 1.0E-4) {
            return canControlPositionOccupy(player, kwami, desired) ? desired : start;
        }

        Vec3 direction = delta.m_82490_(1.0 / length);
        double travelLimit = Math.min(length, MAX_CONTROL_TRAVEL_PER_TICK);
        int steps = Math.max(1, Mth.m_14165_(travelLimit / CONTROL_COLLISION_STEP));
        Vec3 lastSafe = start;
        for (int i = 1; i <= steps; i++) {
            double travel = Math.min(travelLimit, i * CONTROL_COLLISION_STEP);
            Vec3 candidate = start.m_82549_(direction.m_82490_(travel));
            if (!canControlPositionOccupy(player, kwami, candidate)) {
                return lastSafe;
            }
            lastSafe = candidate;
        }
        return travelLimit >= length ? desired : lastSafe;
    }

    private static boolean canControlPositionOccupy(ServerPlayer player, LivingEntity kwami, Vec3 spectatorPosition) {
        Vec3 candidate = kwamiTargetPosition(player, kwami, spectatorPosition);
        return canControlOccupy(player.m_9236_(), controlCollisionBox(kwami, candidate));
    }

    // A small box centred on the kwami's mid-height, so it can slip through tight gaps.
    private static AABB controlCollisionBox(LivingEntity kwami, Vec3 position) {
        double width = Math.min(CONTROL_COLLISION_SIZE, kwami.m_20205_());
        double height = Math.min(CONTROL_COLLISION_SIZE, kwami.m_20206_());
        double minX = position.m_7096_() - width * 0.5;
        double maxX = position.m_7096_() + width * 0.5;
        double minY = position.m_7098_() + kwami.m_20206_() * 0.5 - height * 0.5;
        double maxY = position.m_7098_() + kwami.m_20206_() * 0.5 + height * 0.5;
        double minZ = position.m_7094_() - width * 0.5;
        double maxZ = position.m_7094_() + width * 0.5;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Visits every block cell the box touches, using the floors of its bounds, and skips cells
     * with an empty collision shape. For each other cell the box is shifted into that block's
     * local coordinates and tested against its shape. Blocks in either of the two block tags
     * checked here never block movement.
     */
    private static boolean canControlOccupy(Level level, AABB nextBox) {
        int minX = Mth.m_14107_(nextBox.f_82288_);
        int minY = Mth.m_14107_(nextBox.f_82289_);
        int minZ = Mth.m_14107_(nextBox.f_82290_);
        int maxX = Mth.m_14107_(nextBox.f_82291_);
        int maxY = Mth.m_14107_(nextBox.f_82292_);
        int maxZ = Mth.m_14107_(nextBox.f_82293_);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.m_122178_(x, y, z);
                    BlockState blockState = level.m_8055_(cursor);
                    VoxelShape collisionShape = blockState.m_60812_(level, cursor);
                    if (collisionShape.m_83281_()) {
                        continue;
                    }
                    VoxelShape kwamiShape = Shapes.m_83064_(nextBox.m_82386_(-x, -y, -z));
                    if (Shapes.m_83157_(collisionShape, kwamiShape, BooleanOp.f_82689_)
                            && !blockState.m_204336_(BlockTags.f_13103_)
                            && !blockState.m_204336_(BlockTags.f_13036_)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Inputs are clamped to -1..1 and pitch to ±89 degrees. Forward follows the full look
     * direction, including up and down, while strafe uses a flat vector 90 degrees from the yaw
     * and vertical is added straight up. The sum is normalised, so forward plus strafe on flat
     * ground moves 0.38 in total (about 0.27 on each axis), not 0.38 on each.
     */
    private static Vec3 controlMovement(AncientKwamiInputPacket packet) {
        float yaw = packet.yaw();
        float pitch = Mth.m_14036_(packet.pitch(), -89.0f, 89.0f);
        float forward = Mth.m_14036_(packet.forward(), -1.0f, 1.0f);
        float strafe = Mth.m_14036_(packet.strafe(), -1.0f, 1.0f);
        float vertical = Mth.m_14036_(packet.vertical(), -1.0f, 1.0f);
        Vec3 look = Vec3.m_82498_(pitch, yaw);
        Vec3 sideways = Vec3.m_82498_(0.0f, yaw - 90.0f);
        Vec3 movement = look.m_82490_(forward).m_82549_(sideways.m_82490_(strafe)).m_82520_(0.0, vertical, 0.0);
        if (movement.m_82556_() < 1.0E-4) {
            return Vec3.f_82478_;
        }
        double speed = packet.sprinting() ? CONTROL_SPRINT_SPEED : CONTROL_MOVE_SPEED;
        return movement.m_82541_().m_82490_(speed);
    }

    /**
     * Walks from start toward desired in 0.35-block steps and returns the last point whose box was
     * free; a block at the first step returns start. Example: a 0.58 move takes ceil(0.58 / 0.35)
     * = 2 checks, at 0.35 and 0.58, and returns desired if both are free. A 10-block request is
     * capped at 4, so the result stops at the 4-block point.
     */
    private static Vec3 resolveKwamiControlPosition(Level level, LivingEntity kwami, Vec3 start, Vec3 desired) {
        Vec3 delta = desired.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 1.0E-4) {
            return start;
        }
        Vec3 direction = delta.m_82490_(1.0 / length);
        double travelLimit = Math.min(length, MAX_CONTROL_TRAVEL_PER_TICK);
        int steps = Math.max(1, Mth.m_14165_(travelLimit / CONTROL_COLLISION_STEP));
        Vec3 lastSafe = start;
        for (int i = 1; i <= steps; i++) {
            double travel = Math.min(travelLimit, i * CONTROL_COLLISION_STEP);
            Vec3 candidate = start.m_82549_(direction.m_82490_(travel));
            if (!canControlOccupy(level, controlCollisionBox(kwami, candidate))) {
                return lastSafe;
            }
            lastSafe = candidate;
        }
        return travelLimit >= length ? desired : lastSafe;
    }

    /**
     * Moves the player through its network connection, so the client is told of the new position
     * and rotation.
     */
    private static void teleportServerPlayer(ServerPlayer player, double x, double y, double z, float yaw, float pitch) {
        player.f_8906_.m_9774_(x, y, z, yaw, pitch);
    }

    /**
     * The search box is the kwami's box stretched along the ray and grown by 1. Each candidate's
     * box is grown by its pick radius plus 0.2. A start inside a box counts as distance 0. The
     * nearest hit strictly under maxDistanceSqr wins, and on a tie the candidate met first stays.
     */
    private static Entity findLookedAtEntity(ServerPlayer player, LivingEntity kwami, Vec3 start, Vec3 look, double reach, double maxDistanceSqr, boolean allowControlPlayer) {
        Vec3 direction = look.m_82556_() < 1.0E-4 ? Vec3.m_82498_(kwami.m_146909_(), kwami.m_146908_()) : look.m_82541_();
        Vec3 end = start.m_82549_(direction.m_82490_(reach));
        AABB search = kwami.m_20191_().m_82369_(direction.m_82490_(reach)).m_82400_(1.0);
        Entity closest = null;
        double closestDistanceSqr = maxDistanceSqr;
        for (Entity candidate : player.m_9236_().m_6249_(kwami, search, entity -> {
            return (allowControlPlayer || entity != player) && entity != kwami && entity.m_6084_() && entity.m_6087_();
        })) {
            AABB candidateBox = candidate.m_20191_().m_82400_(candidate.m_6143_() + 0.2);
            double distanceSqr;
            Optional<Vec3> hit = candidateBox.m_82371_(start, end);
            if (candidateBox.m_82390_(start)) {
                distanceSqr = 0.0;
            } else if (hit.isPresent()) {
                distanceSqr = start.m_82557_(hit.get());
            } else {
                continue;
            }
            if (distanceSqr < closestDistanceSqr) {
                closestDistanceSqr = distanceSqr;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Same ray pick as findLookedAtEntity, limited to live, non-empty dropped items, with a search
     * box grown by 0.75 and item boxes grown by 0.35.
     */
    private static ItemEntity findLookedAtItem(ServerPlayer player, LivingEntity kwami, Vec3 start, Vec3 look, double reach, double maxDistanceSqr) {
        Vec3 direction = look.m_82556_() < 1.0E-4 ? Vec3.m_82498_(kwami.m_146909_(), kwami.m_146908_()) : look.m_82541_();
        Vec3 end = start.m_82549_(direction.m_82490_(reach));
        AABB search = kwami.m_20191_().m_82369_(direction.m_82490_(reach)).m_82400_(0.75);
        ItemEntity closest = null;
        double closestDistanceSqr = maxDistanceSqr;
        for (ItemEntity candidate : player.m_9236_().m_6443_(ItemEntity.class, search, item -> {
            return item.m_6084_() && !item.m_32055_().m_41619_();
        })) {
            AABB candidateBox = candidate.m_20191_().m_82400_(0.35);
            double distanceSqr;
            Optional<Vec3> hit = candidateBox.m_82371_(start, end);
            if (candidateBox.m_82390_(start)) {
                distanceSqr = 0.0;
            } else if (hit.isPresent()) {
                distanceSqr = start.m_82557_(hit.get());
            } else {
                continue;
            }
            if (distanceSqr < closestDistanceSqr) {
                closestDistanceSqr = distanceSqr;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Passes the animation name on to KwamiAnimations.set.
     */
    private static void setAnimation(LivingEntity kwami, String animation) {
        KwamiAnimations.set(kwami, animation);
    }
}
