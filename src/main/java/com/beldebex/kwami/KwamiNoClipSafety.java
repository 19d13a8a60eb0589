package com.beldebex.kwami;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class KwamiNoClipSafety {
    private static final double TOO_LOW_DISTANCE = 1.25;
    private static final double TELEPORT_SEARCH_STEP = 0.35;
    private static final int TELEPORT_SEARCH_STEPS = 18;

    private KwamiNoClipSafety() {
    }

    /**
     * Pulls a no-clip entity back up to open space near safeReference when it has dropped well
     * below it. Server side only; entities without noPhysics are left alone.
     */
    public static void keepVisible(LivingEntity kwami, Vec3 safeReference) {
        if (!kwami.noPhysics || !(kwami.level() instanceof ServerLevel level)) {
            return;
        }

        steadyNoClipFlight(kwami);

        // Counts as too low when the box's vertical middle sits more than 1.25 blocks under the
        // reference Y. Example: reference Y 70, height 0.6, feet at 68.5 gives middle 68.8, below
        // 68.75, so it counts.
        boolean tooLow = kwami.getY() + kwami.getBbHeight() * 0.5D < safeReference.y - TOO_LOW_DISTANCE;
        // Only checked once too low; since tooLow must hold, the return below depends on tooLow
        // alone.
        boolean buriedBelowTarget = tooLow
                && !level.noCollision(kwami, kwami.getBoundingBox());
        if (!tooLow && !buriedBelowTarget) {
            return;
        }

        Vec3 safePosition = findOpenSpace(level, kwami, safeReference);
        kwami.teleportTo(safePosition.x, safePosition.y, safePosition.z);
        kwami.setDeltaMovement(Vec3.ZERO);
        // Set again after the teleport so the entity keeps hovering where it was placed.
        kwami.setNoGravity(true);
        // Marks the entity so the new position and zeroed motion reach clients.
        kwami.hurtMarked = true;
    }

    /**
     * Keeps a no-clip entity from resting inside blocks by lifting it to the first open space
     * above its own position. Server side only.
     */
    public static void keepFloating(LivingEntity kwami) {
        if (!kwami.noPhysics || !(kwami.level() instanceof ServerLevel level)) {
            return;
        }

        steadyNoClipFlight(kwami);

        if (level.noCollision(kwami, kwami.getBoundingBox())) {
            return;
        }

        // The search starts half a block above the current position, so even the first candidate
        // moves the entity upward.
        Vec3 safePosition = findOpenSpace(level, kwami, kwami.position().add(0.0D, 0.5D, 0.0D));
        kwami.teleportTo(safePosition.x, safePosition.y, safePosition.z);
        kwami.setDeltaMovement(Vec3.ZERO);
        kwami.hurtMarked = true;
    }

    // Disables gravity and cancels any downward motion.
    private static void steadyNoClipFlight(LivingEntity kwami) {
        kwami.setNoGravity(true);
        Vec3 movement = kwami.getDeltaMovement();
        if (movement.y < 0.0D) {
            kwami.setDeltaMovement(movement.x, 0.0D, movement.z);
        }
    }

    /**
     * Tries 19 heights from reference upward in 0.35 steps (0 to 6.3 blocks) and returns the first
     * where the moved bounding box collides with nothing.
     */
    private static Vec3 findOpenSpace(ServerLevel level, LivingEntity kwami, Vec3 reference) {
        for (int step = 0; step <= TELEPORT_SEARCH_STEPS; step++) {
            Vec3 candidate = reference.add(0.0D, step * TELEPORT_SEARCH_STEP, 0.0D);
            // Moves the current box by the offset to the candidate, which tests the entity's own
            // shape at that spot.
            if (level.noCollision(kwami, kwami.getBoundingBox().move(candidate.subtract(kwami.position())))) {
                return candidate;
            }
        }

        // Used when all 19 heights collide; this point is not checked for collisions.
        return reference.add(0.0D, 1.5D, 0.0D);
    }
}
