/*
 * Picks and drives short idle flight routines for a kwami near its player, and returns a target
 * position and a speed cap on each call. target is the entry point. Through updateMode it keeps a
 * per-entity schedule in the entity's persistent NBT: cooldown end, current mode, start and end
 * ticks, a random salt and, for investigate, a point of interest. The active mode's shape function
 * then turns the player's position, look direction, elapsed progress and the salt into a point.
 * With no active mode, or on a non-server level, the caller's fallback target and speed pass
 * through unchanged.
 */
package com.beldebex.kwami;

import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class KwamiAmbientBehavior {
	/**
	 * Number of angular slots lanePhase uses to spread kwami types around the player; slot n sits
	 * at n/11 of a full turn.
	 */
	private static final int ORBIT_LANE_COUNT = 11;
	private static final String MODE_KEY = "BeldeBexAmbientMode";
	private static final String UNTIL_KEY = "BeldeBexAmbientUntil";
	private static final String NEXT_KEY = "BeldeBexAmbientNext";
	private static final String START_KEY = "BeldeBexAmbientStart";
	private static final String SALT_KEY = "BeldeBexAmbientSalt";
	/**
	 * The cooldown between routines is MIN plus a random 0..RANDOM inclusive, so 160 to 440 ticks.
	 */
	private static final int MIN_COOLDOWN_TICKS = 160;  // 8s
	private static final int RANDOM_COOLDOWN_TICKS = 280; // up to 14s extra

	private static final String MODE_LOOP = "loop";
	private static final String MODE_SWOOP = "swoop";
	private static final String MODE_PEEK = "peek";
	private static final String MODE_SPIN = "spin";
	private static final String MODE_BOUNCE = "bounce";
	private static final String MODE_FIGURE_EIGHT = "figure8";
	private static final String MODE_DART = "dart";
	private static final String MODE_TUMBLE = "tumble";
	private static final String MODE_SWAY = "sway";
	private static final String MODE_INVESTIGATE = "investigate";

	// POI the Kwami is orbiting / checking out (stored between calls while investigating).
	private static final String POI_X_KEY = "BeldeBexAmbientPoiX";
	private static final String POI_Y_KEY = "BeldeBexAmbientPoiY";
	private static final String POI_Z_KEY = "BeldeBexAmbientPoiZ";

	/**
	 * Amount added to each side of the kwami's bounding box when searching for items and animals.
	 */
	private static final double POI_SEARCH_RADIUS = 7.0;
	/**
	 * Once the player is farther than this from the stored point of interest, investigate stops
	 * orbiting it and returns the fallback.
	 */
	private static final double POI_MAX_DRIFT_FROM_PLAYER = 9.0;

	/**
	 * startMode draws from this array uniformly; investigate appears twice, so it has 2 in 11
	 * chances and every other mode 1 in 11.
	 */
	private static final String[] MODES = {
			MODE_LOOP,
			MODE_SWOOP,
			MODE_PEEK,
			MODE_SPIN,
			MODE_BOUNCE,
			MODE_FIGURE_EIGHT,
			MODE_DART,
			MODE_TUMBLE,
			MODE_SWAY,
			MODE_INVESTIGATE,
			MODE_INVESTIGATE
	};

	private KwamiAmbientBehavior() {
	}

	/**
	 * Clears the active routine and its point of interest. It does nothing when no routine is
	 * running, so an idle kwami keeps its existing cooldown.
	 */
	public static void cancel(LivingEntity kwami) {
		CompoundTag data = kwami.getPersistentData();

		if (!data.m_128441_(MODE_KEY)) {
			return;
		}

		data.m_128473_(MODE_KEY);
		data.m_128473_(UNTIL_KEY);
		data.m_128473_(START_KEY);
		data.m_128473_(SALT_KEY);
		data.m_128473_(POI_X_KEY);
		data.m_128473_(POI_Y_KEY);
		data.m_128473_(POI_Z_KEY);

		// The new cooldown counts from the current game time: at tick 1000 the next routine can
		// start between 1160 and 1440.
		if (kwami.m_9236_() instanceof ServerLevel level) {
			scheduleNext(data, level, level.m_46467_());
		}
	}

	/**
	 * Advances the schedule first, so a routine can expire or begin on this very call, then
	 * dispatches on the stored mode name.
	 */
	public static AmbientTarget target(
			LivingEntity kwami,
			ServerPlayer player,
			ResourceLocation kwamiType,
			Vec3 fallbackTarget,
			double fallbackSpeed
	) {
		if (!(kwami.m_9236_() instanceof ServerLevel level)) {
			return new AmbientTarget(fallbackTarget, fallbackSpeed);
		}

		CompoundTag data = kwami.getPersistentData();
		long now = level.m_46467_();

		updateMode(kwami, data, level, now);

		// A missing mode key reads as an empty string, which is how the idle gap between routines
		// is detected.
		String mode = data.m_128461_(MODE_KEY);

		if (mode.isBlank()) {
			return new AmbientTarget(fallbackTarget, fallbackSpeed);
		}

		int seed = data.m_128451_(SALT_KEY);
		double progress = ambientProgress(data, now);
		// The phase mixes a per-routine random angle with the kwami type's lane, so kwamis of
		// different types running the same mode start at different angles around the player.
		double phase = seedUnit(seed, 0) * Math.PI * 2.0 + lanePhase(kwamiType);

		return switch (mode) {
			case MODE_LOOP -> headLoop(player, now, phase, seed);
			case MODE_SWOOP -> swoop(player, progress, phase, seed);
			case MODE_PEEK -> peek(player, now, progress, seed);
			case MODE_SPIN -> spin(player, now, phase, seed);
			case MODE_BOUNCE -> bounce(player, progress, phase, seed);
			case MODE_FIGURE_EIGHT -> figureEight(player, progress, phase, seed);
			case MODE_DART -> dart(player, progress, phase, seed);
			case MODE_TUMBLE -> tumble(player, progress, phase, seed);
			case MODE_SWAY -> sway(player, progress, phase, seed);
			case MODE_INVESTIGATE -> investigate(player, data, now, phase, seed, fallbackTarget, fallbackSpeed);
			default -> new AmbientTarget(fallbackTarget, fallbackSpeed);
		};
	}

	/**
	 * Circles the stored point of interest at 0.55 to 0.8 blocks, bobbing around 0.35 above it.
	 * The angle advances 0.11 rad per tick, about 57 ticks per turn.
	 */
	private static AmbientTarget investigate(
			ServerPlayer player,
			CompoundTag data,
			long time,
			double phase,
			int seed,
			Vec3 fallbackTarget,
			double fallbackSpeed
	) {
		// Without a stored point there is nothing to circle, so the caller's fallback is returned.
		if (!data.m_128441_(POI_X_KEY)) {
			return new AmbientTarget(fallbackTarget, fallbackSpeed);
		}

		Vec3 original = new Vec3(
				data.m_128459_(POI_X_KEY),
				data.m_128459_(POI_Y_KEY),
				data.m_128459_(POI_Z_KEY)
		);

		// The mode stays active when this check fails, and the fallback is returned on each call
		// until the routine's end tick.
		if (original.m_82554_(player.m_20182_()) > POI_MAX_DRIFT_FROM_PLAYER) {
			return new AmbientTarget(fallbackTarget, fallbackSpeed);
		}

		double angle = time * 0.11 + phase;
		double radius = 0.55 + seedUnit(seed, 20) * 0.25;

		Vec3 target = original.m_82520_(
				Math.cos(angle) * radius,
				0.35 + Math.sin(angle * 1.7) * 0.18,
				Math.sin(angle) * radius
		);

		return new AmbientTarget(target, 0.34);
	}

	/**
	 * Chooses a target in priority order: a random living item entity in range, else a random
	 * living animal that is not itself a supported kwami type, else a random nearby flower block.
	 * Returns null when none exist.
	 */
	private static Vec3 findPointOfInterest(LivingEntity kwami, ServerLevel level) {
		AABB box = kwami.m_20191_().m_82400_(POI_SEARCH_RADIUS);

		List<ItemEntity> items = level.m_6443_(
				ItemEntity.class,
				box,
				Entity::m_6084_
		);

		if (!items.isEmpty()) {
			ItemEntity item = items.get(level.f_46441_.m_188503_(items.size()));
			return item.m_20182_();
		}

		List<Animal> animals = level.m_6443_(
				Animal.class,
				box,
				candidate -> candidate.m_6084_() && !BeldeBexTags.isSupportedKwami(candidate.m_6095_())
		);

		if (!animals.isEmpty()) {
			Animal animal = animals.get(level.f_46441_.m_188503_(animals.size()));
			// Aims at 60% of the animal's height rather than at its feet.
			return animal.m_20182_().m_82520_(0.0, animal.m_20206_() * 0.6, 0.0);
		}

		Vec3 flower = findNearbyFlower(kwami, level);

		if (flower != null) {
			return flower;
		}

		return null;
	}

	/**
	 * Scans a 15 by 7 by 15 block box around the kwami (1575 positions), skips unloaded positions,
	 * and collects blocks matching either of the two tags.
	 */
	private static Vec3 findNearbyFlower(LivingEntity kwami, ServerLevel level) {
		BlockPos center = kwami.m_20183_();
		int radius = 7;
		List<BlockPos> found = new ArrayList<>();

		for (int x = -radius; x <= radius; x++) {
			for (int y = -3; y <= 3; y++) {
				for (int z = -radius; z <= radius; z++) {
					BlockPos pos = center.m_7918_(x, y, z);

					if (!level.m_46805_(pos)) {
						continue;
					}

					BlockState state = level.m_8055_(pos);

					if (state.m_204336_(BlockTags.f_13041_) || state.m_204336_(BlockTags.f_13104_)) {
						found.add(pos.m_7949_());
					}
				}
			}
		}

		if (found.isEmpty()) {
			return null;
		}

		BlockPos flower = found.get(level.f_46441_.m_188503_(found.size()));
		// Returns the centre of the chosen block.
		return new Vec3(flower.m_123341_() + 0.5, flower.m_123342_() + 0.5, flower.m_123343_() + 0.5);
	}

	/**
	 * Routine length in ticks is a base plus a random 0..bound-1; spin, for example, lasts 26 to
	 * 39 ticks. Loop, swoop and peek use the default of 32 to 76.
	 */
	private static int durationFor(String mode, ServerLevel level) {
		return switch (mode) {
			case MODE_SPIN -> 26 + level.f_46441_.m_188503_(14);
			case MODE_BOUNCE -> 40 + level.f_46441_.m_188503_(24);
			case MODE_FIGURE_EIGHT -> 62 + level.f_46441_.m_188503_(34);
			case MODE_DART -> 20 + level.f_46441_.m_188503_(12);
			case MODE_TUMBLE -> 30 + level.f_46441_.m_188503_(16);
			case MODE_SWAY -> 55 + level.f_46441_.m_188503_(30);
			case MODE_INVESTIGATE -> 70 + level.f_46441_.m_188503_(50);
			default -> 32 + level.f_46441_.m_188503_(45);
		};
	}

	private static void updateMode(LivingEntity kwami, CompoundTag data, ServerLevel level, long now) {
		// If the current mode expired, tear it down.
		if (data.m_128441_(MODE_KEY) && now >= data.m_128454_(UNTIL_KEY)) {
			data.m_128473_(MODE_KEY);
			data.m_128473_(UNTIL_KEY);
			data.m_128473_(START_KEY);
			data.m_128473_(SALT_KEY);

			scheduleNext(data, level, now);
		}

		// brand new Kwami with no schedule yet -> schedule one and do nothing this tick.
		if (!data.m_128441_(NEXT_KEY)) {
			scheduleNext(data, level, now);
			return;
		}

		// A routine starts only while idle and once the cooldown tick has been reached.
		if (!data.m_128441_(MODE_KEY) && now >= data.m_128454_(NEXT_KEY)) {
			startMode(kwami, data, level, now);
		}
	}

	private static void scheduleNext(CompoundTag data, ServerLevel level, long now) {
		data.m_128356_(
				NEXT_KEY,
				now + MIN_COOLDOWN_TICKS + level.f_46441_.m_188503_(RANDOM_COOLDOWN_TICKS + 1)
		);
	}

	/**
	 * Picks a mode, resolves its point of interest if needed, then records mode, start, end and a
	 * fresh random salt, and removes the cooldown key.
	 */
	private static void startMode(LivingEntity kwami, CompoundTag data, ServerLevel level, long now) {
		String mode = MODES[level.f_46441_.m_188503_(MODES.length)];

		// Stale POI keys from an earlier investigate are cleared so a non-investigate routine
		// never carries them.
		data.m_128473_(POI_X_KEY);
		data.m_128473_(POI_Y_KEY);
		data.m_128473_(POI_Z_KEY);

		if (MODE_INVESTIGATE.equals(mode)) {
			Vec3 poi = findPointOfInterest(kwami, level);

			if (poi == null) {
				// With nothing to look at, investigate becomes loop, and the duration below is
				// then loop's.
				mode = MODE_LOOP;
			} else {
				data.m_128347_(POI_X_KEY, poi.m_7096_());
				data.m_128347_(POI_Y_KEY, poi.m_7098_());
				data.m_128347_(POI_Z_KEY, poi.m_7094_());
			}
		}

		int duration = durationFor(mode, level);

		data.m_128359_(MODE_KEY, mode);
		data.m_128356_(START_KEY, now);
		data.m_128356_(UNTIL_KEY, now + duration);
		// This int salt feeds every seedUnit call for the routine, so its shape parameters stay
		// fixed until it ends.
		data.m_128405_(SALT_KEY, level.f_46441_.m_188502_());
		data.m_128473_(NEXT_KEY);
	}

	/**
	 * Fraction of the routine elapsed, clamped to 0..1: start 100, until 140 and time 120 give
	 * 0.5. A zero-length or inverted span counts as finished.
	 */
	private static double ambientProgress(CompoundTag data, long time) {
		long start = data.m_128454_(START_KEY);
		long end = data.m_128454_(UNTIL_KEY);

		if (end <= start) {
			return 1.0;
		}

		return Math.max(0.0, Math.min(1.0, (time - start) / (double) (end - start)));
	}

	/**
	 * A continuous circle around the head, driven by game time rather than progress. At 0.145 to
	 * 0.18 rad per tick it makes one turn every 35 to 43 ticks, with radius 0.98 to 1.2 and height
	 * eye plus 0.2, bobbing ±0.24 at twice the orbit rate.
	 */
	private static AmbientTarget headLoop(ServerPlayer player, long time, double phase, int seed) {
		double speed = 0.145 + seedUnit(seed, 1) * 0.035;
		double angle = time * speed + phase;
		double radius = 0.98 + seedUnit(seed, 2) * 0.22;
		double y = player.m_20192_() + 0.20 + Math.sin(angle * 2.0 + phase) * 0.24;

		Vec3 target = player.m_20182_().m_82520_(
				Math.cos(angle) * radius,
				y,
				Math.sin(angle) * radius
		);

		return new AmbientTarget(target, 0.3);
	}

	/**
	 * One eased arc of 1.45π to 2.35π around the player. By mid-routine the radius shrinks from
	 * 1.75 to 1.3 and the height rises from 0.75 plus 35% of eye height to 0.75 plus the full eye
	 * height; both then return.
	 */
	private static AmbientTarget swoop(ServerPlayer player, double progress, double phase, int seed) {
		double eased = easeInOut(progress);
		double sweep = Math.PI * (1.45 + seedUnit(seed, 3) * 0.9);
		double angle = phase + eased * sweep;
		double radius = 1.75 - 0.45 * Math.sin(eased * Math.PI);
		double dip = Math.sin(eased * Math.PI);
		double y = 0.75 + player.m_20192_() * (0.35 + 0.65 * dip) + seedUnit(seed, 4) * 0.25;

		Vec3 target = player.m_20182_().m_82520_(
				Math.cos(angle) * radius,
				y,
				Math.sin(angle) * radius
		);

		return new AmbientTarget(target, 0.34);
	}

	/**
	 * Hovers at eye level in front of the player, offset to a side the salt picks. sin(progress·π)
	 * pushes it from 0.95 out to 1.3 blocks ahead and back.
	 */
	private static AmbientTarget peek(ServerPlayer player, long time, double progress, int seed) {
		Vec3 front = flatLook(player);
		double side = seedUnit(seed, 5) < 0.5 ? -1.0 : 1.0;
		// (-z, 0, x) is the horizontal vector at a right angle to front; side flips it to the
		// opposite side.
		Vec3 sideways = new Vec3(-front.m_7094_(), 0.0, front.m_7096_()).m_82490_(side);
		double wobble = Math.sin(time * 0.22 + seedUnit(seed, 6) * Math.PI * 2.0) * 0.12;
		double emerge = Math.sin(progress * Math.PI);

		Vec3 target = player.m_20182_()
				.m_82549_(front.m_82490_(0.95 + emerge * 0.35))
				.m_82549_(sideways.m_82490_(0.55 + seedUnit(seed, 7) * 0.25))
				.m_82520_(0.0, player.m_20192_() * 0.92 + wobble, 0.0);

		return new AmbientTarget(target, 0.24);
	}

	/**
	 * A tight, fast circle of 0.3 to 0.4 blocks around a resting spot 0.18 above eye height, at
	 * 0.62 rad per tick (about 10 ticks per turn).
	 */
	private static AmbientTarget spin(ServerPlayer player, long time, double phase, int seed) {
		Vec3 center = restingSpot(player, phase, seed, 1.0, 0.18);

		double angle = time * 0.62 + phase;
		double radius = 0.30 + seedUnit(seed, 10) * 0.10;

		Vec3 target = center.m_82520_(
				Math.cos(angle) * radius,
				Math.sin(angle * 2.0) * 0.05,
				Math.sin(angle) * radius
		);

		return new AmbientTarget(target, 0.46);
	}

	private static AmbientTarget bounce(ServerPlayer player, double progress, double phase, int seed) {
		Vec3 center = restingSpot(player, phase, seed, 0.95, 0.05);
		// hops is 2 or 3 because the salt value is below 1. The absolute sine below then gives
		// that many arches of 0.28 to 0.42 blocks over the routine.
		int hops = 2 + (int) (seedUnit(seed, 11) * 2.0);

		double lift = Math.abs(Math.sin(progress * Math.PI * hops)) * (0.28 + seedUnit(seed, 12) * 0.14);
		double sideways = Math.sin(progress * Math.PI * 2.0) * 0.10;

		Vec3 target = center.m_82520_(sideways, lift, sideways * 0.5);

		return new AmbientTarget(target, 0.40);
	}

	/**
	 * Traces a figure eight in the vertical plane 1.05 blocks ahead of the player. Sideways
	 * follows sin(angle) and height follows sin(2·angle), so the height makes two cycles per
	 * sideways swing.
	 */
	private static AmbientTarget figureEight(ServerPlayer player, double progress, double phase, int seed) {
		Vec3 forward = flatLook(player);
		Vec3 right = new Vec3(-forward.m_7094_(), 0.0, forward.m_7096_());
		double angle = progress * Math.PI * 2.0 + phase;
		double width = 0.85 + seedUnit(seed, 13) * 0.30;

		Vec3 target = player.m_20182_()
				.m_82549_(forward.m_82490_(1.05))
				.m_82549_(right.m_82490_(Math.sin(angle) * width))
				.m_82520_(0.0, player.m_20192_() * 0.9 + Math.sin(angle * 2.0) * 0.26, 0.0);

		return new AmbientTarget(target, 0.30);
	}

	/**
	 * Shoots out from a resting spot along a salted horizontal direction and back. reach rises
	 * 0→1→0, so the furthest point, 1.3 to 1.85 blocks out and 0.18 up, comes at the midpoint.
	 */
	private static AmbientTarget dart(ServerPlayer player, double progress, double phase, int seed) {
		Vec3 base = restingSpot(player, phase, seed, 0.9, 0.15);
		double angle = phase + seedUnit(seed, 14) * Math.PI * 2.0;
		Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));

		double reach = Math.sin(progress * Math.PI);
		double distance = 1.30 + seedUnit(seed, 15) * 0.55;

		return new AmbientTarget(
				base.m_82549_(direction.m_82490_(reach * distance)).m_82520_(0.0, reach * 0.18, 0.0),
				0.52
		);
	}

	/**
	 * One eased vertical loop of radius 0.3 to 0.4 in the player's forward-up plane, starting and
	 * ending 0.28 below eye height. Halfway through it is twice the radius above that spot.
	 */
	private static AmbientTarget tumble(ServerPlayer player, double progress, double phase, int seed) {
		Vec3 center = restingSpot(player, phase, seed, 1.0, -0.28);
		Vec3 forward = flatLook(player);

		double loop = easeInOut(progress) * Math.PI * 2.0;
		double radius = 0.30 + seedUnit(seed, 16) * 0.10;

		Vec3 target = center
				.m_82549_(forward.m_82490_(Math.sin(loop) * radius))
				.m_82520_(0.0, (1.0 - Math.cos(loop)) * radius, 0.0);

		return new AmbientTarget(target, 0.44);
	}

	/**
	 * Swings left and right ahead of the player once per routine, by 0.7 to 1.05 blocks, while
	 * bobbing ±0.09 twice as often.
	 */
	private static AmbientTarget sway(ServerPlayer player, double progress, double phase, int seed) {
		Vec3 forward = flatLook(player);
		Vec3 lateral = new Vec3(-forward.m_7094_(), 0.0, forward.m_7096_());
		double swing = Math.sin(progress * Math.PI * 2.0 + phase) * (0.70 + seedUnit(seed, 17) * 0.35);
		double bob = Math.cos(progress * Math.PI * 4.0) * 0.09;

		Vec3 target = player.m_20182_()
				.m_82549_(forward.m_82490_(0.75))
				.m_82549_(lateral.m_82490_(swing))
				.m_82520_(0.0, player.m_20192_() * 0.95 + bob, 0.0);

		return new AmbientTarget(target, 0.26);
	}

	/**
	 * Point at the given horizontal radius around the player, at eye height plus heightOffset, at
	 * an angle of phase plus up to 0.6 rad from the salt.
	 */
	private static Vec3 restingSpot(ServerPlayer player, double phase, int seed, double radius, double heightOffset) {
		double angle = phase + seedUnit(seed, 18) * 0.60;

		return player.m_20182_().m_82520_(
				Math.cos(angle) * radius,
				player.m_20192_() + heightOffset,
				Math.sin(angle) * radius
		);
	}

	private static Vec3 flatLook(ServerPlayer player) {
		Vec3 look = player.m_20154_();
		Vec3 flat = new Vec3(look.m_7096_(), 0.0, look.m_7094_());

		// Looking nearly straight up or down leaves almost no horizontal component to normalize,
		// so the direction is rebuilt from yaw alone with zero pitch.
		if (flat.m_82556_() < 0.0001) {
			flat = Vec3.m_82498_(0.0F, player.m_146908_());
		}

		return flat.m_82541_();
	}

	/**
	 * Cosine ease mapping 0→0, 0.5→0.5 and 1→1, slow at both ends.
	 */
	private static double easeInOut(double value) {
		return 0.5 - 0.5 * Math.cos(Math.PI * value);
	}

	private static double lanePhase(ResourceLocation kwamiType) {
		// Lane 3, for example, gives 3/11 of 2π, about 1.71 rad.
		return lane(kwamiType) / (double) ORBIT_LANE_COUNT * Math.PI * 2.0;
	}

	private static int lane(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> 0;
			case "plagg" -> 1;
			case "nooroo" -> 2;
			case "duusu" -> 3;
			case "trixx" -> 4;
			case "pollen" -> 5;
			case "wayzz" -> 6;
			case "luuna" -> 7;
			case "mei_shi" -> 8;
			case "croaak" -> 9;
			case "sass" -> 10;
			case "wexx" -> 11;

			// Unlisted types get a lane from the hash of the whole location, the same for a given
			// id; floorMod keeps it in 0..10 even for negative hashes.
			default -> Math.floorMod(kwamiType.hashCode(), ORBIT_LANE_COUNT);
		};
	}

	/**
	 * Deterministic value in [0,1) from a routine's salt and a per-use index. The sum is scrambled
	 * by xor-shift and multiply steps, and the low 24 bits are divided by 2^24. Each call site
	 * passes its own index, so one routine's parameters vary independently.
	 */
	private static double seedUnit(long seed, int salt) {
		long value = seed + 0x9E3779B97F4A7C15L * (salt + 1L);
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		value ^= value >>> 31;

		return (value & 0xFFFFFFL) / 16777216.0;
	}

	/**
	 * Where the kwami should head, and the speed cap for getting there.
	 */
	public record AmbientTarget(Vec3 position, double maxSpeed) {
	}
}
