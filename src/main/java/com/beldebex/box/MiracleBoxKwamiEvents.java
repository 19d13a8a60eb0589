package com.beldebex.box;
import com.beldebex.bond.KwamiBondOwnership;
import java.util.List;
import java.util.Optional;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Kwamis that emerge from Miracle Boxes, go on short outings and return,
 * and can be called from a box with a Kwagatama.
 */
@Mod.EventBusSubscriber(
		modid = "kwami_plus"
)
public final class MiracleBoxKwamiEvents {
	/**
	 * Together these identify the box variant by registry namespace and path.
	 */
	private static final String NASTIA_NAMESPACE = "nastyas_miracle_stones_mod";
	private static final String NATIVE_RUSSIAN_BOX_PATH = "native_russian_miracle_box";
	// Owner stored on the BlockEntity persistent data
	private static final String BOX_OWNER_KEY = "BeldeBexOwner";
	// Last time (gameTime) this box spawned a Kwami, per kwami type
	private static final String LAST_EMERGENCE_KEY_PREFIX = "BeldeBexLastEmergence_";

	// Entity flags (separate from normal bonded Kwamis)
	private static final String ENTITY_BOX_FLAG_KEY = "BeldeBexMiracleBoxKwami";
	private static final String ENTITY_RETURN_FLAG_KEY = "BeldeBexReturningMiraculous";
	private static final String ENTITY_DELIVERY_FLAG_KEY = "BeldeBexDeliveringMiraculous";
	private static final String ENTITY_RECALL_FLAG_KEY = "BeldeBexRecallingToPlayer";
	private static final String ENTITY_RECALL_WITHOUT_MIRACULOUS_KEY = "BeldeBexRecallWithoutMiraculous";
	private static final String ENTITY_DEATH_RECOVERY_KEY = "BeldeBexDeathRecovery";
	private static final String ENTITY_DELIVERY_TARGET_KEY = "BeldeBexDeliveryTarget";
	private static final String ENTITY_DROPPED_MIRACULOUS_KEY = "BeldeBexDroppedMiraculous";
	private static final String ENTITY_RETURN_PICKUP_TARGET_KEY = "BeldeBexReturnPickupTarget";
	private static final String ENTITY_RETURN_ITEM_KEY = "BeldeBexReturnItem";
	private static final String ENTITY_BOX_OWNER_KEY = "BeldeBexMiracleBoxOwner";
	private static final String ENTITY_CARRIER_OWNER_KEY = "BeldeBexCarrierOwner";
	private static final String ENTITY_CARRIER_MISSING_SINCE_KEY = "BeldeBexCarrierMissingSince";
	private static final String ENTITY_BOX_DIM_KEY = "BeldeBexMiracleBoxDim";
	private static final String ENTITY_BOX_X_KEY = "BeldeBexMiracleBoxX";
	private static final String ENTITY_BOX_Y_KEY = "BeldeBexMiracleBoxY";
	private static final String ENTITY_BOX_Z_KEY = "BeldeBexMiracleBoxZ";
	private static final String ENTITY_KWAMI_TYPE_KEY = "BeldeBexKwamiType";
	private static final String ENTITY_SPAWN_TIME_KEY = "BeldeBexSpawnTime";
	private static final String ENTITY_OUTING_END_KEY = "BeldeBexOutingEnd";
	private static final String ENTITY_PHASE_KEY = "BeldeBexPhase";
	private static final String ENTITY_PHASE_STARTED_KEY = "BeldeBexPhaseStarted";
	private static final String ENTITY_EMERGENCE_INDEX_KEY = "BeldeBexEmergenceIndex";
	private static final String ENTITY_EMERGENCE_COUNT_KEY = "BeldeBexEmergenceCount";
	private static final String ENTITY_HAS_EATEN_KEY = "BeldeBexHasEaten";
	private static final String ENTITY_FOOD_SEARCHED_KEY = "BeldeBexFoodSearched";
	private static final String ENTITY_NEXT_FOOD_SEARCH_KEY = "BeldeBexNextFoodSearch";
	private static final String ENTITY_CHEST_OPEN_KEY = "BeldeBexChestOpen";
	private static final String ENTITY_CHEST_X_KEY = "BeldeBexChestX";
	private static final String ENTITY_CHEST_Y_KEY = "BeldeBexChestY";
	private static final String ENTITY_CHEST_Z_KEY = "BeldeBexChestZ";
	private static final String ENTITY_EAT_UNTIL_KEY = "BeldeBexEatUntil";
	private static final String ENTITY_FOOD_ITEM_KEY = "BeldeBexFoodItem";
	private static final String ENTITY_FOLLOW_UNTIL_KEY = "BeldeBexFollowUntil";
	private static final String ENTITY_TARGET_X_KEY = "BeldeBexTargetX";
	private static final String ENTITY_TARGET_Y_KEY = "BeldeBexTargetY";
	private static final String ENTITY_TARGET_Z_KEY = "BeldeBexTargetZ";
	private static final String ENTITY_TARGET_SALT_KEY = "BeldeBexTargetSalt";
	private static final String ENTITY_TARGET_EXPIRES_KEY = "BeldeBexTargetExpires";
	private static final String ENTITY_ACTIVE_NOCLIP_KEY = "BeldeBexActiveNoClip";
	private static final String ENTITY_FORCE_FIELD_NEXT_PULSE_KEY = "BeldeBexNextForceFieldPulse";
	private static final String ENTITY_FROZEN_KEY = "BeldeBexFrozen";
	private static final String ENTITY_FROZEN_GROUNDED_KEY = "BeldeBexFrozenGrounded";
	private static final String ENTITY_PERCH_OWNER_KEY = "BeldeBexPerchOwner";
	private static final String ENTITY_PERCH_SLOT_KEY = "BeldeBexPerchSlot";
	private static final String ENTITY_RETRIEVE_STACK_KEY = "BeldeBexRetrieveMiraculous";
	private static final String ENTITY_RETRIEVE_ITEM_KEY = "BeldeBexRetrieveMiraculousItem";
	private static final String ENTITY_COURIER_LAST_X_KEY = "BeldeBexCourierLastX";
	private static final String ENTITY_COURIER_LAST_Y_KEY = "BeldeBexCourierLastY";
	private static final String ENTITY_COURIER_LAST_Z_KEY = "BeldeBexCourierLastZ";
	private static final String ENTITY_COURIER_LAST_DISTANCE_KEY = "BeldeBexCourierLastDistance";
	private static final String ENTITY_COURIER_STUCK_TICKS_KEY = "BeldeBexCourierStuckTicks";
	private static final String ENTITY_COURIER_BLOCKED_TICKS_KEY = "BeldeBexCourierBlockedTicks";
	private static final String ENTITY_COURIER_TEMP_NOCLIP_UNTIL_KEY = "BeldeBexCourierTempNoClipUntil";
	private static final String ENTITY_RETURN_INSERT_RETRY_AT_KEY = "BeldeBexReturnInsertRetryAt";
	private static final String ENTITY_RETURN_INSERT_BLOCKED_NOTICE_KEY = "BeldeBexReturnInsertBlockedNotice";

