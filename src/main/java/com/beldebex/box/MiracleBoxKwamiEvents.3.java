package com.beldebex.box;

import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.haywire.KwamiHaywireEvents;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

	/**
	 * Scans every loaded entity in every server level for a live kwami of the mapped type. A kwami
	 * already tagged with this miraculous id is returned at once. If no such kwami exists, the
	 * first untagged kwami that looks like this player's is adopted instead.
	 */
	private static LivingEntity findLiveKwamiForMiraculous(ServerPlayer player, KwamiMapping mapping, UUID miraculousId, CompoundTag sourceTag) {
		LivingEntity matchedKwami = null;
		for (ServerLevel candidateLevel : player.m_20194_().m_129785_()) {
			for (Entity candidate : candidateLevel.m_8583_()) {
				if (!(candidate instanceof LivingEntity live) || !isSameKwamiType(live, mapping)) {
					continue;
				}

				CompoundTag liveData = live.getPersistentData();
				// A kwami tagged with a different miraculous id belongs to another miraculous. It
				// is skipped and never adopted, even if it looks like the player's.
				if (liveData.m_128403_("BeldeBexMiraculousId")) {
					if (liveData.m_128342_("BeldeBexMiraculousId").equals(miraculousId)) {
						return live;
					}
					continue;
				}

				// Only the first plausible untagged match is kept. The scan still continues,
				// because an exact id match later in the loop takes priority over it.
				if (matchedKwami == null && isLikelyPlayerKwami(live, player, mapping)) {
					matchedKwami = live;
				}
			}
		}

		if (matchedKwami == null) {
			return null;
		}

		// An untagged kwami that seems to belong to this player gets tied to this miraculous.
		CompoundTag liveData = matchedKwami.getPersistentData();
		// The bond snapshot is copied before the id is written, so the adopted kwami carries the
		// miraculous's bond data along with its new id.
		copyBondSnapshot(sourceTag, liveData);
		if (!liveData.m_128403_("BeldeBexMiraculousId")) {
			liveData.m_128362_("BeldeBexMiraculousId", miraculousId);
		}
		// A bond owner is written only when none is recorded and the player actually holds a bond
		// for this type. An existing owner is never overwritten here.
		if (KwamiBondOwnership.read(liveData, mapping.kwamiType()).isEmpty() && playerHasBond(player, mapping)) {
			writeBondOwner(liveData, player, mapping);
		}
		LivingEntity restored = matchedKwami;
		player.getCapability(KwamiBondProvider.KWAMI_BOND)
				.ifPresent(bond -> _lambda$findLiveKwamiForMiraculous$21(mapping, restored, player, bond));
		// The adopted kwami may have been marked for sync. Duplicates that share the newly
		// assigned miraculous id are then discarded in its level, so only this one survives.
		matchedKwami.f_19864_ = true;
		if (matchedKwami.m_9236_() instanceof ServerLevel live) {
			discardDuplicateMiraculousIdKwami(live, matchedKwami, mapping);
		}
		return matchedKwami;
	}

	public static boolean playerHasMiraculous(ServerPlayer player, ResourceLocation kwamiType) {
		KwamiMapping mapping = getMappingForKwami(kwamiType);
		return mapping != null && hasMatchingMiraculous(player, mapping);
	}

	public static boolean isAccompanyingAnotherPlayer(LivingEntity kwami, ServerPlayer player) {
		CompoundTag data = kwami.getPersistentData();
		// Returns true only when a carrier owner is recorded and it differs from the player. An
		// untagged kwami counts as not accompanying anyone.
		return data.m_128403_("BeldeBexCarrierOwner") && !data.m_128342_("BeldeBexCarrierOwner").equals(player.m_20148_());
	}

	/**
	 * The ownership markers are checked in order: carrier, box, bond, then vanilla tame owner. Any
	 * one that names a different player makes the kwami foreign. An untamed TamableAnimal with no
	 * other markers counts as unowned.
	 */
	public static boolean belongsToAnotherPlayer(LivingEntity kwami, ServerPlayer player) {
		CompoundTag data = kwami.getPersistentData();
		UUID playerId = player.m_20148_();
		if (data.m_128403_("BeldeBexCarrierOwner") && !data.m_128342_("BeldeBexCarrierOwner").equals(playerId)) {
			return true;
		}
		if (data.m_128403_("BeldeBexMiracleBoxOwner") && !data.m_128342_("BeldeBexMiracleBoxOwner").equals(playerId)) {
			return true;
		}
		if (data.m_128403_("BeldeBexBondOwner") && !data.m_128342_("BeldeBexBondOwner").equals(playerId)) {
			return true;
		}
		if (kwami instanceof TamableAnimal tamable) {
			return tamable.m_21805_() != null && !playerId.equals(tamable.m_21805_());
		}
		return false;
	}

	/**
	 * Lenient counterpart to belongsToAnotherPlayer. Any single marker naming this player is
	 * enough, as is a bond snapshot, a known bond entity, recorded bond ownership or the vanilla
	 * tame owner.
	 */
	private static boolean isLikelyPlayerKwami(LivingEntity kwami, ServerPlayer player, KwamiMapping mapping) {
		if (!isSameKwamiType(kwami, mapping)) {
			return false;
		}
		CompoundTag data = kwami.getPersistentData();
		if (data.m_128403_("BeldeBexCarrierOwner") && data.m_128342_("BeldeBexCarrierOwner").equals(player.m_20148_())) {
			return true;
		}
		if (data.m_128403_("BeldeBexMiracleBoxOwner") && data.m_128342_("BeldeBexMiracleBoxOwner").equals(player.m_20148_())) {
			return true;
		}
		if (hasBondSnapshotFor(data, player) || isKnownBondEntity(player, kwami, mapping)) {
			return true;
		}
		return KwamiBondOwnership.read(data, mapping.kwamiType()).map(owner -> owner.ownerId().equals(player.m_20148_())).orElse(false)
				|| kwami instanceof TamableAnimal tamable && player.m_20148_().equals(tamable.m_21805_());
	}

	private static boolean isSameKwamiType(LivingEntity kwami, KwamiMapping mapping) {
		// Dead or removed entities and unsupported entity types are rejected before the registry
		// lookup. The registry key is normalized, so variant types compare equal to the mapping's
		// kwami type.
		if (!kwami.m_6084_() || !BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
			return false;
		}

		ResourceLocation liveType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
		return liveType != null && KwamiBond.normalizeKwamiType(liveType).equals(mapping.kwamiType());
	}

	/**
	 * Clears the held item and every carrier, return and retrieve tag before removal. This keeps
	 * the discarded copy from leaving stale return state or a displayed miraculous behind.
	 */
	private static void discardDuplicateKwami(LivingEntity kwami) {
		setDisplayedHeldItem(kwami, ItemStack.f_41583_);
		CompoundTag data = kwami.getPersistentData();
		data.m_128473_("BeldeBexCarrierOwner");
		data.m_128473_("BeldeBexReturnItem");
		data.m_128473_("BeldeBexReturnInsertRetryAt");
		data.m_128473_("BeldeBexReturnInsertBlockedNotice");
		data.m_128473_("BeldeBexRetrieveMiraculous");
		data.m_128473_("BeldeBexRetrieveMiraculousItem");
		kwami.m_146870_();
	}

	/**
	 * Always returns true except when the carrier-companion update decides otherwise. Realm
	 * display, recall, delivery and return states take precedence over box lingering, in that
	 * order.
	 */
	public static boolean updateBoxLingering(LivingEntity kwami) {
		if (KwamiRealmEvents.isRealmDisplay(kwami)) {
			return true;
		}

		CompoundTag data = kwami.getPersistentData();
		if (data.m_128471_("BeldeBexRecallingToPlayer")) {
			updateKwamiRecall(kwami, data);
			return true;
		}

		if (data.m_128471_("BeldeBexDeliveringMiraculous")) {
			updateMiraculousDelivery(kwami, data);
			return true;
		}

		if (data.m_128471_("BeldeBexReturningMiraculous")) {
			updateMiraculousReturn(kwami, data);
			return true;
		}

		if (!data.m_128471_("BeldeBexMiracleBoxKwami")) {
			return updateCarrierCompanion(kwami, data);
		}

		if (!(kwami.m_9236_() instanceof ServerLevel level)) {
			return true;
		}

		ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
		KwamiMapping mapping = getMappingForKwami(kwamiType);
		BlockPos boxPos = getBoxPos(data);
		// A box kwami is removed when its mapping is gone or not box-compatible. It is also
		// removed when it is in a different dimension from its recorded box, when the block is no
		// longer a miracle box, or when the box no longer holds its kwami. Any food chest it
		// opened is closed first.
		if (mapping == null || !mapping.boxCompatible()
				|| !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
				|| !isMiracleBoxBlock(level.m_8055_(boxPos))
				|| !boxContainsKwami(level.m_7702_(boxPos), mapping)) {
			closeFoodChestIfNeeded(level, data);
			kwami.m_146870_();
			return true;
		}

		// When another outing kwami for the same box is preferred, this one is removed so only one
		// copy lingers.
		if (hasPreferredDuplicate(level, kwami, boxPos, data, mapping)) {
			closeFoodChestIfNeeded(level, data);
			kwami.m_146870_();
			return true;
		}

		updateBoxOuting(level, kwami, boxPos, mapping);
		return true;
	}

	/**
	 * The checks run in order from cheapest to most specific, and each sends exactly one message.
	 * If the box already holds this kwami, the only valid action is recalling its outing copy back
	 * into the box.
	 */
	public static void returnMiraculousFromKwagatama(ServerPlayer player, ResourceLocation requestedKwamiType) {
		ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(requestedKwamiType);
		KwamiMapping mapping = getMappingForKwami(kwamiType);
		if (mapping == null) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unknown_kwami"));
			return;
		}

		if (!mapping.boxCompatible()) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unsupported_box"));
			return;
		}

		if (!holdsCurrentKwagatama(player, mapping.kwamiType())) {
			player.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.not_held", kwamiDisplayComponent(mapping)));
			return;
		}

		if (isHaywireTravelBlocked(player, mapping)) {
			return;
		}

		if (isTransformedWithMiraculous(player, mapping.kwamiType())) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.transformed"));
			return;
		}

		ServerLevel level = player.m_284548_();
		Optional<BlockPos> returnBox = findReturnBox(level, player, mapping);
		if (returnBox.isEmpty()) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_box"));
			return;
		}

		BlockPos pos = returnBox.get();
		BlockEntity blockEntity = level.m_7702_(pos);
		if (!(blockEntity instanceof Container container)) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.box_full"));
			return;
		}

		if (boxContainsKwami(blockEntity, mapping)) {
			LivingEntity boxOutingKwami = findExistingBoxOutingKwami(level, pos, player.m_20148_(), mapping);
			if (boxOutingKwami == null) {
				player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.already_in_box"));
				return;
			}
			if (!startReturningBoxKwamiToBox(level, boxOutingKwami, pos, player.m_20148_(), mapping)) {
				player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.failed"));
				return;
			}
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.return_started"));
			return;
		}

		// Space for the return item is checked before looking for the kwami. This way a full box
		// is reported without starting a return that cannot finish.
		if (!canInsertReturnItem(container, mapping)) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.box_full"));
			return;
		}

		// When the player lacks the miraculous but another online player holds one owned by them,
		// a barrier is raised on the holder and both players are told. No return starts in that
		// case.
		if (!hasMatchingMiraculous(player, mapping)) {
			ServerPlayer heldByOther = findHolderOfOwnedMiraculous(player, mapping);
			if (heldByOther != null) {
				LivingEntity carrierKwami = findStolenCarrierKwami(level, player, heldByOther, mapping);
				spawnStolenMiraculousBarrier(heldByOther, carrierKwami);
				player.m_213846_(Component.m_237110_(
						"message.kwami_plus.kwagatama.stolen_protected",
						heldByOther.m_36316_().getName()));
				heldByOther.m_213846_(Component.m_237110_(
						"message.kwami_plus.kwagatama.stolen_barrier",
						player.m_36316_().getName()));
				return;
			}
			if (boxContainsKwami(blockEntity, mapping)) {
				player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.already_in_box"));
				return;
			}
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_miraculous"));
			return;
		}

		// An in-progress return is reused before trying to restore the companion kwami from the
		// realm. This avoids spawning a second kwami.
		LivingEntity kwami = findExistingReturningKwami(level, player, mapping);
		if (kwami == null) {
			kwami = restoreCompanionKwamiForKwagatama(player, mapping);
		}
		if (kwami == null) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_kwami_out"));
			return;
		}

		if (!startReturningKwamiFromPlayer(level, player, kwami, pos, mapping)) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.failed"));
			return;
		}
		player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.return_started"));
	}

	public static void deliverMiraculousToPlayer(ServerPlayer owner, ResourceLocation requestedKwamiType, ServerPlayer recipient) {
		dispatchMiraculousFromBox(owner, requestedKwamiType, recipient);
	}

	public static void sendMiraculousToPlayer(ServerPlayer owner, ResourceLocation requestedKwamiType, String targetName) {
		// A null target name is treated as blank. Surrounding whitespace is trimmed before the
		// online-player lookup by name.
		String trimmed = targetName == null ? "" : targetName.trim();
		if (trimmed.isBlank()) {
			owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.target_blank"));
			return;
		}

		ServerPlayer recipient = owner.m_20194_().m_6846_().m_11255_(trimmed);
		if (recipient == null) {
			owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.target_missing", trimmed));
			return;
		}

		dispatchMiraculousFromBox(owner, requestedKwamiType, recipient);
	}

	private static void recallKwamiToPlayer(ServerPlayer player, KwamiMapping mapping) {
		LivingEntity kwami = findExistingRecallKwami(player.m_284548_(), player, mapping);
		if (kwami == null) {
			kwami = restoreCompanionKwamiForKwagatama(player, mapping);
		}
		if (kwami == null) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_kwami_out"));
			return;
		}

		if (!startRecallingKwami(player.m_284548_(), player, kwami, mapping)) {
			player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_failed"));
			return;
		}
		player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.recall_started"));
	}

	private static LivingEntity restoreCompanionKwamiForKwagatama(ServerPlayer player, KwamiMapping mapping) {
		if (!hasMatchingMiraculous(player, mapping)) {
			return null;
		}
		return restoreCompanionKwamiAfterRealm(player, mapping.kwamiType());
	}

	private static void sendDeliveryStartedMessages(ServerPlayer owner, ServerPlayer recipient) {
		if (owner.equals(recipient)) {
			owner.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.delivery_started_self"));
			return;
		}
		owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.delivery_started_other", recipient.m_36316_().getName()));
		recipient.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.delivery_incoming", owner.m_36316_().getName()));
	}

	private static boolean isHaywireTravelBlocked(ServerPlayer player, KwamiMapping mapping) {
		// A LinkageError means the haywire integration could not be loaded. Travel is then allowed
		// rather than failing the request.
		try {
			if (!KwamiHaywireEvents.isActiveFor(player, mapping.kwamiType())) {
				return false;
			}
		} catch (LinkageError ignored) {
			return false;
		}
		player.m_213846_(Component.m_237110_(
				"message.kwami_plus.kwagatama.haywire_active",
				kwamiDisplayComponent(mapping)));
		return true;
	}

	public static void warnIfHungryForTransform(ServerPlayer player) {
		if (isPlayerTransformed(player)) {
			return;
		}
		// The warning is scheduled 12 game ticks ahead instead of being sent at once. For example,
		// a call at tick 1000 fires at the first processing on or after tick 1012.
		player.getPersistentData().m_128356_("BeldeBexHungerWarningAt", player.m_9236_().m_46467_() + 12L);
	}

	private static void processPendingHungryTransformWarning(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128441_("BeldeBexHungerWarningAt")) {
			return;
		}
		if (player.m_9236_().m_46467_() < data.m_128454_("BeldeBexHungerWarningAt")) {
			return;
		}
		// The pending tag is removed before the transformed check, so the warning fires at most
		// once per schedule even if it is then suppressed.
		data.m_128473_("BeldeBexHungerWarningAt");
		if (isPlayerTransformed(player)) {
			return;
		}

		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.ifPresent(variables -> _lambda$processPendingHungryTransformWarning$23(player, variables));
	}

	/**
	 * The main miraculous is preferred. Otherwise the first equipped kwami with a visible sad
	 * state wins, checked in the fixed list order.
	 */
	private static ResourceLocation activeHungryKwamiForTransform(NastyasMiracleStonesModModVariables.PlayerVariables variables) {
		ResourceLocation mainKwamiType = kwamiTypeForMainMiraculous(variables.main_miraculous);
		if (mainKwamiType != null && isSadKwamiVisible(variables, mainKwamiType)) {
			return mainKwamiType;
		}

		for (String path : List.of("tikki", "plagg", "nooroo", "duusu", "trixx", "pollen", "wayzz")) {
			ResourceLocation kwamiType = kwamiType(path);
			if (transformMiraculousEquipped(variables, kwamiType) && isSadKwamiVisible(variables, kwamiType)) {
				return kwamiType;
			}
		}
		return null;
	}

	private static ResourceLocation kwamiTypeForMainMiraculous(String mainMiraculous) {
		if (mainMiraculous == null || mainMiraculous.isBlank()) {
			return null;
		}
		return switch (mainMiraculous) {
			case "ladybug" -> kwamiType("tikki");
			case "cat" -> kwamiType("plagg");
			case "butterfly" -> kwamiType("nooroo");
			case "peacock" -> kwamiType("duusu");
			case "fox" -> kwamiType("trixx");
			case "bee" -> kwamiType("pollen");
			case "turtle" -> kwamiType("wayzz");
			default -> null;
		};
	}

	/**
	 * Some kwami count as equipped when either their normal or their active equipped flag is set.
	 */
	private static boolean transformMiraculousEquipped(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> variables.ladybug_miraculous_equiped;
			case "plagg" -> variables.cat_mirac_equiped;
			case "nooroo" -> variables.butterfly_miraculous_equiped;
			case "duusu" -> variables.peacock_equiped || variables.peacock_active_equiped;
			case "trixx" -> variables.fox_equiped;
			case "pollen" -> variables.bee_equiped || variables.bee_miraculous_active_equiped;
			case "wayzz" -> variables.turtle_equiped || variables.turtle_miraculous_active_equiped;
			default -> false;
		};
	}

	private static boolean isSadKwamiVisible(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> !variables.Tikki_Sad_Hide;
			case "plagg" -> !variables.Plagg_sad_hide;
			case "nooroo" -> !variables.Nooroo_Sad_Hide;
			case "duusu" -> !variables.duusu_sad_hide;
			case "trixx" -> !variables.sad_trixx_hide;
			case "pollen" -> !variables.pollen_sad_hide;
			case "wayzz" -> !variables.wayss_sad_hide;
			default -> false;
		};
	}

	/**
	 * Unknown kwami types fall back to a generic name. The paths must match the registry paths
	 * used by the switches above.
	 */
	private static String kwamiDisplayName(KwamiMapping mapping) {
		return switch (mapping.kwamiType().m_135815_()) {
			case "tikki" -> "Tikki";
			case "plagg" -> "Plagg";
			case "nooroo" -> "Nooroo";
			case "duusu" -> "Duusu";
			case "trixx" -> "Trixx";
			case "pollen" -> "Pollen";
			case "wayzz" -> "Wayzz";
			case "luuna" -> "Luuna";
			case "mei_shi" -> "Mei Shi";
			case "croaak" -> "Croaak";
			case "sass" -> "Sass";
			case "wexx" -> "Wexx";
			default -> "This Kwami";
		};
	}

	private static Component kwamiDisplayComponent(KwamiMapping mapping) {
		return Component.m_237113_(kwamiDisplayName(mapping)).m_130938_(style -> style.m_131148_(kwamiDisplayColor(mapping)));
	}

	private static TextColor kwamiDisplayColor(KwamiMapping mapping) {
		return TextColor.m_131266_(switch (mapping.kwamiType().m_135815_()) {
			case "tikki" -> 0xE8354A;
			case "plagg" -> 0x4CD137;
			case "nooroo" -> 0xA05CC8;
			case "duusu" -> 0x4FA8E8;
			case "trixx" -> 0xF08A24;
			case "pollen" -> 0xF2C528;
			case "wayzz" -> 0x3FAE6B;
			case "luuna" -> 0xA8B4C4;
			case "mei_shi" -> 0xD1A03C;
			case "croaak" -> 0x7FC13F;
			case "sass" -> 0x2FBE95;
			case "wexx" -> 0x8C7BE0;
			default -> 0xEDE7FF;
		});
	}

}
