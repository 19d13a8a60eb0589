package com.beldebex.box;
import com.beldebex.kwami.KwamiNoClipSafety;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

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
        if (kwami.m_20182_().m_82557_(boxCenter) > 2500.0) {
            setPhase(data, "return", gameTime);
            phase = "return";
        }

        if (!"return".equals(phase)) {
            Optional<ServerPlayer> owner = getOwnerPlayer(level, data);
            // The owner being more than 50 blocks (2500 squared) from the box also ends the
            // outing; this check is skipped when no owner is found.
            if (owner.isPresent() && owner.get().m_20238_(boxCenter) > 2500.0) {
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
        if (level.f_46441_.m_188503_(100) < 35 && owner.isPresent() && owner.get().m_20238_(boxTopCenter(boxPos)) <= 400.0) {
            // Following lasts 400 ticks, then falls back to exploring.
            data.m_128356_("BeldeBexFollowUntil", gameTime + 400L);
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
        if (owner.get().m_20238_(boxTopCenter(boxPos)) > 2500.0) {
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
        if (!data.m_128471_("BeldeBexHasEaten") && gameTime - spawnTime >= 35L && gameTime >= data.m_128454_("BeldeBexNextFoodSearch")) {
            FoodChest foodChest = findNearestFoodChest(level, boxPos, kwami, mapping, data.m_128471_("BeldeBexActiveNoClip"));
            // The search flag and the next search time are set whether or not a chest is found, so
            // a failed search is not retried every tick.
            data.m_128379_("BeldeBexFoodSearched", true);
            data.m_128356_("BeldeBexNextFoodSearch", gameTime + 45L);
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
                    if (gameTime - data.m_128454_("BeldeBexPhaseStarted") > 260L) {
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
                data.m_128356_("BeldeBexEatUntil", gameTime + 64L);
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
            data.m_128356_("BeldeBexOutingEnd", gameTime + 260L);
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
            Entity entity = ((EntityType) mapping.entityType().get()).m_20615_(level);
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

}
