/*
 * Keeps a no-clip kwami from sinking into or getting stuck in solid blocks, and acts only on the
 * server side and only while the entity's f_19794_ flag is set. Both public methods first steady
 * its flight. They then move it to the first candidate spot that findOpenSpace accepts, stepping
 * upward from a reference point. keepVisible moves it when it falls too far below that reference,
 * and keepFloating when m_45756_ rejects its current box.
 */
package com.beldebex.kwami;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class KwamiNoClipSafety {
    private static final double TOO_LOW_DISTANCE = 1.25;
    private static final double TELEPORT_SEARCH_STEP = 0.35;
    /**
     * With step 0 included, 19 candidates are tried, from 0 up to 6.3 blocks above the reference
     * (18 × 0.35).
     */
    private static final int TELEPORT_SEARCH_STEPS = 18;

    private KwamiNoClipSafety() {
    }

    public static void keepVisible(LivingEntity kwami, Vec3 safeReference) {
        if (!kwami.f_19794_ || !(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        steadyNoClipFlight(kwami);

        // Measures from mid-height. With m_20186_ at 60 and m_20206_ at 0.8 the midpoint is 60.4,
        // which counts as too low once the reference f_82480_ is above 61.65.
        boolean tooLow = kwami.m_20186_() + kwami.m_20206_() * 0.5D < safeReference.f_82480_ - TOO_LOW_DISTANCE;
        boolean buriedBelowTarget = tooLow
                && !level.m_45756_(kwami, kwami.m_20191_());
        // buriedBelowTarget can only be true when tooLow is, so relocation follows from tooLow
        // alone.
        if (!tooLow && !buriedBelowTarget) {
            return;
        }

        Vec3 safePosition = findOpenSpace(level, kwami, safeReference);
        // Motion is zeroed after the move so that leftover velocity does not carry the entity
        // straight back into the blocks.
        kwami.m_6021_(safePosition.f_82479_, safePosition.f_82480_, safePosition.f_82481_);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19864_ = true;
    }

    public static void keepFloating(LivingEntity kwami) {
        if (!kwami.f_19794_ || !(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        steadyNoClipFlight(kwami);

        // Leaves the entity where it is while m_45756_ accepts its current bounding box.
        if (level.m_45756_(kwami, kwami.m_20191_())) {
            return;
        }

        // The search starts half a block above the entity's own position, not from an outside
        // target.
        Vec3 safePosition = findOpenSpace(level, kwami, kwami.m_20182_().m_82520_(0.0D, 0.5D, 0.0D));
        kwami.m_6021_(safePosition.f_82479_, safePosition.f_82480_, safePosition.f_82481_);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.f_19864_ = true;
    }

    // Disables gravity and cancels any downward motion.
    private static void steadyNoClipFlight(LivingEntity kwami) {
        kwami.m_20242_(true);
        Vec3 movement = kwami.m_20184_();
        if (movement.f_82480_ < 0.0D) {
            kwami.m_20334_(movement.f_82479_, 0.0D, movement.f_82481_);
        }
    }

    private static Vec3 findOpenSpace(ServerLevel level, LivingEntity kwami, Vec3 reference) {
        for (int step = 0; step <= TELEPORT_SEARCH_STEPS; step++) {
            Vec3 candidate = reference.m_82520_(0.0D, step * TELEPORT_SEARCH_STEP, 0.0D);
            // Shifts the current box by the offset from the entity's position to the candidate, so
            // each spot is tested without moving the entity.
            if (level.m_45756_(kwami, kwami.m_20191_().m_82383_(candidate.m_82546_(kwami.m_20182_())))) {
                return candidate;
            }
        }

        // If all 19 candidates are rejected, this returns 1.5 above the reference without testing
        // it.
        return reference.m_82520_(0.0D, 1.5D, 0.0D);
    }
}