	// Stable identity for each Miraculous ItemStack.
	private static final String MIRACULOUS_ID_KEY = "BeldeBexMiraculousId";
	private static final String MIRACULOUS_SOURCE_ITEM_KEY = "BeldeBexSourceMiraculousItem";
	private static final String MIRACULOUS_CAMO_PREF_KEY = "BeldeBexMiraculousCamoPref";

	// Bond data copied from the player onto the Miraculous ItemStack.
	private static final String BOND_SNAPSHOT_OWNER_KEY = "BeldeBexBondSnapshotOwner";
	private static final String BOND_SNAPSHOT_NAME_KEY = "BeldeBexBondSnapshotName";
	private static final String BOND_SNAPSHOT_PERCENT_KEY = "BeldeBexBondSnapshotPercent";
	private static final String BOND_SNAPSHOT_NOCLIP_KEY = "BeldeBexBondSnapshotNoClip";
	private static final String BOND_SNAPSHOT_FOLLOW_KEY = "BeldeBexBondSnapshotFollow";

	// Player-side data.
	private static final String PLAYER_MIRACULOUS_HANDOFF_KEY = "BeldeBexMiraculousHandoff";
	/**
	 * These are the keys inside the compound stored under PLAYER_MIRACULOUS_HANDOFF_KEY, not
	 * top-level player keys.
	 */
	private static final String HANDOFF_KWAMI_TYPE_KEY = "KwamiType";
	private static final String HANDOFF_SOURCE_ITEM_KEY = "SourceItem";
	private static final String HANDOFF_HAND_KEY = "Hand";
	private static final String HANDOFF_EXPIRES_KEY = "Expires";
	private static final String PLAYER_HUNGER_WARNING_AT_KEY = "BeldeBexHungerWarningAt";
	private static final String PLAYER_RETURN_BOX_DIM_KEY = "BeldeBexReturnBoxDim";
	private static final String PLAYER_RETURN_BOX_X_KEY = "BeldeBexReturnBoxX";
	private static final String PLAYER_RETURN_BOX_Y_KEY = "BeldeBexReturnBoxY";
	private static final String PLAYER_RETURN_BOX_Z_KEY = "BeldeBexReturnBoxZ";
	/**
	 * Both prefixes take a per-Kwami suffix, so each type has its own stolen-owner entry.
	 */
	private static final String PLAYER_STOLEN_OWNER_PREFIX = "BeldeBexStolenOwner_";
	private static final String PLAYER_STOLEN_OWNER_NAME_PREFIX = "BeldeBexStolenOwnerName_";
	/**
	 * The phase names are stored in entity NBT under ENTITY_PHASE_KEY. Renaming them breaks Kwamis
	 * saved with the old names.
	 */
	private static final String PHASE_EMERGE = "emerge";
	private static final String PHASE_EXPLORE = "explore";
	private static final String PHASE_FOLLOW_OWNER = "follow_owner";
	private static final String PHASE_SEEK_FOOD = "seek_food";
	private static final String PHASE_EATING = "eating";
	private static final String PHASE_RETURN = "return";
	/**
	 * 8 * 20 = 160 ticks, so boxes are scanned every 8 seconds.
	 */
	private static final int BOX_SCAN_INTERVAL_TICKS = 8 * 20;
	private static final int HORIZONTAL_SCAN_RADIUS = 16;
	private static final int VERTICAL_SCAN_RADIUS = 6;

