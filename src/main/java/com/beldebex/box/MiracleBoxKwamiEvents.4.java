package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.haywire.KwamiHaywireEvents;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    /**
     * Sends the Kwami bound to the held kwagatama from the owner's return box to the recipient.
     * Checks run from cheapest to costliest, and each failure reports one message to the owner and
     * stops, so nothing is taken from the box until every precondition has passed.
     */
    private static void dispatchMiraculousFromBox(ServerPlayer owner, ResourceLocation kwamiType, ServerPlayer recipient) {
        ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
        KwamiMapping mapping = getMappingForKwami(normalizedKwamiType);
        if (mapping == null) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unknown_kwami"));
            return;
        }
        // The check uses the normalized type from the mapping, so aliases of a Kwami type resolve
        // to the same kwagatama.
        if (!holdsCurrentKwagatama(owner, mapping.kwamiType())) {
            owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.not_held", new Object[] { kwamiDisplayComponent(mapping) }));
            return;
        }
        if (isHaywireTravelBlocked(owner, mapping)) {
            return;
        }
        // Calling for yourself while already holding the matching miraculous recalls the Kwami
        // instead of opening the box. This runs before the box-compatibility check, so recall also
        // works for Kwami that cannot use a box.
        if (owner.equals(recipient) && hasMatchingMiraculous(owner, mapping)) {
            recallKwamiToPlayer(owner, mapping);
            return;
        }
        if (!mapping.boxCompatible()) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unsupported_box"));
            return;
        }
        if (isTransformedWithMiraculous(recipient, mapping.kwamiType())) {
            owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.target_transformed", new Object[] { recipient.m_36316_().getName() }));
            return;
        }
        ServerLevel level = owner.m_284548_();
        // Delivery only works inside one level. Comparing level instances rejects a recipient who
        // is in another dimension.
        if (recipient.m_284548_() != level) {
            owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.target_dimension", new Object[] { recipient.m_36316_().getName() }));
            return;
        }
        BlockPos boxPos = findReturnBox(level, owner, mapping).orElse(null);
        if (boxPos == null) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_box"));
            return;
        }
        BlockEntity be = level.m_7702_(boxPos);
        // A box found by position is used only when its block entity is still owned by the caller.
        // The "no box" message is reused so a foreign box is not revealed.
        if (be == null || !isOwnedBy(be, owner.m_20148_())) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_box"));
            return;
        }
        if (!boxContainsKwami(be, mapping)) {
            // The miraculous is not in the box: look for it on the ground, then on another player.
            ItemEntity droppedMiraculous = findDroppedOwnedMiraculous(owner, mapping);
            if (droppedMiraculous != null) {
                // When a dropped miraculous is found, it is recovered and delivered in place of
                // the box contents, and the "started" messages are the same as for a normal
                // delivery.
                if (!startRecoveringDroppedMiraculous(level, owner, recipient, boxPos, mapping, droppedMiraculous)) {
                    owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_failed"));
                    return;
                }
                sendDeliveryStartedMessages(owner, recipient);
                return;
            }
            ServerPlayer protectedHolder = findHolderOfOwnedMiraculous(owner, mapping);
            // When another player holds the owner's miraculous, a barrier is put around that
            // player and both sides are told. Nothing is delivered in this case.
            if (protectedHolder != null) {
                spawnStolenMiraculousBarrier(protectedHolder, findStolenCarrierKwami(level, owner, protectedHolder, mapping));
                owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.stolen_protected", new Object[] { protectedHolder.m_36316_().getName() }));
                protectedHolder.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.stolen_barrier", new Object[] { owner.m_36316_().getName() }));
                return;
            }
            owner.m_213846_(Component.m_237115_("message.kwami_plus.box_call.missing_miraculous"));
            return;
        }
        ItemStack miraculous = takeActiveMiraculousFromBox(level, boxPos, mapping);
        // The box reported the Kwami, but taking an active miraculous can still return empty; this
        // guards that gap.
        if (miraculous.m_41619_()) {
            owner.m_213846_(Component.m_237115_("message.kwami_plus.box_call.missing_miraculous"));
            return;
        }
        // If delivery cannot start, the taken stack goes back into the box. If the box refuses it,
        // the stack goes to the owner, so a failure never destroys the miraculous.
        if (!startDeliveringKwami(level, owner, recipient, boxPos, mapping, miraculous)) {
            if (!insertReturnItem(level, boxPos, mapping, miraculous)) {
                giveBackMiraculous(owner, miraculous);
            }
            owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_failed"));
            return;
        }
        sendDeliveryStartedMessages(owner, recipient);
    }

    /**
     * Matches only box Kwami whose stored owner UUID equals the player's. A missing owner UUID
     * never matches.
     */
    public static boolean isOwnedBoxKwami(LivingEntity kwami, ServerPlayer player) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128471_("BeldeBexMiracleBoxKwami") &&
            data.m_128403_("BeldeBexMiracleBoxOwner") &&
            data.m_128342_("BeldeBexMiracleBoxOwner").equals(player.m_20148_());
    }

    /**
     * Busy covers every courier job plus resting in a box. hasActiveCourierJob below is the same
     * check without the box flag.
     */
    public static boolean isBusyKwami(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128471_("BeldeBexReturningMiraculous") ||
            data.m_128471_("BeldeBexDeliveringMiraculous") ||
            data.m_128471_("BeldeBexRecallingToPlayer") ||
            data.m_128471_("BeldeBexMiracleBoxKwami");
    }

    public static boolean hasActiveCourierJob(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        return data.m_128471_("BeldeBexReturningMiraculous") ||
            data.m_128471_("BeldeBexDeliveringMiraculous") ||
            data.m_128471_("BeldeBexRecallingToPlayer");
    }

    /**
     * Lets a player take the miraculous a courier Kwami is carrying. Returns an empty stack when
     * either argument is null, no job is active, or nothing is carried. On success the courier
     * state is cleared, so the same item cannot be taken twice.
     */
    public static ItemStack takeInterceptedCourierMiraculous(LivingEntity kwami, ServerPlayer interceptor) {
        if (kwami == null || interceptor == null || !hasActiveCourierJob(kwami)) {
            return ItemStack.f_41583_;
        }
        CompoundTag data = kwami.getPersistentData();
        ItemStack carried = getReturnItem(data);
        if (carried.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // The count is forced to 1 before conversion and again after it, because curioStack may
        // return a different stack.
        carried.m_41764_(1);
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping != null) {
            carried = mapping.curioStack(carried, interceptor);
            // Ownership is tagged only while the box owner is online in the Kwami's level.
            // Otherwise the stack passes on without new owner data.
            if (data.m_128403_("BeldeBexMiracleBoxOwner") && kwami.m_9236_() instanceof ServerLevel level) {
                if (level.m_46003_(data.m_128342_("BeldeBexMiracleBoxOwner")) instanceof ServerPlayer owner) {
                    KwamiBondOwnership.Owner bondOwner = new KwamiBondOwnership.Owner(owner.m_20148_(), owner.m_36316_().getName());
                    writeBondOwnerIfMissing(carried, bondOwner, mapping);
                    // An interceptor who is not the owner caches the owner as a stolen-from
                    // record, used later by findKnownStolenOwner.
                    if (!owner.m_20148_().equals(interceptor.m_20148_())) {
                        rememberCachedStolenOwner(interceptor, mapping, bondOwner);
                    }
                }
            }
        }
        carried.m_41764_(1);
        clearInterceptedCourierState(kwami);
        return carried;
    }

    /**
     * Decides whether a frozen box Kwami is stale. Non-box Kwami and Kwami outside a server level
     * are never invalidated. Unknown or box-incompatible types always are.
     */
    public static boolean boxStateInvalidatesFrozenKwami(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        if (!data.m_128471_("BeldeBexMiracleBoxKwami") || !(kwami.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos pos = getBoxPos(data);
        if (mapping == null || !mapping.boxCompatible()) {
            return true;
        }
        // The box chunk is loaded first so the block and block-entity checks below see real data,
        // not an unloaded empty state.
        ensureChunkLoaded(level, pos);
        // Invalid when the box moved dimension, is gone, no longer holds this Kwami, or a better copy exists.
        return !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim")) ||
            !isMiracleBoxBlock(level.m_8055_(pos)) ||
            !boxContainsKwami(level.m_7702_(pos), mapping) ||
            hasPreferredDuplicate(level, kwami, pos, data, mapping);
    }

    public static boolean playerHasMatchingMiraculous(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null && hasMatchingMiraculous(holder, mapping);
    }

    public static boolean playerKnowsMiraculous(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null && (hasMatchingMiraculous(holder, mapping) || playerHasBond(holder, mapping));
    }

    /**
     * Returns an empty stack for unknown types. Otherwise it always returns a single item, falling
     * back to the base miraculous when no camo or curio item applies.
     */
    public static ItemStack inactiveDisplayStackForMiraculous(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return ItemStack.f_41583_;
        }
        // Prefer a gray camo variant, then the curio item, then the base miraculous item.
        String kwamiPath = mapping.kwamiType().m_135815_();
        Item displayItem = itemForCamoPreference(kwamiPath, "gray");
        if (displayItem == null) {
            // Both spellings are tried because camo variants may be registered under either one.
            displayItem = itemForCamoPreference(kwamiPath, "grey");
        }
        if (displayItem == null) {
            displayItem = mapping.curioItem(new ItemStack((ItemLike) mapping.item().get()), holder);
        }
        // Air is treated like null, since an empty curio lookup may come back as air instead of
        // null.
        if (displayItem == null || displayItem == Items.f_41852_) {
            displayItem = (Item) mapping.item().get();
        }
        ItemStack display = new ItemStack(displayItem);
        display.m_41764_(1);
        return display;
    }

    public static boolean playerIsWearingMatchingMiraculous(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null && hasMatchingMiraculousInCurios(holder, mapping);
    }

    public static ServerPlayer findOnlineMiraculousHolder(ServerPlayer requester, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return null;
        }
        // Returns the first online player holding a match, in server list order. Other holders are
        // ignored.
        for (ServerPlayer candidate : requester.m_20194_().m_6846_().m_11314_()) {
            if (hasMatchingMiraculous(candidate, mapping)) {
                return candidate;
            }
        }
        return null;
    }

    public static boolean attachKwamiToMiraculousHolder(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType) {
        return attachKwamiToMiraculousHolder(kwami, holder, kwamiType, true);
    }

    public static boolean recallKwamiToMiraculousHolder(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null &&
            !KwamiHaywireEvents.isActiveFor(holder, mapping.kwamiType()) &&
            kwami.m_9236_() == holder.m_284548_() &&
            hasMatchingMiraculous(holder, mapping) &&
            startRecallingKwami(holder.m_284548_(), holder, kwami, mapping);
    }

    /**
     * Unlike recallKwamiToMiraculousHolder, this does not require the holder to have the
     * miraculous.
     */
    public static boolean recallKwamiToPlayer(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null &&
            !KwamiHaywireEvents.isActiveFor(holder, mapping.kwamiType()) &&
            kwami.m_9236_() == holder.m_284548_() &&
            startRecallingKwami(holder.m_284548_(), holder, kwami, mapping, false);
    }

    public static boolean attachKwamiToMiraculousHolder(LivingEntity kwami, ServerPlayer holder, ResourceLocation kwamiType, boolean markEquippedVariables) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null || kwami.m_9236_() != holder.m_284548_()) {
            return false;
        }
        finishDeliveryAtPlayer(holder.m_284548_(), kwami, holder, mapping, markEquippedVariables);
        return true;
    }

    public static void attachPickedUpMiraculousToHolder(ServerPlayer holder, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        KwamiMapping mapping = getMappingForMiraculous(stack);
        if (mapping == null) {
            return;
        }
        // The owner tag on the picked-up stack steers which Kwami is chosen. A stack with no tag
        // passes null as the owner.
        Optional<KwamiBondOwnership.Owner> taggedOwner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
        LivingEntity kwami = findKwamiForPickedUpMiraculous(holder.m_284548_(), holder, mapping, taggedOwner
            .map(KwamiBondOwnership.Owner::ownerId)
            .orElse(null));
        if (kwami == null) {
            return;
        }
        taggedOwner.ifPresent(owner -> {
            writeBondOwner(kwami.getPersistentData(), owner, mapping);
            if (!owner.ownerId().equals(holder.m_20148_())) {
                rememberCachedStolenOwner(holder, mapping, owner);
            }
        });
        // The bond snapshot comes from the stack tag and is restored before the delivery finishes.
        restoreBondSnapshot(holder, kwami, mapping, stack.m_41783_());
        finishDeliveryAtPlayer(holder.m_284548_(), kwami, holder, mapping, false);
    }

    public static boolean tryReturnLooseMiraculousWithKwami(ServerPlayer owner, LivingEntity kwami, Container sourceContainer, ResourceLocation kwamiType) {
        // 8.0 is the search radius around the Kwami's current position.
        return tryReturnLooseMiraculousWithKwami(owner, kwami, sourceContainer, kwami.m_20182_(), 8.0D, kwamiType);
    }

    public static boolean tryReturnNearbyDroppedMiraculousWithKwami(ServerPlayer owner, LivingEntity kwami, ResourceLocation kwamiType) {
        return tryReturnLooseMiraculousWithKwami(owner, kwami, null, kwami.m_20182_(), 8.0D, kwamiType);
    }

    /**
     * Looks for another player's claim in this order: the given Kwami, matching items, the return
     * box. Nearby Kwami are scanned only when no Kwami was given, so a given Kwami settles that
     * source itself.
     */
    public static Optional<KwamiBondOwnership.Owner> findBlockingBondOwner(ServerPlayer player, ResourceLocation kwamiType, LivingEntity kwami) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return Optional.empty();
        }
        if (kwami != null) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, kwami.getPersistentData());
            if (owner.isPresent()) {
                return owner;
            }
        }
        Optional<KwamiBondOwnership.Owner> itemOwner = findBlockingOwnerOnMatchingMiraculouses(player, mapping);
        if (itemOwner.isPresent()) {
            return itemOwner;
        }
        Optional<KwamiBondOwnership.Owner> boxOwner = findBlockingOwnerInReturnBox(player, mapping);
        if (boxOwner.isPresent()) {
            return boxOwner;
        }
        return kwami == null ? findBlockingOwnerOnNearbyKwamis(player, mapping) : Optional.empty();
    }

    public static Optional<KwamiBondOwnership.Owner> findKnownStolenOwner(ServerPlayer holder, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return Optional.empty();
        }
        // Ownership is read from the items first, then the cached stolen record, then nearby
        // Kwami. The result is dropped if that owner does not block this holder.
        return findBlockingOwnerOnMatchingMiraculouses(holder, mapping)
            .or(() -> readCachedStolenOwner(holder, mapping))
            .or(() -> findBlockingOwnerOnNearbyKwamis(holder, mapping))
            .filter(owner -> ownerBlocksPlayer(holder, mapping.kwamiType(), owner));
    }

    public static void claimBondOwnership(ServerPlayer player, ResourceLocation kwamiType, LivingEntity kwami) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return;
        }
        if (kwami != null) {
            writeBondOwner(kwami.getPersistentData(), player, mapping);
            // Marks the entity so its changed data is sent again.
            kwami.f_19864_ = true;
        }
        // Stacks already owned by someone else are left alone; only unowned or self-owned stacks
        // are tagged.
        updateMatchingMiraculouses(player, mapping, stack -> writeBondOwnerUnlessForeign(stack, player, mapping));
        updateMatchingMiraculousesInReturnBox(player, mapping, stack -> writeBondOwnerUnlessForeign(stack, player, mapping));
    }

    public static void relinkCompanionKwamiToPlayerBond(ServerPlayer player, LivingEntity kwami, ResourceLocation kwamiType) {
        if (player == null || kwami == null) {
            return;
        }
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null || !isSameKwamiType(kwami, mapping)) {
            return;
        }
        CompoundTag data = kwami.getPersistentData();
        // Box Kwami are never relinked, so a Kwami sitting in a box keeps its box state.
        if (data.m_128471_("BeldeBexMiracleBoxKwami")) {
            return;
        }
        if (findBlockingBondOwner(player, mapping.kwamiType(), kwami).isPresent() || belongsToAnotherPlayer(kwami, player)) {
            return;
        }
        boolean hasBond = player.getCapability(KwamiBondProvider.KWAMI_BOND)
            .resolve()
            .map(bond -> bond.hasBond(mapping.kwamiType()))
            .orElse(false);
        if (!hasBond) {
            return;
        }
        // These steps run in order. The box flag is cleared and the carrier is set before the
        // identity and snapshot are written, and the snapshot is restored only after the owner is
        // written.
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128362_("BeldeBexCarrierOwner", player.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        // Clearing the missing-since time stops any carrier-missing countdown.
        data.m_128473_("BeldeBexCarrierMissingSince");
        copyPlayerMiraculousIdentity(player, mapping, data);
        writeBondSnapshot(data, player, mapping);
        writeBondOwner(data, player, mapping);
        restoreBondSnapshot(player, kwami, mapping, data);
        setVanillaKwamiOwner(kwami, player);
        player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> grantCompanionBond(mapping, kwami, player, bond));
        NastiaTransformCompatibility.markKwamiVisible(player, mapping.kwamiType(), isSadKwamiEntity(kwami));
        kwami.f_19864_ = true;
    }

    public static void restoreKnownBondSnapshot(ServerPlayer player, ResourceLocation kwamiType, LivingEntity kwami) {
        if (player == null) {
            return;
        }
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return;
        }
        if (kwami != null && isSameKwamiType(kwami, mapping)) {
            restoreBondSnapshot(player, kwami, mapping, kwami.getPersistentData());
        }
        // The snapshot is restored from the Kwami, then the player's matching stack, then the box.
        // A later source overwrites an earlier one.
        findMatchingMiraculousStack(player, mapping).ifPresent(stack -> restoreBondSnapshot(player, kwami, mapping, stack.m_41783_()));
        restoreKnownBondSnapshotFromReturnBox(player, mapping, kwami);
    }

    public static void releaseBondOwnership(ServerPlayer player, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return;
        }
        updateMatchingMiraculouses(player, mapping, stack -> clearBondData(stack, player, mapping));
        updateMatchingMiraculousesInReturnBox(player, mapping, stack -> clearBondData(stack, player, mapping));
        clearBondOwnerOnNearbyKwamis(player, mapping);
    }

    public static ResourceLocation getKwamiTypeForMiraculous(ItemStack stack) {
        KwamiMapping mapping = getMappingForMiraculous(stack);
        return mapping == null ? null : mapping.kwamiType();
    }

    public static ResourceLocation getKwamiTypeForActiveMiraculous(ItemStack stack) {
        KwamiMapping mapping = getMappingForMiraculous(stack);
        // Returns null for inactive variants, not just for unknown items.
        return mapping != null && mapping.matchesActive(stack) ? mapping.kwamiType() : null;
    }

    public static Optional<UUID> getMiraculousIdentity(ItemStack stack) {
        // Returns empty when the stack has no tag or no identity UUID.
        if (stack.m_41619_() || !stack.m_41782_()) {
            return Optional.empty();
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_("BeldeBexMiraculousId")
            ? Optional.of(tag.m_128342_("BeldeBexMiraculousId"))
            : Optional.empty();
    }

    public static void markEquippedMiraculous(ServerPlayer player, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping != null) {
            markEquippedMiraculousVariables(player, mapping.kwamiType());
        }
    }

}
