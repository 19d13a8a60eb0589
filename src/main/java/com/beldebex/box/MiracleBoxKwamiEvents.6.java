package com.beldebex.box;
import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.kwami.KwamiAmbientBehavior;
import com.beldebex.kwami.KwamiNoClipSafety;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

	private static Vec3 droppedMiraculousPickupTarget(ItemEntity itemEntity) {
		// Aim low inside the item's pickup box.
		return itemEntity.m_20182_().m_82520_(0.0D, Math.min(0.2D, itemEntity.m_20206_() * 0.5D), 0.0D);
	}

	private static boolean canReachDroppedMiraculous(LivingEntity kwami, ItemEntity itemEntity, Vec3 target) {
		// Overlapping the kwami box grown by 1.1 with the item box grown by 0.35 counts as reached
		// before the distance test.
		if (kwami.m_20191_().m_82400_(1.1D).m_82381_(itemEntity.m_20191_().m_82400_(0.35D))) {
			return true;
		}
		Vec3 delta = target.m_82546_(kwami.m_20182_());
		double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
		// Otherwise the target must be within 2.25 blocks horizontally and 2.5 blocks vertically.
		return horizontalDistanceSqr <= 2.25D * 2.25D && Math.abs(delta.f_82480_) <= 2.5D;
	}

	private static void finishDeliveryAtPlayer(
			ServerLevel level,
			LivingEntity kwami,
			ServerPlayer target,
			KwamiMapping mapping
	) {
		finishDeliveryAtPlayer(level, kwami, target, mapping, true);
	}

	private static void finishDeliveryAtPlayer(
			ServerLevel level,
			LivingEntity kwami,
			ServerPlayer target,
			KwamiMapping mapping,
			boolean markEquippedVariables
	) {
		CompoundTag data = kwami.getPersistentData();
		data.m_128379_("BeldeBexDeliveringMiraculous", false);
		data.m_128379_("BeldeBexReturningMiraculous", false);
		data.m_128379_("BeldeBexMiracleBoxKwami", false);
		data.m_128379_("BeldeBexRecallingToPlayer", false);
		data.m_128473_("BeldeBexRecallWithoutMiraculous");
		data.m_128473_("BeldeBexDeathRecovery");
		data.m_128473_("BeldeBexReturnItem");
		data.m_128473_("BeldeBexReturnInsertRetryAt");
		data.m_128473_("BeldeBexReturnInsertBlockedNotice");
		data.m_128473_("BeldeBexRetrieveMiraculous");
		data.m_128473_("BeldeBexRetrieveMiraculousItem");
		data.m_128473_("BeldeBexDeliveryTarget");
		data.m_128473_("BeldeBexDroppedMiraculous");
		clearCourierMovementMemory(data);
		setDisplayedHeldItem(kwami, ItemStack.f_41583_);
		data.m_128473_("BeldeBexPhase");
		data.m_128473_("BeldeBexChestOpen");
		data.m_128473_("BeldeBexChestX");
		data.m_128473_("BeldeBexChestY");
		data.m_128473_("BeldeBexChestZ");
		data.m_128362_("BeldeBexCarrierOwner", target.m_20148_());
		data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
		data.m_128473_("BeldeBexCarrierMissingSince");
		data.m_128473_("BeldeBexReturnPickupTarget");

		kwami.m_7678_(target.m_20185_(), target.m_20186_() + target.m_20192_() + 0.2D, target.m_20189_(), target.m_146908_(), 0.0F);
		kwami.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
		kwami.m_20242_(true);
		kwami.m_20256_(Vec3.f_82478_);
		setVanillaKwamiOwner(kwami, target);
		if (kwami instanceof Mob mob) {
			mob.m_21557_(false);
			mob.m_21573_().m_26573_();
			mob.m_21530_();
		}

		// The blocking owner is looked up before the bond snapshot is restored, since the restore
		// can change what this lookup would find.
		final Optional<KwamiBondOwnership.Owner> blockingOwner = findBlockingOwner(target, mapping, data);
		restoreBondSnapshot(target, kwami, mapping, data);
		target.getCapability(KwamiBondProvider.KWAMI_BOND)
				.ifPresent(bond -> _lambda$finishDeliveryAtPlayer$39(mapping, kwami, target, blockingOwner, bond));
		if (markEquippedVariables) {
			markEquippedMiraculousVariables(target, mapping.kwamiType());
		}
		// The stored stack is handed over only after all courier state is cleared and the kwami is
		// placed at the player.
		AncientKwamiControlEvents.deliverStoredStackToPlayer(kwami, target);
		setDisplayedHeldItem(kwami, ItemStack.f_41583_);
		NastiaTransformCompatibility.markKwamiVisible(target, mapping.kwamiType(), isSadKwamiEntity(kwami));
		setAnimation(kwami, "fly");
		kwami.f_19864_ = true;
	}

	private static boolean updateCarrierCompanion(LivingEntity kwami, CompoundTag data) {
		if (!data.m_128403_("BeldeBexCarrierOwner") || !(kwami.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
		KwamiMapping mapping = getMappingForKwami(kwamiType);
		if (mapping == null) {
			data.m_128473_("BeldeBexCarrierOwner");
			return false;
		}
		if (!(level.m_46003_(data.m_128342_("BeldeBexCarrierOwner")) instanceof ServerPlayer carrier)
				|| carrier.m_284548_() != level
				|| !carrier.m_6084_()) {
			data.m_128473_("BeldeBexCarrierOwner");
			return false;
		}
		// Duplicate scans over a 96-block box run once every 20 ticks to limit entity queries.
		if (kwami.f_19797_ % 20 == 0) {
			if (discardDuplicateCarrierCompanion(level, kwami, data, carrier, mapping)) {
				return true;
			}
			if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
				return true;
			}
		}
		boolean physicalMiraculous = hasMatchingMiraculous(carrier, mapping);
		boolean equippedMiraculous = hasMatchingMiraculousInCurios(carrier, mapping);
		boolean transformed = isPlayerTransformed(carrier);
		boolean matchingMiraculous = physicalMiraculous || transformed;
		long now = level.m_46467_();
		// Transformation alone keeps the bond; only with neither the physical miraculous nor a
		// transformation does the grace timer run.
		if (!matchingMiraculous && !transformed) {
			// Keep orbiting through a grace window before letting go of the carrier.
			long missingSince = data.m_128454_("BeldeBexCarrierMissingSince");
			if (missingSince <= 0L) {
				data.m_128356_("BeldeBexCarrierMissingSince", now);
			} else if (now - missingSince >= 3600L) {
				data.m_128473_("BeldeBexCarrierOwner");
				data.m_128473_("BeldeBexCarrierMissingSince");
				return false;
			}
		} else {
			data.m_128473_("BeldeBexCarrierMissingSince");
		}
		// The equipped-variable sync runs every 5 carrier ticks, not every tick, and also during
		// the grace window.
		if ((matchingMiraculous || transformed || data.m_128441_("BeldeBexCarrierMissingSince"))
				&& carrier.f_19797_ % 5 == 0) {
			if (equippedMiraculous) {
				markEquippedMiraculousVariables(carrier, mapping.kwamiType());
			} else if (!transformed) {
				clearEquippedMiraculousVariables(carrier, mapping.kwamiType());
			}
		}
		// A bonded kwami at 50% or more with follow enabled is handed to the bond orbit logic
		// instead of this companion orbit.
		if (equippedMiraculous && playerWantsBondOrbit(carrier, mapping, kwami)) {
			return false;
		}
		kwami.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
		kwami.m_20242_(true);
		if (kwami instanceof Mob mob) {
			mob.m_21557_(false);
			mob.m_21573_().m_26573_();
			mob.m_21530_();
		}
		// The boundary check runs before orbiting, so a kwami outside the allowed zone is snapped
		// back and skips orbit movement this tick.
		if (enforceStolenForceFieldBoundary(level, kwami, carrier)) {
			return true;
		}
		long elapsed = now;
		// The entity id offsets the phase, so several kwamis around one player spread out instead
		// of stacking on one point.
		double angle = elapsed * 0.045D + kwami.m_19879_() * 0.71D;
		Vec3 orbit = carrier.m_20182_().m_82520_(
				Math.cos(angle) * 1.15D,
				carrier.m_20192_() * 0.72D + Math.sin(angle * 0.6D) * 0.18D,
				Math.sin(angle) * 1.15D
		);
		double orbitSpeed = 0.28D;
		if (kwami.m_20280_(carrier) <= 10.0D * 10.0D) {
			KwamiAmbientBehavior.AmbientTarget ambient = KwamiAmbientBehavior.target(kwami, carrier, mapping.kwamiType(), orbit, orbitSpeed);
			orbit = ambient.position();
			orbitSpeed = ambient.maxSpeed();
		}
		KwamiNoClipSafety.keepVisible(kwami, orbit);
		double distanceSqr = kwami.m_20182_().m_82557_(orbit);
		// Beyond 48 blocks the kwami teleports to the orbit point; within 2.4 blocks (5.76
		// squared) it only slows down by damping its velocity.
		if (distanceSqr > 48.0D * 48.0D) {
			kwami.m_7678_(orbit.m_7096_(), orbit.m_7098_(), orbit.m_7094_(), carrier.m_146908_(), 0.0F);
			kwami.m_20256_(Vec3.f_82478_);
		} else if (distanceSqr > 5.76D) {
			moveTowardCourier(kwami, orbit, orbitSpeed);
		} else {
			kwami.m_20256_(kwami.m_20184_().m_82490_(0.65D));
		}
		setAnimation(kwami, "fly");
		kwami.f_19864_ = true;
		return true;
	}

	private static boolean discardDuplicateCarrierCompanion(ServerLevel level, LivingEntity kwami,
			CompoundTag data, ServerPlayer carrier, KwamiMapping mapping) {
		LivingEntity keeper = kwami;
		List<LivingEntity> companions = level.m_6443_(LivingEntity.class,
				carrier.m_20191_().m_82400_(96.0D),
				other -> isSameKwamiType(other, mapping) && isCarrierCompanionOf(other, carrier, mapping));
		for (LivingEntity other : companions) {
			// The scan keeps the best companion by bond id, then earliest spawn time, then lowest
			// UUID, so every copy picks the same keeper.
			if (other == kwami || !isPreferredCarrierCompanion(other, keeper, carrier, mapping)) {
				continue;
			}
			keeper = other;
		}
		// If another companion wins, this one discards itself; otherwise this one discards all the
		// others, leaving exactly one.
		if (keeper != kwami) {
			setDisplayedHeldItem(kwami, ItemStack.f_41583_);
			data.m_128473_("BeldeBexCarrierOwner");
			kwami.m_146870_();
			return true;
		}
		for (LivingEntity other : companions) {
			if (other == kwami) {
				continue;
			}
			CompoundTag otherData = other.getPersistentData();
			setDisplayedHeldItem(other, ItemStack.f_41583_);
			otherData.m_128473_("BeldeBexCarrierOwner");
			other.m_146870_();
		}
		return false;
	}

	private static LivingEntity findCarrierCompanionDuplicate(ServerLevel level, ServerPlayer player,
			KwamiMapping mapping, LivingEntity except) {
		AABB box = player.m_20191_().m_82400_(96.0D);
		LivingEntity nearest = null;
		// The start value is 96 squared, matching the search box, so only candidates nearer than
		// 96 blocks can be returned.
		double nearestDistanceSqr = 9216.0D;
		for (LivingEntity other : level.m_6443_(LivingEntity.class, box,
				candidate -> candidate != except && isSameKwamiType(candidate, mapping)
						&& isCarrierCompanionOf(candidate, player, mapping))) {
			double distanceSqr = player.m_20280_(other);
			if (distanceSqr < nearestDistanceSqr) {
				nearestDistanceSqr = distanceSqr;
				nearest = other;
			}
		}
		return nearest;
	}

	private static boolean isCarrierCompanionOf(LivingEntity candidate, ServerPlayer player, KwamiMapping mapping) {
		CompoundTag candidateData = candidate.getPersistentData();
		return !hasActiveCourierData(candidateData)
				&& !candidateData.m_128471_("BeldeBexMiracleBoxKwami")
				&& candidateData.m_128403_("BeldeBexCarrierOwner")
				&& candidateData.m_128342_("BeldeBexCarrierOwner").equals(player.m_20148_())
				&& hasTaggedKwamiType(candidateData, mapping.kwamiType());
	}

	private static boolean isPreferredCarrierCompanion(LivingEntity candidate, LivingEntity current,
			ServerPlayer player, KwamiMapping mapping) {
		UUID bondedId = player.getCapability(KwamiBondProvider.KWAMI_BOND)
				.resolve()
				.flatMap(bond -> bond.getBond(mapping.kwamiType()))
				.map(KwamiBond.Entry::entityId)
				.orElse(null);
		// A bonded entity always wins, and a current keeper that holds the bond is never replaced.
		if (bondedId != null) {
			if (candidate.m_20148_().equals(bondedId)) {
				return true;
			}
			if (current.m_20148_().equals(bondedId)) {
				return false;
			}
		}
		long candidateSpawned = candidate.getPersistentData().m_128454_("BeldeBexSpawnTime");
		long currentSpawned = current.getPersistentData().m_128454_("BeldeBexSpawnTime");
		// A missing spawn time reads as 0 and so counts as the oldest.
		if (candidateSpawned != currentSpawned) {
			return candidateSpawned < currentSpawned;
		}
		return candidate.m_20148_().compareTo(current.m_20148_()) < 0;
	}

	private static boolean playerWantsBondOrbit(ServerPlayer player, KwamiMapping mapping, LivingEntity kwami) {
		return player.getCapability(KwamiBondProvider.KWAMI_BOND)
				.resolve()
				.flatMap(bond -> bond.getBond(mapping.kwamiType()))
				.filter(entry -> entry.percent() >= 50)
				.filter(KwamiBond.Entry::followEnabled)
				.filter(entry -> entry.entityId() != null && entry.entityId().equals(kwami.m_20148_()))
				.isPresent();
	}

	private static boolean enforceStolenForceFieldBoundary(
			ServerLevel level,
			LivingEntity kwami,
			ServerPlayer player
	) {
		Vec3 delta = kwami.m_20182_().m_82546_(player.m_20182_());
		double horizontalDistance = Math.sqrt(delta.m_7096_() * delta.m_7096_() + delta.m_7094_() * delta.m_7094_());
		double minimumY = player.m_20186_();
		double maximumY = player.m_20186_() + 4.0D;
		// The allowed zone is a cylinder of radius 7 around the player, from the player's feet up
		// to 4 blocks above.
		boolean outsideHorizontal = horizontalDistance > 7.0D;
		boolean outsideVertical = kwami.m_20186_() < minimumY || kwami.m_20186_() > maximumY;
		if (!outsideHorizontal && !outsideVertical) {
			return false;
		}

		Vec3 outward;
		if (horizontalDistance <= 0.001D) {
			// At the exact center, use the player's facing as the outward direction.
			outward = Vec3.m_82498_(0.0F, player.m_146908_());
		} else {
			outward = new Vec3(delta.m_7096_() / horizontalDistance, 0.0D, delta.m_7094_() / horizontalDistance);
		}
		double clampedHorizontal = Math.min(horizontalDistance, 7.0D);
		// The kwami is clamped onto the zone edge and given a small inward push of 0.08 along the
		// outward direction.
		double clampedY = Math.min(Math.max(kwami.m_20186_(), minimumY), maximumY);
		Vec3 corrected = player.m_20182_()
				.m_82549_(outward.m_82490_(clampedHorizontal))
				.m_82520_(0.0D, clampedY - player.m_20186_(), 0.0D);
		kwami.m_7678_(corrected.m_7096_(), corrected.m_7098_(), corrected.m_7094_(), kwami.m_146908_(), 0.0F);
		kwami.m_20256_(outward.m_82490_(-0.08D));
		kwami.m_20242_(true);
		// No-clip is forced on here regardless of the game rule, so the snap back never gets stuck
		// in blocks.
		kwami.f_19794_ = true;
		setAnimation(kwami, "fly");
		kwami.f_19864_ = true;
		return true;
	}

	private static void abortDeliveryToBox(ServerLevel level, LivingEntity kwami, BlockPos pos, KwamiMapping mapping,
			ItemStack empty) {
		// With an empty stack the kwami just vanishes; a full stack goes into a miracle box if
		// possible and is otherwise dropped before the kwami is removed.
		if (empty.m_41619_() || !isMiracleBoxBlock(level.m_8055_(pos))) {
			if (empty.m_41619_()) {
				setDisplayedHeldItem(kwami, ItemStack.f_41583_);
				setAnimation(kwami, "empty");
				kwami.m_146870_();
				return;
			}
		} else if (insertReturnItem(level, pos, mapping, mapping.activeBoxStack(empty))) {
			triggerOpeningAnimation(level, pos, level.m_8055_(pos));
			setDisplayedHeldItem(kwami, ItemStack.f_41583_);
			setAnimation(kwami, "empty");
			kwami.m_146870_();
			return;
		}
		if (!empty.m_41619_()) {
			dropReturnItem(kwami, empty);
		}
		setDisplayedHeldItem(kwami, ItemStack.f_41583_);
		setAnimation(kwami, "empty");
		kwami.m_146870_();
	}

	private static void processMiracleBox(ServerLevel level, BlockPos pos, BlockState state, BlockEntity entity,
			ServerPlayer player) {
		long now = level.m_46467_();
		CompoundTag blockData = entity.getPersistentData();
		List<KwamiMapping> availableKwamis = new ArrayList<>();
		int totalExisting = countExistingBoxKwamis(level, pos, player.m_20148_());
		// At most one kwami emerges per call, and none once this player already has two out from
		// this box; e.g. 1 existing gives min(1, 1) = 1, 2 existing gives 0.
		int spawnLimitRemaining = Math.min(1, 2 - totalExisting);
		if (spawnLimitRemaining <= 0) {
			return;
		}
		// Roughly a 14 in 100 chance per call that the box tries to release a kwami at all,
		// checked after the cheaper limit test.
		if (level.f_46441_.m_188503_(100) >= 14) {
			return;
		}
		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (!mapping.boxCompatible()
					|| !isBoxCompatibleWithMapping(state, mapping)
					|| !boxContainsKwami(entity, mapping)
					|| !player.getCapability(KwamiBondProvider.KWAMI_BOND)
						.map(bond -> _lambda$processMiracleBox$46(mapping, bond))
						.orElse(true)
					|| hasExistingBoxKwami(level, pos, player.m_20148_(), mapping)) {
				continue;
			}
			String key = "BeldeBexLastEmergence_" + mapping.kwamiType().m_135815_();
			long lastEmergence = blockData.m_128454_(key);
			boolean firstEmergence = lastEmergence <= 0L;
			// A kwami type that has emerged before waits at least 1600 ticks before it can emerge
			// again; a stored time of zero or less counts as never emerged.
			if (!firstEmergence && now - lastEmergence < 1600L) {
				continue;
			}
			availableKwamis.add(mapping);
		}
		if (availableKwamis.isEmpty()) {
			return;
		}
		triggerOpeningAnimation(level, pos, state);
		// Each pick is removed from the list, so one call never spawns the same type twice.
		for (int index = 0; index < spawnLimitRemaining && !availableKwamis.isEmpty(); index++) {
			KwamiMapping mapping = availableKwamis.remove(level.f_46441_.m_188503_(availableKwamis.size()));
			// The emergence time is only stamped when the spawn succeeds, so a failed spawn leaves
			// that type eligible on the next roll.
			if (spawnKwamiFromBox(level, pos, player.m_20148_(), mapping, index, spawnLimitRemaining, false)) {
				blockData.m_128356_("BeldeBexLastEmergence_" + mapping.kwamiType().m_135815_(), now);
			}
		}
		entity.m_6596_();
	}

	private static boolean spawnKwamiFromBox(ServerLevel level, BlockPos pos, UUID ownerId, KwamiMapping mapping,
			int index, int total, boolean alreadyOpened) {
		if (!mapping.boxCompatible()) {
			return false;
		}
		EntityType<?> type = mapping.entityType().get();
		Entity created = type.m_20615_(level);
		if (!(created instanceof LivingEntity kwami)) {
			return false;
		}

		Vec3 spawn = boxTopCenter(pos);
		kwami.m_7678_(spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);

		kwami.m_20242_(true);
		kwami.f_19794_ = false;
		if (kwami instanceof Mob mob) {
			mob.m_21530_();
		}

		long now = level.m_46467_();
		CompoundTag data = kwami.getPersistentData();
		data.m_128379_("BeldeBexMiracleBoxKwami", true);
		data.m_128379_("BeldeBexRecallingToPlayer", false);
		data.m_128362_("BeldeBexMiracleBoxOwner", ownerId);
		data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
		data.m_128405_("BeldeBexMiracleBoxX", pos.m_123341_());
		data.m_128405_("BeldeBexMiracleBoxY", pos.m_123342_());
		data.m_128405_("BeldeBexMiracleBoxZ", pos.m_123343_());
		data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
		data.m_128356_("BeldeBexSpawnTime", now);
		// A fresh emergence stays out 900 to 1399 ticks, and one from an already opened box 1200
		// to 1699, since nextInt(500) adds 0..499.
		int minOuting = alreadyOpened ? 1200 : 900;
		int maxOuting = alreadyOpened ? 500 : 500;
		data.m_128356_("BeldeBexOutingEnd", now + minOuting + level.f_46441_.m_188503_(maxOuting));
		// Food searches are staggered by emergence index, 10 ticks per slot plus up to 15 random
		// ticks, so siblings do not search on the same tick.
		data.m_128356_("BeldeBexNextFoodSearch", now + 35L + index * 10L + level.f_46441_.m_188503_(16));
		data.m_128405_("BeldeBexEmergenceIndex", index);
		data.m_128405_("BeldeBexEmergenceCount", Math.max(1, total));
		copyBoxMiraculousIdentity(level, pos, mapping, data);
		// No-clip is decided only after the box identity has been copied into the data, because
		// that identity is part of the persistent data passed to shouldNoClip.
		kwami.f_19794_ = shouldNoClip(level, data, mapping);
		setPhase(data, "emerge", now);
		setAnimation(kwami, "fly");

		// The duplicate check runs before the entity is added, so a kwami with a clashing
		// miraculous id is dropped without ever entering the world.
		if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
			return false;
		}
		return level.m_7967_(kwami);
	}
}
