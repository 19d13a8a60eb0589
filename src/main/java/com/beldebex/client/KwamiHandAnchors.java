/*
 * Records, for each entity id, a world position between a supported kwami's hands as GeckoLib
 * renders it, so other code can read it through handPosition. Before each render, the pre-render
 * handler turns on matrix tracking for the right_arm, left_arm and body bones. After the render,
 * the post-render handler reads their world positions and stores the result in the shared
 * HAND_POSITIONS map. Entries stay until forget or clear removes them.
 */
package com.beldebex.client;

import com.beldebex.registry.BeldeBexTags;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.event.GeoRenderEvent;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class KwamiHandAnchors {
    private static final String RIGHT_ARM = "right_arm";
    private static final String LEFT_ARM = "left_arm";
    private static final String BODY = "body";
    private static final Map<Integer, Vec3> HAND_POSITIONS = new ConcurrentHashMap<>();

    private KwamiHandAnchors() {
    }

    public static Optional<Vec3> handPosition(int entityId) {
        // Empty until a post-render event has stored a position for this id, and empty again after
        // forget or clear.
        return Optional.ofNullable(HAND_POSITIONS.get(entityId));
    }

    public static void clear() {
        HAND_POSITIONS.clear();
    }

    public static void forget(int entityId) {
        HAND_POSITIONS.remove(entityId);
    }

    @SubscribeEvent
    public static void trackArmBones(GeoRenderEvent.Entity.Pre event) {
        if (!isKwami(event)) {
            return;
        }

        // World positions are only computed for bones that track their matrices
        BakedGeoModel model = event.getModel();
        track(model, RIGHT_ARM);
        track(model, LEFT_ARM);
        track(model, BODY);
    }

    @SubscribeEvent
    public static void captureHandPosition(GeoRenderEvent.Entity.Post event) {
        if (!isKwami(event) || !(event.getRenderer().getAnimatable() instanceof LivingEntity kwami)) {
            return;
        }

        BakedGeoModel model = event.getModel();
        // Example: a right arm at (1, 2, 3) and a left arm at (3, 2, 1) give (2, 2, 2).
        Vec3 right = bonePosition(model, RIGHT_ARM);
        Vec3 left = bonePosition(model, LEFT_ARM);
        // Midpoint between both arms, falling back to the body
        Vec3 hands = right != null && left != null
                ? new Vec3(
                (right.m_7096_() + left.m_7096_()) * 0.5D,
                (right.m_7098_() + left.m_7098_()) * 0.5D,
                (right.m_7094_() + left.m_7094_()) * 0.5D)
                : bonePosition(model, BODY);
        // If no bone gave a position, the previous entry for this id stays in place.
        if (hands != null) {
            // Keyed by kwami.m_19879_(), the same int that handPosition and forget take.
            HAND_POSITIONS.put(kwami.m_19879_(), hands);
        }
    }

    private static boolean isKwami(GeoRenderEvent.Entity event) {
        return event.getRenderer().getAnimatable() instanceof LivingEntity kwami && BeldeBexTags.isSupportedKwami(kwami.m_6095_());
    }

    private static void track(BakedGeoModel model, String boneName) {
        // A missing bone is skipped. This code only ever switches tracking on, so it stays on for
        // later frames.
        model.getBone(boneName).ifPresent(bone -> {
            if (!bone.isTrackingMatrices()) {
                bone.setTrackingMatrices(true);
            }
        });
    }

    private static Vec3 bonePosition(BakedGeoModel model, String boneName) {
        Optional<GeoBone> bone = model.getBone(boneName);
        // Returns null when the bone is absent or untracked, so the caller can fall back to
        // another bone.
        if (bone.isEmpty() || !bone.get().isTrackingMatrices()) {
            return null;
        }

        Vector3d position = bone.get().getWorldPosition();
        return new Vec3(position.x(), position.y(), position.z());
    }
}
