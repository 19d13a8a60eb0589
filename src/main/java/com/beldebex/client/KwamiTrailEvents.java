/*
 * Client-side hooks for kwami trails. At the start of level rendering, at highest priority, it
 * makes a single attempt to replace the entity trail map inside the other mod's TrailManager with
 * a ConcurrentHashMap through reflection. The particle trail helpers pick a dust colour by
 * normalized kwami type and spawn two particles between an entity's previous and current
 * positions. The tick handler returns early outside the END phase, while ENABLE_FALLBACK_TRAILS is
 * false, or while f_91073_ is null.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBond;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.nastyasmiraclestonesmod.TrailManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class KwamiTrailEvents {
	private static final boolean ENABLE_FALLBACK_TRAILS = false;

	private static final double TRAIL_RENDER_DISTANCE = 96.0D;
	/**
	 * Compared with m_82556_ of the per-tick movement; 0.0004 is 0.02 squared.
	 */
	private static final double MIN_MOVEMENT_SQR = 0.0004D;

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * checkedNastiaTrailMap makes the map swap a single attempt, whether it succeeds or fails.
	 * warnedNastiaTrailMap limits the failure warning to one log line.
	 */
	private static boolean checkedNastiaTrailMap;
	private static boolean warnedNastiaTrailMap;

	private KwamiTrailEvents() {
	}

	/**
	 * Highest priority makes the swap run ahead of lower-priority listeners of the same render
	 * stage event.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectNastiaTrailRenderer(RenderLevelStageEvent event) {
		ensureNastiaTrailMapSafe();
	}

	// Swaps the other mod's trail map for a concurrent one so rendering cannot hit concurrent modification
	@SuppressWarnings("unchecked")
	private static void ensureNastiaTrailMapSafe() {
		if (checkedNastiaTrailMap) {
			return;
		}
		// The flag is set before the attempt so that a failure is not retried on every render
		// stage event.
		checkedNastiaTrailMap = true;

		try {
			TrailManager manager = TrailManager.getInstance();
			Map<UUID, ?> currentTrails = manager.getAllTrails();
			// A map that is already concurrent needs no replacement, which also covers a map
			// installed by an earlier swap.
			if (currentTrails instanceof ConcurrentMap<?, ?>) {
				return;
			}

			Field trailsField = TrailManager.class.getDeclaredField("entityTrails");
			trailsField.setAccessible(true);
			// Current entries are copied into the new map so that trails existing at swap time are
			// kept. Only the field value changes; the manager instance stays the same.
			Map<UUID, Object> replacement = new ConcurrentHashMap<>((Map<UUID, Object>) currentTrails);
			trailsField.set(manager, replacement);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			if (!warnedNastiaTrailMap) {
				warnedNastiaTrailMap = true;
				LOGGER.warn("Unable to install Kwami+ trail compatibility guard", exception);
			}
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (!ENABLE_FALLBACK_TRAILS || minecraft.f_91073_ == null) {
			return;
		}
	}

	private static boolean isTrailKwami(Entity entity) {
		if (entity instanceof LivingEntity livingEntity) {
			// Requires a known trail colour, m_20145_ returning false and m_6084_ returning true.
			return trailColor(livingEntity) != null && !entity.m_20145_() && entity.m_6084_();
		}
		return false;
	}

	private static void spawnTrail(ClientLevel level, LivingEntity kwami) {
		// Delta from f_19854_, f_19855_ and f_19856_ to the current coordinates.
		Vec3 movement = new Vec3(
				kwami.m_20185_() - kwami.f_19854_,
				kwami.m_20186_() - kwami.f_19855_,
				kwami.m_20189_() - kwami.f_19856_
		);
		if (movement.m_82556_() < MIN_MOVEMENT_SQR) {
			return;
		}

		TrailColor color = trailColor(kwami);
		if (color == null) {
			return;
		}
		RandomSource random = level.m_213780_();
		DustParticleOptions particle = new DustParticleOptions(color.vector(), 0.55F);
		for (int i = 0; i < 2; i++) {
			// Each particle is placed a fraction t of the way from the current position back
			// toward the previous one. For example, t 0.5 with x 10 and a previous x of 9 gives
			// lerp 9.5 before jitter.
			double t = 0.35D + random.m_188500_() * 0.5D;
			double x = lerp(kwami.m_20185_(), kwami.f_19854_, t) + randomOffset(random, 0.035D);
			// Raised by 0.55 times m_20206_ above the interpolated y.
			double y = lerp(kwami.m_20186_(), kwami.f_19855_, t) + kwami.m_20206_() * 0.55D + randomOffset(random, 0.035D);
			double z = lerp(kwami.m_20189_(), kwami.f_19856_, t) + randomOffset(random, 0.035D);

			// The velocity points opposite the movement at 0.035 of its size, plus 0.01 upward.
			// For example, a movement of (0.2, 0, 0) gives a velocity of (-0.007, 0.01, 0).
			level.m_7106_(
					particle,
					x,
					y,
					z,
					-movement.f_82479_ * 0.035D,
					-movement.f_82480_ * 0.035D + 0.01D,
					-movement.f_82481_ * 0.035D
			);
		}
	}

	private static TrailColor trailColor(LivingEntity kwami) {
		ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
		if (entityId == null) {
			return null;
		}
		// Entity ids are normalized to the holder type names the switch matches. Any other type
		// yields null, which isTrailKwami and spawnTrail treat as having no trail.
		ResourceLocation holderType = KwamiBond.normalizeKwamiType(entityId);

		return switch (holderType.m_135815_()) {
			case "luuna" -> new TrailColor(0.16f, 0.72f, 1.0f);
			case "mei_shi" -> new TrailColor(0.22f, 0.95f, 0.78f);
			case "croaak" -> new TrailColor(0.47f, 0.58f, 0.28f);
			case "sass" -> new TrailColor(0.20f, 0.92f, 0.55f);
			default -> null;
		};
	}

	private static double lerp(double from, double to, double amount) {
		return from + (to - from) * amount;
	}

	private static double randomOffset(RandomSource random, double spread) {
		// Shifts the random value by 0.5 and scales it by spread. For example, 0.9 with a spread
		// of 0.035 gives 0.014.
		return (random.m_188500_() - 0.5D) * spread;
	}

	/**
	 * Colour channels as floats, handed to DustParticleOptions as a Vector3f.
	 */
	private record TrailColor(float red, float green, float blue) {
		Vector3f vector() {
			return new Vector3f(red, green, blue);
		}
	}
}