	// Emergence pacing: avoid several Kwamis appearing at the same time.
	private static final int EMERGENCE_CHANCE_PERCENT = 14;
	/**
	 * 80 * 20 = 1600 ticks, which is 80 seconds at 20 ticks per second. This is measured per box
	 * and per Kwami type.
	 */
	private static final int EMERGENCE_COOLDOWN_TICKS = 80 * 20;
	/**
	 * Together with MAX_NEW_EMERGENCES_PER_SCAN, this keeps at most 2 box Kwamis out and adds at
	 * most 1 per scan.
	 */
	private static final int MAX_ACTIVE_BOX_KWAMIS = 2;
	private static final int MAX_NEW_EMERGENCES_PER_SCAN = 1;
	private static final int RETURN_BOX_SEARCH_RADIUS = 512;
	private static final int RETURN_BOX_SEARCH_VERTICAL_RADIUS = 128;
	/**
	 * 240 * 20 = 4800 ticks, which is 4 minutes.
	 */
	private static final int RETURN_TIMEOUT_TICKS = 240 * 20;

	// Outing loop: emerge -> slowly explore / follow -> quietly find food -> return.
	private static final int EMERGE_TICKS = 3 * 20;
	private static final int MIN_EXPLORE_BEFORE_FOOD_TICKS = 35;
	private static final int FOOD_SEARCH_RETRY_TICKS = 45;
	private static final int SEEK_FOOD_TIMEOUT_TICKS = 13 * 20;
	private static final int EATING_TICKS = 64;
	private static final int POST_EATING_EXPLORE_TICKS = 13 * 20;
	/**
	 * An outing lasts 45 s plus up to 25 s of random time, so 900 to 1400 ticks. A forced outing
	 * lasts 60 s plus up to 25 s, so 1200 to 1700 ticks.
	 */
	private static final int OUTING_MIN_TICKS = 45 * 20;
	private static final int OUTING_RANDOM_TICKS = 25 * 20;
	private static final int FORCED_OUTING_MIN_TICKS = 60 * 20;
	private static final int FORCED_OUTING_RANDOM_TICKS = 25 * 20;
	private static final int EXPLORE_TARGET_MIN_TICKS = 100;
	private static final int EXPLORE_TARGET_RANDOM_TICKS = 100;
	private static final int FOLLOW_OWNER_CHANCE_PERCENT = 35;
	private static final int FOLLOW_OWNER_TICKS = 400;

