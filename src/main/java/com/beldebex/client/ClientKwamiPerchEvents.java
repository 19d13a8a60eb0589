/*
 * Keeps perched Kwamis fixed to their owner on the client, using the records in
 * ClientKwamiPerchData. At the END of each client tick, and on each living tick of a supported
 * Kwami in a level where m_5776_() is true, every tracked Kwami is placed at a shoulder or head
 * point worked out from the owner's f_20883_ angle. It also gets a tiny box and the animation
 * "empty". Records whose entity is gone or isn't a supported Kwami are dropped, and records whose
 * owner isn't in the level are kept but skipped. A use interaction that meets the checks below
 * asks the server to release the local player's perched Kwami.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class ClientKwamiPerchEvents {
    /**
     * These are the values stored in Perch.slot; any other value takes the default case in
     * perchPosition.
     */
    private static final int PERCH_SLOT_LEFT_SHOULDER = 0;
    private static final int PERCH_SLOT_HEAD = 1;
    private static final int PERCH_SLOT_RIGHT_SHOULDER = 2;
    /**
     * Gives a box 0.01 blocks wide in x and z (0.005 on each side of the target) and 0.01 blocks
     * tall, measured upward from the target's y.
     */
    private static final double PERCH_COLLISION_HALF_WIDTH = 0.005D;
    private static final double PERCH_COLLISION_HEIGHT = 0.01D;

    private ClientKwamiPerchEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void releasePerchedKwamiFromSneakUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Goes on only when a player exists, no screen is open, m_6144_() is true, m_21205_()
        // satisfies m_41619_(), and some perch record names this player as owner.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || !minecraft.f_91074_.m_6144_()
                || !minecraft.f_91074_.m_21205_().m_41619_()
                || !ClientKwamiPerchEvents.hasLocalPerchedKwami(minecraft.f_91074_)) {
            return;
        }

        // Using a supported Kwami directly is left to the normal interaction.
        if (minecraft.f_91077_ instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living
                && BeldeBexTags.isSupportedKwami(living.m_6095_())) {
            return;
        }

        // Swinging is turned off and the event cancelled, so the click does nothing locally beyond
        // sending the release request.
        KwamiBondNetwork.sendReleasePerchedKwami();
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void anchorAllPerchedKwamis(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        // Works over a snapshot, so removing stale records inside the loop doesn't disturb the
        // iteration.
        for (Map.Entry<Integer, ClientKwamiPerchData.Perch> entry : ClientKwamiPerchData.snapshot().entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            // An id that no longer resolves, or resolves to something that isn't a supported
            // Kwami, marks a stale record, and the record is dropped.
            if (!(entity instanceof LivingEntity kwami) || !BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
                ClientKwamiPerchData.remove(entry.getKey());
                continue;
            }

            Player owner = findOwner(entry.getValue());
            // An owner missing from the level leaves the record in place; the Kwami just isn't
            // moved this tick.
            if (owner == null) {
                continue;
            }

            holdPerchedKwami(kwami, owner, entry.getValue().slot());
        }
    }

    @SubscribeEvent
    public static void anchorPerchedKwami(LivingEvent.LivingTickEvent event) {
        LivingEntity kwami = event.getEntity();
        // This handler and the client-tick handler both call holdPerchedKwami, so a perched Kwami
        // is placed during its own tick and again at the end of the client tick.
        if (!kwami.m_9236_().m_5776_() || !BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
            return;
        }

        ClientKwamiPerchData.Perch perch = ClientKwamiPerchData.get(kwami.m_19879_()).orElse(null);
        if (perch == null) {
            return;
        }

        Player owner = findOwner(perch);
        if (owner == null) {
            return;
        }

        holdPerchedKwami(kwami, owner, perch.slot());
    }

    /**
     * Scans the level's players one by one for a matching UUID, and returns null when there is no
     * level or no match.
     */
    private static Player findOwner(ClientKwamiPerchData.Perch perch) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }

        for (Player player : level.m_6907_()) {
            if (player.m_20148_().equals(perch.ownerId())) {
                return player;
            }
        }

        return null;
    }

    /**
     * True if any perch record names this player as owner, even if that Kwami is no longer loaded.
     */
    private static boolean hasLocalPerchedKwami(Player player) {
        for (ClientKwamiPerchData.Perch perch : ClientKwamiPerchData.snapshot().values()) {
            if (player.m_20148_().equals(perch.ownerId())) {
                return true;
            }
        }

        return false;
    }

    private static void holdPerchedKwami(LivingEntity kwami, Player player, int slot) {
        // Runs on every tick for each perched Kwami, so everything set here is applied again even
        // if something else changed it in between; using the owner's f_20883_ as the yaw makes the
        // Kwami turn with the owner.
        Vec3 target = perchPosition(player, slot);
        float yaw = player.f_20883_;
        kwami.m_7678_(target.m_7096_(), target.m_7098_(), target.m_7094_(), yaw, 0.0F);
        // Setting the box after m_7678_ leaves the tiny footprint from
        // setPerchedCollisionFootprint as the one that remains for this tick.
        setPerchedCollisionFootprint(kwami, target);
        kwami.f_19854_ = target.m_7096_();
        kwami.f_19855_ = target.m_7098_();
        kwami.f_19856_ = target.m_7094_();
        kwami.f_19860_ = 0.0F;
        kwami.f_19859_ = yaw;
        kwami.f_20883_ = yaw;
        kwami.f_20884_ = yaw;
        kwami.f_20885_ = yaw;
        kwami.f_20886_ = yaw;
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        kwami.m_20124_(Pose.STANDING);
        kwami.m_146926_(0.0F);
        kwami.f_19789_ = 0.0F;

        // The two calls below exist only on Mob, so other living Kwamis skip them.
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }

        setAnimation(kwami, "empty");
    }

    private static void setPerchedCollisionFootprint(LivingEntity kwami, Vec3 target) {
        kwami.m_20011_(new AABB(
                target.f_82479_ - PERCH_COLLISION_HALF_WIDTH,
                target.f_82480_,
                target.f_82481_ - PERCH_COLLISION_HALF_WIDTH,
                target.f_82479_ + PERCH_COLLISION_HALF_WIDTH,
                target.f_82480_ + PERCH_COLLISION_HEIGHT,
                target.f_82481_ + PERCH_COLLISION_HALF_WIDTH));
    }

    private static Vec3 perchPosition(Player player, int slot) {
        // Worked example with f_20883_ at 0: right is (-1, 0, 0) and forward is (0, 0, 1), so the
        // left shoulder is m_20182_() + (0.56, 0, -0.02) raised by m_20192_() - 0.24, the right
        // shoulder is + (-0.56, 0, -0.02) at the same height, and the head is + (0, 0, 0.01)
        // raised by m_20192_() + 0.10.
        double yaw = Math.toRadians(player.f_20883_);
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 base = player.m_20182_();

        return switch (slot) {
            case PERCH_SLOT_LEFT_SHOULDER -> base
                    .m_82549_(right.m_82490_(-0.56D))
                    .m_82549_(forward.m_82490_(-0.02D))
                    .m_82520_(0.0D, player.m_20192_() - 0.24D, 0.0D);
            case PERCH_SLOT_HEAD -> base
                    .m_82549_(forward.m_82490_(0.01D))
                    .m_82520_(0.0D, player.m_20192_() + 0.10D, 0.0D);
            case PERCH_SLOT_RIGHT_SHOULDER -> base
                    .m_82549_(right.m_82490_(0.56D))
                    .m_82549_(forward.m_82490_(-0.02D))
                    .m_82520_(0.0D, player.m_20192_() - 0.24D, 0.0D);
            // An unknown slot number falls back to a point directly above the base, offset only by
            // m_20192_().
            default -> base.m_82520_(0.0D, player.m_20192_(), 0.0D);
        };
    }

    // Not every Kwami entity exposes setAnimation, so it is looked up reflectively.
    private static void setAnimation(LivingEntity kwami, String animation) {
        try {
            // getMethod finds only public methods, inherited ones included; if there is no match
            // or invoke throws, the exception is swallowed and the animation stays as it was.
            Method method = kwami.getClass().getMethod("setAnimation", String.class);
            method.invoke(kwami, animation);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
