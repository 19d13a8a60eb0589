/*
 * Runs timed "haywire" episodes in which a player's kwami type drives random world effects for a
 * fixed number of server ticks. start records a HaywireInstance in ACTIVE_HAYWIRE under the player
 * UUID and the normalized kwami type. The end-of-tick server handler then advances each instance:
 * it relabels the nearest matching kwami with a countdown, forces detransformation, runs the
 * pollen and plagg chases, and fires a type-specific pulse around online players whenever
 * nextActionTick comes due. Effects that must be undone later are kept in static maps, each swept
 * on every server tick. stopAll releases everything that is still tracked when the server stops.
 */
package com.beldebex.haywire;

import com.beldebex.bond.KwamiBond;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlocks;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModMobEffects;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModParticleTypes;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.mcreator.nastyasmiraclestonesmod.procedures.DetransfromationPriNazhatiiKlavishiProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiHaywireEvents {
	/**
	 * Length of one episode, added to the start tick to form expireTick. formatTimer turns 3600
	 * remaining ticks into 3600 / 20 = 180 seconds, shown as "3:00".
	 */
	private static final int HAYWIRE_DURATION_TICKS = 3600;
	/**
	 * Pulse spacing for every type except plagg: nextActionTick returns now + 32 + m_188503_(42).
	 * A draw of 10 puts the next pulse 42 ticks away.
	 */
	private static final int MIN_ACTION_DELAY = 32;
	private static final int ACTION_DELAY_SPREAD = 42;
	/**
	 * Half-size of the box that randomLivingTargets grows around a pulse center. Wayzz protection
	 * and the Duusu status effects pick their targets from this box.
	 */
	private static final double EFFECT_RADIUS = 18.0D;
	/**
	 * randomDispersedNearby places effects at a horizontal distance of 10 + d × 38 from the
	 * center, where d is its m_188500_ draw. A draw of 0.5 gives 29 blocks.
	 */
	private static final double EFFECT_MIN_DISTANCE = 10.0D;
	private static final double EFFECT_MAX_DISTANCE = 48.0D;
	/**
	 * Extents of the box searched for pollen and plagg targets. The same 96 is also the search
	 * radius for the kwami that pursues a target.
	 */
	private static final double POLLEN_EFFECT_HORIZONTAL_RADIUS = 96.0D;
	private static final double POLLEN_EFFECT_VERTICAL_RADIUS = 56.0D;
	/**
	 * Pollen chase scheduling: an attempt falls due at now + 80 + m_188503_(101). It proceeds only
	 * when an m_188501_ draw is below 0.72. A started chase is dropped after 200 ticks, and the
	 * kwami's step is capped at 0.42 per tick.
	 */
	private static final int POLLEN_DIRECT_ACTION_MIN_DELAY = 80;
	private static final int POLLEN_DIRECT_ACTION_DELAY_SPREAD = 100;
	private static final int POLLEN_DIRECT_ACTION_TIMEOUT = 200;
	private static final float POLLEN_DIRECT_ACTION_CHANCE = 0.72F;
	private static final double POLLEN_DIRECT_ACTION_SPEED = 0.42D;
	/**
	 * Plagg pulse spacing used by nextActionTick: now + 22 + m_188503_(45). It replaces the 32/42
	 * pair for plagg only.
	 */
	private static final int PLAGG_ACTION_MIN_DELAY = 22;
	private static final int PLAGG_ACTION_DELAY_SPREAD = 44;
	/**
	 * Plagg chase scheduling mirrors pollen, with longer gaps (240 + m_188503_(321)), a 0.32
	 * chance, the same 200-tick timeout and a 0.46 speed cap.
	 */
	private static final int PLAGG_DIRECT_ACTION_MIN_DELAY = 240;
	private static final int PLAGG_DIRECT_ACTION_DELAY_SPREAD = 320;
	private static final int PLAGG_DIRECT_ACTION_TIMEOUT = 200;
	private static final float PLAGG_DIRECT_ACTION_CHANCE = 0.32F;
	private static final double PLAGG_DIRECT_ACTION_SPEED = 0.46D;
	/**
	 * Ticks removed from expireTick by consumeDirectAttackTime after each direct hit or owner
	 * shelter. A landed chase therefore shortens the episode.
	 */
	private static final int DIRECT_ATTACK_TIME_COST_TICKS = 200;
	/**
	 * showVenomVisual emits one venom particle burst per entity only when (f_19797_ + m_19879_())
	 * mod 24 is 0. Different ids spread the bursts over different ticks.
	 */
	private static final int POLLEN_VENOM_VISUAL_INTERVAL_TICKS = 24;
	/**
	 * Horizontal and vertical half-extents of the box scanned for blocks in BlockTags.f_13038_.
	 * Callers enlarge the horizontal radius by the size of their own effect.
	 */
	private static final int BED_SAFE_RADIUS = 20;
	private static final int BED_SAFE_VERTICAL_RADIUS = 8;
	/**
	 * Radius of the sphere checked for miracle box blocks before terrain is carved or changed. The
	 * vertical scan is limited to ±6.
	 */
	private static final int MIRACLE_BOX_SAFE_RADIUS = 8;
	private static final int MIRACLE_BOX_SAFE_VERTICAL_RADIUS = 6;
	/**
	 * Cap on tracked Tikki terrain patches. Once 24 are pending restore, createTikkiTerrainPatch
	 * builds a crystal shape instead.
	 */
	private static final int MAX_TEMP_TERRAIN_PATCHES = 24;
	/**
	 * Cap on entities carrying a shelter effect within 66 blocks of a Wayzz pulse.
	 * countActiveWayzzShelters counts up to this and createWayzzProtection subtracts the count
	 * from it.
	 */
	private static final int MAX_ACTIVE_WAYZZ_ENTITY_SHELTERS = 6;
	/**
	 * Wayzz entity shelters last 80 + m_188503_(221) ticks, never more than the episode's
	 * remaining ticks and never less than 20. They are re-applied every 3 ticks.
	 */
	private static final int WAYZZ_ENTITY_SHELTER_MIN_LIFETIME_TICKS = 80;
	private static final int WAYZZ_ENTITY_SHELTER_EXTRA_LIFETIME_TICKS = 220;
	private static final int WAYZZ_ENTITY_SHELTER_REFRESH_TICKS = 3;
	/**
	 * Applied both as an entity tag through m_20049_ and as a persistent-data boolean.
	 * discardTemporaryVisual only discards entities whose m_19880_ set contains it, and plagg
	 * targeting skips them.
	 */
	private static final String TEMP_VISUAL_TAG = "BeldeBexHaywireVisual";
	/**
	 * Persistent-data keys on a kwami that carries a countdown name. They record which owner and
	 * type applied it and the original name and visibility, so restoreKwamiTimerName can put them
	 * back.
	 */
	private static final String TIMER_NAME_ACTIVE_KEY = "BeldeBexHaywireTimerName";
	private static final String TIMER_NAME_TYPE_KEY = "BeldeBexHaywireTimerType";
	private static final String TIMER_NAME_OWNER_KEY = "BeldeBexHaywireTimerOwner";
	private static final String TIMER_NAME_HAD_ORIGINAL_KEY = "BeldeBexHaywireHadOriginalName";
	private static final String TIMER_NAME_ORIGINAL_KEY = "BeldeBexHaywireOriginalName";
	private static final String TIMER_NAME_VISIBLE_KEY = "BeldeBexHaywireOriginalVisible";
	/**
	 * Item tag keys written by temporaryTikkiStack. expirePickedUpTikkiCreations compares the
	 * stored tick with the current game time to delete picked-up copies.
	 */
	private static final String TIKKI_CREATION_TAG = "BeldeBexTikkiCreation";
	private static final String TIKKI_CREATION_EXPIRE_TICK_KEY = "BeldeBexTikkiCreationExpireTick";
	/**
	 * Persistent-data keys on each Duusu emotion entity. They carry its expiry and owner, so
	 * expiry and owner protection work from the entity alone.
	 */
	private static final String DUUSU_EMOTION_TAG = "BeldeBexDuusuHaywireEmotion";
	private static final String DUUSU_EMOTION_EXPIRE_TICK_KEY = "BeldeBexDuusuEmotionExpireTick";
	private static final String DUUSU_EMOTION_OWNER_KEY = "BeldeBexDuusuEmotionOwner";
	private static final String WAYZZ_DOME_PHASE_TAG = "BeldeBexWayzzDomePhase";
	/**
	 * Red dust used by every Tikki creation, vanish and terrain effect.
	 */
	private static final ParticleOptions TIKKI_PARTICLES = new DustParticleOptions(new Vector3f(1.0F, 0.08F, 0.08F), 1.0F);

	/**
	 * One entry per (player UUID, normalized kwami type). start refuses a key that is already
	 * present, so a running episode cannot be restarted or extended.
	 */
	private static final Map<HaywireKey, HaywireInstance> ACTIVE_HAYWIRE = new ConcurrentHashMap<>();
	/**
	 * Temporary entities (floating blocks, items, creatures, illusions) keyed by entity UUID. The
	 * record holds their dimension, their expiry and the particles to play when they go.
	 */
	private static final Map<UUID, TemporaryVisual> TEMP_VISUALS = new ConcurrentHashMap<>();
	/**
	 * Pending Tikki terrain patches under random UUIDs, each holding the original states of the
	 * blocks it changed.
	 */
	private static final Map<UUID, TemporaryTerrainPatch> TEMP_TERRAIN_PATCHES = new ConcurrentHashMap<>();
	/**
	 * Blocks replaced by a Wayzz shelter, keyed by dimension and position. The stored restoreState
	 * is kept from the first replacement when the same position is covered again.
	 */
	private static final Map<ShelterBlockKey, TrackedShelterBlock> TRACKED_SHELTER_BLOCKS = new ConcurrentHashMap<>();
	/**
	 * Entities held by Pollen venom. tickVenomFreezes re-applies short effects to them every tick
	 * until their expireTick.
	 */
	private static final Map<UUID, VenomFreeze> ACTIVE_VENOM_FREEZES = new ConcurrentHashMap<>();
	/**
	 * Living entities given a Wayzz shelter effect by haywire, refreshed on a 3-tick cadence until
	 * expiry or release.
	 */
	private static final Map<UUID, WayzzEntityShelter> ACTIVE_WAYZZ_ENTITY_SHELTERS = new ConcurrentHashMap<>();
	/**
	 * Duusu emotion entities by UUID with their owner and expiry. Entities missing from this map
	 * still expire through their persistent data.
	 */
	private static final Map<UUID, DuusuEmotionSpawn> ACTIVE_DUUSU_EMOTIONS = new ConcurrentHashMap<>();

	private KwamiHaywireEvents() {
	}

	/**
	 * Starts an episode in the "default" mode, which normalizeMode keeps for non-Wayzz types and
	 * turns into "protection" for Wayzz.
	 */
	public static void start(ServerPlayer player, ResourceLocation rawKwamiType) {
		start(player, rawKwamiType, "default");
	}

	/**
	 * Starts an episode only after a series of guards, each returning silently except the hungry
	 * check, which tells the player why. Nothing is registered or announced when a guard fails.
	 */
	public static void start(ServerPlayer player, ResourceLocation rawKwamiType, String mode) {
		// Players that pass m_5833_() or are already transformed cannot start an episode.
		if (player.m_5833_() || isTransformed(player)) {
			return;
		}

		// Normalizing first makes this key match the ones built by isActiveFor and
		// clearStaleHaywireTimerName.
		ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(rawKwamiType);
		// isSupported admits only plagg, trixx, pollen, wayzz and duusu, and the player must hold
		// the matching miraculous.
		if (!isSupported(kwamiType) || !MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, kwamiType)) {
			return;
		}

		// A hungry kwami refuses. Each ended or stopped episode makes the kwami hungry through
		// makeKwamiHungry, so this gate spaces episodes apart.
		if (MiracleBoxKwamiEvents.isKwamiHungry(player, kwamiType)) {
			player.m_213846_(Component.m_237110_("message.kwami_plus.haywire.hungry", displayName(kwamiType)));
			return;
		}

		long gameTime = player.m_284548_().m_46467_();
		HaywireKey key = new HaywireKey(player.m_20148_(), kwamiType);
		// A second start for the same player and type is ignored, so expireTick is never reset.
		if (ACTIVE_HAYWIRE.containsKey(key)) {
			return;
		}

		// The instance staggers its first actions: pulse at +10, pollen ambient at +20, and the
		// first chase attempts at +80 (pollen) and +240 (plagg).
		HaywireInstance instance = new HaywireInstance(player.m_20148_(), kwamiType, gameTime + HAYWIRE_DURATION_TICKS, gameTime, mode);
		ACTIVE_HAYWIRE.put(key, instance);
		if ("wayzz".equals(kwamiType.m_135815_()) && "dome".equals(instance.mode)) {
			createWayzzDome(player, instance.expireTick);
		}
		// The server-wide announcement is sent only when m_20194_() returns a server. The episode
		// is registered either way.
		if (player.m_20194_() != null) {
			player.m_20194_().m_6846_().m_240416_(
					Component.m_237110_("message.kwami_plus.haywire.global", player.m_5446_(), displayName(kwamiType), powerName(kwamiType)),
					false
			);
		}
	}

	/**
	 * Ends every episode and releases all tracked effects. It returns the total size of all seven
	 * maps read before any cleanup: one episode plus three temporary visuals returns 4.
	 */
	public static int stopAll(MinecraftServer server) {
		int stopped = ACTIVE_HAYWIRE.size() + TEMP_VISUALS.size() + TEMP_TERRAIN_PATCHES.size() + TRACKED_SHELTER_BLOCKS.size() + ACTIVE_VENOM_FREEZES.size()
				+ ACTIVE_WAYZZ_ENTITY_SHELTERS.size() + ACTIVE_DUUSU_EMOTIONS.size();
		// Per-instance cleanup runs before ACTIVE_HAYWIRE.clear(), because the timer-name and
		// chase clearers read the instance's fields.
		for (HaywireInstance instance : ACTIVE_HAYWIRE.values()) {
			ServerPlayer player = server.m_6846_().m_11259_(instance.playerId);
			clearKwamiTimerName(server, instance);
			if (player != null) {
				// A pollen owner still online has venom stripped, and the other three effects too
				// if a freeze was tracked, before the kwami goes hungry.
				if ("pollen".equals(instance.kwamiType.m_135815_())) {
					protectBeeHolderFromVenom(player);
				}
				// Stopping counts as an ending: the kwami is made hungry exactly as on natural
				// expiry. Owners who are offline are skipped.
				MiracleBoxKwamiEvents.makeKwamiHungry(player, instance.kwamiType);
			}
			clearPollenPursuit(server, instance);
			clearPlaggPursuit(server, instance);
		}
		ACTIVE_HAYWIRE.clear();
		discardTemporaryVisuals(server);
		restoreTemporaryTerrainPatches(server);
		restoreTrackedShelterBlocks(server);
		releaseAllVenomFreezes(server);
		releaseAllWayzzEntityShelters(server);
		releaseAllWayzzDomePhasing(server);
		releaseAllDuusuEmotions(server);
		return stopped;
	}

	/**
	 * Server shutdown runs the same full release, so no shelter blocks, terrain patches or
	 * temporary entities are left waiting on a tick that will not come.
	 */
	@SubscribeEvent
	public static void stopHaywireWhenServerStops(ServerStoppingEvent event) {
		stopAll(event.getServer());
	}

	/**
	 * Returns false for null arguments instead of throwing. Otherwise it uses the same normalized
	 * key that start stores.
	 */
	public static boolean isActiveFor(ServerPlayer player, ResourceLocation rawKwamiType) {
		if (player == null || rawKwamiType == null) {
			return false;
		}

		ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(rawKwamiType);
		return ACTIVE_HAYWIRE.containsKey(new HaywireKey(player.m_20148_(), kwamiType));
	}

	/**
	 * Runs once per server tick in the END phase. The global sweeps run first, then each episode
	 * is advanced.
	 */
	@SubscribeEvent
	public static void tickHaywire(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		// A single tick value is read from m_129783_() and passed to every sweep and episode this
		// tick.
		long now = event.getServer().m_129783_().m_46467_();
		removeExpiredVisuals(event, now);
		removeTouchedTrixxIllusions(event.getServer());
		restoreExpiredTerrainPatches(event, now);
		restoreExpiredShelterBlocks(event.getServer(), now);
		tickVenomFreezes(event.getServer(), now);
		tickWayzzEntityShelters(event.getServer(), now);
		tickDuusuEmotions(event.getServer(), now);
		// An explicit iterator lets finished episodes be removed while the loop is running.
		Iterator<HaywireInstance> iterator = ACTIVE_HAYWIRE.values().iterator();
		while (iterator.hasNext()) {
			HaywireInstance instance = iterator.next();
			ServerPlayer player = event.getServer().m_6846_().m_11259_(instance.playerId);
			// When the owner cannot be found or fails m_213877_()/m_5833_(), the episode is
			// dropped without making the kwami hungry. Only expiry and stopAll apply hunger.
			if (player == null || player.m_213877_() || player.m_5833_()) {
				clearKwamiTimerName(event.getServer(), instance);
				clearPollenPursuit(event.getServer(), instance);
				clearPlaggPursuit(event.getServer(), instance);
				if ("duusu".equals(instance.kwamiType.m_135815_())) {
					releaseDuusuEmotionsFor(event.getServer(), instance.playerId);
				}
				iterator.remove();
				continue;
			}

			// On expiry the Wayzz phase flag and due shelter blocks are cleared, the timer name
			// and chases are cleared, Duusu emotions are finished, and the Pollen owner is
			// cleansed. Then the kwami turns hungry and the entry is removed.
			if (now >= instance.expireTick) {
				if ("wayzz".equals(instance.kwamiType.m_135815_())) {
					clearWayzzDomePhase(player);
					restoreExpiredShelterBlocks(event.getServer(), now);
				}
				clearKwamiTimerName(event.getServer(), instance);
				clearPollenPursuit(event.getServer(), instance);
				clearPlaggPursuit(event.getServer(), instance);
				if ("duusu".equals(instance.kwamiType.m_135815_())) {
					releaseDuusuEmotionsFor(event.getServer(), instance.playerId);
				}
				if ("pollen".equals(instance.kwamiType.m_135815_())) {
					protectBeeHolderFromVenom(player);
				}
				MiracleBoxKwamiEvents.makeKwamiHungry(player, instance.kwamiType);
				iterator.remove();
				continue;
			}

			// The countdown name is refreshed every tick, so the display follows expireTick as
			// direct attacks shorten it.
			updateKwamiTimerName(player.m_284548_(), player, instance, now);
			// Transformation is blocked in every mode, including "native". "native" skips
			// everything after this point, leaving only the countdown and the block.
			enforceHaywireTransformationRestriction(player, instance, now);
			if ("native".equals(instance.mode)) {
				continue;
			}

			// Pollen owner protection, ambient paralysis and both chases run every tick,
			// independent of the pulse gate below.
			if ("pollen".equals(instance.kwamiType.m_135815_())) {
				protectPollenHaywireHolders(event.getServer(), player);
				tickPollenAmbientParalysis(player, instance, now);
				tickPollenPursuit(event.getServer(), player, instance, now);
			} else if ("plagg".equals(instance.kwamiType.m_135815_())) {
				tickPlaggPursuit(event.getServer(), player, instance, now);
			}
			ServerLevel level = player.m_284548_();
			// Pulses fire only when nextActionTick is reached. The next due tick is rolled right
			// after the pulse.
			if (now < instance.nextActionTick) {
				continue;
			}

			triggerHaywirePulseForPlayers(player, instance, now);
			instance.nextActionTick = nextActionTick(instance, now, level.f_46441_);
		}
	}

	/**
	 * While the dome conditions hold, the player moves with f_19794_ set and f_19789_ zeroed. Once
	 * they stop holding, the stored WAYZZ_DOME_PHASE_TAG tells clearWayzzDomePhase there is
	 * something to undo.
	 */
	@SubscribeEvent
	public static void tickWayzzDomePassage(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		boolean canPhase = hasActiveWayzzDome(player) && player.m_6144_() && isNearShellterBlock(player.m_284548_(), player.m_20191_().m_82400_(0.55D));
		if (canPhase) {
			player.f_19794_ = true;
			player.f_19789_ = 0.0F;
			player.getPersistentData().m_128379_(WAYZZ_DOME_PHASE_TAG, true);
		} else if (player.getPersistentData().m_128471_(WAYZZ_DOME_PHASE_TAG)) {
			clearWayzzDomePhase(player);
		}
	}

	/**
	 * Plagg uses now + 22 + m_188503_(45); every other type uses now + 32 + m_188503_(42). With a
	 * draw of 20, plagg's next pulse is 42 ticks away and another type's is 52.
	 */
	private static long nextActionTick(HaywireInstance instance, long now, RandomSource random) {
		if ("plagg".equals(instance.kwamiType.m_135815_())) {
			return now + PLAGG_ACTION_MIN_DELAY + random.m_188503_(PLAGG_ACTION_DELAY_SPREAD + 1);
		}
		return now + MIN_ACTION_DELAY + random.m_188503_(ACTION_DELAY_SPREAD);
	}

	/**
	 * Scans all episodes, so a pollen episode owned by any player counts.
	 */
	private static boolean hasActivePollenHaywire() {
		return ACTIVE_HAYWIRE.values().stream().anyMatch(instance -> "pollen".equals(instance.kwamiType.m_135815_()));
	}

	/**
	 * While any pollen episode runs, each supported kwami has the venom and the three freeze
	 * effects removed every tick and its freeze tracking dropped. A kwami is therefore never held
	 * by venom.
	 */
	@SubscribeEvent
	public static void showVenomVisual(LivingEvent.LivingTickEvent event) {
		LivingEntity living = event.getEntity();
		if (BeldeBexTags.isSupportedKwami(living.m_6095_()) && hasActivePollenHaywire()) {
			living.m_21195_(NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get());
			living.m_21195_(MobEffects.f_19597_);
			living.m_21195_(MobEffects.f_19599_);
			living.m_21195_(MobEffects.f_19613_);
			ACTIVE_VENOM_FREEZES.remove(living.m_20148_());
			return;
		}

		// Other entities that carry venom on a server level get the visual only when (f_19797_ +
		// m_19879_()) mod 24 is 0. With f_19797_ = 40 and id 8, the sum 48 qualifies.
		if (!(living.m_9236_() instanceof ServerLevel level)
				|| !living.m_21023_(NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get())
				|| Math.floorMod((long) living.f_19797_ + living.m_19879_(), POLLEN_VENOM_VISUAL_INTERVAL_TICKS) != 0L) {
			return;
		}

		spawnVenomVisual(level, living);
	}

	/**
	 * Restores a countdown name whose owner and type no longer have a live ACTIVE_HAYWIRE entry,
	 * whichever path ended the episode. It runs on every living tick but returns at once for
	 * entities without the active flag.
	 */
	@SubscribeEvent
	public static void clearStaleHaywireTimerName(LivingEvent.LivingTickEvent event) {
		LivingEntity living = event.getEntity();
		CompoundTag data = living.getPersistentData();
		if (!(living.m_9236_() instanceof ServerLevel) || !data.m_128471_(TIMER_NAME_ACTIVE_KEY)) {
			return;
		}

		// A stored type that parses to null, or a missing owner UUID, is treated as stale and
		// restored as well.
		ResourceLocation timerType = ResourceLocation.m_135820_(data.m_128461_(TIMER_NAME_TYPE_KEY));
		UUID timerOwner = data.m_128403_(TIMER_NAME_OWNER_KEY) ? data.m_128342_(TIMER_NAME_OWNER_KEY) : null;
		if (timerType == null || timerOwner == null || !ACTIVE_HAYWIRE.containsKey(new HaywireKey(timerOwner, KwamiBond.normalizeKwamiType(timerType)))) {
			restoreKwamiTimerName(living);
		}
	}

	/**
	 * Cancels any attack whose m_7639_() or m_7640_() entity is a tracked Trixx illusion, so
	 * illusions never deal damage.
	 */
	@SubscribeEvent
	public static void preventTrixxIllusionDamage(LivingAttackEvent event) {
		if (isTrixxIllusion(event.getSource().m_7639_()) || isTrixxIllusion(event.getSource().m_7640_())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Cancels attacks from a Duusu emotion, as m_7639_() or m_7640_() source, on the player stored
	 * as its owner.
	 */
	@SubscribeEvent
	public static void preventDuusuEmotionOwnerDamage(LivingAttackEvent event) {
		LivingEntity target = event.getEntity();
		if (isDuusuEmotionOwnedBy(event.getSource().m_7639_(), target) || isDuusuEmotionOwnedBy(event.getSource().m_7640_(), target)) {
			event.setCanceled(true);
		}
	}

	/**
	 * Hitting an illusion discards it with fox particles and cancels the attack itself.
	 */
	@SubscribeEvent
	public static void removeTrixxIllusionWhenAttacked(AttackEntityEvent event) {
		Entity target = event.getTarget();
		if (!(target.m_9236_() instanceof ServerLevel level) || !isTrixxIllusion(target)) {
			return;
		}

		removeTrixxIllusion(level, target);
		event.setCanceled(true);
	}

	/**
	 * Works from the entity's persistent data, not from ACTIVE_DUUSU_EMOTIONS. Emotions absent
	 * from the map still drop their owner as a target and are finished once the level tick reaches
	 * their stored expiry.
	 */
	@SubscribeEvent
	public static void expireDuusuEmotionWhenLoaded(LivingEvent.LivingTickEvent event) {
		LivingEntity living = event.getEntity();
		CompoundTag data = living.getPersistentData();
		if (!(living.m_9236_() instanceof ServerLevel level) || !data.m_128471_(DUUSU_EMOTION_TAG)) {
			return;
		}

		protectDuusuEmotionOwner(level, living);
		if (level.m_46467_() < data.m_128454_(DUUSU_EMOTION_EXPIRE_TICK_KEY)) {
			return;
		}

		finishDuusuEmotion(level, living);
	}

	/**
	 * Each player's inventory slots are checked every end tick. A Tikki item whose stored expiry
	 * tick has passed is replaced with ItemStack.f_41583_, and red vanish particles play at
	 * mid-height.
	 */
	@SubscribeEvent
	public static void expirePickedUpTikkiCreations(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		long now = player.m_284548_().m_46467_();
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (!stack.m_41619_() && isExpiredTikkiCreation(stack, now)) {
				player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
				spawnTikkiVanishParticles(player.m_284548_(), player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.55D, 0.0D));
			}
		}
	}

	/**
	 * Labels the nearest matching kwami within 32 blocks as "<Name> Haywire m:ss". If none is
	 * found, nothing happens this tick.
	 */
	private static void updateKwamiTimerName(ServerLevel level, ServerPlayer player, HaywireInstance instance, long now) {
		LivingEntity kwami = findMatchingKwami(level, player, instance.kwamiType, 32.0D);
		if (kwami == null) {
			return;
		}

		CompoundTag data = kwami.getPersistentData();
		// A kwami already counting down for a different owner, or with no owner stored, is left
		// alone. Two owners can then never overwrite each other's saved original name.
		if (data.m_128471_(TIMER_NAME_ACTIVE_KEY)
				&& (!data.m_128403_(TIMER_NAME_OWNER_KEY) || !instance.playerId.equals(data.m_128342_(TIMER_NAME_OWNER_KEY)))) {
			return;
		}

		// The original name state is captured only on the first labeling. Later ticks would
		// otherwise save the countdown as the "original".
		if (!data.m_128471_(TIMER_NAME_ACTIVE_KEY)) {
			data.m_128379_(TIMER_NAME_HAD_ORIGINAL_KEY, kwami.m_8077_());
			if (kwami.m_8077_() && kwami.m_7770_() != null) {
				data.m_128359_(TIMER_NAME_ORIGINAL_KEY, Component.Serializer.m_130703_(kwami.m_7770_()));
			}
			data.m_128379_(TIMER_NAME_VISIBLE_KEY, kwami.m_20151_());
		}

		data.m_128379_(TIMER_NAME_ACTIVE_KEY, true);
		data.m_128359_(TIMER_NAME_TYPE_KEY, instance.kwamiType.toString());
		data.m_128362_(TIMER_NAME_OWNER_KEY, instance.playerId);
		// With expireTick − now = 1234, formatTimer gives "1:02", so a Plagg kwami reads "Plagg
		// Haywire 1:02".
		kwami.m_6593_(Component.m_237113_(displayName(instance.kwamiType) + " Haywire " + formatTimer(instance.expireTick - now)));
		kwami.m_20340_(true);
	}

	/**
	 * Checks every entity in every level from m_129785_(). It restores only supported kwamis whose
	 * stored type string and owner UUID both match this instance.
	 */
	private static void clearKwamiTimerName(MinecraftServer server, HaywireInstance instance) {
		for (ServerLevel level : server.m_129785_()) {
			for (Entity entity : level.m_8583_()) {
				if (!(entity instanceof LivingEntity kwami)) {
					continue;
				}

				CompoundTag data = kwami.getPersistentData();
				if (BeldeBexTags.isSupportedKwami(kwami.m_6095_())
						&& data.m_128471_(TIMER_NAME_ACTIVE_KEY)
						&& instance.kwamiType.toString().equals(data.m_128461_(TIMER_NAME_TYPE_KEY))
						&& data.m_128403_(TIMER_NAME_OWNER_KEY)
						&& instance.playerId.equals(data.m_128342_(TIMER_NAME_OWNER_KEY))) {
					restoreKwamiTimerName(kwami);
				}
			}
		}
	}

	/**
	 * Restores the saved name only when both the had-original flag and the serialized text exist;
	 * otherwise the name is set to null. Visibility returns to its saved value, and all six keys
	 * are removed so the next labeling takes a fresh snapshot.
	 */
	private static void restoreKwamiTimerName(LivingEntity kwami) {
		CompoundTag data = kwami.getPersistentData();
		if (!data.m_128471_(TIMER_NAME_ACTIVE_KEY)) {
			return;
		}

		if (data.m_128471_(TIMER_NAME_HAD_ORIGINAL_KEY) && data.m_128441_(TIMER_NAME_ORIGINAL_KEY)) {
			kwami.m_6593_(Component.Serializer.m_130701_(data.m_128461_(TIMER_NAME_ORIGINAL_KEY)));
		} else {
			kwami.m_6593_(null);
		}

		kwami.m_20340_(data.m_128471_(TIMER_NAME_VISIBLE_KEY));
		data.m_128473_(TIMER_NAME_ACTIVE_KEY);
		data.m_128473_(TIMER_NAME_TYPE_KEY);
		data.m_128473_(TIMER_NAME_OWNER_KEY);
		data.m_128473_(TIMER_NAME_HAD_ORIGINAL_KEY);
		data.m_128473_(TIMER_NAME_ORIGINAL_KEY);
		data.m_128473_(TIMER_NAME_VISIBLE_KEY);
	}

	/**
	 * Returns the candidate with the smallest m_20280_(player) value among supported kwamis of the
	 * requested type inside the grown box, or null when the box holds none.
	 */
	private static LivingEntity findMatchingKwami(ServerLevel level, ServerPlayer player, ResourceLocation kwamiType, double radius) {
		AABB area = player.m_20191_().m_82400_(radius);
		LivingEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, area,
				candidate -> candidate.m_6084_() && BeldeBexTags.isSupportedKwami(candidate.m_6095_()) && isKwamiType(candidate, kwamiType))) {
			double distance = entity.m_20280_(player);
			if (distance < closestDistance) {
				closestDistance = distance;
				closest = entity;
			}
		}
		return closest;
	}

	/**
	 * Compares normalized registry ids, so it matches what start and HaywireKey store.
	 * Unregistered types never match.
	 */
	private static boolean isKwamiType(LivingEntity entity, ResourceLocation kwamiType) {
		ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return entityType != null && KwamiBond.normalizeKwamiType(entityType).equals(kwamiType);
	}

	/**
	 * Rounds up to whole seconds and clamps negatives to 0. For example, 1234 ticks → 61.7 → 62 s
	 * → "1:02", and −5 ticks → "0:00". Seconds below 10 get a leading zero.
	 */
	private static String formatTimer(long remainingTicks) {
		int totalSeconds = (int) Math.max(0.0D, Math.ceil(remainingTicks / 20.0D));
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}

	/**
	 * Drops visuals that have expired, and Trixx illusions with a player other than m_5833_()
	 * within 0.24 of their box, even before expiry.
	 */
	private static void removeExpiredVisuals(TickEvent.ServerTickEvent event, long now) {
		Iterator<Map.Entry<UUID, TemporaryVisual>> iterator = TEMP_VISUALS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, TemporaryVisual> entry = iterator.next();
			TemporaryVisual visual = entry.getValue();
			ServerLevel level = event.getServer().m_129880_(visual.dimension);
			// An unloaded level or entity still removes the entry: discardTemporaryVisual returns
			// quietly and the record is forgotten.
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			boolean touched = visual.trixxIllusion && entity != null
					&& !level.m_6443_(ServerPlayer.class, entity.m_20191_().m_82400_(0.24D), player -> !player.m_5833_()).isEmpty();
			if (now < visual.expireTick && !touched) {
				continue;
			}

			discardTemporaryVisual(level, entry.getKey(), visual);
			iterator.remove();
		}
	}

	/**
	 * Discards every tracked visual regardless of expiry. Used only by stopAll.
	 */
	private static void discardTemporaryVisuals(MinecraftServer server) {
		Iterator<Map.Entry<UUID, TemporaryVisual>> iterator = TEMP_VISUALS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, TemporaryVisual> entry = iterator.next();
			discardTemporaryVisual(server.m_129880_(entry.getValue().dimension), entry.getKey(), entry.getValue());
			iterator.remove();
		}
	}

	/**
	 * Only entities still carrying TEMP_VISUAL_TAG are discarded. Vanish particles then play at
	 * half height, red for Tikki creations and fox particles for illusions; plain visuals leave
	 * none.
	 */
	private static void discardTemporaryVisual(ServerLevel level, UUID entityId, TemporaryVisual visual) {
		if (level == null) {
			return;
		}

		Entity entity = level.m_8791_(entityId);
		if (entity != null && entity.m_19880_().contains(TEMP_VISUAL_TAG)) {
			Vec3 position = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
			entity.m_146870_();
			if (visual.tikkiCreation) {
				spawnTikkiVanishParticles(level, position);
			} else if (visual.trixxIllusion) {
				spawnTrixxVanishParticles(level, position);
			}
		}
	}

	/**
	 * Both the entity tag and a TEMP_VISUALS record flagged trixxIllusion are needed, so a tagged
	 * entity no longer in the map is not treated as an illusion.
	 */
	private static boolean isTrixxIllusion(Entity entity) {
		TemporaryVisual visual = entity == null ? null : TEMP_VISUALS.get(entity.m_20148_());
		return entity != null && entity.m_19880_().contains(TEMP_VISUAL_TAG) && visual != null && visual.trixxIllusion;
	}

	/**
	 * Iterates over a copy because removeTrixxIllusion removes entries from TEMP_VISUALS during
	 * the loop.
	 */
	private static void removeTouchedTrixxIllusions(MinecraftServer server) {
		for (Map.Entry<UUID, TemporaryVisual> entry : new ArrayList<>(TEMP_VISUALS.entrySet())) {
			TemporaryVisual visual = entry.getValue();
			if (!visual.trixxIllusion) {
				continue;
			}

			ServerLevel level = server.m_129880_(visual.dimension);
			Entity illusion = level == null ? null : level.m_8791_(entry.getKey());
			// Entries whose entity is not currently loaded stay tracked. Removed ones are dropped
			// without particles.
			if (illusion == null) {
				continue;
			}
			if (illusion.m_213877_()) {
				TEMP_VISUALS.remove(entry.getKey());
				continue;
			}

			// The touch margin here is 0.22 and also requires m_6084_(), while
			// removeExpiredVisuals uses 0.24. Both checks run each tick, so an illusion is removed
			// by whichever fires first.
			AABB touchArea = illusion.m_20191_().m_82400_(0.22D);
			boolean touched = !level.m_6443_(ServerPlayer.class, touchArea, player -> !player.m_5833_() && player.m_6084_()).isEmpty();
			if (touched) {
				removeTrixxIllusion(level, illusion);
			}
		}
	}

	/**
	 * The record is removed first. Only when one existed is the entity discarded, so a second call
	 * for the same entity does nothing.
	 */
	private static void removeTrixxIllusion(ServerLevel level, Entity entity) {
		TemporaryVisual visual = TEMP_VISUALS.remove(entity.m_20148_());
		if (visual != null) {
			discardTemporaryVisual(level, entity.m_20148_(), visual);
		}
	}

	/**
	 * An expired patch is restored only once every one of its positions is loaded. Partial
	 * restores cannot happen; an unloaded patch simply waits in the map.
	 */
	private static void restoreExpiredTerrainPatches(TickEvent.ServerTickEvent event, long now) {
		Iterator<Map.Entry<UUID, TemporaryTerrainPatch>> iterator = TEMP_TERRAIN_PATCHES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, TemporaryTerrainPatch> entry = iterator.next();
			TemporaryTerrainPatch patch = entry.getValue();
			if (now < patch.expireTick) {
				continue;
			}

			ServerLevel level = event.getServer().m_129880_(patch.dimension);
			if (level == null || !isTerrainPatchLoaded(level, patch)) {
				continue;
			}
			restoreTerrainPatch(level, patch);
			iterator.remove();
		}
	}

	/**
	 * Ignores expiry and restores every loaded patch at once. Patches whose blocks are not all
	 * loaded stay in the map.
	 */
	private static void restoreTemporaryTerrainPatches(MinecraftServer server) {
		Iterator<Map.Entry<UUID, TemporaryTerrainPatch>> iterator = TEMP_TERRAIN_PATCHES.entrySet().iterator();
		while (iterator.hasNext()) {
			TemporaryTerrainPatch patch = iterator.next().getValue();
			ServerLevel level = server.m_129880_(patch.dimension);
			if (level == null || !isTerrainPatchLoaded(level, patch)) {
				continue;
			}
			restoreTerrainPatch(level, patch);
			iterator.remove();
		}
	}

	/**
	 * An expired shelter block waits in the map until its chunk is loaded, then is reverted and
	 * forgotten.
	 */
	private static void restoreExpiredShelterBlocks(MinecraftServer server, long now) {
		Iterator<Map.Entry<ShelterBlockKey, TrackedShelterBlock>> iterator = TRACKED_SHELTER_BLOCKS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ShelterBlockKey, TrackedShelterBlock> entry = iterator.next();
			TrackedShelterBlock block = entry.getValue();
			if (now < block.expireTick) {
				continue;
			}

			ServerLevel level = server.m_129880_(entry.getKey().dimension);
			if (level == null || !level.m_46749_(entry.getKey().pos)) {
				continue;
			}
			restoreShelterBlock(level, entry.getKey().pos, block.restoreState);
			iterator.remove();
		}
	}

	/**
	 * Reverts every tracked shelter block whose position is loaded, regardless of expiry. Unloaded
	 * ones remain tracked.
	 */
	private static void restoreTrackedShelterBlocks(MinecraftServer server) {
		Iterator<Map.Entry<ShelterBlockKey, TrackedShelterBlock>> iterator = TRACKED_SHELTER_BLOCKS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ShelterBlockKey, TrackedShelterBlock> entry = iterator.next();
			ServerLevel level = server.m_129880_(entry.getKey().dimension);
			if (level == null || !level.m_46749_(entry.getKey().pos)) {
				continue;
			}
			restoreShelterBlock(level, entry.getKey().pos, entry.getValue().restoreState);
			iterator.remove();
		}
	}

	/**
	 * A position no longer holding one of the three shelter blocks is left as it is, so a block
	 * placed there since is not overwritten. Otherwise the saved state goes back with flag 3.
	 */
	private static void restoreShelterBlock(ServerLevel level, BlockPos pos, BlockState restoreState) {
		if (!isShellterBlock(level.m_8055_(pos))) {
			return;
		}
		level.m_7731_(pos, restoreState, 3);
	}

	/**
	 * Each tracked freeze is re-applied every tick with 8-tick effects, so the hold lapses within
	 * 8 ticks after its entry is removed. Missing or removed entities are dropped at once.
	 */
	private static void tickVenomFreezes(MinecraftServer server, long now) {
		Iterator<Map.Entry<UUID, VenomFreeze>> iterator = ACTIVE_VENOM_FREEZES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, VenomFreeze> entry = iterator.next();
			VenomFreeze freeze = entry.getValue();
			ServerLevel level = server.m_129880_(freeze.dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			if (entity == null || entity.m_213877_()) {
				iterator.remove();
				continue;
			}

			if (now >= freeze.expireTick) {
				iterator.remove();
				continue;
			}

			// Mobs also lose their target and path every tick, so a frozen mob cannot resume an
			// attack.
			if (entity instanceof LivingEntity living) {
				if (living instanceof Mob mob) {
					mob.m_6710_(null);
					mob.m_21573_().m_26573_();
				}
				living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 8, 255, false, false, true));
				living.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 8, 255, false, false, true));
				living.m_7292_(new MobEffectInstance(NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get(), 8, 0, false, true, true));
			}
		}
	}

	/**
	 * Only tracking is dropped. Effects already applied run out on their own durations.
	 */
	private static void releaseAllVenomFreezes(MinecraftServer server) {
		ACTIVE_VENOM_FREEZES.clear();
	}

	/**
	 * Expired shelters have the effect removed. Live ones are re-applied when nextRefreshTick is
	 * reached and then rescheduled 3 ticks ahead.
	 */
	private static void tickWayzzEntityShelters(MinecraftServer server, long now) {
		Iterator<Map.Entry<UUID, WayzzEntityShelter>> iterator = ACTIVE_WAYZZ_ENTITY_SHELTERS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, WayzzEntityShelter> entry = iterator.next();
			WayzzEntityShelter shelter = entry.getValue();
			ServerLevel level = server.m_129880_(shelter.dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			// Entities that are gone or no longer living are forgotten without removing anything.
			if (!(entity instanceof LivingEntity living) || entity.m_213877_()) {
				iterator.remove();
				continue;
			}

			if (now >= shelter.expireTick) {
				clearWayzzShelter(living);
				iterator.remove();
				continue;
			}

			if (now >= shelter.nextRefreshTick) {
				// refreshWayzzShelter uses the shelter size (5–14) as the effect duration, so the
				// 3-tick refresh always lands before it runs out.
				refreshWayzzShelter(living, shelter.size);
				shelter.nextRefreshTick = now + WAYZZ_ENTITY_SHELTER_REFRESH_TICKS;
			}
		}
	}

	/**
	 * Strips the shelter effect from each tracked entity still loaded, then forgets the entry
	 * either way.
	 */
	private static void releaseAllWayzzEntityShelters(MinecraftServer server) {
		Iterator<Map.Entry<UUID, WayzzEntityShelter>> iterator = ACTIVE_WAYZZ_ENTITY_SHELTERS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, WayzzEntityShelter> entry = iterator.next();
			ServerLevel level = server.m_129880_(entry.getValue().dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			if (entity instanceof LivingEntity living) {
				clearWayzzShelter(living);
			}
			iterator.remove();
		}
	}

	/**
	 * Writes each saved state back with flag 2. Positions outside the world border or holding a
	 * block entity are skipped. The closing particles depend on the patch effect.
	 */
	private static void restoreTerrainPatch(ServerLevel level, TemporaryTerrainPatch patch) {
		for (Map.Entry<BlockPos, BlockState> original : patch.originals.entrySet()) {
			BlockPos pos = original.getKey();
			if (!level.m_6857_().m_61937_(pos) || level.m_7702_(pos) != null) {
				continue;
			}
			level.m_7731_(pos, original.getValue(), 2);
		}

		if (patch.effect == TemporaryTerrainEffect.PLAGG) {
			spawnPlaggEndParticles(level, patch.center);
		} else {
			spawnTikkiVanishParticles(level, patch.center);
		}
	}

	/**
	 * True only when every saved position reports loaded; a single unloaded block defers the whole
	 * patch.
	 */
	private static boolean isTerrainPatchLoaded(ServerLevel level, TemporaryTerrainPatch patch) {
		for (BlockPos pos : patch.originals.keySet()) {
			if (!level.m_46749_(pos)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Without a server the pulse centers on the source alone. Otherwise each online player passing
	 * the m_5833_() filter gets a pulse 0.8 above their position. Only the owner's own pulse gets
	 * the source player; the others get null, which disables owner-specific Trixx and Wayzz
	 * behaviour.
	 */
	private static void triggerHaywirePulseForPlayers(ServerPlayer source, HaywireInstance instance, long now) {
		if (source.m_20194_() == null) {
			triggerHaywirePulse(source.m_284548_(), source.m_20182_().m_82520_(0.0D, 0.8D, 0.0D), source, instance, now);
			return;
		}

		for (ServerPlayer affectedPlayer : source.m_20194_().m_6846_().m_11314_()) {
			if (affectedPlayer.m_5833_()) {
				continue;
			}
			triggerHaywirePulse(affectedPlayer.m_284548_(), affectedPlayer.m_20182_().m_82520_(0.0D, 0.8D, 0.0D),
					affectedPlayer == source ? source : null, instance, now);
		}
	}

	/**
	 * Kwami realm levels are skipped. remainingTicks is at least 1 and caps every lifetime, so
	 * nothing outlasts the episode. Wayzz acts only in "protection" mode; unknown types do
	 * nothing.
	 */
	private static void triggerHaywirePulse(ServerLevel level, Vec3 center, ServerPlayer source, HaywireInstance instance, long now) {
		if (isHaywireProtectedLevel(level)) {
			return;
		}

		// For example, expireTick − now = 500 makes every effect spawned here last at most 500
		// ticks.
		int remainingTicks = (int) Math.max(1L, instance.expireTick - now);
		switch (instance.kwamiType.m_135815_()) {
			case "tikki" -> createTikkiBurst(level, center, remainingTicks);
			case "plagg" -> createPlaggDecay(level, center, remainingTicks);
			case "trixx" -> createTrixxIllusion(level, center, source, remainingTicks);
			case "pollen" -> createPollenParalysis(level, center, instance.playerId, remainingTicks);
			case "wayzz" -> {
				if ("protection".equals(instance.mode)) {
					createWayzzProtection(level, center, source, instance, remainingTicks, now);
				}
			}
			case "duusu" -> createDuusuEmotionSurge(level, center, instance, remainingTicks);
			default -> {
			}
		}
	}

	/**
	 * When m_188503_(4) is 0 a terrain patch lasting 160 + m_188503_(120) ticks is tried.
	 * Otherwise one of five smaller creations lasts 70 + m_188503_(55) ticks, both capped by the
	 * remaining time.
	 */
	private static void createTikkiBurst(ServerLevel level, Vec3 center, int remainingTicks) {
		RandomSource random = level.f_46441_;
		Vec3 point = randomDispersedNearby(random, center);
		if (random.m_188503_(4) == 0) {
			createTikkiTerrainPatch(level, point, randomLifetime(random, 160, 120, remainingTicks));
			return;
		}
		int life = randomLifetime(random, 70, 55, remainingTicks);
		switch (random.m_188503_(5)) {
			case 0 -> createTikkiTree(level, point, life);
			case 1 -> createTikkiItem(level, point, life);
			case 2 -> createTikkiFlowerPatch(level, point, life);
			case 3 -> createTikkiCrystalShape(level, point, life);
			default -> createTikkiCreature(level, point, life);
		}
	}

	/**
	 * At the patch cap a crystal of at most 90 ticks is made instead. Otherwise a disc of radius 4
	 * + m_188503_(4) is themed around the ground below the chosen point.
	 */
	private static void createTikkiTerrainPatch(ServerLevel level, Vec3 point, int life) {
		if (TEMP_TERRAIN_PATCHES.size() >= MAX_TEMP_TERRAIN_PATCHES) {
			createTikkiCrystalShape(level, point, Math.min(life, 90));
			return;
		}

		RandomSource random = level.f_46441_;
		BlockPos center = findOpenGround(level, point).m_7495_();
		int radius = 4 + random.m_188503_(4);
		// The safety checks grow with the disc: radius 5 checks beds within 20 + 5 + 2 = 27 and
		// miracle boxes within 8 + 5 = 13.
		if (!level.m_46749_(center) || !level.m_6857_().m_61937_(center) || isNearProtectedBed(level, center, BED_SAFE_RADIUS + radius + 2)
				|| isNearMiracleBox(level, center, MIRACLE_BOX_SAFE_RADIUS + radius)) {
			return;
		}

		TikkiTerrainTheme theme = TikkiTerrainTheme.values()[random.m_188503_(TikkiTerrainTheme.values().length)];
		Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				double distance = Math.sqrt(x * x + z * z);
				// The threshold radius − 0.35 + m_188500_() × 0.85 gives the disc a ragged edge.
				// At radius 5 a column at distance 4.9 survives only when the draw makes the limit
				// at least 4.9.
				if (distance > radius - 0.35D + random.m_188500_() * 0.85D) {
					continue;
				}

				// Each column finds its own surface between 8 above and 10 below, so the patch
				// follows slopes. Columns with no surface are skipped.
				BlockPos surface = findSurfaceBlock(level, center.m_7918_(x, 0, z), 8, 10);
				if (surface == null) {
					continue;
				}
				applyTikkiTerrainTheme(level, originals, surface, theme, distance, radius, random);
			}
		}
		// If no block could be changed, nothing is tracked and no particles play.
		if (originals.isEmpty()) {
			return;
		}

		Vec3 patchCenter = Vec3.m_82512_(center);
		// Map.copyOf stores an unmodifiable snapshot of the first-seen states, which
		// restoreTerrainPatch writes back.
		TEMP_TERRAIN_PATCHES.put(UUID.randomUUID(), new TemporaryTerrainPatch(level.m_46472_(), level.m_46467_() + life, patchCenter, Map.copyOf(originals), TemporaryTerrainEffect.TIKKI));
		spawnTikkiCreationParticles(level, patchCenter.m_82520_(0.0D, 1.0D, 0.0D));
		sendParticles(level, TIKKI_PARTICLES, patchCenter.m_82520_(0.0D, 0.4D, 0.0D), 70, radius * 0.65D, 0.45D, radius * 0.65D, 0.025D);
	}

	/**
	 * Every placement goes through setTemporaryTerrainBlock, which records a position's state only
	 * the first time, so overlapping writes restore the true original.
	 */
	private static void applyTikkiTerrainTheme(ServerLevel level, Map<BlockPos, BlockState> originals, BlockPos surface,
			TikkiTerrainTheme theme, double distance, int radius, RandomSource random) {
		switch (theme) {
			case OCEAN -> {
				setTemporaryTerrainBlock(level, originals, surface, random.m_188499_() ? Blocks.f_49992_.m_49966_() : Blocks.f_50377_.m_49966_());
				setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_49990_.m_49966_());
				// The extra upper layer is only added inside radius − 2, so the patch rim stays a
				// single layer.
				if (distance < radius - 2 && random.m_188499_()) {
					setTemporaryTerrainBlock(level, originals, surface.m_6630_(2), Blocks.f_49990_.m_49966_());
				}
			}
			case DESERT -> {
				setTemporaryTerrainBlock(level, originals, surface, random.m_188503_(3) == 0 ? Blocks.f_50062_.m_49966_() : Blocks.f_49992_.m_49966_());
				if (random.m_188503_(9) == 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_50036_.m_49966_());
				}
			}
			case VILLAGE -> {
				BlockState[] villageBlocks = {Blocks.f_50652_.m_49966_(), Blocks.f_50222_.m_49966_(),
						Blocks.f_50705_.m_49966_(), Blocks.f_50470_.m_49966_()};
				setTemporaryTerrainBlock(level, originals, surface, villageBlocks[random.m_188503_(villageBlocks.length)]);
				// The rare decoration sits inside radius − 1, never on the outermost ring.
				if (distance < radius - 1 && random.m_188503_(12) == 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), random.m_188499_()
							? Blocks.f_50132_.m_49966_()
							: Blocks.f_50274_.m_49966_());
				}
			}
			case FOREST -> {
				setTemporaryTerrainBlock(level, originals, surface, random.m_188499_() ? Blocks.f_152544_.m_49966_() : Blocks.f_50599_.m_49966_());
				// When m_188503_(7) is 0 the column gets two stacked blocks; otherwise, when
				// m_188503_(4) is 0, a single block.
				if (random.m_188503_(7) == 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_49999_.m_49966_());
					setTemporaryTerrainBlock(level, originals, surface.m_6630_(2), Blocks.f_50050_.m_49966_());
				} else if (random.m_188503_(4) == 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_50050_.m_49966_());
				}
			}
			case SNOW -> {
				setTemporaryTerrainBlock(level, originals, surface, random.m_188499_() ? Blocks.f_50127_.m_49966_() : Blocks.f_50354_.m_49966_());
				if (random.m_188503_(3) != 0) {
					setTemporaryTerrainBlock(level, originals, surface.m_7494_(), Blocks.f_50125_.m_49966_());
				}
			}
		}
	}

	/**
	 * The tree is made of floating falling-block entities from spawnTemporaryTikkiBlock, not
	 * placed blocks: a trunk of 2 + m_188503_(4), a crown block, four side blocks, and one more
	 * above each side on a m_188499_() roll.
	 */
	private static void createTikkiTree(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		BlockPos base = findOpenGround(level, point);
		int trunkHeight = 2 + random.m_188503_(4);
		for (int y = 0; y < trunkHeight; y++) {
			spawnTemporaryTikkiBlock(level, base.m_6630_(y), Blocks.f_49999_.m_49966_(), life);
		}

		BlockPos crown = base.m_6630_(trunkHeight);
		spawnTemporaryTikkiBlock(level, crown, Blocks.f_50050_.m_49966_(), life);
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			spawnTemporaryTikkiBlock(level, crown.m_121945_(direction), Blocks.f_50050_.m_49966_(), life);
			if (level.f_46441_.m_188499_()) {
				spawnTemporaryTikkiBlock(level, crown.m_121945_(direction).m_7494_(), Blocks.f_50050_.m_49966_(), life);
			}
		}
		spawnTikkiCreationParticles(level, Vec3.m_82512_(crown));
	}

	/**
	 * The stack carries its own expiry tick, so expirePickedUpTikkiCreations deletes it from an
	 * inventory after pickup. The entity is also tracked so an uncollected drop is discarded with
	 * red particles.
	 */
	private static void createTikkiItem(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		Item[] creations = {Items.f_42410_, Items.f_42406_, Items.f_42572_, Items.f_42502_, Items.f_42415_,
				Items.f_42616_, Items.f_42436_, Items.f_42517_, Items.f_42778_, Items.f_42618_,
				Items.f_42570_, Items.f_42487_};
		BlockPos ground = findOpenGround(level, point);
		Vec3 spawn = Vec3.m_82512_(ground).m_82520_(0.0D, 0.35D, 0.0D);
		ItemStack stack = temporaryTikkiStack(new ItemStack(creations[random.m_188503_(creations.length)]), level.m_46467_() + life);
		ItemEntity item = new ItemEntity(level, spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), stack);
		item.m_20334_((random.m_188500_() - 0.5D) * 0.08D, 0.08D + random.m_188500_() * 0.08D, (random.m_188500_() - 0.5D) * 0.08D);
		item.m_20049_(TEMP_VISUAL_TAG);
		level.m_7967_(item);
		rememberTemporaryVisual(level, item, life, true);
		spawnTikkiCreationParticles(level, spawn);
	}

	/**
	 * Places 3 + m_188503_(5) flowers at x and z offsets of m_188503_(5) − 2 around the base.
	 * Positions can repeat.
	 */
	private static void createTikkiFlowerPatch(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		BlockState[] flowers = {Blocks.f_50112_.m_49966_(), Blocks.f_50111_.m_49966_(), Blocks.f_50113_.m_49966_(),
				Blocks.f_50114_.m_49966_(), Blocks.f_50121_.m_49966_(), Blocks.f_50120_.m_49966_()};
		BlockPos base = findOpenGround(level, point);
		int flowersToPlace = 3 + random.m_188503_(5);
		for (int i = 0; i < flowersToPlace; i++) {
			BlockPos pos = base.m_7918_(random.m_188503_(5) - 2, 0, random.m_188503_(5) - 2);
			spawnTemporaryTikkiBlock(level, pos, flowers[random.m_188503_(flowers.length)], life);
		}
		spawnTikkiCreationParticles(level, Vec3.m_82512_(base));
	}

	/**
	 * A column 1 + m_188503_(3) high, plus a block on each horizontal side that wins a m_188499_()
	 * roll. Particles play at the column top.
	 */
	private static void createTikkiCrystalShape(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		BlockState[] states = {Blocks.f_50214_.m_49966_(), Blocks.f_50206_.m_49966_(),
				Blocks.f_50074_.m_49966_(), Blocks.f_152490_.m_49966_(), Blocks.f_50386_.m_49966_()};
		BlockPos base = findOpenGround(level, point);
		int height = 1 + random.m_188503_(3);
		for (int y = 0; y < height; y++) {
			spawnTemporaryTikkiBlock(level, base.m_6630_(y), states[random.m_188503_(states.length)], life);
		}
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (random.m_188499_()) {
				spawnTemporaryTikkiBlock(level, base.m_121945_(direction), states[random.m_188503_(states.length)], life);
			}
		}
		spawnTikkiCreationParticles(level, Vec3.m_82512_(base.m_6630_(height)));
	}

	/**
	 * If m_20615_ yields null for the picked type, a Tikki item is made instead, so the pulse
	 * still creates something.
	 */
	private static void createTikkiCreature(ServerLevel level, Vec3 point, int life) {
		EntityType<?>[] creations = {EntityType.f_20517_, EntityType.f_20555_, EntityType.f_217012_, EntityType.f_217014_, EntityType.f_20529_};
		Entity entity = creations[level.f_46441_.m_188503_(creations.length)].m_20615_(level);
		if (entity == null) {
			createTikkiItem(level, point, life);
			return;
		}

		BlockPos base = findOpenGround(level, point);
		Vec3 spawn = Vec3.m_82512_(base);
		// Preparation runs before spawning, so the entity already carries the visual tag and
		// effect when it enters the level.
		prepareTemporaryEntity(entity, life);
		entity.m_7678_(spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
		level.m_7967_(entity);
		rememberTemporaryVisual(level, entity, life, true);
		spawnTikkiCreationParticles(level, spawn);
	}

	/**
	 * Makes one or two decay scars per pulse, each at its own dispersed point with a life of 110 +
	 * m_188503_(90) capped by the remaining time.
	 */
	private static void createPlaggDecay(ServerLevel level, Vec3 center, int remainingTicks) {
		RandomSource random = level.f_46441_;
		int scars = 1 + (random.m_188499_() ? 1 : 0);
		for (int scar = 0; scar < scars; scar++) {
			createPlaggDecayPatch(level, randomDispersedNearby(random, center), randomLifetime(random, 110, 90, remainingTicks));
		}
	}

	/**
	 * Unlike Tikki patches these changes are permanent and untracked; life only bounds the effect
	 * on nearby entities, at most 45 ticks. A missing seed, a nearby bed or a nearby miracle box
	 * cancels the scar.
	 */
	private static void createPlaggDecayPatch(ServerLevel level, Vec3 point, int life) {
		RandomSource random = level.f_46441_;
		BlockPos base = findCataclysmSurfaceSeed(level, point, 8);
		if (base == null) {
			return;
		}

		int radius = 6 + random.m_188503_(4);
		if (isNearProtectedBed(level, base, BED_SAFE_RADIUS + radius + 1)
				|| isNearMiracleBox(level, base, MIRACLE_BOX_SAFE_RADIUS + radius)) {
			return;
		}

		// The trench and the spread both count changed blocks. If neither changed anything, there
		// are no particles or status effects.
		int changed = carvePermanentCataclysmTrench(level, base, random);
		changed += spreadPermanentCataclysm(level, base, radius, 75 + random.m_188503_(65), random);
		if (changed <= 0) {
			return;
		}

		Vec3 patchCenter = Vec3.m_82512_(base);
		sendParticles(level, ParticleTypes.f_123762_, patchCenter, 46, radius * 0.85D, 0.9D, radius * 0.85D, 0.04D);
		sendParticles(level, ParticleTypes.f_123755_, patchCenter, 16, radius * 0.55D, 0.55D, radius * 0.55D, 0.025D);
		sendParticles(level, ParticleTypes.f_123759_, patchCenter, 22, radius * 0.7D, 0.55D, radius * 0.7D, 0.025D);

		AABB area = new AABB(patchCenter, patchCenter).m_82377_(radius + 1.5D, radius + 1.5D, radius + 1.5D);
		// Affects living entities within radius + 1.5 of the center, except those whose type is in
		// BeldeBexTags.KWAMIS.
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, area,
				entity -> entity.m_6084_() && !entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS))) {
			entity.m_7292_(new MobEffectInstance(MobEffects.f_19615_, Math.min(45, life), 0, false, true, true));
		}
	}

	/**
	 * Illusion life equals the full remaining time, so an untouched illusion lasts until the
	 * episode ends. When m_188503_(5) is 0 a floating block is made, otherwise an entity from the
	 * list.
	 */
	private static void createTrixxIllusion(ServerLevel level, Vec3 center, ServerPlayer source, int remainingTicks) {
		RandomSource random = level.f_46441_;
		// The illusion rises 0.4 plus up to 1.3 further from m_188500_() above the dispersed
		// point.
		Vec3 point = randomDispersedNearby(random, center).m_82520_(0.0D, 0.4D + random.m_188500_() * 1.3D, 0.0D);
		int life = Math.max(1, remainingTicks);
		if (random.m_188503_(5) == 0) {
			BlockState[] illusionBlocks = {Blocks.f_50148_.m_49966_(), Blocks.f_50210_.m_49966_(),
					Blocks.f_50078_.m_49966_(), Blocks.f_50335_.m_49966_(),
					Blocks.f_50186_.m_49966_(), Blocks.f_50143_.m_49966_(), Blocks.f_50222_.m_49966_()};
			spawnTemporaryTrixxBlock(level, BlockPos.m_274446_(point), illusionBlocks[random.m_188503_(illusionBlocks.length)], life);
		} else {
			EntityType<?>[] illusions = {EntityType.f_20452_, EntityType.f_20520_, EntityType.f_20557_, EntityType.f_20510_,
					EntityType.f_20499_, EntityType.f_20555_, EntityType.f_20492_, EntityType.f_20501_, EntityType.f_20524_,
					EntityType.f_20479_, EntityType.f_217014_,
					NastyasMiracleStonesModModEntities.MIRAGE_CLONE.get(),
					NastyasMiracleStonesModModEntities.MIRAGE_CAT.get(),
					NastyasMiracleStonesModModEntities.HEROBRINE_MIRAGE.get()};
			Entity illusion = illusions[random.m_188503_(illusions.length)].m_20615_(level);
			// A type that m_20615_ cannot create is skipped silently, but the particles below
			// still play.
			if (illusion != null) {
				prepareTrixxIllusion(illusion, source, life, random);
				illusion.m_7678_(point.m_7096_(), point.m_7098_(), point.m_7094_(), random.m_188501_() * 360.0F, 0.0F);
				level.m_7967_(illusion);
				rememberTemporaryTrixxVisual(level, illusion, life);
			}
		}

		sendParticles(level, ParticleTypes.f_123771_, point, 26, 0.8D, 0.8D, 0.8D, 0.02D);
	}

	/**
	 * Returns a mutable copy so createPollenParalysis can remove picked targets.
	 */
	private static List<LivingEntity> pollenHaywireTargets(ServerLevel level, Vec3 center, UUID protectedOwnerId) {
		AABB area = new AABB(center, center).m_82377_(POLLEN_EFFECT_HORIZONTAL_RADIUS,
				POLLEN_EFFECT_VERTICAL_RADIUS, POLLEN_EFFECT_HORIZONTAL_RADIUS);
		return new ArrayList<>(level.m_6443_(LivingEntity.class, area,
				entity -> isPollenHaywireTarget(entity, protectedOwnerId)));
	}

	/**
	 * Excludes kwamis, entities already frozen, the owner and bee miraculous holders. Only
	 * ServerPlayer instances can qualify among players.
	 */
	private static boolean isPollenHaywireTarget(LivingEntity entity, UUID protectedOwnerId) {
		if (!entity.m_6084_() || entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS) || BeldeBexTags.isSupportedKwami(entity.m_6095_())
				|| ACTIVE_VENOM_FREEZES.containsKey(entity.m_20148_())) {
			return false;
		}

		if (entity instanceof ServerPlayer player) {
			return !player.m_5833_() && !player.m_20148_().equals(protectedOwnerId) && !hasBeeMiraculousEquipped(player);
		}
		return !(entity instanceof Player);
	}

	/**
	 * With no targets only a small particle puff plays. Otherwise up to min(6, max(1, ceil(n ×
	 * 0.75))) targets are frozen: n = 1 → 1, n = 4 → 3, n = 10 → ceil(7.5) = 8 → 6.
	 */
	private static void createPollenParalysis(ServerLevel level, Vec3 center, UUID protectedOwnerId, int remainingTicks) {
		RandomSource random = level.f_46441_;
		List<LivingEntity> targets = pollenHaywireTargets(level, center, protectedOwnerId);
		if (targets.isEmpty()) {
			sendParticles(level, ParticleTypes.f_123797_, randomDispersedNearby(random, center), 12, 0.4D, 0.5D, 0.4D, 0.01D);
			return;
		}

		int maxFrozen = Math.min(6, Math.max(1, (int) Math.ceil(targets.size() * 0.75D)));
		for (int i = 0; i < maxFrozen; i++) {
			// Removing each picked entity keeps one target from being frozen twice in the same
			// pass.
			LivingEntity target = targets.remove(random.m_188503_(targets.size()));
			freezeWithVenom(level, target, randomLifetime(random, 120, 120, remainingTicks));
		}
	}

	/**
	 * Cleanses the owner and each online bee miraculous holder every tick, so they cannot stay
	 * frozen.
	 */
	private static void protectPollenHaywireHolders(MinecraftServer server, ServerPlayer owner) {
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (!player.m_20148_().equals(owner.m_20148_()) && !hasBeeMiraculousEquipped(player)) {
				continue;
			}
			protectBeeHolderFromVenom(player);
		}
	}

	/**
	 * While the owner stays transformed, detransformation is forced and a message is sent at most
	 * once every 40 ticks.
	 */
	private static void enforceHaywireTransformationRestriction(ServerPlayer owner, HaywireInstance instance, long now) {
		if (!isTransformed(owner) || now < instance.nextTransformBlockTick) {
			return;
		}

		DetransfromationPriNazhatiiKlavishiProcedure.execute(owner.m_284548_(), owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner);
		owner.m_213846_(Component.m_237110_("message.kwami_plus.haywire.transform_blocked", displayName(instance.kwamiType)));
		instance.nextTransformBlockTick = now + 40L;
	}

	/**
	 * Beyond regular pulses, the owner's position is paralyzed every 24 + m_188503_(37) ticks,
	 * with at least 20 ticks of effect even near the end.
	 */
	private static void tickPollenAmbientParalysis(ServerPlayer owner, HaywireInstance instance, long now) {
		if (now < instance.nextPollenAmbientTick || isHaywireProtectedLevel(owner.m_284548_())) {
			return;
		}

		ServerLevel level = owner.m_284548_();
		int remainingTicks = (int) Math.max(20L, instance.expireTick - now);
		createPollenParalysis(level, owner.m_20182_(), owner.m_20148_(), remainingTicks);
		instance.nextPollenAmbientTick = now + 24L + level.f_46441_.m_188503_(37);
	}

	/**
	 * Either flag from the player capability counts. A player without the capability is never
	 * treated as a holder.
	 */
	private static boolean hasBeeMiraculousEquipped(ServerPlayer player) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.map(variables -> variables.bee_equiped || variables.bee_miraculous_active_equiped)
				.orElse(false);
	}

	/**
	 * Venom is always removed. The other three effects are removed only when a tracked freeze
	 * existed, so effects of the same kind from other sources are kept.
	 */
	private static void protectBeeHolderFromVenom(ServerPlayer player) {
		VenomFreeze tracked = ACTIVE_VENOM_FREEZES.remove(player.m_20148_());
		player.m_21195_(NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get());
		if (tracked != null) {
			player.m_21195_(MobEffects.f_19597_);
			player.m_21195_(MobEffects.f_19599_);
			player.m_21195_(MobEffects.f_19613_);
		}
	}

	/**
	 * Either advances an active chase, with the kwami flying at its target, or decides whether to
	 * start one. Both never happen in the same tick.
	 */
	private static void tickPollenPursuit(MinecraftServer server, ServerPlayer owner, HaywireInstance instance, long now) {
		if (instance.pollenPursuitKwamiId != null && instance.pollenPursuitTargetId != null) {
			ServerLevel pursuitLevel = server.m_129880_(instance.pollenPursuitDimension);
			Entity kwamiEntity = pursuitLevel == null ? null : pursuitLevel.m_8791_(instance.pollenPursuitKwamiId);
			Entity targetEntity = pursuitLevel == null ? null : pursuitLevel.m_8791_(instance.pollenPursuitTargetId);
			// The chase ends when an entity is gone, the kwami fails m_6084_(), the target no
			// longer qualifies, for example after being frozen another way, or 200 ticks have
			// passed.
			if (!(kwamiEntity instanceof LivingEntity pollen) || !(targetEntity instanceof LivingEntity target)
					|| !pollen.m_6084_() || !isPollenHaywireTarget(target, owner.m_20148_()) || now >= instance.pollenPursuitExpireTick) {
				clearPollenPursuit(server, instance);
				return;
			}

			Vec3 targetPoint = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
			Vec3 delta = targetPoint.m_82546_(pollen.m_20182_());
			// On reaching the target, the freeze lasts 140 + m_188503_(120) ticks capped by the
			// remaining time, and the episode loses 200 ticks.
			if (delta.m_82556_() <= 3.24D) {
				freezeWithVenom(pursuitLevel, target, randomLifetime(pursuitLevel.f_46441_, 140, 120, (int) Math.max(20L, instance.expireTick - now)));
				sendParticles(pursuitLevel, ParticleTypes.f_123810_, targetPoint, 34, 0.45D, 0.45D, 0.45D, 0.02D);
				consumeDirectAttackTime(instance, now);
				clearPollenPursuit(server, instance);
				return;
			}

			Vec3 direction = delta.m_82541_();
			// Speed is m_82553_() of the offset × 0.16, clamped to [0.18, 0.42]: a value of 10
			// gives 1.6 → 0.42, 2 gives 0.32, 1 gives 0.18.
			double speed = Math.min(POLLEN_DIRECT_ACTION_SPEED, Math.max(0.18D, delta.m_82553_() * 0.16D));
			pollen.m_20242_(true);
			// Keeps a fraction of the old motion via m_82490_(0.2D) and adds the steering step.
			// f_19864_ is set so the new motion is marked for sending.
			pollen.m_20256_(pollen.m_20184_().m_82490_(0.2D).m_82549_(direction.m_82490_(speed)));
			pollen.f_19864_ = true;
			// The yaw comes from atan2(z, x) converted to degrees minus 90. Both yaw setters get
			// the same value so the kwami faces its path.
			float yaw = (float) (Math.atan2(direction.f_82481_, direction.f_82479_) * (180.0D / Math.PI)) - 90.0F;
			pollen.m_146922_(yaw);
			pollen.m_5616_(yaw);
			// A pursuing mob has its target and path cleared every tick so its own AI does not
			// fight the forced motion.
			if (pollen instanceof Mob mob) {
				mob.m_6710_(null);
				mob.m_21573_().m_26573_();
			}
			return;
		}

		if (now < instance.nextPollenPursuitTick) {
			return;
		}

		ServerLevel level = owner.m_284548_();
		// The next attempt is scheduled before the chance roll, so a failed roll still waits a
		// full 80–180 tick interval.
		instance.nextPollenPursuitTick = now + POLLEN_DIRECT_ACTION_MIN_DELAY + level.f_46441_.m_188503_(POLLEN_DIRECT_ACTION_DELAY_SPREAD + 1);
		if (level.f_46441_.m_188501_() >= POLLEN_DIRECT_ACTION_CHANCE) {
			return;
		}

		LivingEntity pollen = findMatchingKwami(level, owner, instance.kwamiType, POLLEN_EFFECT_HORIZONTAL_RADIUS);
		List<LivingEntity> targets = pollenHaywireTargets(level, owner.m_20182_(), owner.m_20148_());
		if (pollen == null || targets.isEmpty()) {
			return;
		}

		// The chase records the dimension, kwami, target and a 200-tick deadline; movement starts
		// on the next tick.
		LivingEntity target = targets.get(level.f_46441_.m_188503_(targets.size()));
		instance.pollenPursuitDimension = level.m_46472_();
		instance.pollenPursuitKwamiId = pollen.m_20148_();
		instance.pollenPursuitTargetId = target.m_20148_();
		instance.pollenPursuitExpireTick = now + POLLEN_DIRECT_ACTION_TIMEOUT;
	}

	/**
	 * Damps the kwami's motion through m_82490_(0.25D) if it is still loaded, then clears all four
	 * chase fields. Without an active chase it only resets the fields.
	 */
	private static void clearPollenPursuit(MinecraftServer server, HaywireInstance instance) {
		if (instance.pollenPursuitDimension != null && instance.pollenPursuitKwamiId != null) {
			ServerLevel level = server.m_129880_(instance.pollenPursuitDimension);
			Entity entity = level == null ? null : level.m_8791_(instance.pollenPursuitKwamiId);
			if (entity instanceof LivingEntity pollen) {
				pollen.m_20256_(pollen.m_20184_().m_82490_(0.25D));
				pollen.f_19864_ = true;
			}
		}
		instance.pollenPursuitDimension = null;
		instance.pollenPursuitKwamiId = null;
		instance.pollenPursuitTargetId = null;
		instance.pollenPursuitExpireTick = 0L;
	}

	/**
	 * Uses the same 96 × 56 × 96 box as pollen targeting.
	 */
	private static List<LivingEntity> plaggHaywireTargets(ServerLevel level, Vec3 center, UUID ownerId) {
		AABB area = new AABB(center, center).m_82377_(POLLEN_EFFECT_HORIZONTAL_RADIUS,
				POLLEN_EFFECT_VERTICAL_RADIUS, POLLEN_EFFECT_HORIZONTAL_RADIUS);
		return new ArrayList<>(level.m_6443_(LivingEntity.class, area,
				entity -> isPlaggHaywireTarget(entity, ownerId)));
	}

	/**
	 * Unlike pollen, players qualify here unless they pass m_5833_() or m_7500_(), bee holders
	 * included. Temporary visuals and the owner never qualify.
	 */
	private static boolean isPlaggHaywireTarget(LivingEntity entity, UUID ownerId) {
		if (!entity.m_6084_() || entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS) || entity.m_19880_().contains(TEMP_VISUAL_TAG)
				|| entity.m_20148_().equals(ownerId)) {
			return false;
		}

		return !(entity instanceof Player player) || (!player.m_5833_() && !player.m_7500_());
	}

	/**
	 * Same two phases as pollen. In addition, the chase ends once the owner is in a different
	 * dimension from the chase.
	 */
	private static void tickPlaggPursuit(MinecraftServer server, ServerPlayer owner, HaywireInstance instance, long now) {
		if (instance.plaggPursuitKwamiId != null && instance.plaggPursuitTargetId != null) {
			ServerLevel pursuitLevel = server.m_129880_(instance.plaggPursuitDimension);
			Entity kwamiEntity = pursuitLevel == null ? null : pursuitLevel.m_8791_(instance.plaggPursuitKwamiId);
			Entity targetEntity = pursuitLevel == null ? null : pursuitLevel.m_8791_(instance.plaggPursuitTargetId);
			if (!(kwamiEntity instanceof LivingEntity plagg) || !(targetEntity instanceof LivingEntity target)
					|| !plagg.m_6084_() || !isPlaggHaywireTarget(target, owner.m_20148_())
					|| !pursuitLevel.m_46472_().equals(owner.m_284548_().m_46472_()) || now >= instance.plaggPursuitExpireTick) {
				clearPlaggPursuit(server, instance);
				return;
			}

			Vec3 targetPoint = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
			Vec3 delta = targetPoint.m_82546_(plagg.m_20182_());
			if (delta.m_82556_() <= 3.24D) {
				// On reaching the target the cataclysm lasts the remaining episode time, at least
				// 20 ticks, and costs the episode 200 ticks.
				applyPlaggDirectCataclysm(pursuitLevel, target, (int) Math.max(20L, instance.expireTick - now));
				consumeDirectAttackTime(instance, now);
				clearPlaggPursuit(server, instance);
				return;
			}

			Vec3 direction = delta.m_82541_();
			// Speed is the m_82553_() value × 0.17, clamped to [0.2, 0.46]; only 0.18 of the old
			// motion is kept, so Plagg turns a little harder than Pollen.
			double speed = Math.min(PLAGG_DIRECT_ACTION_SPEED, Math.max(0.2D, delta.m_82553_() * 0.17D));
			plagg.m_20242_(true);
			plagg.m_20256_(plagg.m_20184_().m_82490_(0.18D).m_82549_(direction.m_82490_(speed)));
			plagg.f_19864_ = true;
			float yaw = (float) (Math.atan2(direction.f_82481_, direction.f_82479_) * (180.0D / Math.PI)) - 90.0F;
			plagg.m_146922_(yaw);
			plagg.m_5616_(yaw);
			if (plagg instanceof Mob mob) {
				mob.m_6710_(null);
				mob.m_21573_().m_26573_();
			}
			return;
		}

		if (now < instance.nextPlaggPursuitTick) {
			return;
		}

		ServerLevel level = owner.m_284548_();
		// Attempts come every 240 to 560 ticks and proceed only when the m_188501_ draw is below
		// 0.32.
		instance.nextPlaggPursuitTick = now + PLAGG_DIRECT_ACTION_MIN_DELAY + level.f_46441_.m_188503_(PLAGG_DIRECT_ACTION_DELAY_SPREAD + 1);
		if (level.f_46441_.m_188501_() >= PLAGG_DIRECT_ACTION_CHANCE) {
			return;
		}

		LivingEntity plagg = findMatchingKwami(level, owner, instance.kwamiType, POLLEN_EFFECT_HORIZONTAL_RADIUS);
		List<LivingEntity> targets = plaggHaywireTargets(level, owner.m_20182_(), owner.m_20148_());
		if (plagg == null || targets.isEmpty()) {
			return;
		}

		LivingEntity target = targets.get(level.f_46441_.m_188503_(targets.size()));
		instance.plaggPursuitDimension = level.m_46472_();
		instance.plaggPursuitKwamiId = plagg.m_20148_();
		instance.plaggPursuitTargetId = target.m_20148_();
		instance.plaggPursuitExpireTick = now + PLAGG_DIRECT_ACTION_TIMEOUT;
	}

	/**
	 * Same damping and reset as clearPollenPursuit, for the plagg fields.
	 */
	private static void clearPlaggPursuit(MinecraftServer server, HaywireInstance instance) {
		if (instance.plaggPursuitDimension != null && instance.plaggPursuitKwamiId != null) {
			ServerLevel level = server.m_129880_(instance.plaggPursuitDimension);
			Entity entity = level == null ? null : level.m_8791_(instance.plaggPursuitKwamiId);
			if (entity instanceof LivingEntity plagg) {
				plagg.m_20256_(plagg.m_20184_().m_82490_(0.25D));
				plagg.f_19864_ = true;
			}
		}
		instance.plaggPursuitDimension = null;
		instance.plaggPursuitKwamiId = null;
		instance.plaggPursuitTargetId = null;
		instance.plaggPursuitExpireTick = 0L;
	}

	/**
	 * The effect lasts at least 1 tick, and the damage of 6 is applied before the terrain work.
	 * The small crater below is skipped near beds (25) or miracle boxes (13) or without a seed,
	 * but the effect and damage still land.
	 */
	private static void applyPlaggDirectCataclysm(ServerLevel level, LivingEntity target, int remainingTicks) {
		int duration = Math.max(1, remainingTicks);
		target.m_7292_(new MobEffectInstance(NastyasMiracleStonesModModMobEffects.CATACLYSMED.get(), duration, 0, false, true, true));
		target.m_6469_(level.m_269111_().m_269425_(), 6.0F);

		Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
		double spread = Math.max(0.25D, target.m_20205_() * 0.45D);
		sendParticles(level, NastyasMiracleStonesModModParticleTypes.CATACLYSM_DUST_1.get(), center, 24, spread, Math.max(0.35D, target.m_20206_() * 0.35D), spread, 0.02D);
		sendParticles(level, NastyasMiracleStonesModModParticleTypes.CATACLYSMDUST_2.get(), center, 18, spread, Math.max(0.35D, target.m_20206_() * 0.35D), spread, 0.025D);
		sendParticles(level, ParticleTypes.f_123755_, center, 12, spread, 0.45D, spread, 0.025D);

		BlockPos impact = findCataclysmSurfaceSeed(level, target.m_20182_(), 3);
		if (impact == null || isNearProtectedBed(level, impact, 25) || isNearMiracleBox(level, impact, 13)) {
			return;
		}
		// The crater radius is 3 + m_188503_(2) and the spread is capped at 14 + m_188503_(15)
		// blocks, far smaller than the pulse scars.
		int radius = 3 + level.f_46441_.m_188503_(2);
		carvePermanentCataclysmTrench(level, impact, level.f_46441_);
		spreadPermanentCataclysm(level, impact, radius, 14 + level.f_46441_.m_188503_(15), level.f_46441_);
	}

	/**
	 * Never shortens the episode to now or earlier: with expireTick = now + 150, max(now + 1, now
	 * − 50) gives now + 1, so it ends on the next tick.
	 */
	private static void consumeDirectAttackTime(HaywireInstance instance, long now) {
		instance.expireTick = Math.max(now + 1L, instance.expireTick - DIRECT_ATTACK_TIME_COST_TICKS);
	}

	/**
	 * Kwamis are never frozen. Tracking lasts at least 20 ticks even when duration is shorter; the
	 * effects use the raw duration.
	 */
	private static void freezeWithVenom(ServerLevel level, LivingEntity target, int duration) {
		if (BeldeBexTags.isSupportedKwami(target.m_6095_())) {
			return;
		}

		long expireTick = level.m_46467_() + Math.max(20, duration);
		// A live freeze keeps its dimension and the later expiry: an existing expiry of 500 with a
		// new one of 450 stays at 500. An expired or missing entry is replaced.
		ACTIVE_VENOM_FREEZES.compute(target.m_20148_(), (ignored, existing) -> {
			if (existing == null || existing.expireTick <= level.m_46467_()) {
				return new VenomFreeze(level.m_46472_(), expireTick);
			}
			return new VenomFreeze(existing.dimension, Math.max(existing.expireTick, expireTick));
		});

		// Motion is zeroed once here; tickVenomFreezes then holds the target with the re-applied
		// effects.
		target.m_20256_(Vec3.f_82478_);
		if (target instanceof Mob mob) {
			mob.m_6710_(null);
			mob.m_21573_().m_26573_();
		}
		target.m_7292_(new MobEffectInstance(NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get(), duration, 0, false, true, true));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 255, false, true, true));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, duration, 255, false, true, true));
		target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, 4, false, true, true));
		spawnVenomVisual(level, target);
	}

	/**
	 * The particle spread scales with the target and is clamped: a width of 0.6 gives 0.192, a
	 * height of 1.8 gives 0.54.
	 */
	private static void spawnVenomVisual(ServerLevel level, LivingEntity target) {
		Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
		double horizontalSpread = Math.max(0.12D, Math.min(0.75D, target.m_20205_() * 0.32D));
		double verticalSpread = Math.max(0.16D, Math.min(1.1D, target.m_20206_() * 0.30D));
		sendParticles(level, NastyasMiracleStonesModModParticleTypes.VENOM_HIT_PARTICLE.get(), center, 1, horizontalSpread, verticalSpread, horizontalSpread, 0.0D);
	}

	private static void createWayzzDome(ServerPlayer player, long expireTick) {
		ServerLevel level = player.m_284548_();
		if (isHaywireProtectedLevel(level)) {
			return;
		}

		BlockPos center = player.m_20183_();
		int horizontalRadius = 16;
		int verticalRadius = 12;
		BlockState shelter = NastyasMiracleStonesModModBlocks.SHELLTER_BLOCK.get().m_49966_();
		for (int y = 0; y <= verticalRadius; y++) {
			for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
				for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
					double normalizedDistance = ((double) (x * x + z * z) / (horizontalRadius * horizontalRadius))
							+ ((double) (y * y) / (verticalRadius * verticalRadius));
					if (normalizedDistance < 0.82D || normalizedDistance > 1.18D) {
						continue;
					}

					BlockPos pos = center.m_7918_(x, y, z);
					if (!level.m_46749_(pos) || !level.m_6857_().m_61937_(pos) || isHaywireProtectedBlock(level, pos)) {
						continue;
					}

					BlockState original = level.m_8055_(pos);
					if (original.m_247087_() || isShellterBlock(original)) {
						ShelterBlockKey key = new ShelterBlockKey(level.m_46472_(), pos.m_7949_());
						final BlockState originalForTracking = original;
						TRACKED_SHELTER_BLOCKS.compute(key, (ignored, tracked) -> new TrackedShelterBlock(expireTick, tracked == null ? originalForTracking : tracked.restoreState));
						level.m_7731_(pos, shelter, 3);
					}
				}
			}
		}
		sendParticles(level, ParticleTypes.f_123810_, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 48, 2.0D, 1.5D, 2.0D, 0.025D);
	}

	/**
	 * May first strip one shelter, may shelter the owner, then shelters one or two other nearby
	 * entities within the area cap.
	 */
	private static void createWayzzProtection(ServerLevel level, Vec3 center, ServerPlayer source, HaywireInstance instance, int remainingTicks, long now) {
		randomlyUnshelterWayzzTarget(level, center);
		// source is only non-null on the owner's own pulse, whose center is the owner's position
		// raised 0.8, so this marks that pulse.
		boolean holderPulse = source != null && source.m_284548_() == level && source.m_20182_().m_82557_(center) < 4.0D;
		// When m_188503_(5) is 0 and the owner has no shelter, the owner is sheltered for at most
		// 300 ticks. This costs 200 episode ticks, so remainingTicks is recomputed before the
		// other shelters.
		if (holderPulse && level.f_46441_.m_188503_(5) == 0 && !hasWayzzShelter(source) && !ACTIVE_WAYZZ_ENTITY_SHELTERS.containsKey(source.m_20148_())) {
			shelterWayzzTarget(level, source, Math.min(remainingTicks, 300));
			consumeDirectAttackTime(instance, now);
			remainingTicks = Math.max(20, (int) (instance.expireTick - now));
		}

		List<LivingEntity> targets = randomLivingTargets(level, center, null, false);
		// Players, kwamis, types whose path contains "shellter", and anything already sheltered or
		// tracked are removed before picking.
		targets.removeIf(target -> !isWayzzProtectionEligible(target) || hasWayzzShelter(target) || ACTIVE_WAYZZ_ENTITY_SHELTERS.containsKey(target.m_20148_()));
		if (targets.isEmpty()) {
			sendParticles(level, ParticleTypes.f_123748_, randomDispersedNearby(level.f_46441_, center), 14, 0.4D, 0.5D, 0.4D, 0.01D);
			return;
		}

		// Free slots are 6 minus the shelters counted within 66 blocks. With none free only
		// particles play.
		int availableShelters = MAX_ACTIVE_WAYZZ_ENTITY_SHELTERS - countActiveWayzzShelters(level, center);
		if (availableShelters <= 0) {
			sendParticles(level, ParticleTypes.f_123748_, randomDispersedNearby(level.f_46441_, center), 10, 0.35D, 0.45D, 0.35D, 0.01D);
			return;
		}

		// Shelters 1 + m_188503_(2) targets, limited by free slots and by the candidates
		// available.
		int sheltered = Math.min(targets.size(), Math.min(availableShelters, 1 + level.f_46441_.m_188503_(2)));
		for (int i = 0; i < sheltered; i++) {
			LivingEntity target = targets.remove(level.f_46441_.m_188503_(targets.size()));
			// The lifetime is clamped to [20, remaining]: with 50 ticks remaining, min(50, 80 +
			// draw) = 50, so the shelter ends with the episode.
			int lifetime = Math.max(20, Math.min(remainingTicks, WAYZZ_ENTITY_SHELTER_MIN_LIFETIME_TICKS + level.f_46441_.m_188503_(WAYZZ_ENTITY_SHELTER_EXTRA_LIFETIME_TICKS + 1)));
			shelterWayzzTarget(level, target, lifetime);
		}
	}

	/**
	 * The entry is added and the effect applied at once. Because nextRefreshTick is set to the
	 * current tick, the next sweep refreshes it too.
	 */
	private static void shelterWayzzTarget(ServerLevel level, LivingEntity target, int lifetime) {
		int size = wayzzShelterSize(target);
		ACTIVE_WAYZZ_ENTITY_SHELTERS.put(target.m_20148_(), new WayzzEntityShelter(level.m_46472_(), level.m_46467_() + lifetime, size, level.m_46467_()));
		refreshWayzzShelter(target, size);
		sendParticles(level, ParticleTypes.f_123748_, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.65D, 0.0D), 28, 0.7D, 0.7D, 0.7D, 0.015D);
		sendParticles(level, ParticleTypes.f_123810_, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D), 14, 0.45D, 0.55D, 0.45D, 0.01D);
	}

	/**
	 * The larger of m_20205_() and m_20206_() sets the raw value ceil(4 + d × 4), passed to
	 * Mth.m_14045_ with bounds 5 and 14. For d = 1.8 the raw value is ceil(11.2) = 12.
	 */
	private static int wayzzShelterSize(LivingEntity target) {
		double dimensions = Math.max(target.m_20205_(), target.m_20206_());
		return Mth.m_14045_((int) Math.ceil(4.0D + dimensions * 4.0D), 5, 14);
	}

	private static boolean isWayzzProtectionEligible(LivingEntity target) {
		if (target instanceof Player || BeldeBexTags.isSupportedKwami(target.m_6095_())) {
			return false;
		}

		ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
		return typeId == null || !typeId.m_135815_().contains("shellter");
	}

	/**
	 * Acts only when any shelter is tracked and m_188503_(3) is 0. It then removes one random
	 * shelter in this level, on a living entity within 66 blocks of the center.
	 */
	private static void randomlyUnshelterWayzzTarget(ServerLevel level, Vec3 center) {
		if (ACTIVE_WAYZZ_ENTITY_SHELTERS.isEmpty() || level.f_46441_.m_188503_(3) != 0) {
			return;
		}

		List<UUID> candidates = new ArrayList<>();
		for (var entry : ACTIVE_WAYZZ_ENTITY_SHELTERS.entrySet()) {
			if (!entry.getValue().dimension.equals(level.m_46472_())) {
				continue;
			}
			Entity entity = level.m_8791_(entry.getKey());
			if (entity instanceof LivingEntity living && living.m_6084_() && living.m_20182_().m_82557_(center) <= 66.0D * 66.0D) {
				candidates.add(entry.getKey());
			}
		}

		if (candidates.isEmpty()) {
			return;
		}

		UUID targetId = candidates.get(level.f_46441_.m_188503_(candidates.size()));
		Entity entity = level.m_8791_(targetId);
		if (entity instanceof LivingEntity living) {
			clearWayzzShelter(living);
			sendParticles(level, ParticleTypes.f_123759_, living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.55D, 0.0D), 18, 0.45D, 0.55D, 0.45D, 0.02D);
		}
		// The entry is removed even if the entity could not be resolved, so a stale UUID does not
		// stay tracked.
		ACTIVE_WAYZZ_ENTITY_SHELTERS.remove(targetId);
	}

	/**
	 * The shelter size doubles as the effect duration, which is why the refresh interval must stay
	 * shorter than the smallest size.
	 */
	private static void refreshWayzzShelter(LivingEntity target, int size) {
		target.m_7292_(new MobEffectInstance(NastyasMiracleStonesModModMobEffects.SHELLTER_SPHERE.get(), size, 0, false, true, true));
	}

	private static void clearWayzzShelter(LivingEntity target) {
		target.m_21195_(NastyasMiracleStonesModModMobEffects.SHELLTER_SPHERE.get());
	}

	/**
	 * Any of the three shelter effects counts, including ones applied by other code, so those
	 * entities are neither re-sheltered nor counted as free.
	 */
	private static boolean hasWayzzShelter(LivingEntity entity) {
		return entity.m_21023_(NastyasMiracleStonesModModMobEffects.SHELLTER_SPHERE.get())
				|| entity.m_21023_(NastyasMiracleStonesModModMobEffects.SHELLTER_CUBE.get())
				|| entity.m_21023_(NastyasMiracleStonesModModMobEffects.HAND_SHELLTER.get());
	}

	/**
	 * Counting stops at the cap, since createWayzzProtection only needs to know whether any slot
	 * is free.
	 */
	private static int countActiveWayzzShelters(ServerLevel level, Vec3 center) {
		int count = 0;
		for (LivingEntity ignored : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(66.0D),
				KwamiHaywireEvents::hasWayzzShelter)) {
			count++;
			if (count >= MAX_ACTIVE_WAYZZ_ENTITY_SHELTERS) {
				return count;
			}
		}
		return count;
	}

	/**
	 * Spawns one or two emotions (a second when m_188503_(3) is 0). Their tier follows the owner's
	 * stress, and they expire when the episode would end. A random nearby target then gets two
	 * effects for at most 80 ticks.
	 */
	private static void createDuusuEmotionSurge(ServerLevel level, Vec3 center, HaywireInstance instance, int remainingTicks) {
		RandomSource random = level.f_46441_;
		DuusuEmotionTier currentTier = currentDuusuEmotionTier(level.m_7654_(), instance.playerId);
		int emotions = 1 + (random.m_188503_(3) == 0 ? 1 : 0);
		for (int i = 0; i < emotions; i++) {
			spawnDuusuEmotion(level, randomDispersedNearby(random, center), chooseDuusuEmotionTier(random, currentTier), instance.playerId,
					level.m_46467_() + remainingTicks);
		}

		LivingEntity target = randomLivingTarget(level, center, null, false);
		if (target != null) {
			int duration = Math.min(80, remainingTicks);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, duration, 0, false, true, true));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, duration, 0, false, true, true));
		}

		Vec3 point = randomDispersedNearby(random, center).m_82520_(0.0D, 0.8D + random.m_188500_(), 0.0D);
		sendParticles(level, ParticleTypes.f_123750_, point, 12, 0.6D, 0.6D, 0.6D, 0.01D);
		sendParticles(level, ParticleTypes.f_123771_, point, 18, 0.7D, 0.7D, 0.7D, 0.015D);
	}

	/**
	 * Tags the entity's persistent data before adding it to the level, so the owner and expiry are
	 * in place from its first tick. An untracked type just returns.
	 */
	private static void spawnDuusuEmotion(ServerLevel level, Vec3 point, DuusuEmotionTier tier, UUID ownerId, long expireTick) {
		RandomSource random = level.f_46441_;
		Entity entity = tier.entityType().m_20615_(level);
		if (entity == null) {
			return;
		}

		BlockPos ground = findOpenGround(level, point);
		Vec3 spawn = Vec3.m_82512_(ground).m_82520_(0.0D, 0.05D, 0.0D);
		entity.m_7678_(spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), random.m_188501_() * 360.0F, 0.0F);
		entity.getPersistentData().m_128379_(DUUSU_EMOTION_TAG, true);
		entity.getPersistentData().m_128356_(DUUSU_EMOTION_EXPIRE_TICK_KEY, expireTick);
		entity.getPersistentData().m_128362_(DUUSU_EMOTION_OWNER_KEY, ownerId);
		if (entity instanceof Mob mob) {
			mob.m_6710_(null);
		}
		level.m_7967_(entity);
		ACTIVE_DUUSU_EMOTIONS.put(entity.m_20148_(), new DuusuEmotionSpawn(level.m_46472_(), ownerId, expireTick));
		sendParticles(level, ParticleTypes.f_123750_, spawn.m_82520_(0.0D, 0.6D, 0.0D), 10, 0.5D, 0.5D, 0.5D, 0.012D);
		sendParticles(level, ParticleTypes.f_123771_, spawn.m_82520_(0.0D, 0.6D, 0.0D), 14, 0.6D, 0.6D, 0.6D, 0.012D);
	}

	/**
	 * True only when the source is a tagged emotion whose stored owner UUID equals the target's.
	 */
	private static boolean isDuusuEmotionOwnedBy(Entity source, LivingEntity target) {
		if (source == null || target == null) {
			return false;
		}

		CompoundTag data = source.getPersistentData();
		return data.m_128471_(DUUSU_EMOTION_TAG) && data.m_128403_(DUUSU_EMOTION_OWNER_KEY) && data.m_128342_(DUUSU_EMOTION_OWNER_KEY).equals(target.m_20148_());
	}

	/**
	 * Only a mob whose current target is its online owner has its target and path cleared. Other
	 * targets are left to its AI.
	 */
	private static void protectDuusuEmotionOwner(ServerLevel level, LivingEntity emotion) {
		CompoundTag data = emotion.getPersistentData();
		if (!(emotion instanceof Mob mob) || !data.m_128403_(DUUSU_EMOTION_OWNER_KEY)) {
			return;
		}

		ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(data.m_128342_(DUUSU_EMOTION_OWNER_KEY));
		if (owner != null && mob.m_5448_() != null && mob.m_5448_().m_20148_().equals(owner.m_20148_())) {
			mob.m_6710_(null);
			mob.m_21573_().m_26573_();
		}
	}

	/**
	 * Maps the owner's StressLevel to a tier: ≤10 RAGE, ≤20 ANGER, ≤30 SADNESS, ≤65 HAPPINESS,
	 * above that EUPHORIA. For example, 25 gives SADNESS. Without a server, owner or capability
	 * the result is HAPPINESS, the latter through the 50 default.
	 */
	private static DuusuEmotionTier currentDuusuEmotionTier(MinecraftServer server, UUID ownerId) {
		if (server == null) {
			return DuusuEmotionTier.HAPPINESS;
		}

		ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
		if (owner == null) {
			return DuusuEmotionTier.HAPPINESS;
		}

		double emotionCount = owner.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.map(variables -> variables.StressLevel)
				.orElse(50.0D);
		if (emotionCount <= 10.0D) {
			return DuusuEmotionTier.RAGE;
		}
		if (emotionCount <= 20.0D) {
			return DuusuEmotionTier.ANGER;
		}
		if (emotionCount <= 30.0D) {
			return DuusuEmotionTier.SADNESS;
		}
		if (emotionCount <= 65.0D) {
			return DuusuEmotionTier.HAPPINESS;
		}
		return DuusuEmotionTier.EUPHORIA;
	}

	/**
	 * A roll below 70 keeps the current tier. From 70 to 84 a neighbour is picked, the only one at
	 * either end. From 85 another tier is picked by offset: SADNESS (2) with a draw of 3 gives (2
	 * + 1 + 3) % 5 = 1, ANGER.
	 */
	private static DuusuEmotionTier chooseDuusuEmotionTier(RandomSource random, DuusuEmotionTier current) {
		int roll = random.m_188503_(100);
		if (roll < 70) {
			return current;
		}
		if (roll < 85) {
			DuusuEmotionTier previous = current.previous();
			DuusuEmotionTier next = current.next();
			if (previous == null) {
				return next;
			}
			if (next == null) {
				return previous;
			}
			return random.m_188499_() ? previous : next;
		}

		DuusuEmotionTier[] tiers = DuusuEmotionTier.values();
		return tiers[(current.ordinal() + 1 + random.m_188503_(tiers.length - 1)) % tiers.length];
	}

	/**
	 * Iterates a copy because finishDuusuEmotion also removes entries. Expired entries are
	 * forgotten even when their entity is unloaded; expireDuusuEmotionWhenLoaded later finishes
	 * those from persistent data.
	 */
	private static void tickDuusuEmotions(MinecraftServer server, long now) {
		for (Map.Entry<UUID, DuusuEmotionSpawn> entry : new ArrayList<>(ACTIVE_DUUSU_EMOTIONS.entrySet())) {
			DuusuEmotionSpawn spawn = entry.getValue();
			if (now < spawn.expireTick) {
				continue;
			}

			ServerLevel level = server.m_129880_(spawn.dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			if (level != null && entity instanceof LivingEntity living) {
				finishDuusuEmotion(level, living);
			}
			ACTIVE_DUUSU_EMOTIONS.remove(entry.getKey());
		}
	}

	/**
	 * Finishes and forgets every emotion of one owner, whatever its expiry, when that owner's
	 * episode ends or they leave.
	 */
	private static void releaseDuusuEmotionsFor(MinecraftServer server, UUID ownerId) {
		for (Map.Entry<UUID, DuusuEmotionSpawn> entry : new ArrayList<>(ACTIVE_DUUSU_EMOTIONS.entrySet())) {
			DuusuEmotionSpawn spawn = entry.getValue();
			if (!spawn.ownerId.equals(ownerId)) {
				continue;
			}

			ServerLevel level = server.m_129880_(spawn.dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			if (level != null && entity instanceof LivingEntity living) {
				finishDuusuEmotion(level, living);
			}
			ACTIVE_DUUSU_EMOTIONS.remove(entry.getKey());
		}
	}

	/**
	 * Finishes every loaded emotion and clears the map. Unloaded ones keep their persistent tags
	 * and expire when loaded.
	 */
	private static void releaseAllDuusuEmotions(MinecraftServer server) {
		for (Map.Entry<UUID, DuusuEmotionSpawn> entry : new ArrayList<>(ACTIVE_DUUSU_EMOTIONS.entrySet())) {
			ServerLevel level = server.m_129880_(entry.getValue().dimension);
			Entity entity = level == null ? null : level.m_8791_(entry.getKey());
			if (level != null && entity instanceof LivingEntity living) {
				finishDuusuEmotion(level, living);
			}
		}
		ACTIVE_DUUSU_EMOTIONS.clear();
	}

	/**
	 * The tag check makes a second call a no-op, so one emotion never drops two feathers even if
	 * both the sweep and the entity tick reach it.
	 */
	private static void finishDuusuEmotion(ServerLevel level, LivingEntity emotion) {
		CompoundTag data = emotion.getPersistentData();
		if (!data.m_128471_(DUUSU_EMOTION_TAG)) {
			return;
		}

		data.m_128473_(DUUSU_EMOTION_TAG);
		data.m_128473_(DUUSU_EMOTION_EXPIRE_TICK_KEY);
		data.m_128473_(DUUSU_EMOTION_OWNER_KEY);
		ACTIVE_DUUSU_EMOTIONS.remove(emotion.m_20148_());
		Vec3 position = emotion.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
		// Each finished emotion leaves a peacock feather item at its position before the entity is
		// discarded.
		level.m_7967_(new ItemEntity(level, position.m_7096_(), position.m_7098_(), position.m_7094_(), new ItemStack(NastyasMiracleStonesModModItems.PEACOCK_FEATHER.get())));
		sendParticles(level, ParticleTypes.f_123759_, position, 20, 0.55D, 0.55D, 0.55D, 0.03D);
		sendParticles(level, ParticleTypes.f_123750_, position, 10, 0.45D, 0.45D, 0.45D, 0.01D);
		emotion.m_146870_();
	}

	/**
	 * Returns null on an empty area, otherwise one candidate from randomLivingTargets picked by
	 * m_188503_.
	 */
	private static LivingEntity randomLivingTarget(ServerLevel level, Vec3 center, ServerPlayer source, boolean avoidSource) {
		List<LivingEntity> targets = randomLivingTargets(level, center, source, avoidSource);
		if (targets.isEmpty()) {
			return null;
		}
		return targets.get(level.f_46441_.m_188503_(targets.size()));
	}

	/**
	 * Living entities within EFFECT_RADIUS, excluding kwamis and players that pass m_5833_() or
	 * m_7500_(). When avoidSource is set, the source itself is also excluded.
	 */
	private static List<LivingEntity> randomLivingTargets(ServerLevel level, Vec3 center, ServerPlayer source, boolean avoidSource) {
		AABB area = new AABB(center, center).m_82400_(EFFECT_RADIUS);
		return level.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_()
				&& !entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
				&& (!avoidSource || entity != source)
				&& (!(entity instanceof Player player) || (!player.m_5833_() && !player.m_7500_())));
	}

	private static void spawnTemporaryBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks) {
		spawnTemporaryBlock(level, pos, state, lifetimeTicks, false);
	}

	/**
	 * Tikki blocks flag their record as a Tikki creation so their removal plays red vanish
	 * particles.
	 */
	private static void spawnTemporaryTikkiBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks) {
		spawnTemporaryBlock(level, pos, state, lifetimeTicks, true);
	}

	private static void spawnTemporaryBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks, boolean tikkiCreation) {
		spawnTemporaryBlock(level, pos, state, lifetimeTicks, tikkiCreation, true);
	}

	/**
	 * Does not place a block: it creates a FallingBlockEntity showing state at pos via m_201971_,
	 * flags it with m_20242_(true), stops its motion and tracks it for discard. Unloaded,
	 * out-of-border, bed-adjacent or protected positions are skipped, as are positions whose
	 * current state fails m_247087_.
	 */
	private static void spawnTemporaryBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks, boolean tikkiCreation, boolean protectBeds) {
		if (!level.m_46749_(pos) || !level.m_6857_().m_61937_(pos) || (protectBeds && isNearProtectedBed(level, pos)) || isHaywireProtectedBlock(level, pos)) {
			return;
		}

		if (!level.m_8055_(pos).m_247087_()) {
			return;
		}

		FallingBlockEntity fallingBlock = FallingBlockEntity.m_201971_(level, pos, state);
		fallingBlock.m_20242_(true);
		fallingBlock.m_20256_(Vec3.f_82478_);
		fallingBlock.m_20049_(TEMP_VISUAL_TAG);
		fallingBlock.getPersistentData().m_128379_(TEMP_VISUAL_TAG, true);
		rememberTemporaryVisual(level, fallingBlock, lifetimeTicks, tikkiCreation);
	}

	/**
	 * Applies fixed entity flags, marks the entity with the visual tag in both forms, and applies
	 * m_21557_(true) to mobs. Living entities get an effect for the whole lifetime. m_20242_ is
	 * true only for FlyingMob instances.
	 */
	private static void prepareTemporaryEntity(Entity entity, int lifetimeTicks) {
		entity.m_20331_(true);
		entity.m_20225_(true);
		entity.m_146915_(true);
		entity.m_20242_(entity instanceof FlyingMob);
		entity.m_20049_(TEMP_VISUAL_TAG);
		entity.getPersistentData().m_128379_(TEMP_VISUAL_TAG, true);
		if (entity instanceof Mob mob) {
			mob.m_21557_(true);
		}
		if (entity instanceof LivingEntity living) {
			living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, lifetimeTicks, 0, false, false, true));
		}
	}

	/**
	 * Unlike prepareTemporaryEntity, mobs keep m_21557_(false) and no timed effect is added. A
	 * mirage clone gets the source player's UUID via m_21816_ on a m_188499_() roll, never when
	 * source is null.
	 */
	private static void prepareTrixxIllusion(Entity entity, ServerPlayer source, int lifetimeTicks, RandomSource random) {
		entity.m_20331_(true);
		entity.m_20225_(true);
		entity.m_146915_(false);
		entity.m_20242_(entity instanceof FlyingMob);
		entity.m_20049_(TEMP_VISUAL_TAG);
		entity.getPersistentData().m_128379_(TEMP_VISUAL_TAG, true);
		if (entity instanceof Mob mob) {
			mob.m_21557_(false);
			mob.m_21530_();
			mob.m_6710_(null);
		}
		if (entity.m_6095_() == NastyasMiracleStonesModModEntities.MIRAGE_CLONE.get()
				&& entity instanceof TamableAnimal clone
				&& random.m_188499_()
				&& source != null) {
			clone.m_21816_(source.m_20148_());
		}
	}

	private static void rememberTemporaryVisual(ServerLevel level, Entity entity, int lifetimeTicks) {
		rememberTemporaryVisual(level, entity, lifetimeTicks, false);
	}

	/**
	 * The record's expiry is the level's current tick plus lifetimeTicks, read from the entity's
	 * own level.
	 */
	private static void rememberTemporaryVisual(ServerLevel level, Entity entity, int lifetimeTicks, boolean tikkiCreation) {
		TEMP_VISUALS.put(entity.m_20148_(), new TemporaryVisual(level.m_46472_(), level.m_46467_() + lifetimeTicks, tikkiCreation, false));
	}

	private static void rememberTemporaryTrixxVisual(ServerLevel level, Entity entity, int lifetimeTicks) {
		TEMP_VISUALS.put(entity.m_20148_(), new TemporaryVisual(level.m_46472_(), level.m_46467_() + lifetimeTicks, false, true));
	}

	/**
	 * Same construction as spawnTemporaryBlock, but without the bed check, and tracked as an
	 * illusion so touching it removes it.
	 */
	private static void spawnTemporaryTrixxBlock(ServerLevel level, BlockPos pos, BlockState state, int lifetimeTicks) {
		if (!level.m_46749_(pos) || !level.m_6857_().m_61937_(pos)
				|| isHaywireProtectedBlock(level, pos)) {
			return;
		}

		if (!level.m_8055_(pos).m_247087_()) {
			return;
		}

		FallingBlockEntity fallingBlock = FallingBlockEntity.m_201971_(level, pos, state);
		fallingBlock.m_20242_(true);
		fallingBlock.m_20256_(Vec3.f_82478_);
		fallingBlock.m_20049_(TEMP_VISUAL_TAG);
		fallingBlock.getPersistentData().m_128379_(TEMP_VISUAL_TAG, true);
		rememberTemporaryTrixxVisual(level, fallingBlock, lifetimeTicks);
	}

	/**
	 * Writes the creation flag and expiry into the stack's tag from m_41784_ and returns the same
	 * stack.
	 */
	private static ItemStack temporaryTikkiStack(ItemStack stack, long expireTick) {
		CompoundTag tag = stack.m_41784_();
		tag.m_128379_(TIKKI_CREATION_TAG, true);
		tag.m_128356_(TIKKI_CREATION_EXPIRE_TICK_KEY, expireTick);
		return stack;
	}

	/**
	 * Stacks without a tag, or without the flag, never expire. The stored tick is compared with ≤,
	 * so an item expires on its expiry tick.
	 */
	private static boolean isExpiredTikkiCreation(ItemStack stack, long now) {
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128471_(TIKKI_CREATION_TAG) && tag.m_128454_(TIKKI_CREATION_EXPIRE_TICK_KEY) <= now;
	}

	private static void spawnTikkiCreationParticles(ServerLevel level, Vec3 position) {
		sendParticles(level, TIKKI_PARTICLES, position, 30, 0.75D, 0.75D, 0.75D, 0.02D);
		sendParticles(level, ParticleTypes.f_123748_, position, 14, 0.55D, 0.55D, 0.55D, 0.01D);
	}

	private static void spawnTikkiVanishParticles(ServerLevel level, Vec3 position) {
		sendParticles(level, TIKKI_PARTICLES, position, 26, 0.5D, 0.5D, 0.5D, 0.035D);
		sendParticles(level, ParticleTypes.f_123759_, position, 12, 0.35D, 0.35D, 0.35D, 0.02D);
	}

	private static void spawnTrixxVanishParticles(ServerLevel level, Vec3 position) {
		sendParticles(level, NastyasMiracleStonesModModParticleTypes.FOX_PARTICLE_3.get(), position, 24, 0.55D, 0.55D, 0.55D, 0.035D);
		sendParticles(level, ParticleTypes.f_123759_, position, 18, 0.45D, 0.45D, 0.45D, 0.025D);
	}

	private static void spawnPlaggEndParticles(ServerLevel level, Vec3 position) {
		sendParticles(level, ParticleTypes.f_123762_, position, 12, 0.55D, 0.45D, 0.55D, 0.02D);
		sendParticles(level, ParticleTypes.f_123759_, position, 8, 0.35D, 0.35D, 0.35D, 0.015D);
	}

	private static boolean hasActiveWayzzDome(ServerPlayer player) {
		for (HaywireInstance instance : ACTIVE_HAYWIRE.values()) {
			if (instance.playerId.equals(player.m_20148_()) && "wayzz".equals(instance.kwamiType.m_135815_())
					&& "dome".equals(instance.mode) && player.m_284548_().m_46467_() < instance.expireTick) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNearShellterBlock(ServerLevel level, AABB area) {
		BlockPos min = BlockPos.m_274561_(area.f_82288_, area.f_82289_, area.f_82290_);
		BlockPos max = BlockPos.m_274561_(area.f_82291_, area.f_82292_, area.f_82293_);
		for (BlockPos scanned : BlockPos.m_121940_(min, max)) {
			if (level.m_46749_(scanned) && isShellterBlock(level.m_8055_(scanned))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only when the phase flag is set, so a player whose f_19794_ was set elsewhere is not
	 * changed.
	 */
	private static void clearWayzzDomePhase(ServerPlayer player) {
		if (!player.getPersistentData().m_128471_(WAYZZ_DOME_PHASE_TAG)) {
			return;
		}
		player.f_19794_ = false;
		player.getPersistentData().m_128473_(WAYZZ_DOME_PHASE_TAG);
	}

	/**
	 * Runs clearWayzzDomePhase on each online player during stopAll.
	 */
	private static void releaseAllWayzzDomePhasing(MinecraftServer server) {
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			clearWayzzDomePhase(player);
		}
	}

	/**
	 * Any of the three shelter block types counts, so shelter restoration and phasing treat them
	 * alike.
	 */
	private static boolean isShellterBlock(BlockState state) {
		return state.m_60713_(NastyasMiracleStonesModModBlocks.SHELLTER_BLOCK.get())
				|| state.m_60713_(NastyasMiracleStonesModModBlocks.SHELLTER_DIRT.get())
				|| state.m_60713_(NastyasMiracleStonesModModBlocks.SHELLTER_STONE.get());
	}

	/**
	 * Scans y from +10 down to −22 and x, z within radius for a damageable ground-like or exposed
	 * block. Each is scored x² + z² + 0.35·|y|, so (2, −4, 1) scores 4 + 1 + 1.4 = 6.4. The best
	 * exposed wall wins when an m_188501_ draw is below 0.38.
	 */
	private static BlockPos findCataclysmSurfaceSeed(ServerLevel level, Vec3 point, int radius) {
		BlockPos origin = BlockPos.m_274446_(point);
		BlockPos best = null;
		BlockPos bestWall = null;
		double bestScore = Double.MAX_VALUE;
		double bestWallScore = Double.MAX_VALUE;

		for (int y = 10; y >= -22; y--) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					BlockPos pos = origin.m_7918_(x, y, z);
					if (!isGoodCataclysmSurfaceSeed(level, pos)) {
						continue;
					}

					double score = x * x + z * z + Math.abs(y) * 0.35D;
					if (score < bestScore) {
						best = pos;
						bestScore = score;
					}

					if (isExposedWall(level, pos) && score < bestWallScore) {
						bestWall = pos;
						bestWallScore = score;
					}
				}
			}
		}

		if (bestWall != null && level.f_46441_.m_188501_() < 0.38F) {
			return bestWall;
		}

		if (best != null) {
			return best;
		}

		// When the scan finds nothing, a plain surface 8 up to 16 down is used if it can be
		// damaged; otherwise the result is null and the caller gives up.
		BlockPos surface = findSurfaceBlock(level, origin, 8, 16);
		return surface != null && canCataclysmDamage(level, surface) ? surface : null;
	}

	/**
	 * Grows a random blob from the seed: each step takes a random frontier entry, converts it if
	 * it lies within radius plus up to 1.15 of jitter, and offers its six neighbours. It stops
	 * once maxBlocks are changed or the frontier runs out.
	 */
	private static int spreadPermanentCataclysm(ServerLevel level, BlockPos seed, int radius, int maxBlocks, RandomSource random) {
		ArrayList<BlockPos> frontier = new ArrayList<>();
		Set<BlockPos> visited = new HashSet<>();
		frontier.add(seed.m_7949_());
		visited.add(seed.m_7949_());
		int changed = 0;

		while (!frontier.isEmpty() && changed < maxBlocks) {
			BlockPos pos = frontier.remove(random.m_188503_(frontier.size()));
			double distance = Math.sqrt(pos.m_123331_(seed));
			// Positions beyond the jittered radius are dropped without spreading further, which
			// bounds the blob.
			if (distance > radius + random.m_188500_() * 1.15D) {
				continue;
			}

			if (canCataclysmDamage(level, pos)) {
				applyPermanentCataclysmBlock(level, pos, seed, distance, radius, random);
				changed++;
			}

			for (Direction direction : Direction.values()) {
				BlockPos next = pos.m_121945_(direction).m_7949_();
				if (visited.contains(next) || !isCataclysmSpreadCandidate(level, next)) {
					continue;
				}

				boolean verticalSpread = direction == Direction.UP || direction == Direction.DOWN;
				int chance = verticalSpread ? 5 : 6;
				if (direction == Direction.UP && !isTreeLike(level.m_8055_(next))) {
					chance = 4;
				}

				// Neighbours pass when m_188503_(7) is below their chance: 6 sideways, 5
				// vertically, 4 going up into a non-tree block. A neighbour is marked visited only
				// when it passes, so a failed one can be offered again from another block.
				if (random.m_188503_(7) < chance) {
					visited.add(next);
					frontier.add(next);
				}
			}
		}

		return changed;
	}

	/**
	 * Cuts a straight trench along the seed's exposed face, deeper in the middle. For halfLength
	 * 5, step 0 adds (5 − 0) / 2 = 2 layers and step ±4 adds 0. Positions are gathered into a set
	 * first, so overlaps are cut once.
	 */
	private static int carvePermanentCataclysmTrench(ServerLevel level, BlockPos seed, RandomSource random) {
		Direction exposedFace = exposedCataclysmFace(level, seed);
		if (exposedFace == null) {
			exposedFace = Direction.UP;
		}

		Direction inward = exposedFace.m_122424_();
		// For a top or bottom face the trench runs north or east at random and widens sideways.
		// For a wall it runs along the wall and widens upward.
		Direction tangent = exposedFace.m_122434_() == Direction.Axis.Y
				? (random.m_188499_() ? Direction.NORTH : Direction.EAST)
				: exposedFace.m_122427_();
		Direction widthDirection = exposedFace.m_122434_() == Direction.Axis.Y ? tangent.m_122427_() : Direction.UP;
		int halfLength = 3 + random.m_188503_(3);
		int halfWidth = random.m_188503_(4) == 0 ? 1 : 0;
		int baseDepth = 3 + random.m_188503_(3);
		int slope = random.m_188499_() ? 1 : -1;
		Set<BlockPos> trench = new HashSet<>();

		for (int step = -halfLength; step <= halfLength; step++) {
			// On walls the trench climbs or falls by Mth.m_14107_(step × 0.45) in the direction of
			// slope. On flat ground each step re-finds the surface near it instead.
			int rise = exposedFace.m_122434_() == Direction.Axis.Y
					? 0
					: Mth.m_14107_(step * 0.45D) * slope;
			BlockPos center = seed.m_5484_(tangent, step).m_6630_(rise);
			if (exposedFace.m_122434_() == Direction.Axis.Y) {
				center = findNearbyCataclysmSurface(level, center, exposedFace);
			}

			int centerBonus = Math.max(0, halfLength - Math.abs(step)) / 2;
			int depth = baseDepth + centerBonus;
			for (int width = -halfWidth; width <= halfWidth; width++) {
				BlockPos edge = center.m_5484_(widthDirection, width);
				for (int layer = 0; layer < depth; layer++) {
					BlockPos cut = edge.m_5484_(inward, layer).m_7949_();
					trench.add(cut);
				}
			}
		}

		int changed = 0;
		for (BlockPos pos : trench) {
			if (!canCataclysmDamage(level, pos)) {
				continue;
			}

			// Distance 0 falls inside the 2.35 core of applyPermanentCataclysmBlock, so every
			// trench block becomes Blocks.f_50016_.
			applyPermanentCataclysmBlock(level, pos, seed, 0.0D, 1, random);
			changed++;
		}
		return changed;
	}

	/**
	 * Horizontal faces are tried before up and down, so a block both topped and walled by open
	 * space reports a wall face.
	 */
	private static Direction exposedCataclysmFace(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (state.m_60783_(level, pos, direction) && level.m_8055_(pos.m_121945_(direction)).m_247087_()) {
				return direction;
			}
		}
		for (Direction direction : new Direction[] {Direction.UP, Direction.DOWN}) {
			if (state.m_60783_(level, pos, direction) && level.m_8055_(pos.m_121945_(direction)).m_247087_()) {
				return direction;
			}
		}
		return null;
	}

	/**
	 * Searches from 3 above to 5 below for a damageable block whose exposed-face neighbour passes
	 * m_247087_. If none is found the unchanged center is used.
	 */
	private static BlockPos findNearbyCataclysmSurface(ServerLevel level, BlockPos center, Direction exposedFace) {
		for (int offset = 3; offset >= -5; offset--) {
			BlockPos candidate = center.m_6630_(offset);
			if (canCataclysmDamage(level, candidate) && level.m_8055_(candidate.m_121945_(exposedFace)).m_247087_()) {
				return candidate;
			}
		}
		return center;
	}

	/**
	 * Within 2.35 of the seed the result is always Blocks.f_50016_. Further out it is f_50016_
	 * unless m_188503_(5) is 0, in which case the block becomes its cataclysmed variant. About one
	 * change in three emits smoke.
	 */
	private static void applyPermanentCataclysmBlock(ServerLevel level, BlockPos pos, BlockPos seed, double distance, int radius, RandomSource random) {
		BlockState original = level.m_8055_(pos);
		BlockState replacement;
		if (distance <= 2.35D || random.m_188503_(5) != 0) {
			replacement = Blocks.f_50016_.m_49966_();
		} else {
			replacement = cataclysmedStateFor(original);
		}

		level.m_7731_(pos, replacement, 3);
		if (random.m_188503_(3) == 0) {
			Vec3 particlePos = Vec3.m_82512_(pos);
			sendParticles(level, ParticleTypes.f_123762_, particlePos, 6, 0.3D, 0.3D, 0.3D, 0.02D);
		}
	}

	/**
	 * The checks run in order: log tag, plank tag, two iron-type blocks, then ground-like blocks
	 * split into a stone or dirt variant. Anything else becomes CATACLYSMED_BLOCK.
	 */
	private static BlockState cataclysmedStateFor(BlockState original) {
		if (original.m_204336_(BlockTags.f_13106_)) {
			return NastyasMiracleStonesModModBlocks.CATACLYSMED_LOG.get().m_49966_();
		}

		if (original.m_204336_(BlockTags.f_13090_)) {
			return NastyasMiracleStonesModModBlocks.CATACLYSMED_PLANKS.get().m_49966_();
		}

		if (original.m_60713_(Blocks.f_50075_) || original.m_60713_(Blocks.f_152598_)) {
			return NastyasMiracleStonesModModBlocks.CATACLYSMED_IRON.get().m_49966_();
		}

		if (isGroundLike(original)) {
			if (original.m_60713_(Blocks.f_50069_)
					|| original.m_60713_(Blocks.f_50652_)
					|| original.m_60713_(Blocks.f_50470_)
					|| original.m_60713_(Blocks.f_50334_)
					|| original.m_60713_(Blocks.f_50228_)
					|| original.m_60713_(Blocks.f_50122_)
					|| original.m_60713_(Blocks.f_152497_)
					|| original.m_60713_(Blocks.f_152496_)) {
				return NastyasMiracleStonesModModBlocks.CATACLYSMED_STONE.get().m_49966_();
			}
			return NastyasMiracleStonesModModBlocks.CATACLYSMED_DIRT.get().m_49966_();
		}

		return NastyasMiracleStonesModModBlocks.CATACLYSMED_BLOCK.get().m_49966_();
	}

	/**
	 * A seed must be damageable and either ground-like or exposed on some face.
	 */
	private static boolean isGoodCataclysmSurfaceSeed(ServerLevel level, BlockPos pos) {
		if (!canCataclysmDamage(level, pos)) {
			return false;
		}

		BlockState state = level.m_8055_(pos);
		return isGroundLike(state) || isExposedSolid(level, pos);
	}

	/**
	 * Besides ground, tree and exposed blocks, any other damageable block passes when m_188503_(5)
	 * is 0, so the blob occasionally eats into other material.
	 */
	private static boolean isCataclysmSpreadCandidate(ServerLevel level, BlockPos pos) {
		if (!canCataclysmDamage(level, pos)) {
			return false;
		}

		BlockState state = level.m_8055_(pos);
		return isGroundLike(state) || isTreeLike(state) || isExposedSolid(level, pos) || level.f_46441_.m_188503_(5) == 0;
	}

	private static boolean isGroundLike(BlockState state) {
		return state.m_60713_(Blocks.f_50440_)
				|| state.m_60713_(Blocks.f_50493_)
				|| state.m_60713_(Blocks.f_50546_)
				|| state.m_60713_(Blocks.f_50599_)
				|| state.m_60713_(Blocks.f_152549_)
				|| state.m_60713_(Blocks.f_220864_)
				|| state.m_60713_(Blocks.f_50069_)
				|| state.m_60713_(Blocks.f_152550_)
				|| state.m_60713_(Blocks.f_49992_)
				|| state.m_60713_(Blocks.f_49993_)
				|| state.m_60713_(Blocks.f_49994_)
				|| state.m_60713_(Blocks.f_50129_)
				|| state.m_60713_(Blocks.f_50062_)
				|| state.m_60713_(Blocks.f_50394_)
				|| state.m_60713_(Blocks.f_50352_)
				|| state.m_60713_(Blocks.f_50134_)
				|| state.m_60713_(Blocks.f_50259_)
				|| state.m_60713_(Blocks.f_50135_)
				|| state.m_60713_(Blocks.f_50136_);
	}

	private static boolean isTreeLike(BlockState state) {
		return state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_);
	}

	private static boolean isExposedSolid(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		for (Direction direction : Direction.values()) {
			if (state.m_60783_(level, pos, direction) && level.m_8055_(pos.m_121945_(direction)).m_247087_()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExposedWall(ServerLevel level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (state.m_60783_(level, pos, direction) && level.m_8055_(pos.m_121945_(direction)).m_247087_()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cataclysm adds two checks to the terrain rules: the state must fail m_60795_() and have
	 * m_60800_ of at least 0.
	 */
	private static boolean canCataclysmDamage(ServerLevel level, BlockPos pos) {
		if (!canTemporarilyReplaceTerrain(level, pos)) {
			return false;
		}

		BlockState state = level.m_8055_(pos);
		return !state.m_60795_() && state.m_60800_(level, pos) >= 0.0F;
	}

	/**
	 * putIfAbsent keeps the first-seen state, so a position written twice in one patch (a water
	 * layer over a neighbour's surface) still restores its true original. Flag 2 is used for both
	 * change and restore.
	 */
	private static void setTemporaryTerrainBlock(ServerLevel level, Map<BlockPos, BlockState> originals, BlockPos rawPos, BlockState newState) {
		BlockPos pos = rawPos.m_7949_();
		if (!canTemporarilyReplaceTerrain(level, pos)) {
			return;
		}

		originals.putIfAbsent(pos, level.m_8055_(pos));
		level.m_7731_(pos, newState, 2);
	}

	/**
	 * Rejects unloaded, out-of-border, block-entity and protected positions. It also rejects
	 * blocks in BlockTags.f_13038_ (the same tag isNearProtectedBed scans for) and four specific
	 * blocks.
	 */
	private static boolean canTemporarilyReplaceTerrain(ServerLevel level, BlockPos pos) {
		if (!level.m_46749_(pos) || !level.m_6857_().m_61937_(pos) || level.m_7702_(pos) != null || isHaywireProtectedBlock(level, pos)) {
			return false;
		}

		BlockState state = level.m_8055_(pos);
		return !state.m_204336_(BlockTags.f_13038_)
				&& !state.m_60713_(Blocks.f_50752_)
				&& !state.m_60713_(Blocks.f_50258_)
				&& !state.m_60713_(Blocks.f_50257_)
				&& !state.m_60713_(Blocks.f_50142_);
	}

	/**
	 * The two kwami realm dimensions are exempt from all haywire world changes.
	 */
	private static boolean isHaywireProtectedLevel(ServerLevel level) {
		return level.m_46472_().equals(KwamiRealmEvents.KWAMI_REALM)
				|| level.m_46472_().equals(KwamiRealmEvents.NATIVE_KWAMI_REALM);
	}

	/**
	 * Protected levels protect every block in them; elsewhere only miracle box blocks are
	 * protected.
	 */
	private static boolean isHaywireProtectedBlock(ServerLevel level, BlockPos pos) {
		return isHaywireProtectedLevel(level) || MiracleBoxKwamiEvents.isMiracleBoxBlock(level.m_8055_(pos));
	}

	/**
	 * Returns true outright in a protected level. Otherwise it scans the box around center for
	 * miracle box blocks inside the radius sphere, skipping unloaded positions.
	 */
	private static boolean isNearMiracleBox(ServerLevel level, BlockPos center, int radius) {
		if (isHaywireProtectedLevel(level)) {
			return true;
		}
		BlockPos min = center.m_7918_(-radius, -MIRACLE_BOX_SAFE_VERTICAL_RADIUS, -radius);
		BlockPos max = center.m_7918_(radius, MIRACLE_BOX_SAFE_VERTICAL_RADIUS, radius);
		int radiusSqr = radius * radius;
		for (BlockPos scannedPos : BlockPos.m_121940_(min, max)) {
			if (!level.m_46749_(scannedPos) || scannedPos.m_123331_(center) > radiusSqr) {
				continue;
			}

			if (MiracleBoxKwamiEvents.isMiracleBoxBlock(level.m_8055_(scannedPos))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans down from searchUp above to searchDown below, clamped two blocks under the build limit
	 * and one above the floor. It returns the highest block with a solid top face and an open
	 * position above, or null when none is found.
	 */
	private static BlockPos findSurfaceBlock(ServerLevel level, BlockPos column, int searchUp, int searchDown) {
		int maxY = Math.min(level.m_151558_() - 2, column.m_123342_() + searchUp);
		int minY = Math.max(level.m_141937_() + 1, column.m_123342_() - searchDown);
		for (int y = maxY; y >= minY; y--) {
			BlockPos ground = new BlockPos(column.m_123341_(), y, column.m_123343_());
			BlockPos open = ground.m_7494_();
			if (level.m_46749_(ground)
					&& level.m_8055_(ground).m_60783_(level, ground, Direction.UP)
					&& level.m_8055_(open).m_247087_()) {
				return ground;
			}
		}

		return null;
	}

	/**
	 * Starts 5 above the point (capped near the build limit) and checks 12 positions downward. It
	 * returns the open position above the first solid ground found, or the point's own block
	 * position when none is found.
	 */
	private static BlockPos findOpenGround(ServerLevel level, Vec3 near) {
		BlockPos start = BlockPos.m_274561_(near.m_7096_(), Math.min(level.m_151558_() - 2, near.m_7098_() + 5.0D), near.m_7094_());
		for (int i = 0; i < 12; i++) {
			BlockPos ground = start.m_6625_(i);
			BlockPos open = ground.m_7494_();
			if (level.m_46749_(open) && level.m_8055_(ground).m_60783_(level, ground, Direction.UP)
					&& level.m_8055_(open).m_247087_()) {
				return open;
			}
		}
		return BlockPos.m_274446_(near);
	}

	private static boolean isNearProtectedBed(ServerLevel level, BlockPos center) {
		return isNearProtectedBed(level, center, BED_SAFE_RADIUS);
	}

	/**
	 * Scans the bed-safe box and reports true for a BlockTags.f_13038_ block within the horizontal
	 * radius sphere. Unloaded positions are ignored.
	 */
	private static boolean isNearProtectedBed(ServerLevel level, BlockPos center, int radius) {
		BlockPos min = center.m_7918_(-radius, -BED_SAFE_VERTICAL_RADIUS, -radius);
		BlockPos max = center.m_7918_(radius, BED_SAFE_VERTICAL_RADIUS, radius);

		for (BlockPos pos : BlockPos.m_121940_(min, max)) {
			if (!level.m_46749_(pos) || !level.m_8055_(pos).m_204336_(BlockTags.f_13038_)) {
				continue;
			}

			if (pos.m_123331_(center) <= radius * radius) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The result is minTicks + m_188503_(max(1, spread)), capped by remainingTicks and at least 1.
	 * For example, 70 + a draw of 30 = 100 with 60 remaining gives 60.
	 */
	private static int randomLifetime(RandomSource random, int minTicks, int spreadTicks, int remainingTicks) {
		return Math.max(1, Math.min(minTicks + random.m_188503_(Math.max(1, spreadTicks)), remainingTicks));
	}

	/**
	 * Picks a random angle and a distance between 10 and 48 blocks, plus a vertical offset of
	 * m_188500_() × 2.6 − 0.7. Effects land in a ring around the center, never on top of it.
	 */
	private static Vec3 randomDispersedNearby(RandomSource random, Vec3 center) {
		double angle = random.m_188500_() * Math.PI * 2.0D;
		double distance = EFFECT_MIN_DISTANCE + random.m_188500_() * (EFFECT_MAX_DISTANCE - EFFECT_MIN_DISTANCE);
		return center.m_82520_(Math.cos(angle) * distance, random.m_188500_() * 2.6D - 0.7D, Math.sin(angle) * distance);
	}

	private static Vec3 randomNearby(RandomSource random, Vec3 center, double radius) {
		double angle = random.m_188500_() * Math.PI * 2.0D;
		double distance = Math.sqrt(random.m_188500_()) * radius;
		return center.m_82520_(Math.cos(angle) * distance, random.m_188500_() * 2.0D - 0.5D, Math.sin(angle) * distance);
	}

	private static void sendParticles(ServerLevel level, ParticleOptions particles, Vec3 position, int count,
			double xSpread, double ySpread, double zSpread, double speed) {
		level.m_8767_(particles, position.m_7096_(), position.m_7098_(), position.m_7094_(), count, xSpread, ySpread, zSpread, speed);
	}

	/**
	 * Reads the transformed flag from the player capability. Without the capability the player
	 * counts as not transformed.
	 */
	private static boolean isTransformed(ServerPlayer player) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.map(variables -> variables.is_player_transformed)
				.orElse(false);
	}

	private static boolean isSupported(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "plagg", "trixx", "pollen", "wayzz", "duusu" -> true;
			default -> false;
		};
	}

	/**
	 * "native" is matched without regard to case. Non-Wayzz types get "default", and Wayzz gets
	 * "protection" for any other mode.
	 */
	private static String normalizeMode(ResourceLocation kwamiType, String mode) {
		if ("native".equalsIgnoreCase(mode)) {
			return "native";
		}
		if (!"wayzz".equals(kwamiType.m_135815_())) {
			return "default";
		}
		return "protection";
	}

	private static String displayName(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "Tikki";
			case "plagg" -> "Plagg";
			case "trixx" -> "Trixx";
			case "pollen" -> "Pollen";
			case "wayzz" -> "Wayzz";
			case "duusu" -> "Duusu";
			default -> "The Kwami";
		};
	}

	private static String powerName(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "Lucky Charm";
			case "plagg" -> "Cataclysm";
			case "trixx" -> "Mirage";
			case "pollen" -> "Venom";
			case "wayzz" -> "Shell-ter";
			case "duusu" -> "Amokization";
			default -> "their power";
		};
	}

	/**
	 * Record equality makes two starts for the same player and normalized type map to one
	 * ACTIVE_HAYWIRE entry.
	 */
	private record HaywireKey(UUID playerId, ResourceLocation kwamiType) {
	}

	/**
	 * State of one episode. expireTick is mutable because direct attacks shorten it. The pollen
	 * and plagg chase fields are null or 0 whenever no chase is active.
	 */
	private static final class HaywireInstance {
		private final UUID playerId;
		private final ResourceLocation kwamiType;
		private long expireTick;
		private long nextActionTick;
		private long nextPollenAmbientTick;
		private long nextPollenPursuitTick;
		private long nextTransformBlockTick;
		private ResourceKey<Level> pollenPursuitDimension;
		private UUID pollenPursuitKwamiId;
		private UUID pollenPursuitTargetId;
		private long pollenPursuitExpireTick;
		private long nextPlaggPursuitTick;
		private ResourceKey<Level> plaggPursuitDimension;
		private UUID plaggPursuitKwamiId;
		private UUID plaggPursuitTargetId;
		private long plaggPursuitExpireTick;
		private String mode;

		/**
		 * Schedules all first actions relative to the start tick and normalizes the mode once, so
		 * later checks compare exact lowercase strings.
		 */
		private HaywireInstance(UUID playerId, ResourceLocation kwamiType, long expireTick, long now, String mode) {
			this.playerId = playerId;
			this.kwamiType = kwamiType;
			this.expireTick = expireTick;
			this.nextActionTick = now + 10L;
			this.nextPollenAmbientTick = now + 20L;
			this.nextPollenPursuitTick = now + POLLEN_DIRECT_ACTION_MIN_DELAY;
			this.nextPlaggPursuitTick = now + PLAGG_DIRECT_ACTION_MIN_DELAY;
			this.nextTransformBlockTick = now;
			this.mode = normalizeMode(kwamiType, mode);
		}
	}

	/**
	 * Declaration order runs from highest stress to lowest and is relied on by previous(), next()
	 * and the ordinal offset in chooseDuusuEmotionTier.
	 */
	private enum DuusuEmotionTier {
		RAGE,
		ANGER,
		SADNESS,
		HAPPINESS,
		EUPHORIA;

		private EntityType<?> entityType() {
			return switch (this) {
				case RAGE -> NastyasMiracleStonesModModEntities.RAGE.get();
				case ANGER -> NastyasMiracleStonesModModEntities.ANGER.get();
				case SADNESS -> NastyasMiracleStonesModModEntities.SADNESS.get();
				case HAPPINESS -> NastyasMiracleStonesModModEntities.HAPPINESS.get();
				case EUPHORIA -> NastyasMiracleStonesModModEntities.EUPHORIA.get();
			};
		}

		/**
		 * Returns null below RAGE and above EUPHORIA; chooseDuusuEmotionTier then falls back to
		 * the other neighbour.
		 */
		private DuusuEmotionTier previous() {
			int index = this.ordinal() - 1;
			return index < 0 ? null : values()[index];
		}

		private DuusuEmotionTier next() {
			int index = this.ordinal() + 1;
			return index >= values().length ? null : values()[index];
		}
	}

	/**
	 * One theme is drawn per terrain patch and applied to every column in it.
	 */
	private enum TikkiTerrainTheme {
		OCEAN,
		DESERT,
		VILLAGE,
		FOREST,
		SNOW
	}

	private enum TemporaryTerrainEffect {
		TIKKI,
		PLAGG
	}

	private record ShelterBlockKey(ResourceKey<Level> dimension, BlockPos pos) {
	}

	/**
	 * restoreState is the block that was there before the first shelter replaced it, and
	 * expireTick is the latest covering episode's end.
	 */
	private record TrackedShelterBlock(long expireTick, BlockState restoreState) {
	}

	/**
	 * The dimension lets tickVenomFreezes look the entity up in the right level.
	 */
	private record VenomFreeze(ResourceKey<Level> dimension, long expireTick) {
	}

	/**
	 * The owner UUID lets releaseDuusuEmotionsFor finish only that player's emotions.
	 */
	private record DuusuEmotionSpawn(ResourceKey<Level> dimension, UUID ownerId, long expireTick) {
	}

	/**
	 * Mutable only in nextRefreshTick, which tickWayzzEntityShelters moves 3 ticks ahead after
	 * each refresh.
	 */
	private static final class WayzzEntityShelter {
		private final ResourceKey<Level> dimension;
		private final long expireTick;
		private final int size;
		private long nextRefreshTick;

		private WayzzEntityShelter(ResourceKey<Level> dimension, long expireTick, int size, long nextRefreshTick) {
			this.dimension = dimension;
			this.expireTick = expireTick;
			this.size = size;
			this.nextRefreshTick = nextRefreshTick;
		}
	}

	/**
	 * Both flags false marks a plain visual with no vanish particles. tikkiCreation selects red
	 * particles, and trixxIllusion makes the entity removable by touch or attack.
	 */
	private record TemporaryVisual(ResourceKey<Level> dimension, long expireTick, boolean tikkiCreation,
			boolean trixxIllusion) {
	}

	/**
	 * originals is an unmodifiable map of each changed position to its first-seen state, and
	 * center is where the restore particles play.
	 */
	private record TemporaryTerrainPatch(ResourceKey<Level> dimension, long expireTick, Vec3 center,
			Map<BlockPos, BlockState> originals, TemporaryTerrainEffect effect) {
	}
}