	// Food search around the box.
	private static final int FOOD_SEARCH_RADIUS = 20;
	private static final int FOOD_SEARCH_VERTICAL_RADIUS = 10;
	// Spawn a bit above the block so they "emerge" and float out.
	private static final double EMERGE_HEIGHT = 2.0D;
	// Radius for the simple "explore" wander targets.
	private static final double EXPLORE_RADIUS = 20.0D;
	private static final double ROOM_EXPLORE_RADIUS = 12.0D;
	private static final double EXISTING_KWAMI_SEARCH_RADIUS = 32.0D;
	private static final double RETURN_KWAMI_SEARCH_RADIUS = 64.0D;
	private static final double DEATH_RECOVERY_SEARCH_RADIUS = 192.0D;
	private static final double DEATH_RECOVERY_VERTICAL_SEARCH_RADIUS = 128.0D;
	private static final double MISSING_KWAMI_RECOVERY_NEAR_RADIUS = 24.0D;
	private static final double BOX_OWNER_RETURN_DISTANCE = 50.0D;
	private static final double MAX_BOX_DISTANCE = 50.0D;
	private static final double COURIER_MOVE_SPEED = 0.68D;
	private static final double DROPPED_MIRACULOUS_SEARCH_RADIUS = 96.0D;
	private static final double CARRIER_COMPANION_TARGET_DISTANCE = 2.4D;
	private static final double CARRIER_COMPANION_SPEED = 0.28D;
	/**
	 * 3 * 60 * 20 = 3600 ticks, which is 3 minutes.
	 */
	private static final int CARRIER_MIRACULOUS_GRACE_TICKS = 3 * 60 * 20;
	private static final int COURIER_STUCK_RECOVERY_TICKS = 40;
	private static final int COURIER_TEMP_NOCLIP_TICKS = 160;
	private static final int COURIER_BLOCKED_NOCLIP_TICKS = 10;
	private static final int COURIER_VERTICAL_BLOCKED_NOCLIP_TICKS = 5;
	private static final double COURIER_STUCK_PROGRESS_DISTANCE = 0.12D;
	private static final double COURIER_STUCK_MIN_DISTANCE = 0.75D;
	private static final double COURIER_RECOVERY_TARGET_GAP = 1.4D;
	private static final double COURIER_LONG_DISTANCE_CATCHUP_DISTANCE = 64.0D;
	private static final double COURIER_LONG_DISTANCE_TARGET_GAP = 14.0D;
	private static final double COURIER_VISIBLE_FLIGHT_RADIUS = 96.0D;
	private static final double BOND_OWNER_ENTITY_SEARCH_RADIUS = 48.0D;
	private static final double BONDED_KWAMI_VISIBLE_SEARCH_RADIUS = 128.0D;
	private static final int DUPLICATE_SWEEP_INTERVAL_TICKS = 20;
	private static final double DUPLICATE_COMPANION_SEARCH_RADIUS = 96.0D;
	private static final double STOLEN_FORCE_FIELD_RADIUS = 7.0D;
	private static final double STOLEN_FORCE_FIELD_TOP_OFFSET = 4.0D;
	private static final int FORCE_FIELD_PULSE_INTERVAL_TICKS = 8;
	/**
	 * A handoff expires 5 * 20 = 100 ticks (5 seconds) after it is recorded.
	 */
	private static final int MIRACULOUS_HANDOFF_TICKS = 5 * 20;
	private static final int HUNGER_WARNING_CONFIRM_TICKS = 12;
	/**
	 * Mei Shi is the only mapping with the box-compatible flag set to false. Its Kwagatama is
	 * refused at the box with an unsupported-Kwami message.
	 */
	private static final List<KwamiMapping> KWAMI_MAPPINGS = List.of(
			new KwamiMapping(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE,
					NastyasMiracleStonesModModEntities.TIKKI,
					kwamiType("tikki"),
					true,
					foodTags(itemTag("forge", "macaroons")),
					macarons()),
			new KwamiMapping(NastyasMiracleStonesModModItems.CAT_MIRACULOUS_ACTIVE,
					NastyasMiracleStonesModModEntities.PLAGG,
					kwamiType("plagg"),
					true,
					foods(NastyasMiracleStonesModModItems.PIECEOF_CAMEMBERT)),
			new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_BUTTERFLY_MIRACULOUS,
					NastyasMiracleStonesModModEntities.NOOROO,
					kwamiType("nooroo"),
					true,
					foods(() -> registryItem("hibiscus_flower"))),
			new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_FOX_MIRACULOUS,
					NastyasMiracleStonesModModEntities.TRIXX,
					kwamiType("trixx"),
					true,
					foods(() -> Items.f_42780_)),
			new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_BEE_MIRACULOUS,
					NastyasMiracleStonesModModEntities.POLLEN,
					kwamiType("pollen"),
					true,
					foods(() -> Items.f_42787_)),
			new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_TURTLE_MIRACULOUS,
					NastyasMiracleStonesModModEntities.WAYZZ,
					kwamiType("wayzz"),
					true,
					foods(() -> Items.f_41910_)),
			new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_PEACOCK_MIRACULOUS,
					NastyasMiracleStonesModModEntities.DUUSU,
					kwamiType("duusu"),
					true,
					foods(NastyasMiracleStonesModModItems.ALMOND)),
			new KwamiMapping(NastyasMiracleStonesModModItems.WOLF_MIRACULOUS_ACTIVE,
					NastyasMiracleStonesModModEntities.LUUNA,
					kwamiType("luuna"),
					true,
					foods(() -> Items.f_42579_)),
			new KwamiMapping(NastyasMiracleStonesModModItems.SPIRIT_MIRACULOUS,
					NastyasMiracleStonesModModEntities.MEI_SHI,
					kwamiType("mei_shi"),
					false,
					foods(() -> Items.f_42546_)),
			new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_TOAD_MIRACULOUS,
					NastyasMiracleStonesModModEntities.CROAAK,
					kwamiType("croaak"),
					true,
					foods(() -> Items.f_42518_)),
			new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_SNAKE_MIRACULOUS,
					NastyasMiracleStonesModModEntities.SASS,
					kwamiType("sass"),
					true,
					foodTags(itemTag("forge", "sass_fav_food")),
					foods(NastyasMiracleStonesModModItems.GUMMY_WORM, NastyasMiracleStonesModModItems.TOFU)),
			new KwamiMapping(NastyasMiracleStonesModModItems.ACTIVE_SPIDER_MIRACULOUS,
					NastyasMiracleStonesModModEntities.WEXX,
					kwamiType("wexx"),
					true,
					foodTags(itemTag("forge", "cookies")),
					foods(() -> Items.f_42572_))
	);

	/**
	 * A static event holder that is never instantiated.
	 */
	private MiracleBoxKwamiEvents() {}

	/**
	 * Record which player placed a Miracle Box.
	 */
	@SubscribeEvent
	public static void rememberPlacedMiracleBoxOwner(BlockEvent.EntityPlaceEvent event) {
		// Only record the owner on the server.
		if (!(event.getEntity() instanceof ServerPlayer player) || !isMiracleBoxBlock(event.getPlacedBlock())) {
			return;
		}
		// The block entity is read after placement, so it may be null for a box block that has
		// none. In that case no owner or return box is recorded.
		BlockEntity blockEntity = player.m_9236_().m_7702_(event.getPos());
		if (blockEntity != null) {
			// Any earlier owner on this block entity is replaced by the player who placed it.
			setOwner(blockEntity, player.m_20148_());
			// rememberReturnBox needs a ServerLevel, so the return box is only recorded when the
			// player's level is one.
			if (player.m_9236_() instanceof ServerLevel level) {
				rememberReturnBox(player, level, event.getPos());
			}
		}
	}

	/**
	 * Runs at highest priority when a Miraculous is used: keeps the player's
	 * bond data on the stack and records a short handoff for the player.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void preserveMiraculousIdentityBeforeActivation(PlayerInteractEvent.RightClickItem event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		ItemStack stack = event.getItemStack();
		KwamiMapping mapping = getMappingForMiraculous(stack);
		if (mapping == null) {
			return;
		}
		// Gives the stack its stable identity first, so the bond owner check below reads the same
		// tag that the bond is then written into.
		CompoundTag itemTag = ensureMiraculousIdentity(stack);
		Optional<KwamiBondOwnership.Owner> itemOwner = KwamiBondOwnership.read(
				itemTag, mapping.kwamiType());
		// Do not transfer a player's bond to a Miraculous that is already owned by
		// another player.
		if (playerHasBond(player, mapping)
				&& (itemOwner.isEmpty() || itemOwner.get().ownerId().equals(player.m_20148_()))) {
			writeBondOwner(itemTag, player, mapping);
		}
		// This runs even when no bond was written. Any recognised Miraculous right-click leaves a
		// handoff record, whether or not the player has a bond.
		rememberMiraculousHandoff(player, event.getHand(), stack, mapping);
	}

	/**
	 * Right-clicking a Miracle Box with a Kwagatama calls its Kwami out of the box,
	 * or sends an already roaming one home. Sneaking toggles the box's emergence.
	 */
	@SubscribeEvent
	public static void callKwamiFromMiracleBox(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		BlockPos pos = event.getPos();
		BlockState state = level.m_8055_(pos);
		if (!isMiracleBoxBlock(state)) {
			return;
		}
		ItemStack held = event.getItemStack();
		KwamiMapping mapping = getMappingForKwagatama(held);
			if (mapping == null) {
				return;
			}
			// This Kwami cannot be called from a box.
			if (!mapping.boxCompatible()) {
				event.setCanceled(true);
				event.setCancellationResult(InteractionResult.SUCCESS);
				player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.unsupported_kwami"));
				return;
			}
			// Travel is refused silently: the click is consumed but no message is sent, unlike the
			// unsupported-Kwami and unsupported-box branches.
			if (isHaywireTravelBlocked(player, mapping)) {
				event.setCanceled(true);
				event.setCancellationResult(InteractionResult.SUCCESS);
				return;
			}
			BlockEntity blockEntity = level.m_7702_(pos);
			// Stops without cancelling the event when the box has no block entity or belongs to
			// another player, so the click is left to other handlers.
			if (blockEntity == null || !claimOrCheckOwner(blockEntity, player.m_20148_())) {
				return;
			}
			// The box check comes after the owner claim. An unsupported box can still be claimed
			// by the clicking player before the refusal message is sent.
			if (!isBoxCompatibleWithMapping(state, mapping)) {
				event.setCanceled(true);
				event.setCancellationResult(InteractionResult.SUCCESS);
				player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unsupported_box"));
				return;
			}
			// The return box is remembered before sneaking is checked, so both toggling emergence
			// and calling set this box as the player's return box.
			rememberReturnBox(player, level, pos);
			// Cancel so the box's own menu does not open.
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			if (player.m_6144_()) {
				toggleBoxEmergence(player, mapping);
				return;
			}
			if (!boxContainsKwami(blockEntity, mapping)) {
				player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.missing_miraculous"));
				return;
			}

			// A Kwami from this box is already out: send it home instead of spawning another.
			if (hasExistingBoxKwami(level, pos, player.m_20148_(), mapping)) {
				sendBoxKwamiHome(level, player, pos, mapping);
				return;
			}

			// The opening animation plays before the spawn is attempted, so it also plays when
			// spawning fails.
			triggerOpeningAnimation(level, pos, state);
			// A called Kwami spawns as emergence 0 of 1. The final true marks a call, as opposed
			// to a random emergence from the box scan.
			if (spawnKwamiFromBox(level, pos, player.m_20148_(), mapping, 0, 1, true)) {
				// The emergence time is stamped only on a successful spawn, under a key built from
				// the type path. For example, calling Tikki writes BeldeBexLastEmergence_tikki.
				// This shares the cooldown that random emergence reads.
				blockEntity.getPersistentData().m_128356_(
						LAST_EMERGENCE_KEY_PREFIX + mapping.kwamiType().m_135815_(),
						level.m_46467_());
				// Marks the block entity changed so the new persistent timestamp is saved with the
				// chunk.
				blockEntity.m_6596_();
				player.m_213846_(Component.m_237115_("message.kwami_plus.box_call.called"));
			}
	}

}
