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
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.registry.BeldeBexTags;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;
import com.beldebex.haywire.KwamiHaywireEvents;
import com.beldebex.realm.KwamiRealmEvents;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.Container;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.kwami.KwamiAmbientBehavior;
import com.beldebex.kwami.KwamiNoClipSafety;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameRules;
import com.beldebex.bond.KwamiBondNetwork;
import java.lang.reflect.Method;
import net.minecraft.world.entity.player.Inventory;
import com.beldebex.BeldeBex;
import com.beldebex.kwagatama.KwagatamaItem;
import com.beldebex.kwagatama.KwagatamaLink;
import net.minecraftforge.common.util.LazyOptional;
import java.util.function.Supplier;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.HitResult;
import com.beldebex.kwami.KwamiAnimations;
import net.minecraft.core.registries.Registries;
import net.minecraft.ChatFormatting;


/**
 * Kwamis that emerge from Miracle Boxes, go on short outings and return,
 * and can be called from a box with a Kwagatama.
 */
/**
 * Server-side event subscriber that sends a kwami's miraculous back to its owner's Miracle Box. It
 * also finds miraculouses held by other players, worn as curios, or dropped in the world.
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


   private static void toggleBoxEmergence(ServerPlayer player, KwamiMapping mapping) {
      player.getCapability(KwamiBondProvider.KWAMI_BOND)
         .ifPresent((bond) -> flipBoxEmergence(mapping, player, bond));
   }

   /**
    * Every failure path sends a message to the player, so a call never ends silently.
    */
   private static void sendBoxKwamiHome(ServerLevel level, ServerPlayer player, BlockPos pos, KwamiMapping mapping) {
      Component name = kwamiDisplayComponent(mapping);
      LivingEntity kwami = findExistingBoxOutingKwami(level, pos, player.m_20148_(), mapping);
      if (kwami == null) {
         player.m_213846_(Component.m_237110_("message.kwami_plus.box_call.return_failed", name));
      } else if (hasActiveCourierJob(kwami)) {
         player.m_213846_(Component.m_237110_("message.kwami_plus.box_call.return_busy", name));
      } else if (startReturningBoxKwamiToBox(level, kwami, pos, player.m_20148_(), mapping)) {
         player.m_213846_(Component.m_237110_("message.kwami_plus.box_call.returning", name));
      } else {
         player.m_213846_(Component.m_237110_("message.kwami_plus.box_call.return_failed", name));
      }
   }

   @SubscribeEvent
   public static void scanOwnedMiracleBoxes(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         // Runs only every 160 ticks, which is 8 seconds, to limit the cost of scanning block
         // entities.
         if (player.f_19797_ % BOX_SCAN_INTERVAL_TICKS != 0 || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
         }

         BlockPos center = player.m_20183_();
         boolean rememberedReturnBox = false;

         for (BlockPos pos : findOwnedBoxesNear(serverLevel, player, center)) {
            BlockState state = serverLevel.m_8055_(pos);
            BlockEntity blockEntity = serverLevel.m_7702_(pos);
            if (blockEntity != null && isMiracleBoxBlock(state)) {
               // Boxes come sorted nearest first, so the nearest one becomes the remembered return
               // box.
               if (!rememberedReturnBox) {
                  rememberReturnBox(player, serverLevel, pos);
                  rememberedReturnBox = true;
               }

               processMiracleBox(serverLevel, pos, state, blockEntity, player);
            }
         }
      }
   }

   // Collects the player's miracle boxes in loaded chunks around the center, nearest first.
   private static List<BlockPos> findOwnedBoxesNear(ServerLevel level, ServerPlayer player, BlockPos center) {
      List<BlockPos> found = new ArrayList<>();
      // Box search covers 16 blocks horizontally and 6 vertically. Each chunk range is widened by
      // 16 and shifted right by 4. For example, x=5 gives chunks -1 to 1.
      int minChunkX = center.m_123341_() - HORIZONTAL_SCAN_RADIUS >> 4;
      int maxChunkX = center.m_123341_() + HORIZONTAL_SCAN_RADIUS >> 4;
      int minChunkZ = center.m_123343_() - HORIZONTAL_SCAN_RADIUS >> 4;
      int maxChunkZ = center.m_123343_() + HORIZONTAL_SCAN_RADIUS >> 4;

      for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
         for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            // Only loaded chunks are read, so the scan never forces a chunk to load.
            if (level.m_7232_(chunkX, chunkZ)) {
               LevelChunk chunk = level.m_6325_(chunkX, chunkZ);

               // Copies the map because processing a box may change the chunk's block entities
               // during iteration.
               for (Map.Entry<BlockPos, BlockEntity> entry : Map.copyOf(chunk.m_62954_()).entrySet()) {
                  BlockPos pos = entry.getKey();
                  if (Math.abs(pos.m_123341_() - center.m_123341_()) <= HORIZONTAL_SCAN_RADIUS
                     && Math.abs(pos.m_123343_() - center.m_123343_()) <= HORIZONTAL_SCAN_RADIUS
                     && Math.abs(pos.m_123342_() - center.m_123342_()) <= VERTICAL_SCAN_RADIUS
                     && isMiracleBoxBlock(level.m_8055_(pos))
                     && isOwnedBy(entry.getValue(), player.m_20148_())) {
                     found.add(pos.m_7949_());
                  }
               }
            }
         }
      }

      found.sort((first, second) -> Double.compare(distanceSqr(first, center), distanceSqr(second, center)));
      return found;
   }

   /**
    * Runs at LOWEST priority so it acts after other handlers have copied the player data.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void recoverCompanionKwamisAfterDeath(PlayerEvent.Clone event) {
      if (event.isWasDeath() && event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer respawned && original.m_9236_() instanceof ServerLevel deathLevel) {
         respawned.getCapability(KwamiBondProvider.KWAMI_BOND)
            .ifPresent((bond) -> recallBondedKwamisAfterDeath(original, respawned, deathLevel, bond));
      }
   }

   /**
    * Reapplies stolen-ownership tags every 5 ticks. A tag seen on a held miraculous is cached.
    * When no tag is present, the cached owner is written back to stacks and nearby kwamis that
    * lack one. The cache is cleared once that owner no longer blocks this player.
    */
   @SubscribeEvent
   public static void preserveStolenOwnershipOnConvertedMiraculouses(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         // These two run every tick, before the 5-tick throttle.
         applyPendingMiraculousHandoff(player);
         processPendingHungryTransformWarning(player);
         if (player.f_19797_ % 5 != 0) {
            return;
         }

         for (KwamiMapping mapping : KWAMI_MAPPINGS) {
            Optional<KwamiBondOwnership.Owner> taggedOwner = findBlockingOwnerOnMatchingMiraculouses(player, mapping);
            if (taggedOwner.isPresent()) {
               rememberCachedStolenOwner(player, mapping, taggedOwner.get());
            } else {
               Optional<KwamiBondOwnership.Owner> cachedOwner = readCachedStolenOwner(player, mapping);
               if (!cachedOwner.isEmpty()) {
                  if (!ownerBlocksPlayer(player, mapping.kwamiType(), cachedOwner.get())) {
                     clearCachedStolenOwner(player, mapping);
                  } else {
                     updateMatchingMiraculouses(player, mapping, stack -> writeBondOwnerIfMissing(stack, cachedOwner.get(), mapping));
                     tagNearbyKwamisIfMissing(player, mapping, cachedOwner.get());
                  }
               }
            }
         }
      }
   }

   /**
    * Tags a newly joining kwami with the stolen owner held by the nearest blocking player. The
    * duplicate checks and restoring from a held miraculous run first, and each of them can end
    * handling early.
    */
   @SubscribeEvent
   public static void preserveStolenOwnershipOnSpawnedKwami(EntityJoinLevelEvent event) {
      if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof LivingEntity kwami) {
         ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
         KwamiMapping mapping = getMappingForKwami(entityId);
         if (mapping != null) {
            if (cancelDuplicateSpawnedCompanion(event, level, kwami, mapping)) {
               return;
            }

            // A restore can create a second copy under the same id, so duplicates are discarded
            // afterwards. The event is cancelled if another copy is preferred.
            if (restoreSpawnedKwamiFromNearbyMiraculous(level, kwami, mapping)) {
               cancelDuplicateMiraculousIdKwami(event, level, kwami, mapping);
               return;
            }

            if (cancelDuplicateMiraculousIdKwami(event, level, kwami, mapping)) {
               return;
            }

            // An owner already written on the kwami is never overwritten.
            if (KwamiBondOwnership.read(kwami.getPersistentData(), mapping.kwamiType()).isPresent()) {
               return;
            }

            ServerPlayer closestHolder = null;
            KwamiBondOwnership.Owner closestOwner = null;
            // 2304 is a squared distance, which is 48 blocks.
            double closestDistance = BOND_OWNER_ENTITY_SEARCH_RADIUS * BOND_OWNER_ENTITY_SEARCH_RADIUS;

            for (ServerPlayer player : level.m_6907_()) {
               double distance = player.m_20280_(kwami);
               // Uses <= so a later player at an equal distance replaces an earlier one.
               if (distance <= closestDistance) {
                  Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerOnMatchingMiraculouses(player, mapping)
                     .or(() -> readCachedStolenOwner(player, mapping));
                  if (!owner.isEmpty() && ownerBlocksPlayer(player, mapping.kwamiType(), owner.get())) {
                     closestHolder = player;
                     closestOwner = owner.get();
                     closestDistance = distance;
                  }
               }
            }

            if (closestHolder != null && closestOwner != null) {
               writeBondOwner(kwami.getPersistentData(), closestOwner, mapping);
               rememberCachedStolenOwner(closestHolder, mapping, closestOwner);
               // Marks the entity as changed so the new data gets synced.
               kwami.f_19864_ = true;
            }
         }
      }
   }

   /**
    * Binds a freshly spawned kwami to the nearest player, within 48 blocks, who holds a matching
    * miraculous or a bond for it. Kwamis that are couriers, box kwamis or already carrier-owned
    * are left alone.
    */
   private static boolean restoreSpawnedKwamiFromNearbyMiraculous(ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      CompoundTag data = kwami.getPersistentData();
      if (hasActiveCourierData(data) || data.m_128471_("BeldeBexMiracleBoxKwami") || data.m_128403_("BeldeBexMiracleBoxOwner") || data.m_128403_("BeldeBexCarrierOwner")) {
         return false;
      }

      ServerPlayer closest = null;
      ItemStack closestStack = ItemStack.f_41583_;
      double closestDistance = BOND_OWNER_ENTITY_SEARCH_RADIUS * BOND_OWNER_ENTITY_SEARCH_RADIUS;

      for (ServerPlayer player : level.m_6907_()) {
         double distance = player.m_20280_(kwami);
         if (distance > closestDistance) {
            continue;
         }

         Optional<ItemStack> matchingStack = findMatchingMiraculousStack(player, mapping);
         boolean hasBond = playerHasBond(player, mapping);
         if (matchingStack.isEmpty() && !hasBond) {
            continue;
         }

         ItemStack stack = matchingStack.orElse(ItemStack.f_41583_);
         Optional<KwamiBondOwnership.Owner> owner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
         // Skips a player whose matching stack is tagged as owned by someone else, so a stolen
         // miraculous does not claim the kwami.
         if (owner.isPresent() && !owner.get().ownerId().equals(player.m_20148_())) {
            continue;
         }

         // Without a bond, the stack must carry this player's bond snapshot or an owner tag before
         // it counts.
         if (!hasBond && !hasBondSnapshotFor(stack.m_41783_(), player) && owner.isEmpty()) {
            continue;
         }

         closest = player;
         closestStack = stack;
         closestDistance = distance;
      }

      if (closest == null) {
         return false;
      } else {
         ServerPlayer ownerPlayer = closest;
         // Stacks owned by another player are left untouched. The stack is then re-read so the
         // source tag reflects the owner just written.
         if (playerHasBond(ownerPlayer, mapping)) {
            updateMatchingMiraculouses(ownerPlayer, mapping, target -> {
               Optional<KwamiBondOwnership.Owner> lambdaOwner = KwamiBondOwnership.read(target.m_41783_(), mapping.kwamiType());
               if (lambdaOwner.isPresent() && !lambdaOwner.get().ownerId().equals(ownerPlayer.m_20148_())) {
                  return false;
               } else {
                  writeBondOwner(target, ownerPlayer, mapping);
                  return true;
               }
            });
            closestStack = findMatchingMiraculousStack(ownerPlayer, mapping).orElse(closestStack);
         }

         CompoundTag sourceTag = sourceTagForSpawnedKwami(level, ownerPlayer, kwami, mapping, closestStack);
         data.m_128379_("BeldeBexMiracleBoxKwami", false);
         data.m_128379_("BeldeBexReturningMiraculous", false);
         data.m_128379_("BeldeBexDeliveringMiraculous", false);
         data.m_128379_("BeldeBexRecallingToPlayer", false);
         data.m_128362_("BeldeBexCarrierOwner", ownerPlayer.m_20148_());
         data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
         data.m_128473_("BeldeBexCarrierMissingSince");
         copyBondSnapshot(sourceTag, data);
         // Ownership recorded on the source tag takes priority over the player's own bond.
         Optional<KwamiBondOwnership.Owner> sourceOwner = KwamiBondOwnership.read(sourceTag, mapping.kwamiType());
         if (sourceOwner.isPresent()) {
            writeBondOwner(data, sourceOwner.get(), mapping);
         } else {
            if (playerHasBond(ownerPlayer, mapping)) {
               writeBondOwner(data, ownerPlayer, mapping);
            }
         }

         restoreBondSnapshot(ownerPlayer, kwami, mapping, sourceTag);
         setVanillaKwamiOwner(kwami, ownerPlayer);
         kwami.m_20242_(true);
         if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
         }

         ownerPlayer.getCapability(KwamiBondProvider.KWAMI_BOND)
            .ifPresent(bond -> relinkSpawnedKwamiBond(mapping, kwami, ownerPlayer, bond));
         NastiaTransformCompatibility.markKwamiVisible(ownerPlayer, mapping.kwamiType(), isSadKwamiEntity(kwami));
         setAnimation(kwami, "fly");
         kwami.f_19864_ = true;
         return true;
      }
   }

   /**
    * Cancels a spawn that duplicates a companion the nearest matching holder already has. The
    * holder must be within 96 blocks, since 9216 is 96 squared. It only counts when the existing
    * companion has the same entity type.
    */
   private static boolean cancelDuplicateSpawnedCompanion(EntityJoinLevelEvent event, ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      CompoundTag data = kwami.getPersistentData();
      if (!hasActiveCourierData(data) && !data.m_128471_("BeldeBexMiracleBoxKwami")) {
         ServerPlayer summoner = null;
         double summonerDistance = DUPLICATE_COMPANION_SEARCH_RADIUS * DUPLICATE_COMPANION_SEARCH_RADIUS;

         for (ServerPlayer player : level.m_6907_()) {
            double distance = player.m_20280_(kwami);
            if (distance < summonerDistance && hasMatchingMiraculous(player, mapping)) {
               summoner = player;
               summonerDistance = distance;
            }
         }

         if (summoner == null) {
            return false;
         } else {
            LivingEntity existing = findCarrierCompanionDuplicate(level, summoner, mapping, kwami);
            if (existing == null) {
               return false;
            } else if (existing.m_6095_() != kwami.m_6095_()) {
               return false;
            } else {
               // Clears the held item before cancelling so the discarded entity shows no item.
               setDisplayedHeldItem(kwami, ItemStack.f_41583_);
               event.setCanceled(true);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   private static boolean cancelDuplicateMiraculousIdKwami(EntityJoinLevelEvent event, ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
         event.setCanceled(true);
         return true;
      } else {
         return false;
      }
   }

   private static boolean discardDuplicateMiraculousIdKwami(ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      return discardDuplicateMiraculousIdKwami(level, kwami, mapping, false);
   }

   /**
    * Returns true when the joining kwami should be dropped because another entity with the same
    * miraculous id is kept instead. With keepThisOne, the given kwami survives unless an active
    * courier or a form change decides otherwise.
    */
   private static boolean discardDuplicateMiraculousIdKwami(ServerLevel level, LivingEntity kwami, KwamiMapping mapping, boolean keepThisOne) {
      CompoundTag data = kwami.getPersistentData();
      if (!data.m_128403_("BeldeBexMiraculousId")) {
         return false;
      } else {
         UUID miraculousId = data.m_128342_("BeldeBexMiraculousId");
         List<LivingEntity> matches = new ArrayList<>();
         matches.add(kwami);

         // Scans every dimension, so a copy left in another level is also found and discarded.
         for (ServerLevel serverLevel : level.m_7654_().m_129785_()) {
            for (Entity entity : serverLevel.m_8583_()) {
               if (entity instanceof LivingEntity other && other != kwami && isSameMiraculousIdKwami(other, mapping, miraculousId)) {
                  matches.add(other);
               }
            }
         }

         // The list always holds the kwami itself, so a size of 1 means no duplicate was found.
         if (matches.size() <= 1) {
            return false;
         } else {
            // A kwami with active courier data always wins over every other copy. Among several
            // couriers the one with the higher score wins, then the earlier spawn time, then the
            // lower UUID.
            LivingEntity activeCourier = null;

            for (LivingEntity candidate : matches) {
               if (hasActiveCourierData(candidate.getPersistentData())
                  && (activeCourier == null || isPreferredMiraculousIdKwami(level, candidate, activeCourier, mapping))) {
                  activeCourier = candidate;
               }
            }

            if (activeCourier != null) {
               for (LivingEntity duplicate : matches) {
                  if (duplicate != activeCourier) {
                     discardDuplicateKwami(duplicate);
                  }
               }

               // True only when the survivor is some other entity, so the caller cancels the join
               // of this one.
               return activeCourier != kwami;
            } else {
               // A copy of a different entity type with the same id means the kwami changed form.
               // The incoming form is kept and every older form is discarded.
               boolean stateReplacement = matches.stream().anyMatch(existing -> existing != kwami && existing.m_6095_() != kwami.m_6095_());
               if (stateReplacement) {
                  for (LivingEntity outgoingForm : matches) {
                     if (outgoingForm != kwami) {
                        discardDuplicateKwami(outgoingForm);
                     }
                  }

                  // False so the new form still joins the level.
                  return false;
               } else {
                  LivingEntity preferred = kwami;
                  // With keepThisOne the preference loop is skipped, so the given kwami is the one
                  // kept.
                  if (!keepThisOne) {
                     for (LivingEntity candidate : matches) {
                        if (isPreferredMiraculousIdKwami(level, candidate, preferred, mapping)) {
                           preferred = candidate;
                        }
                     }
                  }

                  for (LivingEntity duplicate : matches) {
                     if (duplicate != preferred) {
                        discardDuplicateKwami(duplicate);
                     }
                  }

                  return preferred != kwami;
               }
            }
         }
      }
   }

   private static boolean isSameMiraculousIdKwami(LivingEntity kwami, KwamiMapping mapping, UUID miraculousId) {
      if (kwami.m_6084_() && BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
         ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
         KwamiMapping otherMapping = getMappingForKwami(entityId);
         CompoundTag data = kwami.getPersistentData();
         return otherMapping != null
            && otherMapping.kwamiType().equals(mapping.kwamiType())
            && data.m_128403_("BeldeBexMiraculousId")
            && data.m_128342_("BeldeBexMiraculousId").equals(miraculousId);
      } else {
         return false;
      }
   }

   /**
    * Order used to pick which copy of a kwami id survives. Higher score wins, then the lower
    * BeldeBexSpawnTime, then the lower UUID. The last step makes the choice deterministic when
    * both earlier values tie, including when neither tag is present and both read as 0.
    */
   private static boolean isPreferredMiraculousIdKwami(ServerLevel level, LivingEntity candidate, LivingEntity current, KwamiMapping mapping) {
      int candidateScore = miraculousIdKwamiScore(level, candidate, mapping);
      int currentScore = miraculousIdKwamiScore(level, current, mapping);
      if (candidateScore != currentScore) {
         return candidateScore > currentScore;
      } else {
         long candidateSpawnTime = candidate.getPersistentData().m_128454_("BeldeBexSpawnTime");
         long currentSpawnTime = current.getPersistentData().m_128454_("BeldeBexSpawnTime");
         if (candidateSpawnTime != currentSpawnTime) {
            return candidateSpawnTime < currentSpawnTime;
         } else {
            return candidate.m_20148_().compareTo(current.m_20148_()) < 0;
         }
      }
   }

   /**
    * The weights are spaced so a higher-ranked trait outranks every lower trait combined. The
    * lower traits add up to 250+100+75+10 = 435, which is less than 600 for a carrier owner. So a
    * courier (1000) beats a bonded entity (800), which beats a carrier-owned one (600).
    */
   private static int miraculousIdKwamiScore(ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      CompoundTag data = kwami.getPersistentData();
      int score = 0;
      if (hasActiveCourierData(data)) {
         score += 1000;
      }

      if (isKnownBondEntity(level, kwami, mapping)) {
         score += 800;
      }

      if (data.m_128403_("BeldeBexCarrierOwner")) {
         score += 600;
      }

      if (data.m_128471_("BeldeBexMiracleBoxKwami")) {
         score += 250;
      }

      if (data.m_128403_("BeldeBexMiracleBoxOwner")) {
         score += 100;
      }

      if (data.m_128441_("BeldeBexReturnItem") || data.m_128441_("BeldeBexRetrieveMiraculous")) {
         score += 75;
      }

      if (kwami.m_6084_()) {
         score += 10;
      }

      return score;
   }

   /**
    * Checks every online player's bond for this kwami's UUID, not only players in this level.
    */
   private static boolean isKnownBondEntity(ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
         boolean known = player.getCapability(KwamiBondProvider.KWAMI_BOND)
            .resolve()
            .flatMap(bond -> bond.getBond(mapping.kwamiType()))
            .map(entry -> entry.entityId() != null && entry.entityId().equals(kwami.m_20148_()))
            .orElse(false);
         if (known) {
            return true;
         }
      }

      return false;
   }

   private static boolean isKnownBondEntity(ServerPlayer player, LivingEntity kwami, KwamiMapping mapping) {
      return player.getCapability(KwamiBondProvider.KWAMI_BOND)
         .resolve()
         .flatMap(bond -> bond.getBond(mapping.kwamiType()))
         .map(entry -> entry.entityId() != null && entry.entityId().equals(kwami.m_20148_()))
         .orElse(false);
   }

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
				.ifPresent(bond -> relinkMatchedKwamiBond(mapping, restored, player, bond));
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
		player.getPersistentData().m_128356_("BeldeBexHungerWarningAt", player.m_9236_().m_46467_() + HUNGER_WARNING_CONFIRM_TICKS);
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
				.ifPresent(variables -> sendHungryTransformWarning(player, variables));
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
            owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.not_held", kwamiDisplayComponent(mapping)));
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
            owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.target_transformed", recipient.m_36316_().getName()));
            return;
        }
        ServerLevel level = owner.m_284548_();
        // Delivery only works inside one level. Comparing level instances rejects a recipient who
        // is in another dimension.
        if (recipient.m_284548_() != level) {
            owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.target_dimension", recipient.m_36316_().getName()));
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
                owner.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.stolen_protected", protectedHolder.m_36316_().getName()));
                protectedHolder.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.stolen_barrier", owner.m_36316_().getName()));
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
            displayItem = mapping.curioItem(new ItemStack(mapping.item().get()), holder);
        }
        // Air is treated like null, since an empty curio lookup may come back as air instead of
        // null.
        if (displayItem == null || displayItem == Items.f_41852_) {
            displayItem = mapping.item().get();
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
        player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> relinkCompanionKwamiBond(mapping, kwami, player, bond));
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
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= RETURN_TIMEOUT_TICKS;
        long insertRetryAt = data.m_128454_("BeldeBexReturnInsertRetryAt");
        // Arrival alone is not enough: while a failed insert has set BeldeBexReturnInsertRetryAt
        // in the future, the courier keeps waiting until that tick before trying the box again.
        if (!arrived && !timedOut || gameTime < insertRetryAt) {
            // A courier that no player can see, or whose next step would leave loaded chunks, is
            // not flown; it finishes at the box straight away instead.
            if (isCourierVisibleToAnyPlayer(kwami) && courierCanContinueThroughLoadedChunk(level, kwami, target)) {
                moveTowardCourier(kwami, target, COURIER_MOVE_SPEED);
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

        ServerPlayer owner = getOwnerPlayer(level, data).orElse(null);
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
        ServerPlayer owner = getOwnerPlayer(level, data).orElse(null);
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
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= RETURN_TIMEOUT_TICKS;
        if (timedOut) {
            stopEmptyReturn(kwami, data);
            return;
        }

        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20192_() * 0.7, 0.0);
        // 1.35 is a squared distance, so the courier must be within about 1.16 blocks of a point
        // at 70% of the player's eye height.
        if (kwami.m_20182_().m_82557_(targetPos) > 1.35) {
            moveTowardCourier(kwami, targetPos, COURIER_MOVE_SPEED);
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
            moveTowardCourier(kwami, targetPos, COURIER_MOVE_SPEED);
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
            moveTowardCourier(kwami, targetPos, COURIER_MOVE_SPEED);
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
            moveTowardCourier(kwami, itemTarget, COURIER_MOVE_SPEED);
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
				.ifPresent(bond -> relinkDeliveredKwamiBond(mapping, kwami, target, blockingOwner, bond));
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
		if (kwami.f_19797_ % DUPLICATE_SWEEP_INTERVAL_TICKS == 0) {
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
			} else if (now - missingSince >= CARRIER_MIRACULOUS_GRACE_TICKS) {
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
		double orbitSpeed = CARRIER_COMPANION_SPEED;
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
		} else if (distanceSqr > CARRIER_COMPANION_TARGET_DISTANCE * CARRIER_COMPANION_TARGET_DISTANCE) {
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
				carrier.m_20191_().m_82400_(DUPLICATE_COMPANION_SEARCH_RADIUS),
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
		AABB box = player.m_20191_().m_82400_(DUPLICATE_COMPANION_SEARCH_RADIUS);
		LivingEntity nearest = null;
		// The start value is 96 squared, matching the search box, so only candidates nearer than
		// 96 blocks can be returned.
		double nearestDistanceSqr = DUPLICATE_COMPANION_SEARCH_RADIUS * DUPLICATE_COMPANION_SEARCH_RADIUS;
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
		double maximumY = player.m_20186_() + STOLEN_FORCE_FIELD_TOP_OFFSET;
		// The allowed zone is a cylinder of radius 7 around the player, from the player's feet up
		// to 4 blocks above.
		boolean outsideHorizontal = horizontalDistance > STOLEN_FORCE_FIELD_RADIUS;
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
		double clampedHorizontal = Math.min(horizontalDistance, STOLEN_FORCE_FIELD_RADIUS);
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
		int spawnLimitRemaining = Math.min(MAX_NEW_EMERGENCES_PER_SCAN, MAX_ACTIVE_BOX_KWAMIS - totalExisting);
		if (spawnLimitRemaining <= 0) {
			return;
		}
		// Roughly a 14 in 100 chance per call that the box tries to release a kwami at all,
		// checked after the cheaper limit test.
		if (level.f_46441_.m_188503_(100) >= EMERGENCE_CHANCE_PERCENT) {
			return;
		}
		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (!mapping.boxCompatible()
					|| !isBoxCompatibleWithMapping(state, mapping)
					|| !boxContainsKwami(entity, mapping)
					|| !player.getCapability(KwamiBondProvider.KWAMI_BOND)
						.map(bond -> isBoxEmergenceEnabled(mapping, bond))
						.orElse(true)
					|| hasExistingBoxKwami(level, pos, player.m_20148_(), mapping)) {
				continue;
			}
			String key = "BeldeBexLastEmergence_" + mapping.kwamiType().m_135815_();
			long lastEmergence = blockData.m_128454_(key);
			boolean firstEmergence = lastEmergence <= 0L;
			// A kwami type that has emerged before waits at least 1600 ticks before it can emerge
			// again; a stored time of zero or less counts as never emerged.
			if (!firstEmergence && now - lastEmergence < EMERGENCE_COOLDOWN_TICKS) {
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
		int minOuting = alreadyOpened ? FORCED_OUTING_MIN_TICKS : OUTING_MIN_TICKS;
		int maxOuting = alreadyOpened ? FORCED_OUTING_RANDOM_TICKS : OUTING_RANDOM_TICKS;
		data.m_128356_("BeldeBexOutingEnd", now + minOuting + level.f_46441_.m_188503_(maxOuting));
		// Food searches are staggered by emergence index, 10 ticks per slot plus up to 15 random
		// ticks, so siblings do not search on the same tick.
		data.m_128356_("BeldeBexNextFoodSearch", now + MIN_EXPLORE_BEFORE_FOOD_TICKS + index * 10L + level.f_46441_.m_188503_(16));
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

    /**
     * Only the block position of a food container is kept; the container itself is looked up again
     * from the level on each use.
     */
    private record FoodChest(BlockPos pos) {}

    /**
     * Runs one tick of a box kwami's outing and dispatches on the phase stored in its persistent
     * data. The distance, owner-distance and outing-end checks run before the switch, so any phase
     * can be cut short into "return" on the same tick.
     */
    private static void updateBoxOuting(ServerLevel level, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping) {
        CompoundTag data = kwami.getPersistentData();
        long gameTime = level.m_46467_();
        String phase = data.m_128461_("BeldeBexPhase");
        // A missing phase tag reads as an empty string, which is treated as a fresh outing
        // starting in "emerge".
        if (phase.isBlank()) {
            setPhase(data, "emerge", gameTime);
            phase = "emerge";
        }

        // The no-clip decision is stored in the data so later steps, such as the food-chest
        // search, see the same value as the movement code on this tick.
        boolean noClipEnabled = shouldNoClip(level, data, mapping);
        data.m_128379_("BeldeBexActiveNoClip", noClipEnabled);
        kwami.f_19794_ = noClipEnabled;
        kwami.m_20242_(true);
        if (noClipEnabled) {
            // The anchor is one block above the box top, so a kwami passing through blocks is kept
            // near the box.
            KwamiNoClipSafety.keepVisible(kwami, boxTopCenter(boxPos).m_82520_(0.0, 1.0, 0.0));
        }
        // With no-clip on, any running path is stopped so navigation does not steer against the
        // direct movement below.
        if (noClipEnabled && kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        Vec3 boxCenter = boxTopCenter(boxPos);
        // Squared distance: 2500.0 is 50 blocks, so a kwami more than 50 blocks from the box is
        // sent home.
        if (kwami.m_20182_().m_82557_(boxCenter) > MAX_BOX_DISTANCE * MAX_BOX_DISTANCE) {
            setPhase(data, "return", gameTime);
            phase = "return";
        }

        if (!"return".equals(phase)) {
            Optional<ServerPlayer> owner = getOwnerPlayer(level, data);
            // The owner being more than 50 blocks (2500 squared) from the box also ends the
            // outing; this check is skipped when no owner is found.
            if (owner.isPresent() && owner.get().m_20238_(boxCenter) > BOX_OWNER_RETURN_DISTANCE * BOX_OWNER_RETURN_DISTANCE) {
                setPhase(data, "return", gameTime);
                phase = "return";
            }
        }

        // A missing outing-end tag reads as 0, so a kwami without one goes straight to "return".
        if (!"return".equals(phase) && gameTime >= data.m_128454_("BeldeBexOutingEnd")) {
            setPhase(data, "return", gameTime);
            phase = "return";
        }

        switch (phase) {
            case "emerge" -> updateEmergence(level, kwami, boxPos, data, gameTime);
            case "follow_owner" -> updateFollowOwner(level, kwami, boxPos, data, gameTime);
            case "seek_food" -> updateSeekFood(level, kwami, boxPos, mapping, data, gameTime);
            case "eating" -> updateEating(level, kwami, boxPos, data, gameTime);
            case "return" -> updateReturnToBox(level, kwami, boxPos, data);
            // Any unrecognized phase, including "explore", falls through to exploring.
            default -> updateExplore(level, kwami, boxPos, mapping, data, gameTime);
        }
    }

    /**
     * Spirals the kwami up out of the box over 60 ticks. Several kwamis share the circle through
     * their index and count: with count 3, index 1 starts a third of a turn ahead.
     */
    private static void updateEmergence(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, long gameTime) {
        long spawnTime = data.m_128454_("BeldeBexSpawnTime");
        // Progress goes from 0 to 1 over 60 ticks and is capped at 1, so the spiral stops at its
        // top.
        double progress = Math.min(1.0, (gameTime - spawnTime) / 60.0);
        // Count is clamped to at least 1 so the division in the angle below can never be by zero.
        int count = Math.max(1, data.m_128451_("BeldeBexEmergenceCount"));
        int index = Math.max(0, data.m_128451_("BeldeBexEmergenceIndex"));
        // Two full turns over the climb, plus this kwami's slot offset.
        double angle = progress * Math.PI * 4.0 + Math.PI * 2.0 * index / count;
        // A lone kwami uses a tight radius of 0.15 to 0.35; a group spreads from 0.25 to 0.8 so
        // the kwamis do not overlap.
        double radius = count == 1 ? 0.15 + progress * 0.2 : 0.25 + progress * 0.55;
        Vec3 top = boxTopCenter(boxPos);
        Vec3 target = new Vec3(
                top.m_7096_() + Math.cos(angle) * radius,
                top.m_7098_() + progress * 2.0 + Math.sin(progress * Math.PI) * 0.15,
                top.m_7094_() + Math.sin(angle) * radius);
        moveToward(kwami, target, 0.14);
        setAnimation(kwami, "fly");
        // Once the climb is finished the next phase is chosen, and this only happens here.
        if (progress >= 1.0) {
            choosePostEmergencePhase(level, kwami, boxPos, data, gameTime);
        }
    }

    private static void choosePostEmergencePhase(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, long gameTime) {
        Optional<ServerPlayer> owner = getOwnerPlayer(level, data);
        // There is a 35 percent chance to follow the owner, and only when the owner is within 20
        // blocks (400 squared) of the box. Otherwise the kwami explores.
        if (level.f_46441_.m_188503_(100) < FOLLOW_OWNER_CHANCE_PERCENT && owner.isPresent() && owner.get().m_20238_(boxTopCenter(boxPos)) <= 400.0) {
            // Following lasts 400 ticks, then falls back to exploring.
            data.m_128356_("BeldeBexFollowUntil", gameTime + FOLLOW_OWNER_TICKS);
            setPhase(data, "follow_owner", gameTime);
        } else {
            chooseExploreTarget(level, kwami, boxPos, data);
            setPhase(data, "explore", gameTime);
        }
    }

    /**
     * Circles the owner's head until the follow time runs out or the owner leaves. The orbit
     * parameters come from a seed, so each kwami keeps its own speed, radius and bob.
     */
    private static void updateFollowOwner(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, long gameTime) {
        Optional<ServerPlayer> owner = getOwnerPlayer(level, data);
        if (owner.isEmpty() || gameTime >= data.m_128454_("BeldeBexFollowUntil")) {
            chooseExploreTarget(level, kwami, boxPos, data);
            setPhase(data, "explore", gameTime);
            return;
        }
        if (owner.get().m_20238_(boxTopCenter(boxPos)) > BOX_OWNER_RETURN_DISTANCE * BOX_OWNER_RETURN_DISTANCE) {
            setPhase(data, "return", gameTime);
            return;
        }
        ServerPlayer player = owner.get();
        // The seed mixes the kwami UUID with the box position, so the same kwami gets a different
        // orbit at a different box.
        long seed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits() ^ boxPos.m_121878_();
        double time = gameTime;
        double angle = time * (0.055 + seedUnit(seed, 1) * 0.025) + seedUnit(seed, 0) * Math.PI * 2.0;
        // Radius ranges from 1.1 to 2.0 blocks, and height bobs 0.55 to 1.25 above eye level.
        double radius = 1.1 + seedUnit(seed, 2) * 0.9;
        double height = 0.9 + Math.sin(time * 0.045 + seedUnit(seed, 3) * Math.PI * 2.0) * 0.35;
        Vec3 target = new Vec3(player.m_20185_() + Math.cos(angle) * radius, player.m_20186_() + player.m_20192_() + height, player.m_20189_() + Math.sin(angle) * radius);
        moveToward(kwami, target, 0.18);
        setAnimation(kwami, "fly");
    }

    private static void updateExplore(ServerLevel level, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping, CompoundTag data, long gameTime) {
        long spawnTime = data.m_128454_("BeldeBexSpawnTime");
        // The food search waits at least 35 ticks after spawn, runs at most once every 45 ticks,
        // and stops for good once the kwami has eaten.
        if (!data.m_128471_("BeldeBexHasEaten") && gameTime - spawnTime >= MIN_EXPLORE_BEFORE_FOOD_TICKS && gameTime >= data.m_128454_("BeldeBexNextFoodSearch")) {
            FoodChest foodChest = findNearestFoodChest(level, boxPos, kwami, mapping, data.m_128471_("BeldeBexActiveNoClip"));
            // The search flag and the next search time are set whether or not a chest is found, so
            // a failed search is not retried every tick.
            data.m_128379_("BeldeBexFoodSearched", true);
            data.m_128356_("BeldeBexNextFoodSearch", gameTime + FOOD_SEARCH_RETRY_TICKS);
            if (foodChest != null) {
                setChestPos(data, foodChest.pos());
                setPhase(data, "seek_food", gameTime);
                return;
            }
        }

        Vec3 target = getTarget(data);
        // A new target is picked when none is stored, when the kwami is within about 0.67 blocks
        // (0.45 squared), or when the target has expired.
        if (target == null || kwami.m_20182_().m_82557_(target) < 0.45 || gameTime >= data.m_128454_("BeldeBexTargetExpires")) {
            chooseExploreTarget(level, kwami, boxPos, data);
            target = getTarget(data);
        }
        if (target != null) {
            moveToward(kwami, addWanderBob(target, data, gameTime), 0.16);
        }
        setAnimation(kwami, "fly");
    }

    /**
     * Flies to the stored chest and takes one food item from it. Each failure path goes back to
     * exploring, with a short delay before the next search.
     */
    private static void updateSeekFood(ServerLevel level, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping, CompoundTag data, long gameTime) {
        BlockPos chestPos = getChestPos(data);
        // A chest in an unloaded chunk is treated like a missing chest, so it is not loaded just
        // to check it.
        if (chestPos != null && level.m_46805_(chestPos)) {
            BlockEntity blockEntity = level.m_7702_(chestPos);
            // The block must still hold a container and must not be a miracle box; otherwise the
            // stored position is abandoned.
            if (blockEntity instanceof Container container && !isMiracleBoxBlock(level.m_8055_(chestPos))) {
                Vec3 target = new Vec3(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 1.2, chestPos.m_123343_() + 0.5);
                // The kwami must come within about 1.34 blocks (1.8 squared) of the point above
                // the chest before it eats.
                if (kwami.m_20182_().m_82557_(target) > 1.8) {
                    // The kwami gives up after 260 ticks of approach and waits 30 ticks before
                    // searching again.
                    if (gameTime - data.m_128454_("BeldeBexPhaseStarted") > SEEK_FOOD_TIMEOUT_TICKS) {
                        chooseExploreTarget(level, kwami, boxPos, data);
                        data.m_128356_("BeldeBexNextFoodSearch", gameTime + 30L);
                        setPhase(data, "explore", gameTime);
                        return;
                    }
                    moveToward(kwami, target, 0.2);
                    setAnimation(kwami, "fly");
                    return;
                }

                // The chest is opened before taking food, so closeFoodChestIfNeeded must run on
                // every path that leaves this phase.
                openFoodChest(level, chestPos, data);
                ItemStack food = takeOneFood(container, kwami, mapping);
                if (food.m_41619_()) {
                    closeFoodChestIfNeeded(level, data);
                    chooseExploreTarget(level, kwami, boxPos, data);
                    data.m_128356_("BeldeBexNextFoodSearch", gameTime + 20L);
                    setPhase(data, "explore", gameTime);
                    return;
                }

                ResourceLocation foodId = ForgeRegistries.ITEMS.getKey(food.m_41720_());
                if (foodId != null) {
                    data.m_128359_("BeldeBexFoodItem", foodId.toString());
                }
                // Setting HasEaten stops all further food searches for this outing.
                data.m_128379_("BeldeBexHasEaten", true);
                data.m_128356_("BeldeBexEatUntil", gameTime + EATING_TICKS);
                setPhase(data, "eating", gameTime);
                playEatingFeedback(level, kwami, data);
                return;
            }
            chooseExploreTarget(level, kwami, boxPos, data);
            data.m_128356_("BeldeBexNextFoodSearch", gameTime + 20L);
            setPhase(data, "explore", gameTime);
            return;
        }
        chooseExploreTarget(level, kwami, boxPos, data);
        data.m_128356_("BeldeBexNextFoodSearch", gameTime + 20L);
        setPhase(data, "explore", gameTime);
    }

    /**
     * Hovers over the chest, or 1.5 above the box when no chest is stored, for 64 ticks. Eating
     * feedback replays every 8 ticks.
     */
    private static void updateEating(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, long gameTime) {
        BlockPos chestPos = getChestPos(data);
        Vec3 target = chestPos == null
                ? boxTopCenter(boxPos).m_82520_(0.0, 1.5, 0.0)
                : new Vec3(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 1.2, chestPos.m_123343_() + 0.5);
        moveToward(kwami, addWanderBob(target, data, gameTime), 0.09);
        if (gameTime % 8L == 0L) {
            playEatingFeedback(level, kwami, data);
        } else {
            setAnimation(kwami, "eating");
        }
        if (gameTime >= data.m_128454_("BeldeBexEatUntil")) {
            closeFoodChestIfNeeded(level, data);
            setAnimation(kwami, "fly");
            // Eating extends the outing by 260 ticks from the moment it finishes.
            data.m_128356_("BeldeBexOutingEnd", gameTime + POST_EATING_EXPLORE_TICKS);
            chooseExploreTarget(level, kwami, boxPos, data);
            setPhase(data, "explore", gameTime);
        }
    }

    private static void updateReturnToBox(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data) {
        Vec3 target = boxReturnTarget(boxPos);
        // At the box mouth the chest is closed and the box animates before the kwami is discarded.
        // After discard the kwami takes no further ticks.
        if (isAtBoxReturnMouth(kwami, boxPos)) {
            closeFoodChestIfNeeded(level, data);
            triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
            setAnimation(kwami, "empty");
            kwami.m_146870_();
            return;
        }
        moveTowardCourier(kwami, target, 0.28);
        setAnimation(kwami, "fly");
    }

    /**
     * Turns an existing box kwami into a box return. It returns false when the kwami is not a
     * candidate or belongs to another box or owner.
     */
    private static boolean startReturningBoxKwamiToBox(ServerLevel level, LivingEntity kwami, BlockPos boxPos,
            UUID owner, KwamiMapping mapping) {
        if (!isReturningKwamiCandidate(kwami, mapping) || !belongsToBox(kwami, boxPos, owner, mapping.kwamiType())) {
            return false;
        }

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        // Stale courier, delivery and carrier tags are cleared so no other mode steers the kwami.
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", true);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", owner);
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        // OutingEnd equal to now makes updateBoxOuting treat the outing as over on the next tick.
        data.m_128356_("BeldeBexOutingEnd", gameTime);
        data.m_128356_("BeldeBexSpawnTime", gameTime);
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexReturnPickupTarget");
        data.m_128473_("BeldeBexDeliveryTarget");
        data.m_128473_("BeldeBexDroppedMiraculous");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexCarrierMissingSince");
        data.m_128473_("BeldeBexCourierTempNoClipUntil");
        copyBoxMiraculousIdentity(level, boxPos, mapping, data);
        setPhase(data, "return", gameTime);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "fly");
        // Marks the motion as changed so clients get the new state right away.
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Starts a return with no item carried. ReturnPickupTarget records the player to pick up from.
     */
    private static boolean startReturningKwamiFromPlayer(ServerLevel level, ServerPlayer player, LivingEntity kwami,
            BlockPos boxPos, KwamiMapping mapping) {
        if (!isReturningKwamiCandidate(kwami, mapping)) {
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

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", true);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", player.m_20148_());
        data.m_128362_("BeldeBexReturnPickupTarget", player.m_20148_());
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", gameTime);
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexReturnInsertRetryAt");
        data.m_128473_("BeldeBexReturnInsertBlockedNotice");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        writeBondOwner(data, player, mapping);
        copyPlayerMiraculousIdentity(player, mapping, data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Starts a return carrying one copy of the miraculous. The carried stack's tag is the same
     * CompoundTag object stored as ReturnItem.
     */
    private static boolean startReturningKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami,
            BlockPos boxPos, KwamiMapping mapping, ItemStack miraculous) {
        if (!isReturningKwamiCandidate(kwami, mapping)) {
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

        CompoundTag itemTag = new CompoundTag();
        // The carried stack is a single-count copy, so the caller's stack is left unchanged.
        ItemStack carried = miraculous.m_41777_();
        carried.m_41764_(1);
        carried.m_41739_(itemTag);

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", true);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", player.m_20148_());
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", gameTime);
        data.m_128365_("BeldeBexReturnItem", itemTag);
        data.m_128473_("BeldeBexReturnInsertRetryAt");
        data.m_128473_("BeldeBexReturnInsertBlockedNotice");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        writeBondOwner(data, player, mapping);
        copyBondSnapshot(carried.m_41783_(), data);
        // This check runs after the bond snapshot is copied, because the duplicate test depends on
        // the identity written into the data.
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }
        setDisplayedHeldItem(kwami, carried);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Sends a kwami to bring a dropped miraculous to the recipient. An existing kwami is reused
     * when one is found; otherwise a new one is created at the box top.
     */
    private static boolean startRecoveringDroppedMiraculous(ServerLevel level, ServerPlayer owner, ServerPlayer recipient,
            BlockPos boxPos, KwamiMapping mapping, ItemEntity droppedMiraculous) {
        LivingEntity kwami = findExistingKwamiForDroppedRecovery(level, owner, mapping, droppedMiraculous);
        boolean spawned = false;
        if (kwami == null) {
            Entity entity = mapping.entityType().get().m_20615_(level);
            // Gives up when the mapped entity type creates nothing, or creates something that is
            // not a living entity.
            if (!(entity instanceof LivingEntity createdKwami)) {
                return false;
            }
            Vec3 top = boxTopCenter(boxPos);
            createdKwami.m_7678_(top.m_7096_(), top.m_7098_(), top.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
            kwami = createdKwami;
            spawned = true;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, recipient);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", true);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", owner.m_20148_());
        data.m_128362_("BeldeBexDeliveryTarget", recipient.m_20148_());
        data.m_128362_("BeldeBexDroppedMiraculous", droppedMiraculous.m_20148_());
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", gameTime);
        copyBondSnapshot(droppedMiraculous.m_32055_().m_41783_(), data);

        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        // The duplicate check runs before the spawn, so a rejected new kwami is never added to the
        // level.
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }
        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        // A freshly created kwami still has to be added to the level.
        return !spawned || level.m_7967_(kwami);
    }

    /**
     * The short form passes true for the final flag.
     */
    private static boolean startRecallingKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami,
            KwamiMapping mapping) {
        return startRecallingKwami(level, player, kwami, mapping, true);
    }


    /** A miraculous found in one of the player's hands, with the kwami mapping it belongs to. */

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
            Entity created = mapping.entityType().get().m_20615_(level);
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
        AABB searchArea = new AABB(boxPos).m_82400_(EXISTING_KWAMI_SEARCH_RADIUS);
        LivingEntity closest = null;
        double closestDistance = EXISTING_KWAMI_SEARCH_RADIUS * EXISTING_KWAMI_SEARCH_RADIUS;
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
        AABB searchArea = droppedMiraculous.m_20191_().m_82400_(RETURN_KWAMI_SEARCH_RADIUS);
        LivingEntity closest = null;
        double closestDistance = RETURN_KWAMI_SEARCH_RADIUS * RETURN_KWAMI_SEARCH_RADIUS;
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
            Entity created = mapping.entityType().get().m_20615_(level);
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
            .ifPresent(bond -> relinkRealmRestoredKwamiBond(mapping, restoredKwami, player, bond));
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
        AABB searchBounds = player.m_20191_().m_82400_(MISSING_KWAMI_RECOVERY_NEAR_RADIUS);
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
        AABB nearbySearch = player.m_20191_().m_82377_(DEATH_RECOVERY_SEARCH_RADIUS, DEATH_RECOVERY_VERTICAL_SEARCH_RADIUS, DEATH_RECOVERY_SEARCH_RADIUS);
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
        AABB nearbySearch = original.m_20191_().m_82377_(DEATH_RECOVERY_SEARCH_RADIUS, DEATH_RECOVERY_VERTICAL_SEARCH_RADIUS, DEATH_RECOVERY_SEARCH_RADIUS);
        LivingEntity closest = null;
        // Distances are squared: 192 * 192 = 36864. The box reaches 192 horizontally, so corner
        // entities beyond that radius are dropped.
        double closestDistance = DEATH_RECOVERY_SEARCH_RADIUS * DEATH_RECOVERY_SEARCH_RADIUS;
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
        AABB nearbySearch = player.m_20191_().m_82400_(RETURN_KWAMI_SEARCH_RADIUS);
        LivingEntity closest = null;
        // Squared 64-block radius, 4096, matching the 64-block box inflation.
        double closestDistance = RETURN_KWAMI_SEARCH_RADIUS * RETURN_KWAMI_SEARCH_RADIUS;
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
                .ifPresent(bond -> relinkHungryKwamiBond(mapping, sadKwami, player, bond));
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

	/**
	 * Lookup order is the position remembered in persistent data, then the mod's stored box
	 * variables, then a scan of loaded chunks. A position found by the second or third step is
	 * written back so the next lookup takes the first, cheap path.
	 */
	private static Optional<BlockPos> findReturnBox(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
		Optional<BlockPos> beldeBexBox = findBeldeBexReturnBox(level, player, mapping);
		if (beldeBexBox.isPresent()) {
			return beldeBexBox;
		}

		Optional<BlockPos> storedBox = findStoredReturnBox(level, player, mapping);
		if (storedBox.isPresent()) {
			rememberReturnBox(player, level, storedBox.get());
			return storedBox;
		}

		// Scan loaded chunks within 512 blocks horizontally and 128 blocks vertically.
		BlockPos center = player.m_20183_();
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		// Arithmetic shift runs after the addition, so this is (x - 512) >> 4. It rounds toward
		// negative infinity, which keeps negative coordinates on the right chunk. For x = -5,
		// (-517) >> 4 = -33.
		int minChunkX = center.m_123341_() - RETURN_BOX_SEARCH_RADIUS >> 4;
		int maxChunkX = center.m_123341_() + RETURN_BOX_SEARCH_RADIUS >> 4;
		int minChunkZ = center.m_123343_() - RETURN_BOX_SEARCH_RADIUS >> 4;
		int maxChunkZ = center.m_123343_() + RETURN_BOX_SEARCH_RADIUS >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// Loaded-ness is probed at the chunk's corner at the player's height. Unloaded
				// chunks are skipped, so this scan never forces chunk generation.
				BlockPos chunkProbe = new BlockPos(chunkX << 4, center.m_123342_(), chunkZ << 4);
				if (!level.m_46805_(chunkProbe)) {
					continue;
				}

				LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
				for (BlockEntity blockEntity : chunk.m_62954_().values()) {
					BlockPos candidate = blockEntity.m_58899_();
					// The vertical limit is checked separately because the spherical radius below
					// would allow up to 512 blocks of height difference.
					if (Math.abs(candidate.m_123342_() - center.m_123342_()) > RETURN_BOX_SEARCH_VERTICAL_RADIUS) {
						continue;
					}
					// 262144 is 512 squared, the same horizontal radius as the chunk bounds, now
					// applied as a sphere.
					if (distanceSqr(candidate, center) > RETURN_BOX_SEARCH_RADIUS * RETURN_BOX_SEARCH_RADIUS) {
						continue;
					}
					if (!isBoxCompatibleWithMapping(level.m_8055_(candidate), mapping)) {
						continue;
					}
					if (!isOwnedBy(blockEntity, player.m_20148_())) {
						continue;
					}

					double distance = candidate.m_123331_(center);
					if (distance < bestDistance) {
						// An immutable copy is kept because the block entity's position object
						// must not be held past this loop.
						best = candidate.m_7949_();
						bestDistance = distance;
					}
				}
			}
		}

		if (best != null) {
			rememberReturnBox(player, level, best);
		}
		return Optional.ofNullable(best);
	}

	/**
	 * Reads the position remembered by rememberReturnBox. Any missing key means no entry; a
	 * partial write is treated the same as none.
	 */
	private static Optional<BlockPos> findBeldeBexReturnBox(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128441_("BeldeBexReturnBoxDim")
				|| !data.m_128441_("BeldeBexReturnBoxX")
				|| !data.m_128441_("BeldeBexReturnBoxY")
				|| !data.m_128441_("BeldeBexReturnBoxZ")) {
			return Optional.empty();
		}

		String dimension = data.m_128461_("BeldeBexReturnBoxDim");
		// A position saved in another dimension is not cleared here. It may still be valid when
		// the player returns to that dimension.
		if (!dimension.equals(level.m_46472_().m_135782_().toString())) {
			return Optional.empty();
		}

		BlockPos pos = new BlockPos(
				data.m_128451_("BeldeBexReturnBoxX"),
				data.m_128451_("BeldeBexReturnBoxY"),
				data.m_128451_("BeldeBexReturnBoxZ"));
		// This may load the chunk synchronously. Unlike the scan, a single remembered position is
		// allowed that cost.
		ensureChunkLoaded(level, pos);
		if (!level.m_46749_(pos)) {
			return Optional.empty();
		}

		BlockState state = level.m_8055_(pos);
		// The entry is forgotten only when the block is no longer a box or no longer belongs to
		// this player. An incompatible but still-owned box keeps the entry, since another mapping
		// may use it.
		if (!isMiracleBoxBlock(state)) {
			clearRememberedReturnBox(player);
			return Optional.empty();
		}
		if (!isBoxCompatibleWithMapping(state, mapping)) {
			return Optional.empty();
		}

		BlockEntity blockEntity = level.m_7702_(pos);
		if (blockEntity == null || !isOwnedBy(blockEntity, player.m_20148_())) {
			clearRememberedReturnBox(player);
			return Optional.empty();
		}

		return Optional.of(pos);
	}

	/**
	 * Falls back to the coordinates kept in the other mod's player capability. A blank dimension
	 * there is taken as matching any level.
	 */
	private static Optional<BlockPos> findStoredReturnBox(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().flatMap(variables -> {
			String dimension = variables.miracle_box_dimension == null ? "" : variables.miracle_box_dimension;
			if (!dimension.isBlank() && !dimension.equals(level.m_46472_().m_135782_().toString())) {
				return Optional.empty();
			}

			// Coordinates are stored as doubles, and floor maps them to the containing block.
			// Plain casting would truncate -0.5 to 0 instead of -1.
			BlockPos pos = new BlockPos(
					(int) Math.floor(variables.BozX),
					(int) Math.floor(variables.BoxY),
					(int) Math.floor(variables.BoxZ));
			ensureChunkLoaded(level, pos);
			BlockState state = level.m_8055_(pos);
			if (!isBoxCompatibleWithMapping(state, mapping)) {
				return Optional.empty();
			}

			BlockEntity blockEntity = level.m_7702_(pos);
			return blockEntity != null && isOwnedBy(blockEntity, player.m_20148_()) ? Optional.of(pos) : Optional.empty();
		});
	}

	private static void rememberReturnBox(ServerPlayer player, ServerLevel level, BlockPos pos) {
		CompoundTag data = player.getPersistentData();
		data.m_128359_("BeldeBexReturnBoxDim", level.m_46472_().m_135782_().toString());
		data.m_128405_("BeldeBexReturnBoxX", pos.m_123341_());
		data.m_128405_("BeldeBexReturnBoxY", pos.m_123342_());
		data.m_128405_("BeldeBexReturnBoxZ", pos.m_123343_());
	}

	private static void clearRememberedReturnBox(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_("BeldeBexReturnBoxDim");
		data.m_128473_("BeldeBexReturnBoxX");
		data.m_128473_("BeldeBexReturnBoxY");
		data.m_128473_("BeldeBexReturnBoxZ");
	}

	private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
		level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	/**
	 * An unowned box (null owner) never counts as owned. Use claimOrCheckOwner where claiming is
	 * intended.
	 */
	private static boolean isOwnedBy(BlockEntity blockEntity, UUID playerId) {
		UUID owner = getOwner(blockEntity);
		return owner != null && owner.equals(playerId);
	}

	/**
	 * The first player to check an unowned box becomes its owner and passes.
	 */
	private static boolean claimOrCheckOwner(BlockEntity blockEntity, UUID playerId) {
		UUID owner = getOwner(blockEntity);
		if (owner == null) {
			setOwner(blockEntity, playerId);
			return true;
		}
		return owner.equals(playerId);
	}

	private static int findEmptySlot(Container container) {
		for (int slot = 0; slot < container.m_6643_(); slot++) {
			if (container.m_8020_(slot).m_41619_()) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 when no usable slot exists. Callers must check both for -1 and that the slot is
	 * empty, because the classic slot may already be occupied.
	 */
	private static int returnSlot(Container container, KwamiMapping mapping) {
		if (mapping == null || !mapping.boxCompatible()) {
			return findEmptySlot(container);
		}

		// A single-slot box always uses that slot; otherwise use the mapping's classic slot when it fits.
		if (container.m_6643_() == 1) {
			return 0;
		}
		int slot = mapping.classicBoxSlot();
		// An out-of-range classic slot falls back to the first empty slot instead of failing.
		return slot >= 0 && slot < container.m_6643_() ? slot : findEmptySlot(container);
	}

	private static boolean canInsertReturnItem(Container container, KwamiMapping mapping) {
		int slot = returnSlot(container, mapping);
		return slot >= 0 && container.m_8020_(slot).m_41619_();
	}

	private static int findMatchingMiraculousSlot(Container container, KwamiMapping mapping) {
		for (int slot = 0; slot < container.m_6643_(); slot++) {
			ItemStack stack = container.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matches(stack)) {
				return slot;
			}
		}
		return -1;
	}

	private static boolean insertReturnItem(ServerLevel level, BlockPos boxPos, ItemStack stack) {
		return insertReturnItem(level, boxPos, getMappingForMiraculous(stack), stack);
	}

	private static boolean insertReturnItem(ServerLevel level, BlockPos boxPos, KwamiMapping mapping, ItemStack stack) {
		BlockEntity blockEntity = level.m_7702_(boxPos);
		if (!(blockEntity instanceof Container container)) {
			return false;
		}

		// Only an empty slot is written, so an item already stored in the box is never
		// overwritten.
		int slot = returnSlot(container, mapping);
		if (slot >= 0 && container.m_8020_(slot).m_41619_()) {
			ItemStack inserted = stack.m_41777_();
			// Exactly one item is placed, however large the incoming stack. The caller keeps the
			// remainder.
			inserted.m_41764_(1);
			if (getMappingForMiraculous(inserted) != null) {
				ensureMiraculousIdentity(inserted);
			}
			container.m_6836_(slot, inserted);
			container.m_6596_();
			blockEntity.m_6596_();
			ItemStack stored = container.m_8020_(slot);
			// Success is judged by reading the slot back and checking that it holds an active
			// match, not just that it is non-empty. This assumes the mapping passed in is
			// non-null.
			return !stored.m_41619_() && mapping.matchesActive(stored);
		}

		return false;
	}

	private static ItemStack takeActiveMiraculousFromBox(ServerLevel level, BlockPos boxPos, KwamiMapping mapping) {
		BlockEntity blockEntity = level.m_7702_(boxPos);
		if (!(blockEntity instanceof Container container)) {
			return ItemStack.f_41583_;
		}

		for (int slot = 0; slot < container.m_6643_(); slot++) {
			ItemStack stack = container.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matchesActive(stack)) {
				ItemStack taken = stack.m_41777_();
				taken.m_41764_(1);
				ensureMiraculousIdentity(taken);
				// The container's own stack is shrunk in place and then set again. Setting it is
				// what lets the container notice the change, and an emptied slot becomes the
				// shared empty stack.
				stack.m_41774_(1);
				container.m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
				container.m_6596_();
				blockEntity.m_6596_();
				return taken;
			}
		}

		return ItemStack.f_41583_;
	}

	private static ItemStack getReturnItem(CompoundTag data) {
		if (!data.m_128441_("BeldeBexReturnItem")) {
			return ItemStack.f_41583_;
		}
		return ItemStack.m_41712_(data.m_128469_("BeldeBexReturnItem"));
	}

	private static void setDisplayedHeldItem(LivingEntity kwami, ItemStack stack) {
		ItemStack display = stack.m_41777_();
		if (!display.m_41619_()) {
			display.m_41764_(1);
		}

		boolean changed = !sameDisplayStack(kwami.m_21205_(), display);
		if (changed) {
			kwami.m_21008_(InteractionHand.MAIN_HAND, display);
			// Marks the entity as having changed state so the new held item is sent to clients.
			kwami.f_19864_ = true;
		}

		// Besides sending on every change, a resync goes out every 40 ticks (two seconds at 20
		// ticks per second). This covers clients that missed an update.
		if (changed || kwami.f_19797_ % 40 == 0) {
			KwamiBondNetwork.syncKwamiHeldItem(kwami, display);
		}
	}

	private static boolean sameDisplayStack(ItemStack first, ItemStack second) {
		// Count is compared explicitly because the item-and-tag comparison ignores stack size.
		return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
	}

	private static void dropReturnItem(LivingEntity kwami, ItemStack stack) {
		if (!stack.m_41619_()) {
			kwami.m_19983_(stack);
		}
	}

	/**
	 * Curio slots are tried before the main inventory, so a worn miraculous is taken first.
	 */
	private static ItemStack takeMiraculousFromPlayer(ServerPlayer player, KwamiMapping mapping) {
		ItemStack fromCurios = takeMiraculousFromCurios(player, mapping);
		if (!fromCurios.m_41619_()) {
			return fromCurios;
		}

		Inventory inventory = player.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (stack.m_41619_() || !mapping.matches(stack)) {
				continue;
			}

			ItemStack taken = stack.m_41777_();
			taken.m_41764_(1);
			stack.m_41774_(1);
			if (stack.m_41619_()) {
				inventory.m_6836_(slot, ItemStack.f_41583_);
			}
			inventory.m_6596_();
			// Broadcasts the inventory menu change so the client sees the removed item straight
			// away.
			player.f_36096_.m_38946_();
			return taken;
		}

		return ItemStack.f_41583_;
	}

	/**
	 * Looks for the item in other players' inventories only while the owner still holds a bond for
	 * this kwami type. An unbonded owner gets null without a search.
	 */
	private static ServerPlayer findHolderOfOwnedMiraculous(ServerPlayer owner, KwamiMapping mapping) {
		boolean ownerStillBonded = owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.map(bond -> bond.hasBond(mapping.kwamiType()))
				.orElse(false);
		if (!ownerStillBonded) {
			return null;
		}

		for (ServerPlayer candidate : owner.m_20194_().m_6846_().m_11314_()) {
			if (candidate.equals(owner)) {
				continue;
			}
			if (hasMiraculousOwnedBy(candidate, owner, mapping)) {
				return candidate;
			}
		}
		return null;
	}

	private static ItemEntity findDroppedOwnedMiraculous(ServerPlayer owner, KwamiMapping mapping) {
		ItemEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		// This scans every entity in the owner's level, with no distance limit, so a dropped item
		// is found anywhere in the dimension.
		for (Entity entity : owner.m_284548_().m_8583_()) {
			if (!(entity instanceof ItemEntity item) || !item.m_6084_() || item.m_32055_().m_41619_()
					|| !isMiraculousOwnedBy(item.m_32055_(), owner, mapping)) {
				continue;
			}

			double distance = owner.m_20280_(item);
			if (distance < closestDistance) {
				closest = item;
				closestDistance = distance;
			}
		}
		return closest;
	}

	private static ItemEntity findDroppedMatchingMiraculousNear(ServerLevel level, Vec3 center, double radius, KwamiMapping mapping) {
		ItemEntity closest = null;
		// Starting the best distance at radius squared also drops the corners of the search box,
		// so only items within the true sphere are returned.
		double closestDistance = radius * radius;
		AABB searchArea = new AABB(center, center).m_82400_(radius);
		for (ItemEntity itemEntity : level.m_6443_(
				ItemEntity.class,
				searchArea,
				entity -> entity.m_6084_() && !entity.m_32055_().m_41619_() && mapping.matches(entity.m_32055_()))) {
			double distance = itemEntity.m_20182_().m_82557_(center);
			if (distance < closestDistance) {
				closest = itemEntity;
				closestDistance = distance;
			}
		}
		return closest;
	}

	private static boolean hasMiraculousOwnedBy(ServerPlayer holder, ServerPlayer owner, KwamiMapping mapping) {
		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			if (isMiraculousOwnedBy(inventory.m_8020_(slot), owner, mapping)) {
				return true;
			}
		}
		return hasCurioMiraculousOwnedBy(holder, owner, mapping);
	}

	private static boolean hasMatchingMiraculous(ServerPlayer holder, KwamiMapping mapping) {
		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matches(stack)) {
				return true;
			}
		}
		return hasMatchingMiraculousInCurios(holder, mapping);
	}

	private static Optional<ItemStack> findMatchingMiraculousStack(ServerPlayer holder, KwamiMapping mapping) {
		ItemStack best = ItemStack.f_41583_;
		int bestScore = 0;

		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			int score = miraculousStackScore(holder, mapping, stack);
			if (score > bestScore) {
				best = stack;
				bestScore = score;
			}
		}

		Optional<ItemStack> curioStack = findMatchingMiraculousStackInCurios(holder, mapping);
		if (curioStack.isPresent()) {
			int score = miraculousStackScore(holder, mapping, curioStack.get());
			if (score > bestScore) {
				best = curioStack.get();
				bestScore = score;
			}
		}

		return best.m_41619_() ? Optional.empty() : Optional.of(best);
	}

	/**
	 * Scores: 5 means explicitly owned by the holder, 4 means a bond snapshot names the holder, 3
	 * means active, 1 means a plain match, and 0 means no match. A stack owned by someone else
	 * scores -1, so it can never beat the starting score of 0.
	 */
	private static int miraculousStackScore(ServerPlayer holder, KwamiMapping mapping, ItemStack stack) {
		if (stack.m_41619_() || !mapping.matches(stack)) {
			return 0;
		}

		// Higher scores mark stacks more clearly tied to the holder; -1 marks a stack owned by someone else.
		Optional<KwamiBondOwnership.Owner> owner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
		if (owner.isPresent()) {
			return owner.get().ownerId().equals(holder.m_20148_()) ? 5 : -1;
		}
		if (hasBondSnapshotFor(stack.m_41783_(), holder)) {
			return 4;
		}
		if (mapping.matchesActive(stack)) {
			return 3;
		}
		return 1;
	}

	private static boolean playerHasBond(ServerPlayer player, KwamiMapping mapping) {
		return player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.flatMap(bond -> bond.getBond(mapping.kwamiType()))
				.isPresent();
	}

	private static boolean hasBondSnapshotFor(CompoundTag tag, ServerPlayer player) {
		// A snapshot counts only when it names this player and also records a percentage. An owner
		// without a percentage is ignored.
		return tag != null && tag.m_128403_("BeldeBexBondSnapshotOwner")
				&& tag.m_128342_("BeldeBexBondSnapshotOwner").equals(player.m_20148_())
				&& tag.m_128441_("BeldeBexBondSnapshotPercent");
	}

	/**
	 * Curios is reached through reflection so this class loads without that mod. Any reflection or
	 * runtime failure, including the mod being absent, reads as no match.
	 */
	private static boolean hasMatchingMiraculousInCurios(ServerPlayer holder, KwamiMapping mapping) {
		try {
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			Object lazyOptionalObject = getCuriosInventory.invoke(null, holder);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
			if (resolved.isEmpty()) {
				return false;
			}

			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());
			if (!(curiosObject instanceof Map<?, ?> curios)) {
				return false;
			}

			for (Object stacksHandler : curios.values()) {
				if (hasMatchingCurioStack(stacksHandler, mapping)) {
					return true;
				}
			}
			return false;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Keeps the best-scoring stack across all curio slot types, using the same scoring as the main
	 * inventory.
	 */
	private static Optional<ItemStack> findMatchingMiraculousStackInCurios(ServerPlayer holder, KwamiMapping mapping) {
		try {
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			Object lazyOptionalObject = getCuriosInventory.invoke(null, holder);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
			if (resolved.isEmpty()) {
				return Optional.empty();
			}

			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());
			if (!(curiosObject instanceof Map<?, ?> curios)) {
				return Optional.empty();
			}

			ItemStack best = ItemStack.f_41583_;
			int bestScore = 0;
			for (Object stacksHandler : curios.values()) {
				Optional<ItemStack> stack = findMatchingCurioStack(stacksHandler, mapping);
				if (stack.isEmpty()) {
					continue;
				}
				int score = miraculousStackScore(holder, mapping, stack.get());
				if (score > bestScore) {
					best = stack.get();
					bestScore = score;
				}
			}
			return best.m_41619_() ? Optional.empty() : Optional.of(best);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the first match in this slot type, not the best one. Ranking happens in the caller.
	 */
	private static Optional<ItemStack> findMatchingCurioStack(Object stacksHandler, KwamiMapping mapping)
			throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		int slots = (Integer) getSlots.invoke(stacks);
		for (int slot = 0; slot < slots; slot++) {
			ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
			if (!stack.m_41619_() && mapping.matches(stack)) {
				return Optional.of(stack);
			}
		}
		return Optional.empty();
	}

	private static boolean hasMatchingCurioStack(Object stacksHandler, KwamiMapping mapping)
			throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		int slots = (Integer) getSlots.invoke(stacks);
		for (int slot = 0; slot < slots; slot++) {
			ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
			if (!stack.m_41619_() && mapping.matches(stack)) {
				return true;
			}
		}
		return false;
	}


    @FunctionalInterface
    private interface StackOwnerUpdater {
        boolean update(ItemStack stack);
    }

    private static boolean hasCurioMiraculousOwnedBy(ServerPlayer holder, ServerPlayer owner, KwamiMapping mapping) {
        // Curios is reached by reflection so this works without that mod present; any lookup or
        // call failure counts as "not found".
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptional = getCuriosInventory.invoke(null, holder);
            Optional<?> maybeInventory = resolveCuriosInventory(lazyOptional);
            if (maybeInventory.isEmpty()) {
                return false;
            }

            Method getCurios = accessibleMethod(maybeInventory.get(), "getCurios");
            Object curios = getCurios.invoke(maybeInventory.get());
            // Anything but a map from the curios inventory is treated as holding no stacks.
            if (!(curios instanceof Map<?, ?> stacksByType)) {
                return false;
            }
            for (Object stackHandler : stacksByType.values()) {
                if (hasCurioStackOwnedBy(stackHandler, owner, mapping)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean hasCurioStackOwnedBy(Object stackHandler, ServerPlayer owner, KwamiMapping mapping)
        throws ReflectiveOperationException {
        // Methods are looked up on each runtime handler object, since their classes belong to the
        // curios mod.
        Method getStacks = accessibleMethod(stackHandler, "getStacks");
        Object stacks = getStacks.invoke(stackHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            if (isMiraculousOwnedBy((ItemStack) getStackInSlot.invoke(stacks, slot), owner, mapping)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMiraculousOwnedBy(ItemStack stack, ServerPlayer owner, KwamiMapping mapping) {
        if (stack.m_41619_() || !mapping.matches(stack)) {
            return false;
        }
        return KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType())
            .map(taggedOwner -> taggedOwner.ownerId().equals(owner.m_20148_()))
            .orElse(false);
    }

    private static void spawnStolenMiraculousBarrier(ServerPlayer protectedHolder, LivingEntity returningKwami) {
        ServerLevel holderLevel = protectedHolder.m_284548_();
        holderLevel.m_5594_(null, protectedHolder.m_20183_(), SoundEvents.f_11986_, SoundSource.PLAYERS, 0.8F, 0.65F);
        // The sound plays at the holder even when no kwami is given or the kwami is off the server
        // level; only the barrier itself needs the kwami.
        if (returningKwami == null || !(returningKwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The kwami is stopped in place before the barrier so it does not keep drifting toward the
        // holder.
        returningKwami.m_20256_(Vec3.f_82478_);
        setAnimation(returningKwami, "empty");
        spawnForceFieldInFrontOfKwami(level, returningKwami, protectedHolder, true);
    }

    private static void spawnForceFieldInFrontOfKwami(ServerLevel level, LivingEntity kwami, ServerPlayer protectedHolder, boolean force) {
        CompoundTag data = kwami.getPersistentData();
        long gameTime = level.m_46467_();
        // Unforced calls are throttled to one pulse per 8 game ticks, tracked on the kwami's
        // persistent data; a forced call always pulses and restarts that 8-tick window.
        if (!force && gameTime < data.m_128454_("BeldeBexNextForceFieldPulse")) {
            return;
        }
        data.m_128356_("BeldeBexNextForceFieldPulse", gameTime + FORCE_FIELD_PULSE_INTERVAL_TICKS);

        Vec3 toProtectedHolder = protectedHolder.m_20182_().m_82546_(kwami.m_20182_());
        // When the kwami stands almost on the holder, the direction would normalize to nothing, so
        // the kwami's look vector is used instead.
        if (toProtectedHolder.m_82556_() <= 0.001D) {
            toProtectedHolder = kwami.m_20154_();
        }
        // The pulse sits at 55% of the kwami's height, pushed 0.85 blocks toward the holder; for a
        // 1.0-tall kwami with the holder due east, that is 0.55 up and 0.85 east of its feet.
        Vec3 pulsePosition = kwami.m_20182_()
            .m_82520_(0.0D, kwami.m_20206_() * 0.55D, 0.0D)
            .m_82549_(toProtectedHolder.m_82541_().m_82490_(0.85D));
        spawnForceFieldEffect(level, pulsePosition);
        level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_11986_, SoundSource.NEUTRAL, 0.65F, 0.8F);
    }

    private static void spawnForceFieldEffect(ServerLevel level, Vec3 position) {
        Entity forceField = BeldeBex.KWAMI_FORCE_FIELD.get().m_20615_(level);
        if (forceField == null) {
            return;
        }
        forceField.m_7678_(position.m_7096_(), position.m_7098_(), position.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        level.m_7967_(forceField);
    }

    /**
     * Main inventory slots are searched before curios, and the first blocking owner found wins.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerOnMatchingMiraculouses(ServerPlayer player, KwamiMapping mapping) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, inventory.m_8020_(slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return findBlockingOwnerInCurios(player, mapping);
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInReturnBox(ServerPlayer player, KwamiMapping mapping) {
        BlockPos pos = findReturnBox(player.m_284548_(), player, mapping).orElse(null);
        if (pos == null) {
            return Optional.empty();
        }
        BlockEntity blockEntity = player.m_284548_().m_7702_(pos);
        if (!(blockEntity instanceof Container container)) {
            return Optional.empty();
        }
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, container.m_8020_(slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerOnNearbyKwamis(ServerPlayer player, KwamiMapping mapping) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        AABB area = player.m_20191_().m_82400_(BOND_OWNER_ENTITY_SEARCH_RADIUS);
        // Only entities whose registry id normalizes to this mapping's kwami type are checked,
        // within 48 blocks of the player's bounding box on every side.
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, area, entity -> {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return entityId != null && KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType());
        })) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, kwami.getPersistentData());
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInCurios(ServerPlayer player, KwamiMapping mapping) {
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptional = getCuriosInventory.invoke(null, player);
            Optional<?> maybeInventory = resolveCuriosInventory(lazyOptional);
            if (maybeInventory.isEmpty()) {
                return Optional.empty();
            }

            Method getCurios = accessibleMethod(maybeInventory.get(), "getCurios");
            Object curios = getCurios.invoke(maybeInventory.get());
            if (!(curios instanceof Map<?, ?> stacksByType)) {
                return Optional.empty();
            }
            for (Object stackHandler : stacksByType.values()) {
                Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerInCurioStacks(player, mapping, stackHandler);
                if (owner.isPresent()) {
                    return owner;
                }
            }
            return Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInCurioStacks(ServerPlayer player, KwamiMapping mapping, Object stackHandler)
        throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stackHandler, "getStacks");
        Object stacks = getStacks.invoke(stackHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, (ItemStack) getStackInSlot.invoke(stacks, slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwner(ServerPlayer player, KwamiMapping mapping, ItemStack stack) {
        if (stack.m_41619_() || !mapping.matches(stack)) {
            return Optional.empty();
        }
        return findBlockingOwner(player, mapping, stack.m_41783_());
    }

    /**
     * A tag with no owner for this kwami type yields empty, so untagged stacks and entities never
     * block.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwner(ServerPlayer player, KwamiMapping mapping, CompoundTag tag) {
        return KwamiBondOwnership.read(tag, mapping.kwamiType())
            .filter(owner -> ownerBlocksPlayer(player, mapping.kwamiType(), owner));
    }

    private static boolean ownerBlocksPlayer(ServerPlayer player, ResourceLocation kwamiType, KwamiBondOwnership.Owner owner) {
        // The player's own tag never blocks them.
        if (owner.ownerId().equals(player.m_20148_())) {
            return false;
        }

        ServerPlayer ownerPlayer = findOnlinePlayerByUuid(player, owner.ownerId());
        // An owner who is offline cannot be asked about the bond, so the tag alone counts as
        // blocking.
        if (ownerPlayer == null) {
            return true;
        }
        // An online owner blocks only while still bonded to this kwami type; if the bond
        // capability is absent the owner is treated as blocking, to err on the side of refusing.
        return ownerPlayer.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
            .map(bond -> bond.hasBond(kwamiType))
            .orElse(true);
    }

    private static ServerPlayer findOnlinePlayerByUuid(ServerPlayer context, UUID playerId) {
        for (ServerPlayer player : context.m_20194_().m_6846_().m_11314_()) {
            if (player.m_20148_().equals(playerId)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Each changed slot is written back, and the inventory and open menu are marked changed once
     * at the end so the client sees the new tags.
     */
    private static void updateMatchingMiraculouses(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        boolean changed = false;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && mapping.matches(stack) && updater.update(stack)) {
                inventory.m_6836_(slot, stack);
                changed = true;
            }
        }
        // Curios are updated even when a main inventory slot already changed; the
        // non-short-circuit or keeps both sides running.
        changed |= updateMatchingMiraculousesInCurios(player, mapping, updater);
        if (changed) {
            inventory.m_6596_();
            player.f_36096_.m_38946_();
        }
    }

    private static boolean updateMatchingMiraculousesInReturnBox(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        BlockPos pos = findReturnBox(player.m_284548_(), player, mapping).orElse(null);
        if (pos == null) {
            return false;
        }
        BlockEntity blockEntity = player.m_284548_().m_7702_(pos);
        if (!(blockEntity instanceof Container container)) {
            return false;
        }
        boolean changed = false;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && mapping.matches(stack) && updater.update(stack)) {
                container.m_6836_(slot, stack);
                changed = true;
            }
        }
        // Both the container view and the block entity are marked dirty so the change is saved
        // with the chunk.
        if (changed) {
            container.m_6596_();
            blockEntity.m_6596_();
        }
        return changed;
    }

    private static boolean updateMatchingMiraculousesInCurios(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptional = getCuriosInventory.invoke(null, player);
            Optional<?> maybeInventory = resolveCuriosInventory(lazyOptional);
            if (maybeInventory.isEmpty()) {
                return false;
            }

            Method getCurios = accessibleMethod(maybeInventory.get(), "getCurios");
            Object curios = getCurios.invoke(maybeInventory.get());
            if (!(curios instanceof Map<?, ?> stacksByType)) {
                return false;
            }
            boolean changed = false;
            // Every curio handler is visited even after one changes, so all matching stacks are
            // updated.
            for (Object stackHandler : stacksByType.values()) {
                changed |= updateMatchingMiraculousesInCurioStacks(stackHandler, mapping, updater);
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean updateMatchingMiraculousesInCurioStacks(Object stackHandler, KwamiMapping mapping, StackOwnerUpdater updater)
        throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stackHandler, "getStacks");
        Object stacks = getStacks.invoke(stackHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);
        boolean changed = false;
        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
            if (!stack.m_41619_() && mapping.matches(stack) && updater.update(stack)) {
                setStackInSlot.invoke(stacks, slot, stack);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * This always reports a change, because the identity and owner are always written into the
     * stack's tag.
     */
    private static boolean writeBondOwner(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag tag = stack.m_41784_();
        // The miraculous identity is set before the owner so the tag carries both together.
        ensureMiraculousIdentity(tag);
        writeBondOwner(tag, player, mapping);
        return true;
    }

    private static void writeBondOwner(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        KwamiBondOwnership.write(tag, player.m_20148_(), player.m_36316_().getName(), mapping.kwamiType());
        writeBondSnapshot(tag, player, mapping);
    }

    private static void writeBondOwner(CompoundTag tag, KwamiBondOwnership.Owner owner, KwamiMapping mapping) {
        KwamiBondOwnership.write(tag, owner.ownerId(), owner.ownerName(), mapping.kwamiType());
    }

    private static void writeBondSnapshot(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        // A snapshot is written only when the player currently has a bond for this kwami type;
        // otherwise any earlier snapshot fields stay as they were.
        player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
            .flatMap(bond -> bond.getBond(mapping.kwamiType()))
            .ifPresent(entry -> {
                tag.m_128362_("BeldeBexBondSnapshotOwner", player.m_20148_());
                tag.m_128359_("BeldeBexBondSnapshotName", player.m_36316_().getName());
                tag.m_128405_("BeldeBexBondSnapshotPercent", entry.percent());
                tag.m_128379_("BeldeBexBondSnapshotNoClip", entry.noClipEnabled());
                tag.m_128379_("BeldeBexBondSnapshotFollow", entry.followEnabled());
            });
    }

    private static void copyBondSnapshot(CompoundTag source, CompoundTag target) {
        if (source == null) {
            return;
        }
        copyMiraculousIdentity(source, target);
        // The identity is always copied, but the snapshot fields only when a percent is present,
        // so a partial snapshot is never built from an owner or name alone.
        if (!source.m_128441_("BeldeBexBondSnapshotPercent")) {
            return;
        }
        if (source.m_128403_("BeldeBexBondSnapshotOwner")) {
            target.m_128362_("BeldeBexBondSnapshotOwner", source.m_128342_("BeldeBexBondSnapshotOwner"));
        }
        if (source.m_128441_("BeldeBexBondSnapshotName")) {
            target.m_128359_("BeldeBexBondSnapshotName", source.m_128461_("BeldeBexBondSnapshotName"));
        }
        target.m_128405_("BeldeBexBondSnapshotPercent", source.m_128451_("BeldeBexBondSnapshotPercent"));
        target.m_128379_("BeldeBexBondSnapshotNoClip", source.m_128471_("BeldeBexBondSnapshotNoClip"));
        target.m_128379_("BeldeBexBondSnapshotFollow", source.m_128471_("BeldeBexBondSnapshotFollow"));
    }

    private static void copyPlayerMiraculousIdentity(ServerPlayer player, KwamiMapping mapping, CompoundTag target) {
        findMatchingMiraculousStack(player, mapping)
            .ifPresent(stack -> copyBondSnapshot(ensureMiraculousIdentity(stack), target));
    }

    private static void rememberMiraculousHandoff(ServerPlayer player, InteractionHand hand, ItemStack stack, KwamiMapping mapping) {
        // The identity is ensured on the source stack first so the handoff always carries a
        // miraculous id to copy.
        CompoundTag source = ensureMiraculousIdentity(stack);
        CompoundTag handoff = new CompoundTag();
        copyMiraculousHandoffData(source, handoff, mapping);
        handoff.m_128359_("KwamiType", mapping.kwamiType().toString());
        handoff.m_128359_("Hand", hand.name());
        // The handoff stays valid for 100 game ticks after it is recorded; both readers drop it
        // once game time passes this value.
        handoff.m_128356_("Expires", player.m_9236_().m_46467_() + MIRACULOUS_HANDOFF_TICKS);
        ResourceLocation sourceItem = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (sourceItem != null) {
            handoff.m_128359_("SourceItem", sourceItem.toString());
        }
        player.getPersistentData().m_128365_("BeldeBexMiraculousHandoff", handoff);
    }

    private static Optional<CompoundTag> pendingMiraculousHandoff(ServerPlayer player, KwamiMapping mapping) {
        CompoundTag playerData = player.getPersistentData();
        if (!playerData.m_128441_("BeldeBexMiraculousHandoff")) {
            return Optional.empty();
        }
        CompoundTag handoff = playerData.m_128469_("BeldeBexMiraculousHandoff");
        // An expired handoff is removed here too, but a valid one of another kwami type is left in
        // place for its own mapping to pick up.
        if (handoff.m_128454_("Expires") < player.m_9236_().m_46467_()) {
            playerData.m_128473_("BeldeBexMiraculousHandoff");
            return Optional.empty();
        }

        ResourceLocation handoffType = ResourceLocation.m_135820_(handoff.m_128461_("KwamiType"));
        if (handoffType == null || !KwamiBond.normalizeKwamiType(handoffType).equals(mapping.kwamiType())
            || !handoff.m_128403_("BeldeBexMiraculousId")) {
            return Optional.empty();
        }
        return Optional.of(handoff);
    }

    private static void applyPendingMiraculousHandoff(ServerPlayer player) {
        CompoundTag playerData = player.getPersistentData();
        if (!playerData.m_128441_("BeldeBexMiraculousHandoff")) {
            return;
        }

        CompoundTag handoff = playerData.m_128469_("BeldeBexMiraculousHandoff");
        // Expiry is checked against game time before anything else, so a stale handoff is dropped
        // even when its type no longer maps.
        if (handoff.m_128454_("Expires") < player.m_9236_().m_46467_()) {
            playerData.m_128473_("BeldeBexMiraculousHandoff");
            return;
        }

        ResourceLocation handoffType = ResourceLocation.m_135820_(handoff.m_128461_("KwamiType"));
        KwamiMapping mapping = getMappingForKwami(handoffType);
        // A handoff with an unknown type or no miraculous id can never apply, so it is removed at
        // once rather than left to expire.
        if (mapping == null || !handoff.m_128403_("BeldeBexMiraculousId")) {
            playerData.m_128473_("BeldeBexMiraculousHandoff");
            return;
        }

        String sourceItem = handoff.m_128461_("SourceItem");
        boolean[] applied = {false};
        updateMatchingMiraculouses(player, mapping, stack -> {
            // Only the first matching stack without its own miraculous id receives the handoff;
            // the one-element array lets the lambda record that across slots and curio stacks, and
            // stacks that already carry an id are never overwritten.
            if (applied[0] || stack.m_41784_().m_128403_("BeldeBexMiraculousId")) {
                return false;
            }

            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId != null && itemId.toString().equals(sourceItem)) {
                // Stacks of the same item as the handoff source are skipped.
                return false;
            }

            copyMiraculousHandoffData(handoff, stack.m_41784_(), mapping);
            restoreBondSnapshot(player, null, mapping, stack.m_41783_());
            applied[0] = true;
            return true;
        });
        // The handoff is consumed only when a stack took it; otherwise it stays until it expires,
        // so a later call within the window can still apply it.
        if (applied[0]) {
            playerData.m_128473_("BeldeBexMiraculousHandoff");
        }
    }


    /**
     * Copies the bond snapshot, bond owner, source item and camo preference
     * from one miraculous data tag to another.
     */
    private static void copyMiraculousHandoffData(CompoundTag source, CompoundTag target, KwamiMapping mapping) {
        copyBondSnapshot(source, target);
        KwamiBondOwnership.read(source, mapping.kwamiType()).ifPresent(owner -> writeBondOwner(target, owner, mapping));
        if (source.m_128441_("BeldeBexSourceMiraculousItem")) target.m_128359_("BeldeBexSourceMiraculousItem", source.m_128461_("BeldeBexSourceMiraculousItem"));
        if (source.m_128441_("BeldeBexMiraculousCamoPref")) target.m_128359_("BeldeBexMiraculousCamoPref", source.m_128461_("BeldeBexMiraculousCamoPref"));
    }

    /**
     * Picks a source data tag in priority order: pending handoff, closest
     * stack, then an existing kwami identity.
     */
    private static CompoundTag sourceTagForSpawnedKwami(ServerLevel level, ServerPlayer ownerPlayer,
            LivingEntity spawnedKwami, KwamiMapping mapping, ItemStack closestStack) {
        Optional<CompoundTag> handoff = pendingMiraculousHandoff(ownerPlayer, mapping);
        // The pending handoff tag is copied so later edits to the returned tag cannot change the
        // stored handoff.
        if (handoff.isPresent()) return handoff.get().m_6426_();
        // This gives the closest stack an id if it lacks one and returns its live tag, so writes
        // to the result land on the stack.
        if (!closestStack.m_41619_()) return ensureMiraculousIdentity(closestStack);
        // Returns null when no handoff, stack or existing kwami identity is found; callers must
        // handle null.
        return findExistingKwamiIdentity(level, ownerPlayer, spawnedKwami, mapping).map(CompoundTag::m_6426_).orElse(null);
    }

    /**
     * Finds the nearest other likely player kwami, in any level, that carries
     * a miraculous id, a bond snapshot or a bond owner.
     */
    private static Optional<CompoundTag> findExistingKwamiIdentity(ServerLevel level, ServerPlayer ownerPlayer,
            LivingEntity spawnedKwami, KwamiMapping mapping) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerLevel scanLevel : level.m_7654_().m_129785_()) {
            for (Entity entity : scanLevel.m_8583_()) {
                if (!(entity instanceof LivingEntity existing) || existing == spawnedKwami) continue;
                if (!isLikelyPlayerKwami(existing, ownerPlayer, mapping)) continue;

                CompoundTag data = existing.getPersistentData();
                // A kwami with none of the miraculous id, bond snapshot or bond owner carries no
                // identity worth copying, so it is skipped.
                if (!data.m_128403_("BeldeBexMiraculousId")
                        && !data.m_128441_("BeldeBexBondSnapshotPercent")
                        && KwamiBondOwnership.read(data, mapping.kwamiType()).isEmpty()) {
                    continue;
                }

                // A kwami in another level gets Double.MAX_VALUE as its distance, so it is taken
                // only when no same-level candidate exists or when it is the first match found.
                double distance = existing.m_9236_() == spawnedKwami.m_9236_()
                        ? existing.m_20280_(spawnedKwami)
                        : Double.MAX_VALUE;
                // The best == null check lets a cross-level candidate win even though its distance
                // equals the starting bestDistance.
                if (best == null || distance < bestDistance) {
                    best = existing;
                    bestDistance = distance;
                }
            }
        }
        // Yields the live persistent-data tag of the chosen entity, not a copy; callers copy it
        // before changing anything.
        return best == null ? Optional.empty() : Optional.of(best.getPersistentData());
    }

    /**
     * Gives the first active matching miraculous in the box an identity and
     * copies its bond snapshot into the target tag.
     */
    private static void copyBoxMiraculousIdentity(ServerLevel level, BlockPos boxPos, KwamiMapping mapping, CompoundTag target) {
        BlockEntity blockEntity = level.m_7702_(boxPos);
        if (!(blockEntity instanceof Container container)) return;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_() || !mapping.matchesActive(stack)) continue;
            // Only the first active matching stack is used; the stack is written back and both the
            // container and block entity are marked changed so the new id is saved.
            copyBondSnapshot(ensureMiraculousIdentity(stack), target);
            container.m_6836_(slot, stack);
            container.m_6596_();
            blockEntity.m_6596_();
            return;
        }
    }

    private static void ensureMiraculousIdentity(CompoundTag tag) {
        // An existing id is never replaced, so repeated calls keep the stack's identity stable.
        if (!tag.m_128403_("BeldeBexMiraculousId")) tag.m_128362_("BeldeBexMiraculousId", UUID.randomUUID());
    }

    private static CompoundTag ensureMiraculousIdentity(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        ensureMiraculousIdentity(tag);
        return tag;
    }

    private static void copyMiraculousIdentity(CompoundTag source, CompoundTag target) {
        if (source.m_128403_("BeldeBexMiraculousId")) target.m_128362_("BeldeBexMiraculousId", source.m_128342_("BeldeBexMiraculousId"));
    }

    private static void restoreBondSnapshot(ServerPlayer player, LivingEntity kwami, KwamiMapping mapping, CompoundTag source) {
        // A snapshot is restored only when it has a percent and was recorded for this same player,
        // so another player's bond never carries over.
        if (source == null
                || !source.m_128441_("BeldeBexBondSnapshotPercent")
                || !source.m_128403_("BeldeBexBondSnapshotOwner")
                || !source.m_128342_("BeldeBexBondSnapshotOwner").equals(player.m_20148_())) {
            return;
        }

        // The percent is clamped to 0..100, so a stored 150 becomes 100 and -5 becomes 0; a result
        // of 0 restores nothing.
        int snapshotPercent = Math.min(100, Math.max(0, source.m_128451_("BeldeBexBondSnapshotPercent")));
        if (snapshotPercent <= 0) return;

        player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bondObject ->
                applyBondSnapshot(kwami, mapping, snapshotPercent, source, player, bondObject));
    }

    /** Restores bond snapshots from matching stacks in the player's return box. */
    private static void restoreKnownBondSnapshotFromReturnBox(ServerPlayer player, KwamiMapping mapping,
            LivingEntity kwami) {
        BlockPos boxPos = findReturnBox(player.m_284548_(), player, mapping).orElse(null);
        if (boxPos == null) return;
        BlockEntity blockEntity = player.m_284548_().m_7702_(boxPos);
        if (!(blockEntity instanceof Container container)) return;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            // Every matching stack in the box is tried, so several snapshots may be applied in
            // slot order.
            if (!stack.m_41619_() && mapping.matches(stack)) {
                restoreBondSnapshot(player, kwami, mapping, stack.m_41783_());
            }
        }
    }

    private static boolean writeBondOwnerUnlessForeign(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        // A stack with no recorded owner counts as not foreign and gets this player written as
        // owner.
        boolean foreign = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType())
                .map(owner -> !owner.ownerId().equals(player.m_20148_())).orElse(false);
        return !foreign && writeBondOwner(stack, player, mapping);
    }

    private static boolean writeBondOwnerIfMissing(ItemStack stack, KwamiBondOwnership.Owner owner, KwamiMapping mapping) {
        if (stack.m_41619_() || !mapping.matches(stack)) return false;
        // An owner that is already recorded is never overwritten.
        if (KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType()).isPresent()) return false;
        writeBondOwner(stack.m_41784_(), owner, mapping);
        return true;
    }

    private static boolean clearBondData(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        boolean changed = clearBondData(tag, player, mapping);
        // When clearing leaves the tag with no keys, the tag is removed from the stack so it
        // matches a fresh item again.
        if (changed && tag.m_128431_().isEmpty()) stack.m_41751_(null);
        return changed;
    }

    private static boolean clearBondData(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        if (tag == null) return false;
        boolean changed = false;
        if (canClearBondOwner(tag, player, mapping)) {
            KwamiBondOwnership.clear(tag);
            changed = true;
        }
        // The snapshot is cleared only when it belongs to this player, independent of whether the
        // owner entry was cleared.
        if (hasBondSnapshotFor(tag, player)) {
            clearBondSnapshot(tag);
            changed = true;
        }
        return changed;
    }

    private static void clearBondSnapshot(CompoundTag tag) {
        tag.m_128473_("BeldeBexBondSnapshotOwner");
        tag.m_128473_("BeldeBexBondSnapshotName");
        tag.m_128473_("BeldeBexBondSnapshotPercent");
        tag.m_128473_("BeldeBexBondSnapshotNoClip");
        tag.m_128473_("BeldeBexBondSnapshotFollow");
    }

    /** Only the recorded owner may have their bond data stripped this way. */
    private static boolean canClearBondOwner(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        // A tag with no recorded owner returns false, so nothing is cleared.
        return KwamiBondOwnership.read(tag, mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(player.m_20148_()))
                .orElse(false);
    }

    // ------------------------------------------------------------------
    // Stolen-owner caching in the holder's persistent data, keyed by
    // kwami type.
    // ------------------------------------------------------------------

    private static void rememberCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping, KwamiBondOwnership.Owner owner) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        data.m_128362_("BeldeBexStolenOwner_" + suffix, owner.ownerId());
        data.m_128359_("BeldeBexStolenOwnerName_" + suffix, owner.ownerName());
    }

    private static Optional<KwamiBondOwnership.Owner> readCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        String ownerKey = "BeldeBexStolenOwner_" + suffix;
        if (!data.m_128403_(ownerKey)) return Optional.empty();
        String ownerName = data.m_128461_("BeldeBexStolenOwnerName_" + suffix);
        // A blank or missing stored name falls back to "another player", so messages always have a
        // name.
        if (ownerName.isBlank()) ownerName = "another player";
        return Optional.of(new KwamiBondOwnership.Owner(data.m_128342_(ownerKey), ownerName));
    }

    private static void clearCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        data.m_128473_("BeldeBexStolenOwner_" + suffix);
        data.m_128473_("BeldeBexStolenOwnerName_" + suffix);
    }

    private static String stolenOwnerKeySuffix(KwamiMapping mapping) {
        // The key suffix is only the path of the kwami type, so two types sharing a path with
        // different namespaces share one cache entry.
        return mapping.kwamiType().m_135815_();
    }

    /** Stamps nearby untagged kwamis of this type with the given owner. */
    private static void tagNearbyKwamisIfMissing(ServerPlayer holder, KwamiMapping mapping, KwamiBondOwnership.Owner owner) {
        if (!(holder.m_9236_() instanceof ServerLevel level)) return;
        // The search box is the holder's bounding box grown by 48 blocks on each axis.
        AABB searchArea = holder.m_20191_().m_82400_(BOND_OWNER_ENTITY_SEARCH_RADIUS);
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea, entity -> {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return entityId != null && KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType());
        })) {
            // Kwamis that already have an owner are left alone; only untagged ones are stamped.
            if (KwamiBondOwnership.read(kwami.getPersistentData(), mapping.kwamiType()).isPresent()) continue;
            writeBondOwner(kwami.getPersistentData(), owner, mapping);
            // Marking the entity as changed makes its updated state be sent to clients.
            kwami.f_19864_ = true;
        }
    }

    /** Clears this player's bond data from every kwami of this type in all levels. */
    private static void clearBondOwnerOnNearbyKwamis(ServerPlayer player, KwamiMapping mapping) {
        // Every loaded entity in every level is scanned, despite the method name, so cost grows
        // with the total entity count.
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity kwami)) continue;
                ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
                if (entityId == null || !KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType())) continue;
                CompoundTag data = kwami.getPersistentData();
                // The vanilla owner is cleared only when bond data for this player was actually
                // removed.
                if (clearBondData(data, player, mapping)) {
                    clearVanillaKwamiOwnerIfOwnedBy(kwami, player);
                    kwami.f_19864_ = true;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Curios integration: find, consume, and return borrowed miraculous.
    // All calls go through reflection.
    // ------------------------------------------------------------------

    /** Removes one matching miraculous from Curios and syncs the open menu. */
    private static ItemStack takeMiraculousFromCurios(ServerPlayer player, KwamiMapping mapping) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            // Curios may return either a LazyOptional or an Optional depending on its API;
            // resolveCuriosInventory accepts both.
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) return ItemStack.f_41583_;

            Method getCurios = accessibleMethod(resolved.get(), "getCurios");
            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) return ItemStack.f_41583_;

            for (Object stacksHandler : curios.values()) {
                ItemStack taken = takeMiraculousFromCurioStacks(stacksHandler, mapping);
                if (!taken.m_41619_()) {
                    // Marking the menu as changed resends slot contents so the client sees the
                    // curio removed.
                    player.f_36096_.m_38946_();
                    return taken;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Curios missing or incompatible: nothing is taken.
        }
        return ItemStack.f_41583_;
    }

    /** Places one returning miraculous into the first compatible Curios slot. */
    private static boolean insertMiraculousIntoCurios(ServerPlayer player, KwamiMapping mapping, ItemStack stack) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) return false;

            Method getCurios = accessibleMethod(resolved.get(), "getCurios");
            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) return false;

            for (Object stacksHandler : curios.values()) {
                if (insertMiraculousIntoCurioStacks(stacksHandler, mapping, stack)) return true;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Curios missing or incompatible: nothing is inserted.
        }
        return false;
    }

    private static Optional<?> resolveCuriosInventory(Object inventoryResult) {
        if (inventoryResult instanceof LazyOptional<?> lazyOptional) return lazyOptional.resolve();
        if (inventoryResult instanceof Optional<?> optional) return optional;
        return Optional.empty();
    }

    /** Takes one matching item from a Curios slot's stack handler. */
    private static ItemStack takeMiraculousFromCurioStacks(Object stacksHandler, KwamiMapping mapping)
            throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");
        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);

        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
            if (stack.m_41619_() || !mapping.matches(stack)) continue;

            // The slot keeps a copy shrunk by one, never the original stack object; a stack of 3
            // leaves 2 in the slot and returns 1.
            ItemStack taken = stack.m_41777_();
            taken.m_41764_(1);
            ItemStack remaining = stack.m_41777_();
            remaining.m_41774_(1);
            // When nothing remains the slot is set to the shared empty stack rather than a
            // zero-count copy.
            setStackInSlot.invoke(stacks, slot, remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
            return taken;
        }
        return ItemStack.f_41583_;
    }

    /** Places a single copy of the stack into the first empty slot that accepts it. */
    private static boolean insertMiraculousIntoCurioStacks(Object stacksHandler, KwamiMapping mapping, ItemStack stack)
            throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");
        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);
        // isItemValid may be absent on some handler types; null means any empty slot is accepted.
        Method isItemValid = optionalMethod(stacks, "isItemValid", int.class, ItemStack.class);

        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack existing = (ItemStack) getStackInSlot.invoke(stacks, slot);
            // Only empty slots are used, so an occupied slot is never overwritten or merged.
            if (!existing.m_41619_() || !canPlaceInCurioSlot(stacks, isItemValid, slot, stack)) continue;

            // Exactly one item is inserted whatever the count of the passed stack; the caller
            // keeps the original.
            ItemStack inserted = stack.m_41777_();
            inserted.m_41764_(1);
            setStackInSlot.invoke(stacks, slot, inserted);
            return true;
        }
        return false;
    }

    private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // getMethod finds only public methods, including inherited ones; setAccessible covers
        // public methods declared on non-public classes.
        Method method = target.getClass().getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    private static Method optionalMethod(Object target, String name, Class<?>... parameterTypes) {
        try {
            return accessibleMethod(target, name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static boolean canPlaceInCurioSlot(Object target, Method isItemValid, int slot, ItemStack stack)
            throws ReflectiveOperationException {
        if (isItemValid == null) return true;
        Object result = isItemValid.invoke(target, slot, stack);
        // A non-Boolean result counts as valid, so only an explicit false blocks placement.
        return !(result instanceof Boolean valid) || valid;
    }

    private static void giveBackMiraculous(ServerPlayer player, ItemStack stack) {
        // Whatever the inventory cannot hold is dropped at the player rather than lost.
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    // ------------------------------------------------------------------
    // Transformation capability checks.
    // ------------------------------------------------------------------

    private static boolean isPlayerTransformed(ServerPlayer player) {
        // Without the capability the player counts as not transformed.
        return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .resolve()
                .map(variables -> variables.is_player_transformed)
                .orElse(false);
    }

    private static boolean isTransformedWithMiraculous(ServerPlayer player, ResourceLocation kwamiType) {
        // While the bonded kwami is out, the player is treated as not transformed with that
        // miraculous.
        if (isBondedKwamiOut(player, kwamiType)) return false;
        return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .resolve()
                .map(variables -> variables.is_player_transformed
                        && (mainMiraculousMatches(variables.main_miraculous, kwamiType) || isDoubleTransformedWith(variables, kwamiType)))
                .orElse(false);
    }

    private static boolean isBondedKwamiOut(ServerPlayer player, ResourceLocation kwamiType) {
        // Returns false with no server, since levels cannot be scanned.
        if (player.m_20194_() == null) return false;
        UUID kwamiId = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(kwamiType))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (kwamiId != null) {
            // The bonded kwami counts as out only if it is found alive in a loaded level and is a
            // supported kwami type.
            for (ServerLevel level : player.m_20194_().m_129785_()) {
                if (level.m_8791_(kwamiId) instanceof LivingEntity kwami
                        && kwami.m_6084_()
                        && BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
                    return true;
                }
            }
        }

        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) return false;
        // Falls back to any likely player kwami within 128 blocks of the player, in the player's
        // level only.
        AABB searchArea = player.m_20191_().m_82400_(BONDED_KWAMI_VISIBLE_SEARCH_RADIUS);
        for (LivingEntity kwami : player.m_284548_().m_45976_(LivingEntity.class, searchArea)) {
            if (isLikelyPlayerKwami(kwami, player, mapping)) return true;
        }
        return false;
    }

    private static boolean holdsCurrentKwagatama(ServerPlayer player, ResourceLocation kwamiType) {
        KwamiBond bond = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElse(null);
        if (bond == null) return false;

        ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
        // Both hands are checked, main hand first.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (!(stack.m_41720_() instanceof KwagatamaItem kwagatama)) continue;
            if (!KwamiBond.normalizeKwamiType(kwagatama.kwamiType()).equals(normalizedType)) continue;
            // The kwagatama must match the type, belong to this player and be current for the
            // bond; any failed check moves on to the next hand.
            if (!KwagatamaLink.belongsTo(stack, player, normalizedType)) continue;
            if (KwagatamaLink.isCurrent(stack, bond, normalizedType)) return true;
        }
        return false;
    }


	private static boolean isDoubleTransformedWith(NastyasMiracleStonesModModVariables.PlayerVariables vars,
			ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> vars.LadybugDubleTransformation;
			case "plagg" -> vars.CatDubleTransformation;
			case "nooroo" -> vars.butterfly_double_transformation;
			case "trixx" -> vars.FoxDoubleTransformation;
			case "pollen" -> vars.Bee_double_transformation;
			case "wayzz" -> vars.turtle_double_transform;
			case "duusu" -> vars.peacock_double_transformatiom;
			case "luuna" -> vars.WolfDoubleTransformation;
			case "mei_shi" -> vars.meishi_double_transformation;
			case "croaak" -> vars.toad_double_transform;
			case "sass" -> vars.snake_double_transformation;
			default -> false;
		};
	}

	/**
	 * Counts as equipped when the main miraculous names this kwami or any of its type-specific
	 * equipped flags is set; no capability means false.
	 */
	private static boolean hasEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
				.map(vars -> {
			if (mainMiraculousMatches(vars.main_miraculous, kwamiType)) {
				return true;
			}
			return switch (kwamiType.m_135815_()) {
				case "tikki" -> vars.ladybug_miraculous_equiped;
				case "plagg" -> vars.cat_mirac_equiped;
				case "nooroo" -> vars.butterfly_miraculous_equiped;
				case "trixx" -> vars.fox_equiped;
				case "pollen" -> vars.bee_equiped || vars.bee_miraculous_active_equiped;
				case "wayzz" -> vars.turtle_equiped || vars.turtle_miraculous_active_equiped;
				case "duusu" -> vars.peacock_equiped || vars.peacock_active_equiped;
				case "mei_shi" -> vars.meishi_camo_equiped || vars.meishi_act;
				case "croaak" -> vars.toad_mirac_equiped;
				case "sass" -> vars.snake_camo_equiped || vars.snake_damage_equiped;
				case "wexx" -> "spider".equals(vars.main_miraculous);
				default -> false;
			};
		}).orElse(false);
	}

	private static void clearEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.ifPresent(vars -> resetEquippedMiraculousVariables(kwamiType, player, vars));
	}

	private static void markEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
		markEquippedMiraculousVariables(player, kwamiType, ItemStack.f_41583_);
	}

	private static void markEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType,
			ItemStack sourceItem) {
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.ifPresent(vars -> applyEquippedMiraculousVariables(sourceItem, kwamiType, player, vars));
	}

	private static String mainMiraculousName(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "ladybug";
			case "plagg" -> "cat";
			case "nooroo" -> "butterfly";
			case "trixx" -> "fox";
			case "pollen" -> "bee";
			case "wayzz" -> "turtle";
			case "duusu" -> "peacock";
			case "luuna" -> "wolf";
			case "mei_shi" -> "lion";
			case "croaak" -> "toad";
			case "sass" -> "snake";
			case "wexx" -> "spider";
			default -> "";
		};
	}

	/**
	 * Null or blank names never match, so an unset main miraculous falls back to the per-type
	 * flags.
	 */
	private static boolean mainMiraculousMatches(String mainMiraculous, ResourceLocation kwamiType) {
		if (mainMiraculous == null || mainMiraculous.isBlank()) {
			return false;
		}
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "ladybug".equals(mainMiraculous);
			case "plagg" -> "cat".equals(mainMiraculous);
			case "nooroo" -> "butterfly".equals(mainMiraculous);
			case "trixx" -> "fox".equals(mainMiraculous);
			case "pollen" -> "bee".equals(mainMiraculous);
			case "wayzz" -> "turtle".equals(mainMiraculous);
			case "duusu" -> "peacock".equals(mainMiraculous);
			case "luuna" -> "wolf".equals(mainMiraculous);
			case "mei_shi" -> "lion".equals(mainMiraculous);
			case "croaak" -> "toad".equals(mainMiraculous);
			case "sass" -> "snake".equals(mainMiraculous);
			case "wexx" -> "spider".equals(mainMiraculous);
			default -> false;
		};
	}

	private static boolean hasExistingBoxKwami(ServerLevel level, BlockPos pos, UUID owner, KwamiMapping mapping) {
		AABB searchArea = new AABB(pos).m_82400_(EXISTING_KWAMI_SEARCH_RADIUS);
		return !level.m_6443_(LivingEntity.class, searchArea,
				entity -> isSameKwamiType(entity, mapping) && belongsToBox(entity, pos, owner, mapping.kwamiType()))
				.isEmpty();
	}

	private static LivingEntity findExistingBoxOutingKwami(ServerLevel level, BlockPos pos, UUID owner,
			KwamiMapping mapping) {
		// The search radius is 58 blocks, wider than the 32 used elsewhere, so a kwami out
		// exploring is still found; the closest one to the box centre wins.
		AABB searchArea = new AABB(pos).m_82400_(Math.max(EXISTING_KWAMI_SEARCH_RADIUS, 58.0));
		LivingEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea,
				entity -> isSameKwamiType(entity, mapping)
						&& belongsToBox(entity, pos, owner, mapping.kwamiType()))) {
			double distance = kwami.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
			if (distance < closestDistance) {
				closest = kwami;
				closestDistance = distance;
			}
		}
		return closest;
	}

	/**
	 * Counts every supported kwami tied to this box and owner, whatever its type.
	 */
	private static int countExistingBoxKwamis(ServerLevel level, BlockPos pos, UUID owner) {
		AABB searchArea = new AABB(pos).m_82400_(EXISTING_KWAMI_SEARCH_RADIUS);
		return level.m_6443_(LivingEntity.class, searchArea,
				entity -> BeldeBexTags.isSupportedKwami(entity.m_6095_()) && belongsToBox(entity, pos, owner)).size();
	}

	// The earliest spawned kwami of a box wins; ties are broken by the lower UUID.
	private static boolean hasPreferredDuplicate(ServerLevel level, LivingEntity kwami, BlockPos boxPos,
			CompoundTag data, KwamiMapping mapping) {
		if (!data.m_128403_("BeldeBexMiracleBoxOwner")) {
			return false;
		}
		long spawnTime = data.m_128454_("BeldeBexSpawnTime");
		UUID owner = data.m_128342_("BeldeBexMiracleBoxOwner");
		AABB searchArea = new AABB(boxPos).m_82400_(EXISTING_KWAMI_SEARCH_RADIUS);
		for (LivingEntity other : level.m_6443_(LivingEntity.class, searchArea,
				entity -> entity != kwami && isSameKwamiType(entity, mapping)
						&& belongsToBox(entity, boxPos, owner, mapping.kwamiType()))) {
			CompoundTag otherData = other.getPersistentData();
			long otherSpawnTime = otherData.m_128454_("BeldeBexSpawnTime");
			if (otherSpawnTime < spawnTime) {
				return true;
			}
			if (otherSpawnTime == spawnTime && other.m_20148_().compareTo(kwami.m_20148_()) < 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasTaggedKwamiType(CompoundTag data, ResourceLocation kwamiType) {
		// An absent or malformed type tag parses to null, which makes the entity not belong to any
		// box.
		ResourceLocation taggedType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
		return taggedType != null && KwamiBond.normalizeKwamiType(taggedType).equals(kwamiType);
	}

	/**
	 * Ownership requires the box flag, the same owner, the exact box coordinates and a tagged type
	 * that normalizes to the given one.
	 */
	private static boolean belongsToBox(LivingEntity entity, BlockPos pos, UUID owner, ResourceLocation kwamiType) {
		CompoundTag data = entity.getPersistentData();
		return data.m_128471_("BeldeBexMiracleBoxKwami") && data.m_128403_("BeldeBexMiracleBoxOwner")
				&& data.m_128342_("BeldeBexMiracleBoxOwner").equals(owner)
				&& data.m_128451_("BeldeBexMiracleBoxX") == pos.m_123341_()
				&& data.m_128451_("BeldeBexMiracleBoxY") == pos.m_123342_()
				&& data.m_128451_("BeldeBexMiracleBoxZ") == pos.m_123343_() && hasTaggedKwamiType(data, kwamiType);
	}

	private static boolean belongsToBox(LivingEntity entity, BlockPos pos, UUID owner) {
		CompoundTag data = entity.getPersistentData();
		return data.m_128471_("BeldeBexMiracleBoxKwami") && data.m_128403_("BeldeBexMiracleBoxOwner")
				&& data.m_128342_("BeldeBexMiracleBoxOwner").equals(owner)
				&& data.m_128451_("BeldeBexMiracleBoxX") == pos.m_123341_()
				&& data.m_128451_("BeldeBexMiracleBoxY") == pos.m_123342_()
				&& data.m_128451_("BeldeBexMiracleBoxZ") == pos.m_123343_();
	}

	/**
	 * A box only counts as holding this kwami when the mapping allows boxes and some non-empty
	 * slot matches the active form; non-container block entities never match.
	 */
	private static boolean boxContainsKwami(BlockEntity be, KwamiMapping mapping) {
		if (!mapping.boxCompatible()) {
			return false;
		}
		if (be instanceof Container container) {
			for (int i = 0; i < container.m_6643_(); ++i) {
				ItemStack stack = container.m_8020_(i);
				if (!stack.m_41619_() && mapping.matchesActive(stack)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scans every loaded chunk touched by a 20-block square around the box, then keeps block
	 * entities within 20 blocks straight-line distance (squared 400) and 10 blocks vertically. For
	 * a box at x=35 the chunk range is (15>>4)=0 to (55>>4)=3. Unloaded chunks are skipped rather
	 * than loaded.
	 */
	private static FoodChest findNearestFoodChest(ServerLevel level, BlockPos boxPos, LivingEntity kwami,
			KwamiMapping mapping, boolean canNoClip) {
		FoodChest closest = null;
		double closestDistance = Double.MAX_VALUE;
		int minChunkX = boxPos.m_123341_() - FOOD_SEARCH_RADIUS >> 4;
		int maxChunkX = boxPos.m_123341_() + FOOD_SEARCH_RADIUS >> 4;
		int minChunkZ = boxPos.m_123343_() - FOOD_SEARCH_RADIUS >> 4;
		int maxChunkZ = boxPos.m_123343_() + FOOD_SEARCH_RADIUS >> 4;
		int minY = boxPos.m_123342_() - FOOD_SEARCH_VERTICAL_RADIUS;
		int maxY = boxPos.m_123342_() + FOOD_SEARCH_VERTICAL_RADIUS;
		for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
				BlockPos chunkProbe = new BlockPos(chunkX << 4, boxPos.m_123342_(), chunkZ << 4);
				if (!level.m_46805_(chunkProbe)) {
					continue;
				}
				LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
				for (BlockEntity blockEntity : chunk.m_62954_().values()) {
					BlockPos candidate = blockEntity.m_58899_();
					// A candidate is rejected if it is out of the height band or radius, is not a
					// container, is itself a miracle box, holds no acceptable food, or cannot be
					// reached when the kwami cannot pass through blocks.
					if (candidate.m_123342_() < minY || candidate.m_123342_() > maxY
							|| distanceSqr(candidate, boxPos) > FOOD_SEARCH_RADIUS * FOOD_SEARCH_RADIUS
							|| !(blockEntity instanceof Container) || isMiracleBoxBlock(level.m_8055_(candidate))
							|| findFoodSlot((Container) blockEntity, kwami, mapping) < 0 || !canNoClip
									&& !canReachChest(level, kwami, candidate)) {
						continue;
					}
					double distance = distanceSqr(candidate, boxPos);
					if (distance < closestDistance) {
						closestDistance = distance;
						closest = new FoodChest(candidate.m_7949_());
					}
				}
			}
		}
		return closest;
	}

	/**
	 * Removes a single item from the chosen slot and marks the container changed so the removal is
	 * saved; returns the empty stack when no slot holds food.
	 */
	private static ItemStack takeOneFood(Container container, LivingEntity kwami, KwamiMapping mapping) {
		int slot = findFoodSlot(container, kwami, mapping);
		if (slot < 0) {
			return ItemStack.f_41583_;
		}
		ItemStack taken = container.m_7407_(slot, 1);
		container.m_6596_();
		return taken;
	}

	/**
	 * Favourite foods are searched across the whole container before any merely liked food, so a
	 * favourite in a later slot beats a liked item in slot 0. Returns -1 when nothing fits.
	 */
	private static int findFoodSlot(Container container, LivingEntity kwami, KwamiMapping mapping) {
		for (int i = 0; i < container.m_6643_(); ++i) {
			ItemStack stack = container.m_8020_(i);
			if (!stack.m_41619_() && isFavoriteFood(mapping, stack)) {
				return i;
			}
		}
		for (int i = 0; i < container.m_6643_(); ++i) {
			ItemStack stack = container.m_8020_(i);
			if (!stack.m_41619_() && isLikedFood(kwami, mapping, stack)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Favourites always count as liked; animal kwamis additionally accept whatever their own food
	 * check allows.
	 */
	private static boolean isLikedFood(LivingEntity kwami, KwamiMapping mapping, ItemStack stack) {
		if (isFavoriteFood(mapping, stack)) {
			return true;
		}
		if (kwami instanceof Animal animal && animal.m_6898_(stack)) {
			return true;
		}
		return false;
	}

	private static boolean isFavoriteFood(KwamiMapping mapping, ItemStack stack) {
		for (TagKey<Item> foodTag : mapping.favoriteFoodTags()) {
			if (stack.m_204117_(foodTag)) {
				return true;
			}
		}
		for (Supplier<? extends Item> food : mapping.favoriteFoods()) {
			Item item = food.get();
			// A supplier can yield null when its item is not registered, so that entry is skipped
			// rather than matched.
			if (item != null && stack.m_150930_(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The open flag keeps the lid event and sound from repeating each tick while the kwami stays
	 * at the chest.
	 */
	private static void openFoodChest(ServerLevel level, BlockPos chestPos, CompoundTag data) {
		if (data.m_128471_("BeldeBexChestOpen")) {
			return;
		}
		BlockState state = level.m_8055_(chestPos);
		level.m_7696_(chestPos, state.m_60734_(), 1, 1);
		level.m_5594_(null, chestPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5f,
				0.95f + level.f_46441_.m_188501_() * 0.1f);
		data.m_128379_("BeldeBexChestOpen", true);
	}

	/**
	 * The flag is cleared even when the chest position is missing or unloaded, so a stale open
	 * state never blocks later openings.
	 */
	private static void closeFoodChestIfNeeded(ServerLevel level, CompoundTag data) {
		if (!data.m_128471_("BeldeBexChestOpen")) {
			return;
		}
		BlockPos chestPos = getChestPos(data);
		if (chestPos != null && level.m_46805_(chestPos)) {
			BlockState state = level.m_8055_(chestPos);
			level.m_7696_(chestPos, state.m_60734_(), 1, 0);
			level.m_5594_(null, chestPos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5f,
					0.95f + level.f_46441_.m_188501_() * 0.1f);
		}
		data.m_128379_("BeldeBexChestOpen", false);
	}

	private static void playEatingFeedback(ServerLevel level, LivingEntity kwami, CompoundTag data) {
		setAnimation(kwami, "eating");
		kwami.m_21011_(InteractionHand.MAIN_HAND, true);
		ItemStack food = getFoodStack(data);
		if (!food.m_41619_()) {
			level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, food), kwami.m_20185_(),
					kwami.m_20186_() + kwami.m_20206_() * 0.55, kwami.m_20189_(), 6, 0.16, 0.12, 0.16, 0.035);
		}
		level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.45f,
				1.0f + level.f_46441_.m_188501_() * 0.2f);
	}

	/**
	 * Missing, malformed or unregistered ids, and ids resolving to air, all give the empty stack,
	 * which suppresses the crumb particles.
	 */
	private static ItemStack getFoodStack(CompoundTag data) {
		ResourceLocation foodId = ResourceLocation.m_135820_(data.m_128461_("BeldeBexFoodItem"));
		if (foodId == null) {
			return ItemStack.f_41583_;
		}
		Item item = ForgeRegistries.ITEMS.getValue(foodId);
		if (item == null || item == Items.f_41852_) {
			return ItemStack.f_41583_;
		}
		return new ItemStack(item);
	}

	/**
	 * The salt grows on every call, so each pick uses a fresh seed derived from the kwami UUID,
	 * the box position and the salt. Up to 12 candidate points are tried, each drawing four seed
	 * slots (offsets 0 to 47); slot 49 sets the expiry, between 100 and 199 ticks.
	 */
	private static void chooseExploreTarget(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data) {
		int salt = data.m_128451_("BeldeBexTargetSalt") + 1;
		data.m_128405_("BeldeBexTargetSalt", salt);
		long seed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits()
				^ boxPos.m_121878_() ^ salt * -7046029254386353131L;
		boolean canNoClip = data.m_128471_("BeldeBexActiveNoClip");
		double maxRadius = canNoClip ? EXPLORE_RADIUS : ROOM_EXPLORE_RADIUS;
		for (int attempt = 0; attempt < 12; ++attempt) {
			int saltOffset = attempt * 4;
			double angle = seedUnit(seed, saltOffset) * Math.PI * 2.0;
			// Radius runs from 1.4 up to 20 blocks when passing through blocks, or 12 otherwise,
			// so the target is never right on top of the box.
			double radius = 1.4 + seedUnit(seed, saltOffset + 1) * (maxRadius - 1.4);
			double height = 0.9 + seedUnit(seed, saltOffset + 2) * (canNoClip ? 3.2 : 2.4);
			Vec3 candidate = new Vec3(boxPos.m_123341_() + 0.5 + Math.cos(angle) * radius,
					boxPos.m_123342_() + height, boxPos.m_123343_() + 0.5 + Math.sin(angle) * radius);
			if (canNoClip || canUseExploreTarget(level, kwami, candidate)) {
				setTarget(data, candidate);
				data.m_128356_("BeldeBexTargetExpires",
						level.m_46467_() + EXPLORE_TARGET_MIN_TICKS + (int) (seedUnit(seed, 49) * EXPLORE_TARGET_RANDOM_TICKS));
				data.m_128356_("BeldeBexPhaseStarted", level.m_46467_());
				return;
			}
		}
		// If every attempt fails, the kwami aims just above the box top, or stays where it is when
		// even that point is unusable.
		Vec3 fallback = boxTopCenter(boxPos).m_82520_(0.0, 1.35, 0.0);
		if (!canNoClip && !canUseExploreTarget(level, kwami, fallback)) {
			fallback = kwami.m_20182_();
		}
		setTarget(data, fallback);
		data.m_128356_("BeldeBexTargetExpires", level.m_46467_() + EXPLORE_TARGET_MIN_TICKS);
		data.m_128356_("BeldeBexPhaseStarted", level.m_46467_());
	}

	/**
	 * Offsets of at most 0.16 horizontally and 0.11 vertically give a gentle drift; the salt
	 * shifts the phase so kwamis picking targets at different times do not bob in step.
	 */
	private static Vec3 addWanderBob(Vec3 target, CompoundTag data, long gameTime) {
		double phase = data.m_128451_("BeldeBexTargetSalt") * 0.73;
		return target.m_82520_(Math.sin(gameTime * 0.06 + phase) * 0.16,
				Math.sin(gameTime * 0.045 + phase * 1.7) * 0.11, Math.cos(gameTime * 0.055 + phase) * 0.16);
	}

	/**
	 * Within 0.08 blocks the kwami just halves its velocity to settle instead of jittering around
	 * the target.
	 */
	private static void moveToward(LivingEntity kwami, Vec3 target, double maxSpeed) {
		Vec3 direction = target.m_82546_(kwami.m_20182_());
		double distance = direction.m_82553_();
		if (distance <= 0.08) {
			kwami.m_20256_(kwami.m_20184_().m_82490_(0.5));
			return;
		}
		// Kwamis that collide with blocks also get pathfinding toward the target, at no less than
		// 0.16 speed, while the direct velocity steering below still applies.
		if (!kwami.f_19794_ && kwami instanceof Mob mob) {
			double navigationSpeed = Math.max(0.16, maxSpeed * 1.7);
			mob.m_21566_().m_6849_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
			mob.m_21573_().m_26519_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
		}
		// Speed scales with distance and is capped: at 2 blocks the wish is 0.014 + 0.064 = 0.078,
		// unless maxSpeed is lower.
		double movementSpeed = Math.min(maxSpeed, 0.014 + distance * 0.032);
		Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
		// Keeping 88% of the old velocity and adding 12% of the wanted one smooths turns; the
		// result is clamped again to maxSpeed.
		Vec3 movement = kwami.m_20184_().m_82490_(0.88).m_82549_(wantedMovement.m_82490_(0.12));
		if (movement.m_82553_() > maxSpeed) {
			movement = movement.m_82541_().m_82490_(maxSpeed);
		}
		kwami.m_20256_(movement);
		// Yaw is derived from the x/z direction minus 90 degrees to match the entity facing
		// convention, and the head turns with the body.
		kwami.m_146922_((float) (Math.atan2(direction.m_7094_(), direction.m_7096_()) * 180.0 / Math.PI) - 90.0f);
		kwami.m_5616_(kwami.m_146908_());
		kwami.f_19864_ = true;
	}


    /**
     * Steers a kwami one tick toward target. Escape paths are tried in a fixed order and the first
     * that acts ends the tick: long-distance catch-up, blocked-path no-clip, stall recovery for
     * courier and box-return jobs, then stall no-clip for any other movement.
     */
    private static void moveTowardCourier(LivingEntity kwami, Vec3 target, double maxSpeed) {
        CompoundTag data = kwami.getPersistentData();
        boolean activeCourierJob = hasActiveCourierData(data);
        boolean boxReturnJob = isBoxReturnJob(data);
        boolean recoverableTravelJob = activeCourierJob || boxReturnJob;
        boolean temporaryNoClip = temporaryCourierNoClipActive(kwami, data);

        // Courier and box-return jobs always fly with gravity off; no-clip stays on only while a
        // temporary no-clip window is open.
        if (recoverableTravelJob) {
            prepareCourierFlight(kwami, temporaryNoClip);
        } else if (temporaryNoClip) {
            prepareTemporaryCourierNoClip(kwami);
        }

        Vec3 current = kwami.m_20182_();
        Vec3 direction = target.m_82546_(current);
        double distance = direction.m_82553_();
        // Within 0.08 blocks the kwami counts as arrived: velocity is damped to 35% and the
        // temporary no-clip and stall memory are cleared, so the next job starts with fresh
        // counters.
        if (distance <= 0.08) {
            kwami.m_20256_(kwami.m_20184_().m_82490_(0.35));
            clearTemporaryCourierNoClip(data);
            if (recoverableTravelJob) {
                clearCourierMovementMemory(data);
            }
            return;
        }

        // Catch-up teleporting is skipped while returning a Miraculous or recovering after a
        // death, so those trips always travel the whole way.
        if (activeCourierJob
                && !data.m_128471_("BeldeBexReturningMiraculous")
                && !data.m_128471_("BeldeBexDeathRecovery")
                && catchUpLongDistanceCourier(kwami, data, target, direction, distance, maxSpeed)) {
            return;
        }

        if (recoverableTravelJob && activateTemporaryNoClipWhenPathBlocked(
                kwami, data, current, target, direction, distance, maxSpeed)) {
            return;
        }
        if (recoverableTravelJob && recoverStuckCourier(kwami, data, current, target, direction, distance, maxSpeed)) {
            return;
        }
        if (!recoverableTravelJob && activateTemporaryNoClipWhenStuck(
                kwami, data, current, direction, distance, maxSpeed)) {
            return;
        }

        // Pathfinding runs only while the kwami collides with blocks; with no-clip on it flies
        // straight using the velocity set below.
        if (!kwami.f_19794_ && kwami instanceof Mob mob) {
            // At least 0.16, otherwise 1.7 times the flight cap; for example a maxSpeed of 0.3
            // gives 0.51.
            double navigationSpeed = Math.max(0.16, maxSpeed * 1.7);
            mob.m_21566_().m_6849_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
            mob.m_21573_().m_26519_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
        }

        // Slows down near the target: at 1 block the speed is 0.18 + 0.11 = 0.29, and at 5 blocks
        // it is 0.73, which is then limited by maxSpeed.
        double movementSpeed = Math.min(maxSpeed, 0.18 + distance * 0.11);
        Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
        // Blends 45% of the current velocity with 55% of the wanted one so turns are smooth, then
        // caps the length at maxSpeed.
        Vec3 movement = kwami.m_20184_().m_82490_(0.45).m_82549_(wantedMovement.m_82490_(0.55));
        if (movement.m_82553_() > maxSpeed) {
            movement = movement.m_82541_().m_82490_(maxSpeed);
        }
        kwami.m_20256_(movement);
        // atan2(z, x) in degrees minus 90 turns the direction vector into a yaw angle, so the body
        // and head face the direction of travel.
        kwami.m_146922_((float) (Math.atan2(direction.m_7094_(), direction.m_7096_()) * 180.0 / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        kwami.f_19864_ = true;
    }

    /**
     * Chooses the point where a delivery starts. A box more than 96 blocks from the recipient is
     * replaced by a point 96 blocks from the recipient along the line to the box, 8 blocks above
     * the recipient's feet.
     */
    private static Vec3 courierDeparturePosition(ServerPlayer recipient, Vec3 boxTop) {
        Vec3 toBox = boxTop.m_82546_(recipient.m_20182_());
        double distance = toBox.m_82553_();
        // The 0.0001 test is already covered by the 96.0 test; either way a recipient within 96
        // blocks gets the box top itself as the start point.
        if (distance <= 96.0 || distance < 0.0001) {
            return boxTop;
        }

        // Start at most 96 blocks from the recipient, a little above them.
        Vec3 departure = recipient.m_20182_().m_82549_(toBox.m_82541_().m_82490_(96.0));
        return new Vec3(departure.m_7096_(), recipient.m_20186_() + 8.0, departure.m_7094_());
    }

    /**
     * Probes 1.25 blocks ahead. Within 1 block of the target (squared length at most 1) no probe
     * is made and the answer is true.
     */
    private static boolean courierCanContinueThroughLoadedChunk(ServerLevel level, LivingEntity kwami, Vec3 target) {
        Vec3 direction = target.m_82546_(kwami.m_20182_());
        if (direction.m_82556_() <= 1.0) {
            return true;
        }

        Vec3 probe = kwami.m_20182_().m_82549_(direction.m_82541_().m_82490_(1.25));
        return level.m_46805_(BlockPos.m_274446_(probe));
    }

    private static boolean isBoxReturnJob(CompoundTag data) {
        return data.m_128471_("BeldeBexMiracleBoxKwami")
                && "return".equals(data.m_128461_("BeldeBexPhase"));
    }

    /**
     * Only when more than 64 blocks remain and no player in this level is within 96 blocks. It
     * then teleports the courier to between 1.4 and 14 blocks short of the target; with 40 blocks
     * left it lands 14 blocks short.
     */
    private static boolean catchUpLongDistanceCourier(
            LivingEntity kwami,
            CompoundTag data,
            Vec3 target,
            Vec3 direction,
            double distance,
            double maxSpeed
    ) {
        if (distance <= COURIER_LONG_DISTANCE_CATCHUP_DISTANCE || isCourierVisibleToAnyPlayer(kwami)) {
            return false;
        }

        // Nobody can see the courier, so jump it close to the target.
        Vec3 normal = direction.m_82541_();
        double gap = Math.min(COURIER_LONG_DISTANCE_TARGET_GAP, Math.max(1.4, distance - 0.5));
        Vec3 catchUpPosition = target.m_82546_(normal.m_82490_(gap));
        // The destination chunk is loaded before the teleport so the kwami does not arrive in an
        // unloaded chunk.
        if (kwami.m_9236_() instanceof ServerLevel level) {
            ensureChunkLoaded(level, BlockPos.m_274446_(catchUpPosition));
        }
        kwami.m_6021_(catchUpPosition.m_7096_(), catchUpPosition.m_7098_(), catchUpPosition.m_7094_());
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0 / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        // The jump counts as progress: the new position is stored and the stuck counter reset so
        // stall detection does not fire straight after.
        rememberCourierPosition(data, catchUpPosition);
        data.m_128405_("BeldeBexCourierStuckTicks", 0);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Uses a squared distance against 96*96 to avoid a square root. Outside a server level the
     * answer is false, so catch-up would be allowed.
     */
    private static boolean isCourierVisibleToAnyPlayer(LivingEntity kwami) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        double visibleDistanceSqr = COURIER_VISIBLE_FLIGHT_RADIUS * COURIER_VISIBLE_FLIGHT_RADIUS;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(kwami) <= visibleDistanceSqr) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveCourierData(CompoundTag data) {
        return data.m_128471_("BeldeBexReturningMiraculous")
                || data.m_128471_("BeldeBexDeliveringMiraculous")
                || data.m_128471_("BeldeBexRecallingToPlayer");
    }

    private static void prepareCourierFlight(LivingEntity kwami, boolean noClip) {
        kwami.f_19794_ = noClip;
        kwami.m_20242_(true);
        kwami.m_6853_(false);
        kwami.f_19789_ = 0.0F;

        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            if (noClip) {
                mob.m_21573_().m_26573_();
            }
        }
    }

    private static void prepareTemporaryCourierNoClip(LivingEntity kwami) {
        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        kwami.m_6853_(false);
        kwami.f_19789_ = 0.0F;

        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
    }

    private static boolean recoverStuckCourier(
            LivingEntity kwami,
            CompoundTag data,
            Vec3 current,
            Vec3 target,
            Vec3 direction,
            double distance,
            double maxSpeed
    ) {
        // Close to the target stall detection is not used; progress is stored so that a later
        // check starts from a fresh baseline.
        if (distance <= COURIER_STUCK_MIN_DISTANCE) {
            clearCourierMovementMemory(data);
            rememberCourierProgress(data, current, distance);
            return false;
        }

        if (!courierHasStalled(data, current, distance)) {
            return false;
        }

        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.42)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0 / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Turns on no-clip once the straight line to the target has hit a block for enough consecutive
     * ticks: 5 when the kwami is vertically pinned, otherwise 10. Any clear tick removes the
     * counter.
     */
    private static boolean activateTemporaryNoClipWhenPathBlocked(
            LivingEntity kwami,
            CompoundTag data,
            Vec3 current,
            Vec3 target,
            Vec3 direction,
            double distance,
            double maxSpeed
    ) {
        if (distance <= 0.75 || temporaryCourierNoClipActive(kwami, data)) {
            data.m_128473_("BeldeBexCourierBlockedTicks");
            return false;
        }

        if (!(kwami.m_9236_() instanceof ServerLevel level) || !courierPathBlocked(level, kwami, current, target)) {
            data.m_128473_("BeldeBexCourierBlockedTicks");
            return false;
        }

        int blockedTicks = data.m_128451_("BeldeBexCourierBlockedTicks") + 1;
        data.m_128405_("BeldeBexCourierBlockedTicks", blockedTicks);
        int thresholdTicks = courierIsVerticallyPinned(current, target)
                ? COURIER_VERTICAL_BLOCKED_NOCLIP_TICKS
                : COURIER_BLOCKED_NOCLIP_TICKS;
        if (blockedTicks < thresholdTicks) {
            return false;
        }

        data.m_128405_("BeldeBexCourierBlockedTicks", 0);
        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0 / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    private static boolean courierPathBlocked(ServerLevel level, LivingEntity kwami, Vec3 current, Vec3 target) {
        // The ray starts at half the kwami's height, not at its feet, so the floor under it does
        // not count as a block in the way.
        Vec3 start = current.m_82520_(0.0, kwami.m_20206_() * 0.5, 0.0);
        HitResult hit = level.m_45547_(new ClipContext(
                start,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                kwami
        ));
        return hit.m_6662_() != HitResult.Type.MISS;
    }

    /**
     * True when the target lies within 2 blocks horizontally (squared value at most 4) but at
     * least 0.75 blocks above or below, as when a ceiling or floor stands between them.
     */
    private static boolean courierIsVerticallyPinned(Vec3 current, Vec3 target) {
        Vec3 delta = target.m_82546_(current);
        double horizontalDistanceSqr = delta.m_7096_() * delta.m_7096_() + delta.m_7094_() * delta.m_7094_();
        return horizontalDistanceSqr <= 4.0
                && Math.abs(delta.m_7098_()) >= 0.75;
    }

    private static boolean activateTemporaryNoClipWhenStuck(
            LivingEntity kwami,
            CompoundTag data,
            Vec3 current,
            Vec3 direction,
            double distance,
            double maxSpeed
    ) {
        if (distance <= COURIER_STUCK_MIN_DISTANCE || temporaryCourierNoClipActive(kwami, data)) {
            clearCourierMovementMemory(data);
            rememberCourierProgress(data, current, distance);
            return false;
        }

        if (!courierHasStalled(data, current, distance)) {
            return false;
        }

        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.42)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0 / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * No-clip lasts until the stored game time. After that it ends only once the hitbox no longer
     * overlaps a block; otherwise it is extended 20 ticks at a time, so the kwami is never left
     * stuck inside terrain.
     */
    private static boolean temporaryCourierNoClipActive(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level) || !data.m_128441_("BeldeBexCourierTempNoClipUntil")) {
            return false;
        }

        if (level.m_46467_() <= data.m_128454_("BeldeBexCourierTempNoClipUntil")) {
            return true;
        }

        if (level.m_45756_(kwami, kwami.m_20191_())) {
            data.m_128473_("BeldeBexCourierTempNoClipUntil");
            return false;
        }

        // Still inside a block: keep no-clip a little longer.
        data.m_128356_("BeldeBexCourierTempNoClipUntil", level.m_46467_() + 20L);
        return true;
    }

    private static void activateTemporaryCourierNoClip(LivingEntity kwami, CompoundTag data) {
        if (kwami.m_9236_() instanceof ServerLevel level) {
            // Opens a 160-tick window. Outside a server level no end time is stored, so the window
            // only lasts for this call.
            data.m_128356_("BeldeBexCourierTempNoClipUntil", level.m_46467_() + COURIER_TEMP_NOCLIP_TICKS);
        }
        prepareTemporaryCourierNoClip(kwami);
    }

    private static void clearTemporaryCourierNoClip(CompoundTag data) {
        data.m_128473_("BeldeBexCourierTempNoClipUntil");
        data.m_128473_("BeldeBexCourierBlockedTicks");
    }

    private static void rememberCourierPosition(CompoundTag data, Vec3 position) {
        data.m_128347_("BeldeBexCourierLastX", position.m_7096_());
        data.m_128347_("BeldeBexCourierLastY", position.m_7098_());
        data.m_128347_("BeldeBexCourierLastZ", position.m_7094_());
    }

    private static void rememberCourierProgress(CompoundTag data, Vec3 position, double distance) {
        rememberCourierPosition(data, position);
        data.m_128347_("BeldeBexCourierLastDistance", distance);
    }

    /**
     * Progress counts only when the distance drops by at least 0.12 blocks since the last stored
     * value. After 40 ticks without it the method returns true once and resets, so another stall
     * needs 40 more ticks.
     */
    private static boolean courierHasStalled(CompoundTag data, Vec3 current, double distance) {
        if (!data.m_128441_("BeldeBexCourierLastDistance")) {
            rememberCourierProgress(data, current, distance);
            data.m_128405_("BeldeBexCourierStuckTicks", 0);
            return false;
        }

        double lastDistance = data.m_128459_("BeldeBexCourierLastDistance");
        if (distance <= lastDistance - COURIER_STUCK_PROGRESS_DISTANCE) {
            rememberCourierProgress(data, current, distance);
            data.m_128405_("BeldeBexCourierStuckTicks", 0);
            return false;
        }

        int stuckTicks = data.m_128451_("BeldeBexCourierStuckTicks") + 1;
        data.m_128405_("BeldeBexCourierStuckTicks", stuckTicks);
        if (stuckTicks < COURIER_STUCK_RECOVERY_TICKS) {
            return false;
        }

        rememberCourierProgress(data, current, distance);
        data.m_128405_("BeldeBexCourierStuckTicks", 0);
        return true;
    }

    private static void clearCourierMovementMemory(CompoundTag data) {
        data.m_128473_("BeldeBexCourierLastX");
        data.m_128473_("BeldeBexCourierLastY");
        data.m_128473_("BeldeBexCourierLastZ");
        data.m_128473_("BeldeBexCourierLastDistance");
        data.m_128473_("BeldeBexCourierStuckTicks");
        data.m_128473_("BeldeBexCourierBlockedTicks");
    }

    /**
     * No-clip requires the box owner to be online and to have at least 50 percent bond with this
     * kwami type, with no-clip turned on in that bond entry.
     */
    private static boolean shouldNoClip(ServerLevel level, CompoundTag data, KwamiMapping mapping) {
        if (!data.m_128403_("BeldeBexMiracleBoxOwner")) return false;
        Optional<ServerPlayer> owner = getOwnerPlayer(level, data);
        if (owner.isEmpty()) return false;

        return owner.get().getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .filter(entry -> entry.percent() >= 50)
                .map(KwamiBond.Entry::noClipEnabled)
                .orElse(false);
    }

    private static Optional<ServerPlayer> getOwnerPlayer(ServerLevel level, CompoundTag data) {
        if (!data.m_128403_("BeldeBexMiracleBoxOwner")) return Optional.empty();
        return Optional.ofNullable(level.m_7654_().m_6846_().m_11259_(data.m_128342_("BeldeBexMiracleBoxOwner")));
    }

    private static boolean canReachChest(ServerLevel level, LivingEntity kwami, BlockPos chestPos) {
        Vec3 target = new Vec3(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 1.2, chestPos.m_123343_() + 0.5);
        // Moves the kwami's current hitbox to the spot 1.2 blocks above the chest's centre and
        // checks that it fits there.
        AABB targetBox = kwami.m_20191_().m_82383_(target.m_82546_(kwami.m_20182_()));
        return level.m_45756_(kwami, targetBox);
    }

    private static boolean canUseExploreTarget(ServerLevel level, LivingEntity kwami, Vec3 target) {
        AABB targetBox = kwami.m_20191_().m_82383_(target.m_82546_(kwami.m_20182_()));
        return level.m_45756_(kwami, targetBox) && hasClearLine(level, kwami, target);
    }

    private static boolean hasClearLine(ServerLevel level, LivingEntity kwami, Vec3 target) {
        Vec3 start = kwami.m_20182_().m_82520_(0.0, kwami.m_20206_() * 0.5, 0.0);
        HitResult hit = level.m_45547_(new ClipContext(
                start,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                kwami
        ));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    private static void triggerOpeningAnimation(ServerLevel level, BlockPos pos, BlockState state) {
        // Only blocks with an integer "animation" state property that can hold 1 are changed; flag
        // 3 updates neighbours and sends the change to clients.
        Property<?> property = state.m_60734_().m_49965_().m_61081_("animation");

        if (property instanceof IntegerProperty animationProperty) {
            if (animationProperty.m_6908_().contains(1)) {
                level.m_7731_(pos, state.m_61124_(animationProperty, 1), 3);
            }
        }
    }

    /**
     * A block counts if it has the tag, or if it comes from that mod under one of the fixed box
     * names.
     */
    public static boolean isMiracleBoxBlock(BlockState state) {
        if (state.m_204336_(BeldeBexTags.MIRACLE_BOXES)) {
            return true;
        }

        var blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return blockId != null
                && "nastyas_miracle_stones_mod".equals(blockId.m_135827_())
                && (blockId.m_135815_().startsWith("miracle_box_")
                || "mirage_miracle_box".equals(blockId.m_135815_())
                || "seawing_box".equals(blockId.m_135815_())
                || "native_russian_miracle_box".equals(blockId.m_135815_()));
    }

    public static boolean isNativeRussianMiracleBox(BlockEntity blockEntity) {
        return blockEntity != null && isNativeRussianMiracleBox(blockEntity.m_58900_());
    }

    public static boolean isNativeRussianMiracleBox(BlockState state) {
        var blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return blockId != null
                && "nastyas_miracle_stones_mod".equals(blockId.m_135827_())
                && "native_russian_miracle_box".equals(blockId.m_135815_());
    }

    public static boolean kwamiUsesNativeRussianBox(ResourceLocation kwamiType) {
        return usesRussianBox(getMappingForKwami(kwamiType));
    }

    /**
     * A null mapping matches any box; otherwise kwami types that need the native Russian box fit
     * only that box, and all other types fit only other boxes.
     */
    private static boolean isBoxCompatibleWithMapping(BlockState state, KwamiMapping mapping) {
        if (!isMiracleBoxBlock(state)) return false;
        if (mapping == null) return true;
        boolean isRussianBox = isNativeRussianMiracleBox(state);
        boolean needsRussianBox = usesRussianBox(mapping);
        return needsRussianBox == isRussianBox;
    }

    private static boolean usesRussianBox(KwamiMapping mapping) {
        if (mapping == null) return false;
        return switch (mapping.kwamiType().m_135815_()) {
            case "luuna", "croaak", "wexx" -> true;
            default -> false;
        };
    }

    public static boolean boxHasActiveMiraculous(BlockEntity blockEntity, ResourceLocation kwamiType) {
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        return mapping != null && boxContainsKwami(blockEntity, mapping);
    }

    public static boolean playerOwnsMiracleBox(ServerPlayer player, BlockEntity blockEntity) {
        if (player == null || blockEntity == null) return false;
        UUID owner = getOwner(blockEntity);
        if (owner == null) {
            // An unclaimed box is claimed by the first player who checks it.
            setOwner(blockEntity, player.m_20148_());
            return true;
        }
        return owner.equals(player.m_20148_());
    }

    private static UUID getOwner(BlockEntity blockEntity) {
        CompoundTag data = blockEntity.getPersistentData();
        return data.m_128403_("BeldeBexOwner") ? data.m_128342_("BeldeBexOwner") : null;
    }

    private static void setOwner(BlockEntity blockEntity, UUID owner) {
        blockEntity.getPersistentData().m_128362_("BeldeBexOwner", owner);
        blockEntity.m_6596_();
    }

    public static Optional<UUID> getMiracleBoxOwner(ServerLevel level, BlockPos pos) {
        if (!isMiracleBoxBlock(level.m_8055_(pos))) return Optional.empty();
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return Optional.empty();
        return Optional.ofNullable(getOwner(blockEntity));
    }

    public static boolean releaseMiracleBoxOwnership(ServerLevel level, BlockPos pos) {
        if (!isMiracleBoxBlock(level.m_8055_(pos))) return false;
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null || getOwner(blockEntity) == null) return false;

        blockEntity.getPersistentData().m_128473_("BeldeBexOwner");
        blockEntity.m_6596_();
        return true;
    }
	/**
	 * Scans only block entities in chunks that are already loaded within the radius, so a box in
	 * an unloaded chunk is never found and the search never forces chunk loading. Returns empty
	 * when nothing qualifies.
	 */
	public static Optional<BlockPos> findNearestMiracleBox(ServerLevel level, BlockPos center, int radius) {
		BlockPos nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		// Arithmetic shift floors toward negative infinity, so negative block coordinates map to
		// the right chunk; for example x = -1 gives chunk -1, not 0.
		int minChunkX = (center.m_123341_() - radius) >> 4;
		int maxChunkX = (center.m_123341_() + radius) >> 4;
		int minChunkZ = (center.m_123343_() - radius) >> 4;
		int maxChunkZ = (center.m_123343_() + radius) >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				if (!level.m_7232_(chunkX, chunkZ)) {
					continue;
				}
				LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
				// Iterates a copy of the block entity map so that changes to the chunk during the
				// scan cannot disturb the loop.
				for (BlockPos pos : Map.copyOf(chunk.m_62954_()).keySet()) {
					double distance = distanceSqr(pos, center);
					// Checks the cheap squared distance before reading the block state; a position
					// at the same distance as the current best is skipped, so the first one found
					// wins ties. The radius is widened to double before squaring so a large radius
					// cannot overflow int.
					if (distance > (double) radius * radius || distance >= nearestDistance) {
						continue;
					}
					if (isMiracleBoxBlock(level.m_8055_(pos))) {
						// Stores an immutable copy, since a block entity key may be a mutable
						// position.
						nearest = pos.m_7949_();
						nearestDistance = distance;
					}
				}
			}
		}
		return Optional.ofNullable(nearest);
	}

	/**
	 * The type is normalized first so that aliases of a kwami resolve to the same mapping; a null
	 * type or an unknown kwami returns null.
	 */
	private static KwamiMapping getMappingForKwami(ResourceLocation kwamiType) {
		if (kwamiType == null) {
			return null;
		}
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (mapping.kwamiType().equals(normalizedKwamiType)) {
				return mapping;
			}
		}
		return null;
	}

	private static KwamiMapping getMappingForMiraculous(ItemStack stack) {
		if (stack.m_41619_()) {
			return null;
		}
		// Returns the first mapping that matches, so the order of KWAMI_MAPPINGS decides which
		// kwami wins when a stack matches more than one.
		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (mapping.matches(stack)) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Each kwagatama item maps to one kwami path in the stones mod namespace; any other item
	 * returns null.
	 */
	private static KwamiMapping getMappingForKwagatama(ItemStack stack) {
		if (stack.m_41619_()) {
			return null;
		}
		String kwamiPath;
		if (stack.m_150930_(BeldeBex.TIKKI_KWAGATAMA.get())) {
			kwamiPath = "tikki";
		} else if (stack.m_150930_(BeldeBex.PLAGG_KWAGATAMA.get())) {
			kwamiPath = "plagg";
		} else if (stack.m_150930_(BeldeBex.NOOROO_KWAGATAMA.get())) {
			kwamiPath = "nooroo";
		} else if (stack.m_150930_(BeldeBex.DUUSU_KWAGATAMA.get())) {
			kwamiPath = "duusu";
		} else if (stack.m_150930_(BeldeBex.TRIXX_KWAGATAMA.get())) {
			kwamiPath = "trixx";
		} else if (stack.m_150930_(BeldeBex.POLLEN_KWAGATAMA.get())) {
			kwamiPath = "pollen";
		} else if (stack.m_150930_(BeldeBex.WAYZZ_KWAGATAMA.get())) {
			kwamiPath = "wayzz";
		} else if (stack.m_150930_(BeldeBex.LUUNA_KWAGATAMA.get())) {
			kwamiPath = "luuna";
		} else if (stack.m_150930_(BeldeBex.MEI_SHI_KWAGATAMA.get())) {
			kwamiPath = "mei_shi";
		} else if (stack.m_150930_(BeldeBex.CROAAK_KWAGATAMA.get())) {
			kwamiPath = "croaak";
		} else if (stack.m_150930_(BeldeBex.SASS_KWAGATAMA.get())) {
			kwamiPath = "sass";
		} else if (stack.m_150930_(BeldeBex.WEXX_KWAGATAMA.get())) {
			kwamiPath = "wexx";
		} else {
			return null;
		}
		return getMappingForKwami(kwamiType(kwamiPath));
	}

	/**
	 * Absent keys read as 0, so a tag with no saved box yields the position 0, 0, 0 rather than
	 * null; callers must know the box was stored.
	 */
	private static BlockPos getBoxPos(CompoundTag data) {
		return new BlockPos(
				data.m_128451_("BeldeBexMiracleBoxX"),
				data.m_128451_("BeldeBexMiracleBoxY"),
				data.m_128451_("BeldeBexMiracleBoxZ")
		);
	}

	private static void setChestPos(CompoundTag data, BlockPos pos) {
		data.m_128405_("BeldeBexChestX", pos.m_123341_());
		data.m_128405_("BeldeBexChestY", pos.m_123342_());
		data.m_128405_("BeldeBexChestZ", pos.m_123343_());
	}

	/**
	 * Unlike getBoxPos, this returns null unless all three coordinates are present.
	 */
	private static BlockPos getChestPos(CompoundTag data) {
		if (!data.m_128441_("BeldeBexChestX") || !data.m_128441_("BeldeBexChestY") || !data.m_128441_("BeldeBexChestZ")) {
			return null;
		}
		return new BlockPos(
				data.m_128451_("BeldeBexChestX"),
				data.m_128451_("BeldeBexChestY"),
				data.m_128451_("BeldeBexChestZ")
		);
	}

	private static void setTarget(CompoundTag data, Vec3 target) {
		data.m_128347_("BeldeBexTargetX", target.m_7096_());
		data.m_128347_("BeldeBexTargetY", target.m_7098_());
		data.m_128347_("BeldeBexTargetZ", target.m_7094_());
	}

	private static Vec3 getTarget(CompoundTag data) {
		if (!data.m_128441_("BeldeBexTargetX") || !data.m_128441_("BeldeBexTargetY") || !data.m_128441_("BeldeBexTargetZ")) {
			return null;
		}
		return new Vec3(
				data.m_128459_("BeldeBexTargetX"),
				data.m_128459_("BeldeBexTargetY"),
				data.m_128459_("BeldeBexTargetZ")
		);
	}

	/**
	 * The start time is stored with the phase so elapsed time in a phase can be measured from game
	 * time.
	 */
	private static void setPhase(CompoundTag data, String phase, long gameTime) {
		data.m_128359_("BeldeBexPhase", phase);
		data.m_128356_("BeldeBexPhaseStarted", gameTime);
	}

	private static void setAnimation(LivingEntity kwami, String animation) {
		KwamiAnimations.set(kwami, animation);
	}

	/**
	 * 0.72 puts the point just above the lid of the box, centred on the block.
	 */
	private static Vec3 boxTopCenter(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.72, pos.m_123343_() + 0.5);
	}

	private static Vec3 boxReturnTarget(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.15, pos.m_123343_() + 0.5);
	}

	/**
	 * Counts as arrived when the kwami's box, grown by 0.25, touches the opening around the box
	 * top, or as a fallback when it is within 1.25 blocks horizontally and 1.65 vertically of the
	 * return target. The fallback lets a kwami whose hitbox just misses the opening still finish
	 * its return.
	 */
	private static boolean isAtBoxReturnMouth(LivingEntity kwami, BlockPos pos) {
		AABB mouth = new AABB(
				pos.m_123341_() + 0.05, pos.m_123342_() + 0.55, pos.m_123343_() + 0.05,
				pos.m_123341_() + 0.95, pos.m_123342_() + 1.80, pos.m_123343_() + 0.95
		).m_82377_(0.45, 0.25, 0.45);
		if (kwami.m_20191_().m_82400_(0.25).m_82381_(mouth)) {
			return true;
		}
		Vec3 delta = boxReturnTarget(pos).m_82546_(kwami.m_20182_());
		// Only X and Z enter the horizontal test; Y is bounded separately by the absolute value
		// check.
		double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
		return horizontalDistanceSqr <= 1.25 * 1.25 && Math.abs(delta.f_82480_) <= 1.65;
	}

	private static double distanceSqr(BlockPos first, BlockPos second) {
		double dx = first.m_123341_() - second.m_123341_();
		double dy = first.m_123342_() - second.m_123342_();
		double dz = first.m_123343_() - second.m_123343_();
		return dx * dx + dy * dy + dz * dz;
	}

	private static ResourceLocation kwamiType(String path) {
		return new ResourceLocation("nastyas_miracle_stones_mod", path);
	}

	@SafeVarargs
	private static List<Supplier<? extends Item>> foods(Supplier<? extends Item>... foods) {
		return List.of(foods);
	}

	@SafeVarargs
	private static List<TagKey<Item>> foodTags(TagKey<Item>... tags) {
		return List.of(tags);
	}

	private static TagKey<Item> itemTag(String namespace, String path) {
		return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(namespace, path));
	}

	private static List<Supplier<? extends Item>> macarons() {
		return foods(
				NastyasMiracleStonesModModItems.RED_MACARON,
				NastyasMiracleStonesModModItems.ORANGE_MACARON,
				NastyasMiracleStonesModModItems.YELLOW_MACARON,
				NastyasMiracleStonesModModItems.LIME_MACARON,
				NastyasMiracleStonesModModItems.GREEN_MACARON,
				NastyasMiracleStonesModModItems.CYAN_MACARON,
				NastyasMiracleStonesModModItems.LIGHT_BLUE_MACARON,
				NastyasMiracleStonesModModItems.BLUE_MACARON,
				NastyasMiracleStonesModModItems.PURPLE_MACARON,
				NastyasMiracleStonesModModItems.MAGENTA_MACARON,
				NastyasMiracleStonesModModItems.PINK_MACARON,
				NastyasMiracleStonesModModItems.BROWN_MACARON,
				NastyasMiracleStonesModModItems.BLACK_MACARON,
				NastyasMiracleStonesModModItems.GREY_MACARON,
				NastyasMiracleStonesModModItems.LIGHT_GRAY_MACARON,
				NastyasMiracleStonesModModItems.WHITE_MACARON,
				NastyasMiracleStonesModModItems.COSMO_MACARON
		);
	}

	// Mixes seed and salt into a deterministic value in [0, 1).
	private static double seedUnit(long seed, int salt) {
		long mixed = seed + 0x9E3779B97F4A7C15L * (salt + 1L);
		mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
		mixed ^= mixed >>> 31;
		// Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1) with steps of
		// about 6e-8; for example 0x800000 gives 0.5.
		return ((mixed & 0xFFFFFFL) / 16777216.0);
	}

	/**
	 * Records the exact item only when it is a recognised miraculous that is not in its active
	 * form, so the inactive variant can be restored later. The camo preference is saved even when
	 * no mapping matches.
	 */
	private static void rememberSourceMiraculous(CompoundTag tag, ItemStack source) {
		if (source.m_41619_()) {
			return;
		}
		KwamiMapping mapping = getMappingForMiraculous(source);
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(source.m_41720_());
		if (mapping != null && itemId != null && !mapping.matchesActive(source)) {
			tag.m_128359_("BeldeBexSourceMiraculousItem", itemId.toString());
		}
		String camo = camoPreferenceForStack(source);
		if (!camo.isBlank()) {
			tag.m_128359_("BeldeBexMiraculousCamoPref", camo);
		}
	}

	/**
	 * Reads back the item saved by rememberSourceMiraculous and accepts it only if it still
	 * belongs to the given mapping and is not active. A missing tag, an unparsable id, an
	 * unregistered id or the air item all return null.
	 */
	private static Item sourceMiraculousItem(ItemStack source, KwamiMapping mapping) {
		if (!source.m_41782_()) {
			return null;
		}
		ResourceLocation itemId = ResourceLocation.m_135820_(source.m_41783_().m_128461_("BeldeBexSourceMiraculousItem"));
		if (itemId == null) {
			return null;
		}
		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item == null || item == Items.f_41852_) {
			return null;
		}
		ItemStack probe = new ItemStack(item);
		return mapping.matches(probe) && !mapping.matchesActive(probe) ? item : null;
	}

	/**
	 * Returns an empty string when the player has no variables capability or the kwami has no
	 * preference. Snake and spider preferences are numbers and come back as their decimal text.
	 */
	private static String currentCamoPreference(ServerPlayer player, String kwamiPath) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
				.map(variables -> switch (kwamiPath) {
					case "tikki" -> safePreference(variables.ladybug_camo_pref);
					case "plagg" -> safePreference(variables.cat_camo_pref);
					case "nooroo" -> safePreference(variables.butterfly_camo_pref);
					case "trixx" -> safePreference(variables.fox_camo_pref);
					case "pollen" -> safePreference(variables.bee_camo_pref);
					case "wayzz" -> safePreference(variables.turtle_camo_pref);
					case "duusu" -> safePreference(variables.peacock_camo_pref);
					case "croaak" -> safePreference(variables.toad_camo_pref);
					case "luuna" -> safePreference(variables.wolf_camo_pref);
					case "sass" -> snakePreference(variables.snake_camo_pref);
					case "wexx" -> spiderPreference(variables.spider_camo);
					default -> "";
				})
				.orElse("");
	}

	private static String safePreference(String preference) {
		return preference == null ? "" : preference;
	}

	private static String snakePreference(double preference) {
		return Double.toString(preference);
	}

	private static String spiderPreference(double preference) {
		return Double.toString(preference);
	}

	/**
	 * The preference is normalized before the lookup, and some kwami paths then undo a spelling,
	 * such as marinete back to marinette and l_blue back to light_blue, to rebuild their registry
	 * names. Kwamis with a single camo item ignore the preference value.
	 */
	private static Item itemForCamoPreference(String kwamiPath, String preference) {
		if (preference == null || preference.isBlank()) {
			return null;
		}
		String normalized = normalizeCamoPreference(preference);
		return switch (kwamiPath) {
			case "tikki" -> registryItem("ladybug_miraculous_" + normalized);
			case "plagg" -> "black".equals(normalized)
					? NastyasMiracleStonesModModItems.BLACK_RING.get()
					: registryItem("cat_miraculous_" + normalized);
			case "nooroo" -> registryItem("butterfly_miraculous_" + ("marinete".equals(normalized) ? "marinette" : normalized));
			case "trixx" -> registryItem("fox_miraculous_" + ("l_blue".equals(normalized) ? "light_blue" : normalized));
			case "pollen" -> NastyasMiracleStonesModModItems.MIRACULOUS_BEE_CAMO.get();
			case "wayzz" -> NastyasMiracleStonesModModItems.TURTLE_MIRACULOUS_CAMO.get();
			case "duusu" -> "gabriel".equals(normalized)
					? NastyasMiracleStonesModModItems.PEACOCKBROOCH.get()
					: NastyasMiracleStonesModModItems.PEACOCK_MIRACULOUS_CAMO.get();
			case "croaak" -> NastyasMiracleStonesModModItems.TOAD_CAMO.get();
			case "luuna" -> registryItem("wolf_miraculous_" + ("classic".equals(normalized) ? "blue" : normalized));
			case "sass" -> NastyasMiracleStonesModModItems.SNAKE_MIRACULOUS_CAMO.get();
			case "wexx" -> NastyasMiracleStonesModModItems.SPIDER_MIRACULOUS_CAMO.get();
			default -> null;
		};
	}

	/**
	 * Brings spellings into the forms used in item ids and saved tags, for example "Light Blue"
	 * becomes "l_blue" and "lavender" becomes "lavander". Replacements run in order, so
	 * "lightblue" is turned into "l_blue" before the underscore form is tried.
	 */
	private static String normalizeCamoPreference(String preference) {
		return preference.toLowerCase()
				.replace(" ", "_")
				.replace("lightblue", "l_blue")
				.replace("light_blue", "l_blue")
				.replace("lavender", "lavander")
				.replace("marinette", "marinete");
	}

	/**
	 * Unknown ids give null instead of the air item, so callers only need a null check.
	 */
	private static Item registryItem(String path) {
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("nastyas_miracle_stones_mod", path));
		return item == null || item == Items.f_41852_ ? null : item;
	}

	/**
	 * A preference saved on the stack takes priority over one derived from the item id. Only items
	 * in the stones mod namespace are derived, and camo items with a fixed look give an empty
	 * string.
	 */
	private static String camoPreferenceForStack(ItemStack stack) {
		if (stack.m_41619_()) {
			return "";
		}
		if (stack.m_41782_()) {
			String saved = stack.m_41783_().m_128461_("BeldeBexMiraculousCamoPref");
			if (!saved.isBlank()) {
				return saved;
			}
		}
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (itemId == null || !"nastyas_miracle_stones_mod".equals(itemId.m_135827_())) {
			return "";
		}
		return switch (itemId.m_135815_()) {
			case "blackearrings", "ladybug_miraculous_black" -> "black";
			case "white_earrings", "ladybug_miraculous_white" -> "white";
			case "orange_earings", "ladybug_miraculous_orange" -> "orange";
			case "red_earrings", "ladybug_miraculous_red" -> "red";
			case "yellow_errings", "ladybug_miraculous_yellow" -> "yellow";
			case "green_earrings", "ladybug_miraculous_green" -> "green";
			case "cyan_earrings", "ladybug_miraculous_cyan" -> "cyan";
			case "blue_earrings", "ladybug_miraculous_blue" -> "blue";
			case "purple_earrings", "ladybug_miraculous_purple" -> "purple";
			case "ladybug_miraculous_pink" -> "pink";
			case "ladybug_miraculous_l_blue" -> "l_blue";
			case "ladybug_miraculous_multi_colored" -> "multi_colored";
			case "ladybug_miraculous_felix" -> "felix";
			case "ladybug_miraculous_lime" -> "lime";
			case "ladybug_miraculous_dark_red" -> "dark_red";
			case "silver_ring" -> "white";
			case "black_ring", "cat_miraculous_black" -> "black";
			case "red_ring", "cat_miraculous_red" -> "red";
			case "orange_ring", "cat_miraculous_orange" -> "orange";
			case "yellow_ring", "cat_miraculous_yellow" -> "yellow";
			case "green_ring", "cat_miraculous_green" -> "green";
			case "balance_ring" -> "balance";
			case "blue_ring", "cat_miraculous_blue" -> "blue";
			case "purple_ring", "cat_miraculous_purple" -> "purple";
			case "cat_miraculous_white" -> "white";
			case "cat_miraculous_pink" -> "pink";
			case "cat_miraculous_magenta" -> "magenta";
			case "cat_miraculous_emo" -> "emo";
			case "cat_miraculous_gray" -> "gray";
			case "cat_miraculous_felix" -> "felix";
			case "cat_miraculous_lavander" -> "lavander";
			case "cat_miraculous_luka" -> "luka";
			case "butterfly_miraculous_gabriel" -> "gabriel";
			case "butterfly_miraculous_marinette" -> "marinete";
			case "butterfly_miraculous_white" -> "white";
			case "butterfly_miraculous_red" -> "red";
			case "butterfly_miraculous_felix" -> "felix";
			case "butterfly_miraculous_chloe" -> "chloe";
			case "butterfly_miraculous_green" -> "green";
			case "butterfly_miraculous_blue" -> "blue";
			case "butterfly_miraculous_alucard" -> "alucard";
			case "butterfly_miraculous_cyan" -> "cyan";
			case "butterfly_miraculous_lavander" -> "lavander";
			case "butterfly_miraculous_pink" -> "pink";
			case "fox_miraculous_orange" -> "orange";
			case "fox_miraculous_pink" -> "pink";
			case "fox_miraculous_white" -> "white";
			case "fox_miraculous_silver" -> "silver";
			case "fox_miraculous_yellow" -> "yellow";
			case "fox_miraculous_red" -> "red";
			case "fox_miraculous_green" -> "green";
			case "fox_miraculous_light_blue" -> "light_blue";
			case "fox_miraculous_blue" -> "blue";
			case "fox_miraculous_purple" -> "purple";
			case "fox_miraculous_lavander" -> "lavander";
			case "fox_miraculous_felix" -> "felix";
			case "fox_miraculous_black" -> "black";
			case "peacockbrooch" -> "gabriel";
			case "wolf_miraculous_white" -> "white";
			// The blue wolf item is the classic look, which itemForCamoPreference maps back to
			// wolf_miraculous_blue.
			case "wolf_miraculous_blue" -> "classic";
			case "wolf_miraculous_black" -> "black";
			case "wolf_miraculous_red" -> "red";
			case "miraculous_bee_camo", "turtle_miraculous_camo", "peacock_miraculous_camo", "toad_camo", "snake_miraculous_camo", "spider_miraculous_camo" -> "";
			default -> "";
		};
	}
    private static void applySnakeCamoPreference(
            NastyasMiracleStonesModModVariables.PlayerVariables variables,
            String storedCamoPreference
    ) {
        // A null or blank preference leaves every field unchanged rather than resetting it to 0.
        if (storedCamoPreference == null || storedCamoPreference.isBlank()) {
            return;
        }

        String normalized = normalizeCamoPreference(storedCamoPreference);
        // Named snake colours map to fixed numeric slots. Any other text is tried as a number, so
        // "3" and "red" both give 3.0. Text that is neither keeps the player's current value.
        double mappedValue = switch (normalized) {
            case "classic", "green" -> 0D;
            case "blue" -> 1D;
            case "black" -> 2D;
            case "red" -> 3D;
            case "orange" -> 4D;
            case "pink" -> 5D;
            case "light_blue", "l_blue" -> 6D;
            case "gray", "grey" -> 7D;
            case "chloe" -> 8D;
            case "gabriel", "gabe" -> 9D;
            case "felix" -> 10D;
            case "zoe" -> 11D;
            default -> parseSnakeCamoPreference(normalized, variables.snake_camo_pref);
        };

        // The snake preference is written to both the camo and the active fields, so the two stay
        // equal after every successful mapping.
        variables.snake_camo_pref = mappedValue;
        variables.snake_active_pref = mappedValue;
    }

    private static void applySpiderCamoPreference(
            NastyasMiracleStonesModModVariables.PlayerVariables variables,
            String storedCamoPreference
    ) {
        if (storedCamoPreference == null || storedCamoPreference.isBlank()) {
            return;
        }

        String normalized = normalizeCamoPreference(storedCamoPreference);
        // Spider maps only its own colour names. Anything else falls back to numeric parsing, with
        // the current spider_camo as the fallback.
        double mappedValue = switch (normalized) {
            case "classic", "blue" -> 0D;
            case "gold", "yellow" -> 1D;
            case "purple" -> 2D;
            default -> parseSnakeCamoPreference(normalized, variables.spider_camo);
        };

        variables.spider_camo = mappedValue;
    }

    /**
     * The spider mapping reuses this parser too. Input that is not numeric returns the fallback
     * unchanged instead of throwing.
     */
    private static double parseSnakeCamoPreference(String normalized, double fallback) {
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static void applyEquippedMiraculousVariables(
            ItemStack stack,
            ResourceLocation kwamiType,
            ServerPlayer player,
            NastyasMiracleStonesModModVariables.PlayerVariables variables
    ) {
        // The camo preference is copied onto a variable only when it is non-blank, so a stack
        // without one keeps the player's earlier choice.
        String camoPreference = camoPreferenceForStack(stack);
        switch (kwamiType.m_135815_()) {
            case "tikki" -> {
                variables.ladybug_miraculous_equiped = true;
                if (!camoPreference.isBlank()) variables.ladybug_camo_pref = camoPreference;
            }
            case "plagg" -> {
                variables.cat_mirac_equiped = true;
                if (!camoPreference.isBlank()) variables.cat_camo_pref = camoPreference;
            }
            case "nooroo" -> {
                variables.butterfly_miraculous_equiped = true;
                if (!camoPreference.isBlank()) variables.butterfly_camo_pref = camoPreference;
            }
            case "trixx" -> {
                variables.fox_equiped = true;
                if (!camoPreference.isBlank()) variables.fox_camo_pref = camoPreference;
            }
            case "pollen" -> {
                variables.bee_equiped = true;
                if (!camoPreference.isBlank()) variables.bee_camo_pref = camoPreference;
            }
            case "wayzz" -> {
                variables.turtle_equiped = true;
                if (!camoPreference.isBlank()) variables.turtle_camo_pref = camoPreference;
            }
            case "duusu" -> {
                variables.peacock_equiped = true;
                if (!camoPreference.isBlank()) variables.peacock_camo_pref = camoPreference;
            }
            // This kwami sets no equipped flag here, only its camo preference.
            case "luuna" -> {
                if (!camoPreference.isBlank()) {
                    variables.wolf_camo_pref = camoPreference;
                }
            }
            // This kwami copies no camo preference, only the equipped flag.
            case "mei_shi" -> variables.meishi_camo_equiped = true;
            case "croaak" -> {
                variables.toad_mirac_equiped = true;
                if (!camoPreference.isBlank()) variables.toad_camo_pref = camoPreference;
            }
            case "sass" -> {
                variables.snake_camo_equiped = true;
                applySnakeCamoPreference(variables, camoPreference);
            }
            // This kwami sets no equipped flag here; only its numeric camo is updated.
            case "wexx" -> applySpiderCamoPreference(variables, camoPreference);
            default -> {
            }
        }

        // The main miraculous is overwritten only by a non-blank name. The variables are synced to
        // the client last, after every field has been changed.
        String mainMiraculous = mainMiraculousName(kwamiType);
        if (!mainMiraculous.isBlank()) {
            variables.main_miraculous = mainMiraculous;
        }
        variables.syncPlayerVariables(player);
    }

    private static void resetEquippedMiraculousVariables(
            ResourceLocation kwamiType,
            ServerPlayer player,
            NastyasMiracleStonesModModVariables.PlayerVariables variables
    ) {
        // Some kwamis also clear their active-state flag alongside the equipped flag. Camo
        // preferences are kept on purpose so that the next equip restores them.
        switch (kwamiType.m_135815_()) {
            case "tikki" -> variables.ladybug_miraculous_equiped = false;
            case "plagg" -> variables.cat_mirac_equiped = false;
            case "nooroo" -> variables.butterfly_miraculous_equiped = false;
            case "trixx" -> variables.fox_equiped = false;
            case "pollen" -> {
                variables.bee_equiped = false;
                variables.bee_miraculous_active_equiped = false;
            }
            case "wayzz" -> {
                variables.turtle_equiped = false;
                variables.turtle_miraculous_active_equiped = false;
            }
            case "duusu" -> {
                variables.peacock_equiped = false;
                variables.peacock_active_equiped = false;
            }
            case "mei_shi" -> {
                variables.meishi_camo_equiped = false;
                variables.meishi_act = false;
            }
            case "croaak" -> variables.toad_mirac_equiped = false;
            case "sass" -> {
                variables.snake_camo_equiped = false;
                variables.snake_damage_equiped = false;
            }
            case "wexx" -> {
            }
            default -> {
            }
        }

        // The main miraculous is cleared only if it still names this kwami, so a different main
        // miraculous set in the meantime is kept.
        if (mainMiraculousMatches(variables.main_miraculous, kwamiType)) {
            variables.main_miraculous = "";
        }
        variables.syncPlayerVariables(player);
    }

    private static void applyBondSnapshot(
            LivingEntity living,
            KwamiMapping mapping,
            int bondPercent,
            CompoundTag persistentData,
            ServerPlayer player,
            KwamiBond bondRegistry
    ) {
        // Without a living entity, the kwami type's path stands in as the name and the entity id
        // is passed as null.
        String kwamiName = living == null ? mapping.kwamiType().m_135815_() : living.m_5446_().getString();
        int existingBond = bondRegistry.getBondPercent(mapping.kwamiType());
        // A strictly higher snapshot overwrites the bond. An equal or lower one only relinks the
        // live entity's id and name, and it does nothing when there is no entity.
        if (existingBond < bondPercent) {
            bondRegistry.setBond(mapping.kwamiType(), living == null ? null : living.m_20148_(), kwamiName, bondPercent);
        } else if (living != null) {
            bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), living.m_20148_(), kwamiName);
        }

        // The stored bond never decreases: the higher of the registry value and the snapshot wins,
        // and snapshot settings are applied only at 50 percent or more. For example, a registry
        // value of 60 and a snapshot of 40 give 60, so the settings still apply.
        int finalBond = Math.max(existingBond, bondPercent);
        if (finalBond >= 50) {
            // No-clip defaults to enabled when the snapshot did not store it
            boolean noClip = !persistentData.m_128441_("BeldeBexBondSnapshotNoClip") || persistentData.m_128471_("BeldeBexBondSnapshotNoClip");
            // Follow has no such default; a missing follow key reads as false.
            bondRegistry.updateSettings(mapping.kwamiType(), noClip, persistentData.m_128471_("BeldeBexBondSnapshotFollow"));
        }
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static void relinkHungryKwamiBond(KwamiMapping mapping, LivingEntity kwami, ServerPlayer player, KwamiBond bondRegistry) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static void relinkRealmRestoredKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer player,
            KwamiBond bondRegistry
    ) {
        // Without an existing bond, a restored kwami is neither relinked nor claimed.
        if (!bondRegistry.hasBond(mapping.kwamiType())) return;
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        claimBondOwnership(player, mapping.kwamiType(), kwami);
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static Boolean isBoxEmergenceEnabled(KwamiMapping mapping, KwamiBond bondRegistry) {
        return bondRegistry.isBoxEmergenceEnabled(mapping.kwamiType());
    }

    private static void relinkDeliveredKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer player,
            Optional<?> boxBoundOwner,
            KwamiBond bondRegistry
    ) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bondRegistry);
        // Ownership is claimed only when the box has no bound owner. No-clip follows the stored
        // bond setting, and both steps are skipped if no bond exists.
        bondRegistry.getBond(mapping.kwamiType()).ifPresent(bond -> {
            if (boxBoundOwner.isEmpty()) {
                claimBondOwnership(player, mapping.kwamiType(), kwami);
            }
            kwami.f_19794_ = bond.noClipEnabled();
        });
    }

    private static void relinkCompanionKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer player,
            KwamiBond bondRegistry
    ) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static void sendHungryTransformWarning(ServerPlayer player, NastyasMiracleStonesModModVariables.PlayerVariables variables) {
        ResourceLocation hungryKwamiType = activeHungryKwamiForTransform(variables);
        // Nothing is sent when no active kwami is hungry. A kwami type without a mapping is shown
        // under the generic name "Kwami".
        if (hungryKwamiType == null) {
            return;
        }

        KwamiMapping mapping = getMappingForKwami(hungryKwamiType);
        String miraculousName = mapping == null ? "Kwami" : kwamiDisplayName(mapping);
        player.m_213846_(Component.m_237113_(miraculousName + ": ")
                .m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_("I'm hungry.").m_130940_(ChatFormatting.RED)));
    }

    private static void relinkMatchedKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer player,
            KwamiBond bondRegistry
    ) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static void relinkSpawnedKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer ownerPlayer,
            KwamiBond bondRegistry
    ) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        // The spawned entity takes its no-clip state from the bond, if there is one.
        bondRegistry.getBond(mapping.kwamiType()).ifPresent(bond -> kwami.f_19794_ = bond.noClipEnabled());
        KwamiBondNetwork.syncTo(ownerPlayer, bondRegistry);
    }

    private static void recallBondedKwamisAfterDeath(
            ServerPlayer original,
            ServerPlayer respawned,
            ServerLevel level,
            KwamiBond bondRegistry
    ) {
        for (KwamiBond.Entry bond : bondRegistry.getBonds()) {
            KwamiMapping mapping = getMappingForKwami(bond.kwamiType());
            // Bonds whose kwami type has no mapping, or that the player may not keep after death,
            // are skipped. A kwami that cannot be found is skipped silently.
            if (mapping == null || !playerCanKeepKwamiAfterDeath(original, respawned, mapping)) {
                continue;
            }

            LivingEntity kwami = findDeathRecoveryKwami(level, original, mapping, bond.entityId());
            if (kwami != null) {
                startDeathRecoveryRecall(level, respawned, kwami, mapping);
            }
        }
    }

    private static void flipBoxEmergence(KwamiMapping mapping, ServerPlayer player, KwamiBond bondRegistry) {
        // This toggles the stored flag, syncs it to the client, and then tells the player the new
        // state.
        boolean enabled = !bondRegistry.isBoxEmergenceEnabled(mapping.kwamiType());
        bondRegistry.setBoxEmergenceEnabled(mapping.kwamiType(), enabled);
        KwamiBondNetwork.syncTo(player, bondRegistry);
        player.m_213846_(Component.m_237110_(
                enabled
                        ? "message.kwami_plus.box_call.emergence_enabled"
                        : "message.kwami_plus.box_call.emergence_disabled",
                kwamiDisplayComponent(mapping)
        ));
    }

    private record KwamiMapping(
            Supplier<? extends Item> item,
            Supplier<? extends EntityType<?>> entityType,
            ResourceLocation kwamiType,
            boolean boxCompatible,
            List<TagKey<Item>> favoriteFoodTags,
            List<Supplier<? extends Item>> favoriteFoods
    ) {
        private KwamiMapping(
                Supplier<? extends Item> item,
                Supplier<? extends EntityType<?>> entityType,
                ResourceLocation kwamiType,
                boolean boxCompatible,
                List<Supplier<? extends Item>> favoriteFoods
        ) {
            // Kwamis built without food tags get an immutable empty tag list.
            this(item, entityType, kwamiType, boxCompatible, List.of(), favoriteFoods);
        }

        private boolean matchesActive(ItemStack stack) {
            return stack.m_150930_(item.get());
        }

        private ItemStack activeBoxStack(ItemStack stack) {
            ItemStack activeStack = new ItemStack(item.get());
            // The source tag is copied so that the new stack never shares NBT with the original. A
            // tag is attached only when it ends up non-empty, and the count is forced to 1.
            CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_6426_() : new CompoundTag();
            MiracleBoxKwamiEvents.rememberSourceMiraculous(tag, stack);
            MiracleBoxKwamiEvents.ensureMiraculousIdentity(tag);
            if (!tag.m_128431_().isEmpty()) {
                activeStack.m_41751_(tag);
            }
            activeStack.m_41764_(1);
            return activeStack;
        }

        private ItemStack curioStack(ItemStack stack, ServerPlayer player) {
            ItemStack curioStack = new ItemStack(curioItem(stack, player));
            CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_6426_() : new CompoundTag();
            // The source is recorded against the newly built curio stack, unlike in
            // activeBoxStack, which passes the incoming stack.
            MiracleBoxKwamiEvents.rememberSourceMiraculous(tag, curioStack);
            MiracleBoxKwamiEvents.ensureMiraculousIdentity(tag);
            if (!tag.m_128431_().isEmpty()) {
                curioStack.m_41751_(tag);
            }
            curioStack.m_41764_(1);
            return curioStack;
        }

        /**
         * The curio item is chosen in this order: a source miraculous remembered on the stack,
         * then the stack's own camo preference, then the player's current preference, then the
         * default item for the kwami type.
         */
        private Item curioItem(ItemStack stack, ServerPlayer player) {
            Item sourceMiraculous = MiracleBoxKwamiEvents.sourceMiraculousItem(stack, this);
            if (sourceMiraculous != null) return sourceMiraculous;

            CompoundTag stackTag = stack.m_41782_() ? stack.m_41783_() : null;
            String camoPreference = stackTag == null ? "" : stackTag.m_128461_("BeldeBexMiraculousCamoPref");
            if (camoPreference.isBlank()) {
                camoPreference = currentCamoPreference(player, kwamiType.m_135815_());
            }

            Item preferredItem = itemForCamoPreference(kwamiType.m_135815_(), camoPreference);
            if (preferredItem != null) return preferredItem;

            return defaultCurioItem();
        }

        private Item defaultCurioItem() {
            return switch (kwamiType.m_135815_()) {
                case "tikki" -> NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get();
                case "plagg" -> NastyasMiracleStonesModModItems.BLACK_RING.get();
                case "nooroo" -> NastyasMiracleStonesModModItems.BUTTERFLY_MIRACULOUS_MARINETTE.get();
                case "duusu" -> NastyasMiracleStonesModModItems.PEACOCK_MIRACULOUS_CAMO.get();
                case "trixx" -> NastyasMiracleStonesModModItems.FOX_MIRACULOUS_ORANGE.get();
                case "pollen" -> NastyasMiracleStonesModModItems.MIRACULOUS_BEE_CAMO.get();
                case "wayzz" -> NastyasMiracleStonesModModItems.TURTLE_MIRACULOUS_CAMO.get();
                case "luuna" -> NastyasMiracleStonesModModItems.WOLF_MIRACULOUS_BLUE.get();
                case "mei_shi" -> NastyasMiracleStonesModModItems.SPIRIT_MIRACULOUS_CAMO.get();
                case "croaak" -> NastyasMiracleStonesModModItems.TOAD_CAMO.get();
                case "sass" -> NastyasMiracleStonesModModItems.SNAKE_BRACELET.get();
                case "wexx" -> NastyasMiracleStonesModModItems.SPIDER_MIRACULOUS_CAMO.get();
                default -> item.get();
            };
        }

        /**
         * This returns -1 for kwami types that have no classic box slot. Slot 9 is not assigned
         * here.
         */
        private int classicBoxSlot() {
            return switch (kwamiType.m_135815_()) {
                case "tikki" -> 0;
                case "plagg" -> 1;
                case "nooroo" -> 2;
                case "trixx" -> 3;
                case "pollen" -> 4;
                case "wayzz" -> 5;
                case "duusu" -> 6;
                case "sass" -> 7;
                case "luuna" -> 8;
                case "wexx" -> 10;
                case "croaak" -> 11;
                default -> -1;
            };
        }

        private boolean matches(ItemStack stack) {
            if (matchesActive(stack)) {
                return true;
            }

            // Apart from an exact active-item match, only items from the Nastya's Miracle Stones
            // mod namespace are accepted. They are matched by registry path prefix, suffix or
            // exact name per kwami type.
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId == null || !"nastyas_miracle_stones_mod".equals(itemId.m_135827_())) {
                return false;
            }

            String path = itemId.m_135815_();
            return switch (kwamiType.m_135815_()) {
                // The exact names are matched as written, including "orange_earings" and
                // "yellow_errings".
                case "tikki" -> path.startsWith("ladybug_miraculous_")
                        || path.equals("blackearrings")
                        || path.equals("white_earrings")
                        || path.equals("orange_earings")
                        || path.equals("red_earrings")
                        || path.equals("yellow_errings")
                        || path.equals("green_earrings")
                        || path.equals("cyan_earrings")
                        || path.equals("blue_earrings")
                        || path.equals("purple_earrings");
                case "plagg" -> path.startsWith("cat_miraculous_")
                        || path.equals("silver_ring")
                        || path.equals("black_ring")
                        || path.equals("red_ring")
                        || path.equals("orange_ring")
                        || path.equals("yellow_ring")
                        || path.equals("green_ring")
                        || path.equals("balance_ring")
                        || path.equals("blue_ring")
                        || path.equals("purple_ring");
                case "nooroo" -> path.equals("active_butterfly_miraculous")
                        || path.startsWith("butterfly_miraculous_");
                case "duusu" -> path.equals("active_peacock_miraculous")
                        || path.equals("peacock_miraculous_camo")
                        || path.equals("peacockbrooch");
                case "trixx" -> path.equals("active_fox_miraculous")
                        || path.startsWith("fox_miraculous_")
                        || path.endsWith("_fox_pendant");
                case "pollen" -> path.equals("active_bee_miraculous")
                        || path.equals("miraculous_bee_camo");
                case "wayzz" -> path.equals("active_turtle_miraculous")
                        || path.equals("turtle_miraculous_camo");
                case "luuna" -> path.startsWith("wolf_miraculous_");
                case "mei_shi" -> path.equals("spirit_miraculous")
                        || path.equals("spirit_miraculous_camo");
                case "croaak" -> path.equals("active_toad_miraculous")
                        || path.equals("toad_camo");
                case "sass" -> path.equals("active_snake_miraculous")
                        || path.equals("snake_bracelet")
                        || path.equals("snake_miraculous_camo");
                case "wexx" -> path.equals("active_spider_miraculous")
                        || path.equals("spider_miraculous_camo");
                default -> false;
            };
        }
    }

}
