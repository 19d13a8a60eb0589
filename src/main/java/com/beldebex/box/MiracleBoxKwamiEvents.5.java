package com.beldebex.box;

import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    private record HeldMiraculous(InteractionHand hand, ItemStack stack, KwamiMapping mapping) {
    }

    private record EquippedMiraculous(ItemStack stack, KwamiMapping mapping) {
    }

    public static void recoverHeldMiraculousAsActive(ServerPlayer player) {
        if (isPlayerTransformed(player)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.hidden_recovery.transformed"));
            return;
        }

        HeldMiraculous held = findHeldMiraculous(player);
        EquippedMiraculous equipped = held == null ? findEquippedMiraculousForRecovery(player) : null;
        if (held == null && equipped == null) {
            return;
        }

        KwamiMapping mapping = held != null ? held.mapping() : equipped.mapping();
        ItemStack source = held != null ? held.stack() : equipped.stack();
        CompoundTag sourceTag = ensureMiraculousIdentity(source);
        UUID miraculousId = sourceTag.m_128342_("BeldeBexMiraculousId");
        LivingEntity existingKwami = findLiveKwamiForMiraculous(player, mapping, miraculousId, sourceTag);
        if (existingKwami != null) {
            restoreBondSnapshot(player, existingKwami, mapping, sourceTag);
            setVanillaKwamiOwner(existingKwami, player);
            // Marks the entity's motion as changed so the restored state is sent to clients at
            // once.
            existingKwami.f_19864_ = true;
            player.f_36096_.m_38946_();
            player.m_213846_(Component.m_237115_("message.kwami_plus.hidden_recovery.kwami_detected"));
            return;
        }

        // An already-active stack with no live kwami needs no conversion; only the equipped flags
        // are cleared so they stop pointing at a missing curio.
        if (mapping.matchesActive(source)) {
            clearEquippedMiraculousVariables(player, mapping.kwamiType());
            player.m_213846_(Component.m_237115_("message.kwami_plus.hidden_recovery.already_active"));
            return;
        }

        // The active stack is built before the source is consumed, so it still carries the
        // source's tag and identity.
        ItemStack active = mapping.activeBoxStack(source);
        // The snapshot is written into the new stack and then read back, so the player's bond
        // state and the stack agree before any ownership check.
        writeBondSnapshot(active.m_41784_(), player, mapping);
        restoreBondSnapshot(player, null, mapping, active.m_41783_());

        Optional<KwamiBondOwnership.Owner> activeOwner = KwamiBondOwnership.read(active.m_41783_(), mapping.kwamiType());
        boolean playerHasBond = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .isPresent();
        // Ownership is stamped only when the player holds a bond for this type and the stack is
        // unowned or already theirs; a stack owned by someone else keeps its owner.
        if (playerHasBond && (activeOwner.isEmpty() || activeOwner.get().ownerId().equals(player.m_20148_()))) {
            writeBondOwner(active.m_41784_(), player, mapping);
        }

        // Any kwami of this type left over from a missing miraculous is discarded before the
        // active stack is handed out, so two cannot exist at once.
        discardStaleMissingKwami(player.m_284548_(), player, mapping);
        if (held == null) {
            ItemStack removed = takeMiraculousFromCurios(player, mapping);
            // If the curio slot yields nothing, nothing is given back and the equipped flags stay
            // as they are.
            if (removed.m_41619_()) {
                return;
            }
            giveBackMiraculous(player, active);
        } else {
            // Only one item is converted; a stack of several keeps the rest in hand and the active
            // copy goes elsewhere, while a stack of one is replaced in the same hand.
            source.m_41774_(1);
            if (source.m_41619_()) {
                player.m_21008_(held.hand(), active);
            } else {
                giveBackMiraculous(player, active);
            }
        }
        clearEquippedMiraculousVariables(player, mapping.kwamiType());
        player.f_36096_.m_38946_();
        player.m_213846_(Component.m_237115_("message.kwami_plus.hidden_recovery.recovered"));
    }

    public static boolean equipMiraculousInCurios(ServerPlayer player, ResourceLocation kwamiType, ItemStack stack) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null || stack.m_41619_() || !mapping.matches(stack)) {
            return false;
        }

        // Only a one-item copy is inserted; the caller's stack is left unchanged, and a false
        // result means nothing was equipped and no flags were set.
        ItemStack toEquip = stack.m_41777_();
        toEquip.m_41764_(1);
        if (!insertMiraculousIntoCurios(player, mapping, toEquip)) {
            return false;
        }

        markEquippedMiraculousVariables(player, mapping.kwamiType(), toEquip);
        player.f_36096_.m_38946_();
        return true;
    }

    private static void updateMiraculousReturn(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ItemStack stack = getReturnItem(data);
        setDisplayedHeldItem(kwami, stack);

        BlockPos boxPos = getBoxPos(data);
        // An empty carry with a pickup target means the courier is still on its way to take the
        // miraculous from a player, not yet returning it.
        if (stack.m_41619_() && data.m_128403_("BeldeBexReturnPickupTarget")) {
            updateMiraculousReturnPickup(level, kwami, data);
            return;
        }
        ensureChunkLoaded(level, boxPos);
        // The stored dimension and the box block are rechecked every tick, so a broken box or a
        // change of level ends the return with the item given back or dropped.
        if (stack.m_41619_()
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))) {
            recoverFailedMiraculousReturn(level, kwami, data, stack);
            return;
        }

        // Collision and gravity are turned off and the mob's own pathing is stopped, so only
        // moveTowardCourier steers it.
        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        Vec3 target = boxReturnTarget(boxPos);
        boolean arrived = isAtBoxReturnMouth(kwami, boxPos);
        // Four minutes at 20 ticks per second is 20 * 60 * 4 = 4800 ticks from BeldeBexSpawnTime;
        // after that the courier stops flying and finishes at the box even if it has not reached
        // the mouth.
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= 20L * 60L * 4L;
        long insertRetryAt = data.m_128454_("BeldeBexReturnInsertRetryAt");
        // Arrival alone is not enough: while a failed insert has set BeldeBexReturnInsertRetryAt
        // in the future, the courier keeps waiting until that tick before trying the box again.
        if (!arrived && !timedOut || gameTime < insertRetryAt) {
            // A courier that no player can see, or whose next step would leave loaded chunks, is
            // not flown; it finishes at the box straight away instead.
            if (isCourierVisibleToAnyPlayer(kwami) && courierCanContinueThroughLoadedChunk(level, kwami, target)) {
                moveTowardCourier(kwami, target, 0.68);
                setAnimation(kwami, "fly");
            } else {
                finishMiraculousReturnAtBox(level, kwami, data, boxPos, stack);
            }
            return;
        }

        finishMiraculousReturnAtBox(level, kwami, data, boxPos, stack);
    }

    private static void finishMiraculousReturnAtBox(ServerLevel level, LivingEntity kwami, CompoundTag data, BlockPos boxPos, ItemStack stack) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        // A type with no mapping, or one that cannot go in a box, is never inserted; the item goes
        // back to its owner instead.
        if (mapping == null || !mapping.boxCompatible()) {
            recoverFailedMiraculousReturn(level, kwami, data, stack);
            return;
        }

        ensureChunkLoaded(level, boxPos);
        ItemStack boxStack = mapping.activeBoxStack(stack);
        copyBondSnapshot(data, boxStack.m_41784_());
        // A failed insert keeps the courier and its item hovering at the box mouth; the item is
        // not dropped.
        if (!insertReturnItem(level, boxPos, mapping, boxStack)) {
            holdFailedReturnAtBox(level, kwami, data, boxPos);
            return;
        }
        getOwnerPlayer(level, data).ifPresent(player -> player.m_213846_(
                Component.m_237110_("message.kwami_plus.return_to_box.arrived", kwamiDisplayComponent(mapping))
        ));
        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        // Return state is cleared only after a successful insert, then the courier is removed.
        data.m_128473_("BeldeBexReturnInsertRetryAt");
        data.m_128473_("BeldeBexReturnInsertBlockedNotice");
        data.m_128473_("BeldeBexReturnItem");
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "empty");
        kwami.m_146870_();
    }

    private static void holdFailedReturnAtBox(ServerLevel level, LivingEntity kwami, CompoundTag data, BlockPos boxPos) {
        Vec3 target = boxReturnTarget(boxPos);
        kwami.m_7678_(target.m_7096_(), target.m_7098_(), target.m_7094_(), kwami.m_146908_(), kwami.m_146909_());
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        kwami.f_19864_ = true;
        // Retry the insert one second (20 ticks) later rather than every tick;
        // updateMiraculousReturn holds the courier in flight until then.
        data.m_128356_("BeldeBexReturnInsertRetryAt", level.m_46467_() + 20L);
        setAnimation(kwami, "fly");

        ServerPlayer owner = (ServerPlayer) getOwnerPlayer(level, data).orElse(null);
        // The slot-blocked notice is sent once per return; the flag is cleared only when the
        // insert succeeds or the return is recovered.
        if (!data.m_128471_("BeldeBexReturnInsertBlockedNotice") && owner != null) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.return_to_box.slot_blocked"));
            data.m_128379_("BeldeBexReturnInsertBlockedNotice", true);
        }
    }

    private static void recoverFailedMiraculousReturn(ServerLevel level, LivingEntity kwami, CompoundTag data, ItemStack stack) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        ServerPlayer owner = (ServerPlayer) getOwnerPlayer(level, data).orElse(null);
        // The item goes back to an owner who can be found; with no owner it is dropped where the
        // courier is, so it is never lost.
        if (owner != null && !stack.m_41619_()) {
            ItemStack returned = stack.m_41777_();
            returned.m_41764_(1);
            giveBackMiraculous(owner, returned);
        } else if (!stack.m_41619_()) {
            dropReturnItem(kwami, stack);
        }

        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexReturnInsertRetryAt");
        data.m_128473_("BeldeBexReturnInsertBlockedNotice");
        // Only an owner in this same level gets the kwami back at their side; otherwise the
        // courier just stops returning and floats in place.
        if (owner != null && owner.m_284548_() == level && mapping != null) {
            finishDeliveryAtPlayer(level, kwami, owner, mapping, false);
            owner.m_213846_(Component.m_237115_("message.kwami_plus.return_to_box.destination_missing"));
            return;
        }

        stopEmptyReturn(kwami, data);
        kwami.f_19794_ = false;
        kwami.m_20242_(true);
        kwami.f_19864_ = true;
    }

    private static void updateMiraculousReturnPickup(ServerLevel level, LivingEntity kwami, CompoundTag data) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos boxPos = getBoxPos(data);
        if (mapping == null
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))
                || !(level.m_46003_(data.m_128342_("BeldeBexReturnPickupTarget")) instanceof ServerPlayer target)
                || target.m_284548_() != level
                || !target.m_6084_()
                || isTransformedWithMiraculous(target, mapping.kwamiType())) {
            stopEmptyReturn(kwami, data);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        // A pickup that takes longer than 4800 ticks is abandoned with nothing taken.
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= 20L * 60L * 4L;
        if (timedOut) {
            stopEmptyReturn(kwami, data);
            return;
        }

        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20192_() * 0.7, 0.0);
        // 1.35 is a squared distance, so the courier must be within about 1.16 blocks of a point
        // at 70% of the player's eye height.
        if (kwami.m_20182_().m_82557_(targetPos) > 1.35) {
            moveTowardCourier(kwami, targetPos, 0.68);
            setAnimation(kwami, "fly");
            return;
        }

        ItemStack miraculous = takeMiraculousFromPlayer(target, mapping);
        if (miraculous.m_41619_()) {
            // No stack taken but one still matching means the miraculous could not be removed; the
            // kwami is left with the player instead of returning empty.
            if (hasMatchingMiraculous(target, mapping)) {
                finishDeliveryAtPlayer(level, kwami, target, mapping);
            } else {
                stopEmptyReturn(kwami, data);
            }
            return;
        }

        ItemStack carried = miraculous.m_41777_();
        carried.m_41764_(1);
        CompoundTag itemTag = new CompoundTag();
        carried.m_41739_(itemTag);
        data.m_128365_("BeldeBexReturnItem", itemTag);
        data.m_128473_("BeldeBexReturnPickupTarget");
        // Once the courier holds the item, it drops its pickup target and carrier owner, then runs
        // the return logic in the same tick.
        data.m_128473_("BeldeBexCarrierOwner");
        clearEquippedMiraculousVariables(target, mapping.kwamiType());
        setDisplayedHeldItem(kwami, carried);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.55F, 1.25F);
        updateMiraculousReturn(kwami, data);
    }

    private static void stopEmptyReturn(LivingEntity kwami, CompoundTag data) {
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128473_("BeldeBexReturnPickupTarget");
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.f_19794_ = false;
        kwami.m_20242_(true);
        kwami.m_20256_(Vec3.f_82478_);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
        }
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
    }

    private static void updateMiraculousDelivery(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ItemStack stack = getReturnItem(data);
        setDisplayedHeldItem(kwami, stack);
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos boxPos = getBoxPos(data);
        boolean recoveringDroppedMiraculous = stack.m_41619_() && data.m_128403_("BeldeBexDroppedMiraculous");
        // A delivery with nothing to carry is valid only while fetching a dropped miraculous; any
        // other empty delivery, or a missing or incompatible box, drops what is held and removes
        // the courier.
        if (!recoveringDroppedMiraculous && stack.m_41619_()
                || mapping == null
                || !mapping.boxCompatible()
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))) {
            dropReturnItem(kwami, stack);
            kwami.m_146870_();
            return;
        }

        // With no target player, or one who is gone, elsewhere, dead or transformed with this
        // type, the delivery turns back to the box.
        if (!data.m_128403_("BeldeBexDeliveryTarget")) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }

        if (!(level.m_46003_(data.m_128342_("BeldeBexDeliveryTarget")) instanceof ServerPlayer target)
                || target.m_284548_() != level
                || !target.m_6084_()
                || isTransformedWithMiraculous(target, mapping.kwamiType())) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }

        if (stack.m_41619_() && data.m_128403_("BeldeBexDroppedMiraculous")) {
            updateDroppedMiraculousRecovery(level, kwami, data, target, mapping);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20192_() * 0.7, 0.0);
        boolean arrived = kwami.m_20182_().m_82557_(targetPos) <= 1.35;
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= 20L * 60L * 4L;
        if (arrived) {
            // The bond snapshot is copied into the courier's data and restored on the player
            // before equipping, so the player keeps the bond even if no curio slot is free and the
            // item goes to the inventory.
            ItemStack wearable = mapping.curioStack(stack, target);
            copyBondSnapshot(stack.m_41783_(), data);
            restoreBondSnapshot(target, kwami, mapping, stack.m_41783_());

            if (!equipMiraculousInCurios(target, mapping.kwamiType(), wearable)) {
                giveBackMiraculous(target, wearable);
                target.m_213846_(Component.m_237115_("message.kwami_plus.retrieve.no_curio_slot"));
            } else {
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11675_, SoundSource.PLAYERS, 0.6F, 1.2F);
            }

            finishDeliveryAtPlayer(level, kwami, target, mapping);
        } else if (timedOut) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
        } else {
            moveTowardCourier(kwami, targetPos, 0.68);
            setAnimation(kwami, "fly");
        }
    }

    private static void updateKwamiRecall(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        boolean deathRecovery = data.m_128471_("BeldeBexDeathRecovery");
        if (mapping == null) {
            data.m_128473_("BeldeBexRecallingToPlayer");
            data.m_128473_("BeldeBexRecallWithoutMiraculous");
            data.m_128473_("BeldeBexDeathRecovery");
            return;
        }

        if (!data.m_128403_("BeldeBexDeliveryTarget")) {
            data.m_128473_("BeldeBexRecallingToPlayer");
            data.m_128473_("BeldeBexRecallWithoutMiraculous");
            data.m_128473_("BeldeBexDeathRecovery");
            return;
        }

        // A death-recovery recall whose player is absent or dead hovers in place and waits; any
        // other recall just has its flags cleared.
        if (!(level.m_46003_(data.m_128342_("BeldeBexDeliveryTarget")) instanceof ServerPlayer target)
                || target.m_284548_() != level
                || !target.m_6084_()) {
            if (deathRecovery) {
                holdDeathRecoveryKwami(kwami, data);
                return;
            }

            data.m_128473_("BeldeBexRecallingToPlayer");
            data.m_128473_("BeldeBexRecallWithoutMiraculous");
            data.m_128473_("BeldeBexDeathRecovery");
            return;
        }

        boolean hasMatchingMiraculous = hasMatchingMiraculous(target, mapping);
        // A normal recall needs the player to still have a matching miraculous; only a recall
        // marked as without miraculous can go on without one.
        if (!data.m_128471_("BeldeBexRecallWithoutMiraculous") && !hasMatchingMiraculous) {
            data.m_128473_("BeldeBexRecallingToPlayer");
            data.m_128473_("BeldeBexRecallWithoutMiraculous");
            data.m_128473_("BeldeBexDeathRecovery");
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20192_() * 0.7, 0.0);
        boolean arrived = kwami.m_20182_().m_82557_(targetPos) <= 1.35;
        boolean timedOut = level.m_46467_() - data.m_128454_("BeldeBexSpawnTime") >= 20L * 60L * 4L;
        // A death-recovery recall keeps flying toward the player even past the timeout.
        if (arrived || !deathRecovery && timedOut) {
            finishDeliveryAtPlayer(level, kwami, target, mapping, hasMatchingMiraculous);
        } else {
            moveTowardCourier(kwami, targetPos, 0.68);
            setAnimation(kwami, "fly");
            kwami.f_19864_ = true;
        }
    }
    private static void holdDeathRecoveryKwami(LivingEntity kwami, CompoundTag data) {
        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        // Velocity is scaled by 0.35 each tick, so a hovering kwami slows to a stop instead of
        // halting at once.
        kwami.m_20256_(kwami.m_20184_().m_82490_(0.35));
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        clearCourierMovementMemory(data);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
    }

    private static void updateDroppedMiraculousRecovery(ServerLevel level, LivingEntity kwami, CompoundTag data,
                                                        ServerPlayer target, KwamiMapping mapping) {
        Entity entity = level.m_8791_(data.m_128342_("BeldeBexDroppedMiraculous"));
        // If the dropped item is gone, empty or no longer this miraculous, the courier returns to
        // the box carrying nothing.
        if (!(entity instanceof ItemEntity itemEntity)
                || !itemEntity.m_6084_()
                || itemEntity.m_32055_().m_41619_()
                || !mapping.matches(itemEntity.m_32055_())) {
            abortDeliveryToBox(level, kwami, getBoxPos(data), mapping, ItemStack.f_41583_);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        Vec3 itemTarget = droppedMiraculousPickupTarget(itemEntity);
        boolean arrived = canReachDroppedMiraculous(kwami, itemEntity, itemTarget);
        long gameTime = level.m_46467_();
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= 20L * 60L * 4L;
        if (timedOut) {
            abortDeliveryToBox(level, kwami, getBoxPos(data), mapping, ItemStack.f_41583_);
        } else if (!arrived) {
            moveTowardCourier(kwami, itemTarget, 0.68);
            setAnimation(kwami, "fly");
        } else {
            ItemStack stack = itemEntity.m_32055_();
            ItemStack carried = stack.m_41777_();
            carried.m_41764_(1);
            // Only one item is taken from the dropped entity; any items left over stay on the
            // ground in the same entity.
            stack.m_41774_(1);
            if (stack.m_41619_()) {
                itemEntity.m_146870_();
            } else {
                itemEntity.m_32045_(stack);
            }
            kwami.m_20256_(Vec3.f_82478_);

            CompoundTag itemTag = new CompoundTag();
            carried.m_41739_(itemTag);
            data.m_128365_("BeldeBexReturnItem", itemTag);
            copyBondSnapshot(carried.m_41783_(), data);
            data.m_128473_("BeldeBexDroppedMiraculous");
            setDisplayedHeldItem(kwami, carried);
            level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.5F, 1.25F);
            // The picked-up item is stored as the carried item and delivery runs again in the same
            // tick, now on the path that carries a stack.
            updateMiraculousDelivery(kwami, data);
        }
    }

}
