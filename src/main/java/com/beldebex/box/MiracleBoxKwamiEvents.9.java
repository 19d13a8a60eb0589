package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.registry.BeldeBexTags;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    private record EquippedMiraculous(ItemStack stack, KwamiMapping mapping) {
    }

    private static EquippedMiraculous findEquippedMiraculousForRecovery(ServerPlayer player) {
        // The main Miraculous recorded in player variables is tried first. The loop below then
        // takes the first mapping in KWAMI_MAPPINGS order that has variables and a matching Curios
        // stack.
        ResourceLocation mainKwamiType = player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .resolve()
                .map(variables -> kwamiTypeForMainMiraculous(variables.main_miraculous))
                .orElse(null);
        if (mainKwamiType != null) {
            KwamiMapping mainMapping = getMappingForKwami(mainKwamiType);
            if (mainMapping != null) {
                Optional<ItemStack> mainMatch = findMatchingMiraculousStackInCurios(player, mainMapping);
                if (mainMatch.isPresent()) {
                    return new EquippedMiraculous(mainMatch.get(), mainMapping);
                }
            }
        }
        for (KwamiMapping mapping : KWAMI_MAPPINGS) {
            if (!hasEquippedMiraculousVariables(player, mapping.kwamiType())) {
                continue;
            }
            Optional<ItemStack> stack = findMatchingMiraculousStackInCurios(player, mapping);
            if (stack.isPresent()) {
                return new EquippedMiraculous(stack.get(), mapping);
            }
        }
        // Returns null when nothing matches; callers must handle that.
        return null;
    }

    private static boolean hasNearbyRecoverableKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        AABB searchBounds = player.m_20191_().m_82400_(24.0);
        // The search reaches only 24 blocks, and box Kwamis never count as recoverable.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, searchBounds,
                nearby -> BeldeBexTags.isSupportedKwami(nearby.m_6095_()) && isRecallKwamiCandidate(nearby, mapping)
                        && !nearby.getPersistentData().m_128471_("BeldeBexMiracleBoxKwami"))) {
            return true;
        }
        return false;
    }

    private static void discardStaleMissingKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        UUID bondedEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        // The bonded entity is looked up first so it is removed even when it is outside the search
        // box.
        if (bondedEntityId != null && level.m_8791_(bondedEntityId) instanceof LivingEntity bonded
                && isDeathRecoveryCandidate(bonded, player.m_20148_(), mapping, bondedEntityId)) {
            discardMissingKwami(bonded);
        }
        // The box is 192 wide and 128 tall around the player. Every matching Kwami in it is
        // discarded, not just the closest one.
        AABB nearbySearch = player.m_20191_().m_82377_(192.0, 128.0, 192.0);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, nearbySearch,
                nearby -> BeldeBexTags.isSupportedKwami(nearby.m_6095_())
                        && isDeathRecoveryCandidate(nearby, player.m_20148_(), mapping, bondedEntityId))) {
            discardMissingKwami(entity);
        }
    }

    private static void discardMissingKwami(LivingEntity kwami) {
        // Clearing the held item and carrier owner before removal keeps the removed entity from
        // still showing or claiming the Miraculous.
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.getPersistentData().m_128473_("BeldeBexCarrierOwner");
        kwami.m_146870_();
    }

    private static LivingEntity findDeathRecoveryKwami(ServerLevel level, ServerPlayer original, KwamiMapping mapping,
            UUID bondedEntityId) {
        if (bondedEntityId != null && level.m_8791_(bondedEntityId) instanceof LivingEntity bonded
                && isDeathRecoveryCandidate(bonded, original.m_20148_(), mapping, bondedEntityId)) {
            return bonded;
        }
        AABB nearbySearch = original.m_20191_().m_82377_(192.0, 128.0, 192.0);
        LivingEntity closest = null;
        // Distances are squared: 192 * 192 = 36864. The box reaches 192 horizontally, so corner
        // entities beyond that radius are dropped.
        double closestDistance = 192.0 * 192.0;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, nearbySearch,
                nearby -> BeldeBexTags.isSupportedKwami(nearby.m_6095_())
                        && isDeathRecoveryCandidate(nearby, original.m_20148_(), mapping, bondedEntityId))) {
            double distance = original.m_20280_(entity);
            if (distance < closestDistance) {
                closest = entity;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private static boolean isDeathRecoveryCandidate(LivingEntity kwami, UUID originalPlayerId, KwamiMapping mapping,
            UUID bondedEntityId) {
        // Box Kwamis are always excluded here, even when they are the bonded entity.
        if (!isRecallKwamiCandidate(kwami, mapping) || kwami.getPersistentData().m_128471_("BeldeBexMiracleBoxKwami")) {
            return false;
        }
        // The bonded entity id alone is enough; the owner tags are not checked for it.
        if (bondedEntityId != null && kwami.m_20148_().equals(bondedEntityId)) {
            return true;
        }
        CompoundTag data = kwami.getPersistentData();
        if (data.m_128403_("BeldeBexCarrierOwner") && data.m_128342_("BeldeBexCarrierOwner").equals(originalPlayerId)) {
            return true;
        }
        // Without an ownership record this returns false, unlike the picked-up check, so unowned
        // Kwamis are never recovered on death.
        return KwamiBondOwnership.read(data, mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(originalPlayerId))
                .orElse(false);
    }

    private static LivingEntity findExistingReturningKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        UUID bondedEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (bondedEntityId != null && level.m_8791_(bondedEntityId) instanceof LivingEntity bonded
                && isReturningKwamiCandidate(bonded, mapping)) {
            return bonded;
        }
        // After the bonded entity, a level-wide identity or score search runs before the nearby
        // closest-distance scan.
        LivingEntity identityMatch = findLoadedPlayerKwami(level, player, mapping, false);
        if (identityMatch != null) {
            return identityMatch;
        }
        AABB nearbySearch = player.m_20191_().m_82400_(64.0);
        LivingEntity closest = null;
        // Squared 64-block radius, 4096, matching the 64-block box inflation.
        double closestDistance = 64.0 * 64.0;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, nearbySearch,
                nearby -> isReturningKwamiCandidate(nearby, mapping)
                        && !belongsToAnotherPlayer(nearby, player))) {
            CompoundTag data = entity.getPersistentData();
            // A box Kwami is skipped unless its box-owner tag names this player; a box Kwami with
            // no owner tag is always skipped.
            if (data.m_128471_("BeldeBexMiracleBoxKwami") && (!data.m_128403_("BeldeBexMiracleBoxOwner")
                    || !data.m_128342_("BeldeBexMiracleBoxOwner").equals(player.m_20148_()))) {
                continue;
            }
            double distance = player.m_20280_(entity);
            if (distance < closestDistance) {
                closest = entity;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private static LivingEntity findLoadedPlayerKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping,
            boolean recallSearch) {
        Optional<ItemStack> miraculous = findMatchingMiraculousStack(player, mapping);
        if (miraculous.isPresent()) {
            CompoundTag data = ensureMiraculousIdentity(miraculous.get());
            LivingEntity identityMatch = findLiveKwamiForMiraculous(
                    player, mapping, data.m_128342_("BeldeBexMiraculousId"), data);
            // An identity match counts only if it is in the same level and passes the same
            // candidate rule as the fallback scan; otherwise the scan runs.
            if (identityMatch != null
                    && identityMatch.m_9236_() == level
                    && (recallSearch
                    ? isRecallKwamiCandidate(identityMatch, mapping)
                    : isReturningKwamiCandidate(identityMatch, mapping))) {
                return identityMatch;
            }
        }

        LivingEntity best = null;
        int bestScore = Integer.MIN_VALUE;
        double bestDistance = Double.MAX_VALUE;
        // This fallback walks every loaded entity in the level rather than a bounded box, so it
        // can find a Kwami far from the player.
        for (Entity candidate : level.m_8583_()) {
            if (!(candidate instanceof LivingEntity entity)
                    || !(recallSearch
                    ? isRecallKwamiCandidate(entity, mapping)
                    : isReturningKwamiCandidate(entity, mapping))
                    || !isLikelyPlayerKwami(entity, player, mapping)) {
                continue;
            }
            int score = playerKwamiSearchScore(entity, player, mapping);
            double distance = player.m_20280_(entity);
            // Higher score wins outright; distance only breaks ties. The first qualifying entity
            // is always taken because best starts null, even if its score is negative.
            if (best == null || score > bestScore || (score == bestScore && distance < bestDistance)) {
                best = entity;
                bestScore = score;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static int playerKwamiSearchScore(LivingEntity entity, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        int score = 0;
        // Weights rank the evidence. For example, a bonded entity that is also a box Kwami scores
        // 1000 - 200 = 800, which ties a plain carrier-owner match, and then distance decides.
        if (isKnownBondEntity(player, entity, mapping)) {
            score += 1000;
        }
        if (data.m_128403_("BeldeBexCarrierOwner")
                && data.m_128342_("BeldeBexCarrierOwner").equals(player.m_20148_())) {
            score += 800;
        }
        if (hasBondSnapshotFor(data, player)) {
            score += 500;
        }
        if (KwamiBondOwnership.read(data, mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(player.m_20148_()))
                .orElse(false)) {
            score += 350;
        }
        // Box Kwamis are penalised rather than excluded, so they are still returned when nothing
        // better is loaded.
        if (data.m_128471_("BeldeBexMiracleBoxKwami")) {
            score -= 200;
        }
        return score;
    }

    private static LivingEntity findKwamiForPickedUpMiraculous(ServerLevel level, ServerPlayer holder,
            KwamiMapping mapping, UUID ownerId) {
        // Search order: the owner's bonded entity, then the nearest candidate around the holder,
        // then the nearest around the owner, but only if the owner is online in this level.
        LivingEntity knownBondEntity = findKnownBondKwami(level, holder, mapping, ownerId);
        if (knownBondEntity != null) {
            return knownBondEntity;
        }
        LivingEntity holderSearch = findClosestPickedUpMiraculousKwami(
                level, holder.m_20182_(), mapping, ownerId);
        if (holderSearch != null) {
            return holderSearch;
        }
        ServerPlayer owner = ownerId == null ? null : findOnlinePlayerByUuid(holder, ownerId);
        if (owner != null && owner.m_284548_() == level) {
            return findClosestPickedUpMiraculousKwami(level, owner.m_20182_(), mapping, ownerId);
        }
        return null;
    }

    private static LivingEntity findKnownBondKwami(ServerLevel level, ServerPlayer context, KwamiMapping mapping,
            UUID ownerId) {
        if (ownerId == null) {
            return null;
        }
        ServerPlayer owner = findOnlinePlayerByUuid(context, ownerId);
        if (owner == null) {
            return null;
        }
        UUID bondedEntityId = owner.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (bondedEntityId == null) {
            return null;
        }
        return level.m_8791_(bondedEntityId) instanceof LivingEntity kwami
                && isPickedUpMiraculousKwamiCandidate(kwami, mapping, ownerId)
                ? kwami
                : null;
    }

    private static LivingEntity findClosestPickedUpMiraculousKwami(ServerLevel level, Vec3 center,
            KwamiMapping mapping, UUID ownerId) {
        AABB nearbySearch = new AABB(center, center).m_82400_(96.0);
        LivingEntity closest = null;
        // Squared 96-block radius, 9216; distance is measured from the center point, not from a
        // player.
        double closestDistance = 96.0 * 96.0;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, nearbySearch,
                nearby -> BeldeBexTags.isSupportedKwami(nearby.m_6095_())
                        && isPickedUpMiraculousKwamiCandidate(nearby, mapping, ownerId))) {
            double distance = entity.m_20182_().m_82557_(center);
            if (distance < closestDistance) {
                closest = entity;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private static boolean isPickedUpMiraculousKwamiCandidate(LivingEntity entity, KwamiMapping mapping,
            UUID ownerId) {
        if (!isRecallKwamiCandidate(entity, mapping)) {
            return false;
        }
        // A null owner id accepts any recall candidate of this type.
        if (ownerId == null) {
            return true;
        }
        // When the Kwami carries no ownership record it is accepted (orElse true); only a record
        // naming a different owner rejects it.
        return KwamiBondOwnership.read(entity.getPersistentData(), mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(ownerId))
                .orElse(true);
    }

    private static LivingEntity findStolenCarrierKwami(ServerLevel level, ServerPlayer originalOwner,
            ServerPlayer protectedHolder, KwamiMapping mapping) {
        UUID bondedEntityId = originalOwner.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        // The bonded entity is accepted even outside the 96-block box around the holder.
        if (bondedEntityId != null && level.m_8791_(bondedEntityId) instanceof LivingEntity bonded
                && isStolenCarrierCandidate(bonded, originalOwner, protectedHolder, mapping)) {
            return bonded;
        }

        AABB nearbySearch = protectedHolder.m_20191_().m_82400_(96.0);
        LivingEntity closest = null;
        double closestDistance = 96.0 * 96.0;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, nearbySearch,
                nearby -> BeldeBexTags.isSupportedKwami(nearby.m_6095_())
                        && isStolenCarrierCandidate(nearby, originalOwner, protectedHolder, mapping))) {
            double distance = protectedHolder.m_20280_(entity);
            if (distance < closestDistance) {
                closest = entity;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private static boolean isStolenCarrierCandidate(LivingEntity entity, ServerPlayer originalOwner,
            ServerPlayer protectedHolder, KwamiMapping mapping) {
        if (!isRecallKwamiCandidate(entity, mapping)) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        // A carrier tag naming the holder is enough by itself; otherwise ownership must name the
        // original owner.
        if (data.m_128403_("BeldeBexCarrierOwner")
                && data.m_128342_("BeldeBexCarrierOwner").equals(protectedHolder.m_20148_())) {
            return true;
        }
        return KwamiBondOwnership.read(data, mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(originalOwner.m_20148_()))
                .orElse(false);
    }

    private static boolean isReturningKwamiCandidate(LivingEntity entity, KwamiMapping mapping) {
        if (!isSameKwamiType(entity, mapping)) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        // Kwamis already returning a Miraculous are excluded; delivering ones are still allowed,
        // unlike the recall check.
        return !data.m_128471_("BeldeBexReturningMiraculous");
    }

    private static boolean isRecallKwamiCandidate(LivingEntity entity, KwamiMapping mapping) {
        if (!isSameKwamiType(entity, mapping)) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        return !data.m_128471_("BeldeBexReturningMiraculous") && !data.m_128471_("BeldeBexDeliveringMiraculous");
    }

    private static boolean isSadKwamiEntity(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null) {
            return false;
        }
        // Only the entity type's path is compared, so the namespace is ignored.
        return switch (id.m_135815_()) {
            case "tikki_sad", "plagg_sad", "nooroo_sad", "duusu_sad", "sad_pollen",
                    "sad_trixx", "wayzz_sad", "luuna_sad", "sad_mei_shi",
                    "croaak_sad", "sass_sad", "wexx_sad" -> true;
            default -> false;
        };
    }

    public static boolean isKwamiHungry(ServerPlayer player, ResourceLocation rawKwamiType) {
        // A player with no server, or a null type, reads as not hungry rather than throwing.
        if (player == null || player.m_20194_() == null || rawKwamiType == null) {
            return false;
        }
        KwamiMapping mapping = getMappingForKwami(KwamiBond.normalizeKwamiType(rawKwamiType));
        if (mapping == null) {
            return false;
        }
        Optional<ItemStack> miraculousStack = findMatchingMiraculousStack(player, mapping);
        if (miraculousStack.isEmpty()) {
            return false;
        }
        CompoundTag miraculousData = ensureMiraculousIdentity(miraculousStack.get());
        LivingEntity existing = findLiveKwamiForMiraculous(
                player, mapping, miraculousData.m_128342_("BeldeBexMiraculousId"), miraculousData);
        // Hungry means the live Kwami for this Miraculous is a sad entity type.
        return existing != null && isSadKwamiEntity(existing);
    }

    /**
     * Replaces the player's live Kwami with its sad variant, carrying over its
     * data, position, name and bond. Returns whether the Kwami is now hungry.
     */
    public static boolean makeKwamiHungry(ServerPlayer player, ResourceLocation rawKwamiType) {
        if (player == null || player.m_20194_() == null || rawKwamiType == null) {
            return false;
        }
        KwamiMapping mapping = getMappingForKwami(KwamiBond.normalizeKwamiType(rawKwamiType));
        if (mapping == null) {
            return false;
        }
        Optional<ItemStack> miraculousStack = findMatchingMiraculousStack(player, mapping);
        if (miraculousStack.isEmpty()) {
            return false;
        }
        CompoundTag miraculousData = ensureMiraculousIdentity(miraculousStack.get());
        LivingEntity existing = findLiveKwamiForMiraculous(
                player, mapping, miraculousData.m_128342_("BeldeBexMiraculousId"), miraculousData);
        if (existing == null) {
            return false;
        }
        // An already sad Kwami is left in place; only its form visibility is refreshed.
        if (isSadKwamiEntity(existing)) {
            NastiaTransformCompatibility.markKwamiFormVisible(player, mapping.kwamiType(), true);
            return true;
        }
        if (!(existing.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        // Types without a sad variant in sadKwamiType return null, so the method returns false for
        // them.
        EntityType<?> sadType = sadKwamiType(mapping);
        Entity sadEntity = sadType == null ? null : sadType.m_20615_(level);
        if (!(sadEntity instanceof LivingEntity sadKwami)) {
            return false;
        }
        CompoundTag data = sadKwami.getPersistentData();
        // The copy is merged in first so the identity, owner and type keys written next always win
        // over any stale values inherited from the old entity.
        data.m_128391_(existing.getPersistentData().m_6426_());
        clearInterceptedCourierState(sadKwami);
        copyBondSnapshot(miraculousData, data);
        data.m_128362_("BeldeBexMiraculousId", miraculousData.m_128342_("BeldeBexMiraculousId"));
        data.m_128362_("BeldeBexCarrierOwner", player.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());

        sadKwami.m_7678_(existing.m_20185_(), existing.m_20186_(), existing.m_20189_(),
                existing.m_146908_(), existing.m_146909_());
        sadKwami.m_5616_(existing.m_6080_());
        // Sort order: least obvious first. The spawned sad entity's own default persistent data is
        // merged over by a copy of the old Kwami's data, so every tag the old entity had carries
        // over before the specific keys below are rewritten.
        sadKwami.m_5618_(existing.f_20883_);
        sadKwami.m_20124_(existing.m_20089_());
        sadKwami.m_20256_(existing.m_20184_());
        // No-gravity is forced on, not copied from the old entity.
        sadKwami.m_20242_(true);
        sadKwami.f_19794_ = existing.f_19794_;
        sadKwami.m_6593_(existing.m_7770_());
        sadKwami.m_20340_(existing.m_20151_());
        if (sadKwami instanceof Mob mob) {
            // Keep AI running, stop despawning and clear any pending path.
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
        setVanillaKwamiOwner(sadKwami, player);
        // The old Kwami is discarded before the sad one is added, so if adding fails the player is
        // left with no live Kwami and the method returns false.
        existing.m_146870_();
        if (!level.m_7967_(sadKwami)) {
            return false;
        }

        // Bond restoration runs only after the sad Kwami is in the level, so the bond points at an
        // entity that actually exists.
        restoreBondSnapshot(player, sadKwami, mapping, miraculousData);
        player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .ifPresent(bond -> _lambda$makeKwamiHungry$67(mapping, sadKwami, player, bond));
        NastiaTransformCompatibility.markKwamiFormVisible(player, mapping.kwamiType(), true);
        // Forces a motion update to clients so the replacement shows up at the copied position and
        // velocity.
        sadKwami.f_19864_ = true;
        return true;
    }

    private static EntityType<?> sadKwamiType(KwamiMapping mapping) {
        return switch (mapping.kwamiType().m_135815_()) {
            case "tikki" -> NastyasMiracleStonesModModEntities.TIKKI_SAD.get();
            case "plagg" -> NastyasMiracleStonesModModEntities.PLAGG_SAD.get();
            case "trixx" -> NastyasMiracleStonesModModEntities.SAD_TRIXX.get();
            case "pollen" -> NastyasMiracleStonesModModEntities.SAD_POLLEN.get();
            case "wayzz" -> NastyasMiracleStonesModModEntities.WAYZZ_SAD.get();
            case "duusu" -> NastyasMiracleStonesModModEntities.DUUSU_SAD.get();
            // Only these six types have a sad variant; isSadKwamiEntity recognises more sad types
            // than can be created here.
            default -> null;
        };
    }
}
