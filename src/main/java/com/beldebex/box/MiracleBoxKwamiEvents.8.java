package com.beldebex.box;

import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.registry.BeldeBexTags;
import java.util.UUID;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    /** A miraculous found in one of the player's hands, with the kwami mapping it belongs to. */
    private record HeldMiraculous(InteractionHand hand, ItemStack stack, KwamiMapping mapping) {}

    private static boolean startRecallingKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami, KwamiMapping mapping, boolean requireMatchingMiraculous) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
        long now = level.m_46467_();

        CompoundTag data = kwami.getPersistentData();
        // Any open food chest is closed before the chest keys below are removed, since those keys
        // would no longer tell which chest to close.
        closeFoodChestIfNeeded(level, data);
        // Clearing runs before the flags are set, because it removes the recall-without-miraculous
        // and death-recovery keys that this method and the death-recovery recall then write again.
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", true);
        // With a miraculous required, the flag is false; callers pass false to let the kwami
        // recall to a player who does not hold it.
        data.m_128379_("BeldeBexRecallWithoutMiraculous", !requireMatchingMiraculous);
        data.m_128362_("BeldeBexDeliveryTarget", player.m_20148_());
        data.m_128362_("BeldeBexMiracleBoxOwner", player.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        // The spawn time is reset to the current game time so the recall is timed from now.
        data.m_128356_("BeldeBexSpawnTime", now);
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        data.m_128473_("BeldeBexPhase");
        data.m_128473_("BeldeBexChestOpen");
        data.m_128473_("BeldeBexChestX");
        data.m_128473_("BeldeBexChestY");
        data.m_128473_("BeldeBexChestZ");
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    private static boolean startDeathRecoveryRecall(ServerLevel level, ServerPlayer player, LivingEntity kwami, KwamiMapping mapping) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", true);
        // A death recovery never requires the miraculous, since the player may have lost it on
        // death.
        data.m_128379_("BeldeBexRecallWithoutMiraculous", true);
        data.m_128379_("BeldeBexDeathRecovery", true);
        data.m_128362_("BeldeBexDeliveryTarget", player.m_20148_());
        data.m_128362_("BeldeBexMiracleBoxOwner", player.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", level.m_46467_());
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        data.m_128473_("BeldeBexPhase");

        // The bond owner and the player's miraculous identity are copied so the recovered kwami
        // stays tied to this player after respawn.
        writeBondOwner(data, player, mapping);
        copyPlayerMiraculousIdentity(player, mapping, data);

        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * The kwami stays with a player after death when the keep-inventory rule is on, when either
     * the old or the respawned player holds the matching miraculous, or when either one is
     * transformed.
     */
    private static boolean playerCanKeepKwamiAfterDeath(ServerPlayer original, ServerPlayer respawned, KwamiMapping mapping) {
        return original.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)
            || hasMatchingMiraculous(respawned, mapping)
            || hasMatchingMiraculous(original, mapping)
            || isPlayerTransformed(original)
            || isPlayerTransformed(respawned);
    }

    private static boolean tryReturnLooseMiraculousWithKwami(ServerPlayer owner, LivingEntity kwami, Container sourceContainer, Vec3 droppedSearchCenter, double droppedRadius, ResourceLocation kwamiType) {
        // The owner must be in the same server level as the kwami, because the box search and the
        // item search both run in that level.
        if (!(kwami.m_9236_() instanceof ServerLevel level) || owner.m_284548_() != level) {
            return false;
        }

        KwamiMapping mapping = getMappingForKwami(KwamiBond.normalizeKwamiType(kwamiType));
        // No return trip when the kwami type has no mapping, its mapping is not box compatible, or
        // the owner already holds the matching miraculous.
        if (mapping == null || !mapping.boxCompatible() || hasMatchingMiraculous(owner, mapping)) {
            return false;
        }

        BlockPos boxPos = findReturnBox(level, owner, mapping).orElse(null);
        if (boxPos == null) {
            return false;
        }

        BlockEntity boxEntity = level.m_7702_(boxPos);
        if (!(boxEntity instanceof Container boxContainer) || !canInsertReturnItem(boxContainer, mapping)) {
            return false;
        }

        if (sourceContainer != null) {
            int slot = findMatchingMiraculousSlot(sourceContainer, mapping);
            if (slot >= 0) {
                ItemStack stack = sourceContainer.m_8020_(slot);
                ItemStack moved = stack.m_41777_();
                moved.m_41764_(1);
                // The kwami is started with a one-item copy before the source stack shrinks, so if
                // starting fails the container keeps its miraculous untouched.
                if (!startReturningKwami(level, owner, kwami, boxPos, mapping, moved)) {
                    return false;
                }
                // Only one item leaves the stack; an emptied slot is set to the empty stack rather
                // than kept as a zero-count stack.
                stack.m_41774_(1);
                sourceContainer.m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
                sourceContainer.m_6596_();
                // A block entity container is marked changed a second time through its block
                // entity type so the block's saved state is updated as well.
                if (sourceContainer instanceof BlockEntity sourceBlockEntity) {
                    sourceBlockEntity.m_6596_();
                }
                return true;
            }
        }

        ItemEntity droppedItem = findDroppedMatchingMiraculousNear(level, droppedSearchCenter, droppedRadius, mapping);
        if (droppedItem == null) {
            return false;
        }
        ItemStack stack = droppedItem.m_32055_();
        ItemStack moved = stack.m_41777_();
        moved.m_41764_(1);
        // The same order holds for a dropped item: start the courier first, then take one item
        // from the ground stack.
        if (!startReturningKwami(level, owner, kwami, boxPos, mapping, moved)) {
            return false;
        }
        stack.m_41774_(1);
        // The item entity is removed once its stack runs out, otherwise it gets the shrunk stack
        // back.
        if (stack.m_41619_()) {
            droppedItem.m_146870_();
        } else {
            droppedItem.m_32045_(stack);
        }
        return true;
    }

    private static boolean startDeliveringKwami(ServerLevel level, ServerPlayer owner, ServerPlayer recipient, BlockPos boxPos, KwamiMapping mapping, ItemStack miraculous) {
        // Reuse an existing kwami of this box and owner before spawning a new one.
        LivingEntity kwami = findExistingBoxKwamiForDelivery(level, boxPos, owner.m_20148_(), mapping);
        boolean spawnedNew = false;
        if (kwami == null) {
            // A new kwami is created only when none of this box and owner is within reach; it is
            // placed at the courier departure point with a random yaw from 0 to 360 degrees.
            Entity created = ((EntityType<?>) mapping.entityType().get()).m_20615_(level);
            if (!(created instanceof LivingEntity livingKwami)) {
                return false;
            }
            Vec3 spawnPos = courierDeparturePosition(recipient, boxTopCenter(boxPos));
            livingKwami.m_7678_(spawnPos.m_7096_(), spawnPos.m_7098_(), spawnPos.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
            kwami = livingKwami;
            spawnedNew = true;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, recipient);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
        // The item is stored as a single-item tag under the return item key and is also shown in
        // the kwami's hand.
        CompoundTag returnItem = new CompoundTag();
        ItemStack returnStack = miraculous.m_41777_();
        returnStack.m_41764_(1);
        returnStack.m_41739_(returnItem);
        long now = level.m_46467_();

        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", true);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", owner.m_20148_());
        data.m_128362_("BeldeBexDeliveryTarget", recipient.m_20148_());
        // The box dimension and coordinates are stored so the courier can find its way back to
        // this box.
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", now);
        data.m_128365_("BeldeBexReturnItem", returnItem);
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        writeBondOwner(data, owner, mapping);
        // Bond data comes from the stored item's tag; that tag can be absent when the miraculous
        // carries no tag.
        copyBondSnapshot(returnStack.m_41783_(), data);
        // The duplicate check runs after the bond owner and snapshot are written, since it must
        // see the identity this courier now carries; on a duplicate the delivery stops before the
        // item is shown or the chest opens.
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }
        setDisplayedHeldItem(kwami, returnStack);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;

        // Open the box chest as the kwami departs.
        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));

        // A reused kwami is already in the world, so only a newly created one is added; the
        // delivery fails if the level refuses to add it.
        return !spawnedNew || level.m_7967_(kwami);
    }

    /** Drops any perch, freeze or retrieve state so it cannot interfere with a courier flight. */
    private static void clearStateThatWouldFightCourier(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        data.m_128473_("BeldeBexFrozen");
        data.m_128473_("BeldeBexFrozenGrounded");
        data.m_128473_("BeldeBexPerchOwner");
        data.m_128473_("BeldeBexPerchSlot");
        data.m_128473_("BeldeBexRetrieveMiraculous");
        data.m_128473_("BeldeBexRecallWithoutMiraculous");
        data.m_128473_("BeldeBexDeathRecovery");
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        // Fall distance is reset so the kwami takes no fall damage from movement before it was
        // cleared.
        kwami.f_19789_ = 0.0F;
        if (kwami instanceof TamableAnimal tamable) {
            tamable.m_7105_(false);
            tamable.m_21816_(null);
        }
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Unlike the courier start, this leaves the kwami flying but with no-clip off, so the
     * interrupted kwami no longer passes through blocks.
     */
    private static void clearInterceptedCourierState(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128473_("BeldeBexRecallWithoutMiraculous");
        data.m_128473_("BeldeBexDeathRecovery");
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexReturnInsertRetryAt");
        data.m_128473_("BeldeBexReturnInsertBlockedNotice");
        data.m_128473_("BeldeBexRetrieveMiraculous");
        data.m_128473_("BeldeBexRetrieveMiraculousItem");
        data.m_128473_("BeldeBexDeliveryTarget");
        data.m_128473_("BeldeBexDroppedMiraculous");
        data.m_128473_("BeldeBexReturnPickupTarget");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexCarrierMissingSince");
        data.m_128473_("BeldeBexPhase");
        data.m_128473_("BeldeBexCourierTempNoClipUntil");
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = false;
        kwami.f_19864_ = true;
    }

    /**
     * An owner already set is kept and only its tamed flag and id are refreshed; otherwise the
     * player becomes the owner.
     */
    private static void setVanillaKwamiOwner(LivingEntity kwami, ServerPlayer owner) {
        if (kwami instanceof TamableAnimal tamable) {
            if (!tamable.m_21830_(owner)) {
                tamable.m_21828_(owner);
            } else {
                tamable.m_7105_(true);
                tamable.m_21816_(owner.m_20148_());
            }
            tamable.m_21530_();
            kwami.f_19864_ = true;
        }
    }

    /**
     * The vanilla owner is cleared only when this player is the current owner; a kwami owned by
     * anyone else is left as it is.
     */
    private static void clearVanillaKwamiOwnerIfOwnedBy(LivingEntity kwami, ServerPlayer owner) {
        if (kwami instanceof TamableAnimal tamable && owner.m_20148_().equals(tamable.m_21805_())) {
            tamable.m_7105_(false);
            tamable.m_21816_(null);
            kwami.f_19864_ = true;
        }
    }

    /** Closest kwami of this type belonging to the box, within 32 blocks of it. */
    private static LivingEntity findExistingBoxKwamiForDelivery(ServerLevel level, BlockPos boxPos, UUID owner, KwamiMapping mapping) {
        // The search box spans 32 blocks around the box; 1024 is 32 squared, so a kwami further
        // than 32 blocks from the box centre is never chosen.
        AABB searchArea = new AABB(boxPos).m_82400_(32.0);
        LivingEntity closest = null;
        double closestDistance = 1024.0;
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea,
                entity -> isSameKwamiType(entity, mapping) && belongsToBox(entity, boxPos, owner, mapping.kwamiType()))) {
            double distance = kwami.m_20275_(boxPos.m_123341_() + 0.5, boxPos.m_123342_() + 0.5, boxPos.m_123343_() + 0.5);
            if (distance < closestDistance) {
                closest = kwami;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * A kwami already returning for this owner wins; otherwise the closest candidate within 64
     * blocks of the dropped item is used, and 4096 is 64 squared.
     */
    private static LivingEntity findExistingKwamiForDroppedRecovery(ServerLevel level, ServerPlayer owner, KwamiMapping mapping, ItemEntity droppedMiraculous) {
        LivingEntity known = findExistingReturningKwami(level, owner, mapping);
        if (known != null) {
            return known;
        }
        AABB searchArea = droppedMiraculous.m_20191_().m_82400_(64.0);
        LivingEntity closest = null;
        double closestDistance = 4096.0;
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea,
                entity -> BeldeBexTags.isSupportedKwami(entity.m_6095_()) && isReturningKwamiCandidate(entity, mapping))) {
            double distance = kwami.m_20280_(droppedMiraculous);
            if (distance < closestDistance) {
                closest = kwami;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /** Looks up the bonded kwami by id first, then by identity, then the closest candidate within 96 blocks. */
    private static LivingEntity findExistingRecallKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        // The bonded entity id is used only if that entity is loaded in this level and still
        // passes the recall check.
        UUID knownEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
            .flatMap(bond -> bond.getBond(mapping.kwamiType()))
            .map(KwamiBond.Entry::entityId)
            .orElse(null);
        if (knownEntityId != null && level.m_8791_(knownEntityId) instanceof LivingEntity knownKwami
                && isRecallKwamiCandidate(knownKwami, mapping)) {
            return knownKwami;
        }
        LivingEntity identityMatch = findLoadedPlayerKwami(level, player, mapping, true);
        if (identityMatch != null) {
            return identityMatch;
        }
        AABB searchArea = player.m_20191_().m_82400_(96.0);
        LivingEntity closest = null;
        // 9216 is 96 squared, matching the 96 block search box; kwami that belong to another
        // player are skipped.
        double closestDistance = 9216.0;
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea,
                entity -> isRecallKwamiCandidate(entity, mapping) && !belongsToAnotherPlayer(entity, player))) {
            double distance = player.m_20280_(kwami);
            if (distance < closestDistance) {
                closest = kwami;
                closestDistance = distance;
            }
        }
        return closest;
    }

    public static LivingEntity restoreCompanionKwamiAfterRealm(ServerPlayer player, ResourceLocation kwamiType) {
        // Nothing is restored without a server-side player, a known kwami type and the matching
        // miraculous in hand.
        if (player == null || kwamiType == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return null;
        }

        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            return null;
        }
        if (!hasMatchingMiraculous(player, mapping)) {
            return null;
        }
        LivingEntity kwami = findExistingRecallKwami(level, player, mapping);
        // A kwami already accompanying another player is left with that player instead of being
        // taken over.
        if (kwami != null && isAccompanyingAnotherPlayer(kwami, player)) {
            return null;
        }
        boolean spawnedNew = false;
        if (kwami == null) {
            Entity created = ((EntityType<?>) mapping.entityType().get()).m_20615_(level);
            if (!(created instanceof LivingEntity livingKwami)) {
                return null;
            }
            kwami = livingKwami;
            spawnedNew = true;
        }

        // Place the kwami just in front of the player's face.
        Vec3 returnPos = player.m_20182_().m_82549_(player.m_20154_().m_82490_(0.75))
            .m_82520_(0.0, player.m_20192_() + 0.15, 0.0);
        kwami.m_7678_(returnPos.m_7096_(), returnPos.m_7098_(), returnPos.m_7094_(), player.m_146908_(), 0.0F);
        clearStateThatWouldFightCourier(kwami);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        // Clipping follows the no-clipping game rule here instead of the courier setting.
        kwami.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
        kwami.m_20124_(Pose.STANDING);

        CompoundTag data = kwami.getPersistentData();
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexCarrierOwner", player.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128473_("BeldeBexCarrierMissingSince");
        data.m_128473_("BeldeBexDroppedMiraculous");
        writeBondOwner(data, player, mapping);
        copyPlayerMiraculousIdentity(player, mapping, data);
        // A snapshot is written from the player's bond and then restored onto the kwami, so a
        // newly created kwami gets the bonded state too.
        writeBondSnapshot(data, player, mapping);
        restoreBondSnapshot(player, kwami, mapping, data);
        setVanillaKwamiOwner(kwami, player);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "fly");
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
        LivingEntity restoredKwami = kwami;
        player.getCapability(KwamiBondProvider.KWAMI_BOND)
            .ifPresent(bond -> _lambda$restoreCompanionKwamiAfterRealm$51(mapping, restoredKwami, player, bond));
        NastiaTransformCompatibility.markKwamiVisible(player, mapping.kwamiType(), isSadKwamiEntity(kwami));
        kwami.f_19864_ = true;
        // The entity is added to the level before the duplicate check so the check can find and
        // compare it against other loaded kwami.
        if (spawnedNew) {
            level.m_7967_(kwami);
        }
        discardDuplicateMiraculousIdKwami(level, kwami, mapping, true);
        return kwami;
    }

    /** First non-empty stack in either hand that maps to a kwami, or null. */
    private static HeldMiraculous findHeldMiraculous(ServerPlayer player) {
        // Hands are checked in the order of the InteractionHand values, so the main hand wins when
        // both hold a miraculous.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (!stack.m_41619_()) {
                KwamiMapping mapping = getMappingForMiraculous(stack);
                if (mapping != null) {
                    return new HeldMiraculous(hand, stack, mapping);
                }
            }
        }
        return null;
    }
}
