package com.beldebex.box;

import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.registry.BeldeBexTags;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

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
        if (distance <= 64.0 || isCourierVisibleToAnyPlayer(kwami)) {
            return false;
        }

        // Nobody can see the courier, so jump it close to the target.
        Vec3 normal = direction.m_82541_();
        double gap = Math.min(14.0, Math.max(1.4, distance - 0.5));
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

        double visibleDistanceSqr = 96.0 * 96.0;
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
        if (distance <= 0.75) {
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
                ? 5
                : 10;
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
        if (distance <= 0.75 || temporaryCourierNoClipActive(kwami, data)) {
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
            data.m_128356_("BeldeBexCourierTempNoClipUntil", level.m_46467_() + 160L);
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
        if (distance <= lastDistance - 0.12) {
            rememberCourierProgress(data, current, distance);
            data.m_128405_("BeldeBexCourierStuckTicks", 0);
            return false;
        }

        int stuckTicks = data.m_128451_("BeldeBexCourierStuckTicks") + 1;
        data.m_128405_("BeldeBexCourierStuckTicks", stuckTicks);
        if (stuckTicks < 40) {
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
}
