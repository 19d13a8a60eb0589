/*
 * Turns supported kwami entities into carried-kwami item stacks and back again. A server player's
 * attack on a kwami either feeds it essence, takes a miraculous it is carrying, or packs it into a
 * stack that deliverStack puts in the inventory or drops. Stacks become living kwamis again
 * through respawnFromStack in four cases: dropped items checked every 20 level ticks, stacks in
 * other containers when a player closes a menu, a stack held too long by a player without the
 * matching miraculous, and a release when the item is used. Each stack's tag holds the entity
 * type, name, persistent data and a held-tick counter, all kept by CarriedKwamiItem.
 */
package com.beldebex.kwami;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBondEvents;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class CarriedKwamiEvents {
    /**
     * Limit on the held-tick counter in tickCarriedKwami, which adds one per call and resets it
     * whenever the holder has the matching miraculous.
     */
    private static final int HELD_WITHOUT_MIRACULOUS_TICKS = 240;
    /**
     * Threshold for the value m_32059_ returns on a dropped carried-kwami item entity; below it
     * the item is left alone on that scan.
     */
    private static final int DROPPED_RESPAWN_TICKS = 80;
    /**
     * respawnDroppedKwamis only works on level game times divisible by this, such as 20, 40 or 60,
     * so the full entity scan runs one tick in twenty.
     */
    private static final int LEVEL_ITEM_SCAN_INTERVAL = 20;

    private CarriedKwamiEvents() {
    }

    /**
     * Runs at highest priority so it can cancel the attack before other handlers act. The order of
     * checks sets precedence: holding essence feeds instead of capturing, a kwami carrying a
     * miraculous goes to interceptTravelingKwami, a busy kwami returns without cancelling so the
     * hit goes through, a kwami owned by another player is shielded, and otherwise the kwami is
     * packed into a stack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureKwamiOnPunch(AttackEntityEvent event) {
        // Only server players who fail the m_6144_ check and who hit a living entity of a
        // supported kwami type get past this guard.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_6144_() || !(event.getTarget() instanceof LivingEntity kwami) || !BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
            return;
        }
        if (isHoldingKwamiEssence(player)) {
            KwamiBondEvents.feedEssenceFromHeldItem(player, kwami);
            event.setCanceled(true);
            return;
        }

        if (interceptTravelingKwami(player, kwami)) {
            event.setCanceled(true);
            return;
        }

        if (MiracleBoxKwamiEvents.isBusyKwami(kwami)) {
            return;
        }

        if (MiracleBoxKwamiEvents.belongsToAnotherPlayer(kwami, player)) {
            event.setCanceled(true);
            return;
        }

        ItemStack carried = CarriedKwamiItem.create(kwami, BeldeBex.CARRIED_KWAMI.get());
        // m_146870_ is only reached once a stack has been delivered, so a FAILED delivery cancels
        // the attack but leaves the kwami entity untouched.
        if (deliverStack(player, carried) == StackDelivery.FAILED) {
            event.setCanceled(true);
            return;
        }
        player.m_9236_().m_5594_(null, kwami.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.6F, 1.25F);
        kwami.m_146870_();
        event.setCanceled(true);
    }

    /**
     * Returns true whenever the kwami had a miraculous, checking it first as a courier and then as
     * a retrieval, so the caller cancels the attack even if the fallback capture below fails.
     */
    private static boolean interceptTravelingKwami(ServerPlayer player, LivingEntity kwami) {
        ItemStack miraculous = MiracleBoxKwamiEvents.takeInterceptedCourierMiraculous(kwami, player);
        if (miraculous.m_41619_()) {
            miraculous = KwamiBondEvents.takeInterceptedRetrievedMiraculous(kwami);
        }
        if (miraculous.m_41619_()) {
            return false;
        }

        ResourceLocation kwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(miraculous);
        boolean keptMiraculous = giveOrDrop(player, miraculous);
        // giveOrDrop is true only for INVENTORY, so a miraculous that had to be dropped, or one
        // with no kwami type, blocks attaching and the kwami is packed into a stack instead.
        boolean attached = keptMiraculous && kwamiType != null && MiracleBoxKwamiEvents.attachKwamiToMiraculousHolder(kwami, player, kwamiType, false);
        if (!attached) {
            ItemStack carried = CarriedKwamiItem.create(kwami, BeldeBex.CARRIED_KWAMI.get());
            if (deliverStack(player, carried) != StackDelivery.FAILED) {
                kwami.m_146870_();
            }
        }

        // m_38946_ is called on the open menu after the inventory changed, as deliverStack also
        // does.
        player.f_36096_.m_38946_();
        player.m_9236_().m_5594_(null, kwami.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.75F, 0.95F);
        return true;
    }

    @SubscribeEvent
    public static void respawnDroppedKwamis(TickEvent.LevelTickEvent event) {
        // Works only in the END phase, on a server level, at game times that are multiples of 20.
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_ || event.level.m_46467_() % LEVEL_ITEM_SCAN_INTERVAL != 0 || !(event.level instanceof ServerLevel level)) {
            return;
        }

        // The entity collection is copied first because the loop adds kwamis and removes item
        // entities while it runs.
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (!(entity instanceof ItemEntity itemEntity) || itemEntity.m_32059_() < DROPPED_RESPAWN_TICKS || !isCarriedKwami(itemEntity.m_32055_())) {
                continue;
            }

            ItemStack stack = itemEntity.m_32055_();
            LivingEntity kwami = respawnFromStack(level, stack, itemEntity.m_20182_(), null);
            // A null result, from an unknown type or a failed spawn, keeps the item entity, so the
            // next scan tries again.
            if (kwami == null) {
                continue;
            }

            // Radius 12 means findNearestPlayer compares squared distances against 144.
            ServerPlayer nearbyPlayer = findNearestPlayer(level, itemEntity.m_20182_(), 12.0D);
            ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
            // Only a nearby player who lacks the matching miraculous gets the attempt to have a
            // dropped miraculous returned with the kwami.
            if (nearbyPlayer != null && kwamiType != null && !MiracleBoxKwamiEvents.playerHasMatchingMiraculous(nearbyPlayer, kwamiType)) {
                MiracleBoxKwamiEvents.tryReturnNearbyDroppedMiraculousWithKwami(nearbyPlayer, kwami, kwamiType);
            }
            itemEntity.m_146870_();
        }
    }

    /**
     * Slots backed by the player's own Inventory are skipped, so only kwamis stored in other
     * containers are released. A copy of the stack is used to spawn the kwami, and the slot is
     * emptied only after a successful spawn, so a failed respawn leaves the item in the container.
     */
    @SubscribeEvent
    public static void releaseKwamisFromContainers(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        for (Slot slot : event.getContainer().f_38839_) {
            if (slot.f_40218_ instanceof Inventory || !isCarriedKwami(slot.m_7993_())) {
                continue;
            }

            ItemStack stack = slot.m_7993_().m_41777_();
            Vec3 spawnPos = containerSpawnPos(slot.f_40218_, player);
            LivingEntity kwami = respawnFromStack(player.m_284548_(), stack, spawnPos, null);
            if (kwami == null) {
                continue;
            }

            // The slot is emptied, then the slot's m_6654_ and the container's m_6596_ are called
            // so the removal is recorded.
            slot.m_5852_(ItemStack.f_41583_);
            slot.m_6654_();
            slot.f_40218_.m_6596_();
            ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
            if (kwamiType != null && !MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, kwamiType)) {
                MiracleBoxKwamiEvents.tryReturnLooseMiraculousWithKwami(player, kwami, slot.f_40218_, kwamiType);
            }
        }
    }

    /**
     * Stacks with no kwami type never count. Otherwise, at 240 counts the kwami respawns 0.2 above
     * an online miraculous holder's m_20192_ height and is attached to that player, or at the
     * holder's own m_20192_ height if no holder is found. Example: 239 becomes 240, passes the
     * check, and a successful spawn removes one item; a failed spawn keeps the stack at 240, so
     * the next call tries again.
     */
    static void tickCarriedKwami(ServerPlayer holder, ItemStack stack) {
        ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
        if (kwamiType == null) {
            return;
        }

        CompoundTag tag = stack.m_41784_();
        if (MiracleBoxKwamiEvents.playerHasMatchingMiraculous(holder, kwamiType)) {
            tag.m_128405_(CarriedKwamiItem.HELD_TICKS_KEY, 0);
            return;
        }

        int heldTicks = tag.m_128451_(CarriedKwamiItem.HELD_TICKS_KEY) + 1;
        tag.m_128405_(CarriedKwamiItem.HELD_TICKS_KEY, heldTicks);
        if (heldTicks < HELD_WITHOUT_MIRACULOUS_TICKS) {
            return;
        }

        ServerPlayer carrier = MiracleBoxKwamiEvents.findOnlineMiraculousHolder(holder, kwamiType);
        ServerLevel spawnLevel = carrier == null ? holder.m_284548_() : carrier.m_284548_();
        Vec3 spawnPos = carrier == null ? holder.m_20182_().m_82520_(0, holder.m_20192_(), 0) : carrier.m_20182_().m_82520_(0, carrier.m_20192_() + 0.2D, 0);
        LivingEntity kwami = respawnFromStack(spawnLevel, stack, spawnPos, carrier);
        if (kwami == null) {
            return;
        }
        if (carrier != null) {
            MiracleBoxKwamiEvents.attachKwamiToMiraculousHolder(kwami, carrier, kwamiType);
        }
        stack.m_41774_(1);
        holder.f_36096_.m_38946_();
    }

    private static boolean isCarriedKwami(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(BeldeBex.CARRIED_KWAMI.get());
    }

    /**
     * Returns false for null arguments, a kwami failing m_6084_, an unsupported type or a FAILED
     * delivery. A stack that was dropped instead of stored still returns true.
     */
    public static boolean storeKwamiInPlayerInventory(ServerPlayer player, LivingEntity kwami) {
        if (player == null || kwami == null || !kwami.m_6084_() || !BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
            return false;
        }

        ItemStack carried = CarriedKwamiItem.create(kwami, BeldeBex.CARRIED_KWAMI.get());
        if (deliverStack(player, carried) == StackDelivery.FAILED) {
            return false;
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.45F, 1.45F);
        kwami.m_146870_();
        return true;
    }

    /**
     * Reports false for DROPPED even though the stack now exists in the world.
     */
    private static boolean giveOrDrop(ServerPlayer player, ItemStack stack) {
        return deliverStack(player, stack) == StackDelivery.INVENTORY;
    }

    /**
     * Works on a copy, so the caller's stack is left as it was. If the inventory add fails and
     * items remain, the remainder is dropped via m_36176_, giving DROPPED if that entity exists
     * and passes m_6084_, else FAILED. If the add reports false but leaves the copy empty, the
     * result is still INVENTORY, after the inventory and both menus are refreshed.
     */
    private static StackDelivery deliverStack(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) {
            return StackDelivery.FAILED;
        }

        ItemStack transfer = stack.m_41777_();
        if (!player.m_150109_().m_36054_(transfer) && !transfer.m_41619_()) {
            ItemEntity dropped = player.m_36176_(transfer, false);
            return dropped != null && dropped.m_6084_() ? StackDelivery.DROPPED : StackDelivery.FAILED;
        }
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        return StackDelivery.INVENTORY;
    }

    /**
     * Outcome of deliverStack; every caller except giveOrDrop treats DROPPED as success.
     */
    private enum StackDelivery {
        INVENTORY,
        DROPPED,
        FAILED
    }

    /**
     * The carrier is the player if they hold the matching miraculous, else an online holder, else
     * null. With no carrier, or with the player as carrier, the kwami appears 1.15 blocks along
     * the horizontal look direction at 65% of m_20192_; looking along +x gives an x offset of
     * 1.15. A remote carrier gets it 0.2 above its m_20192_ height. The stack shrinks by one only
     * after a successful spawn.
     */
    public static boolean releaseHeldKwami(ServerPlayer player, ItemStack stack) {
        if (!isCarriedKwami(stack)) {
            return false;
        }

        ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
        ServerPlayer carrier = kwamiType == null ? null : MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, kwamiType) ? player : MiracleBoxKwamiEvents.findOnlineMiraculousHolder(player, kwamiType);
        ServerLevel spawnLevel = carrier == null ? player.m_284548_() : carrier.m_284548_();
        Vec3 look = player.m_20154_();
        Vec3 spawnPos = carrier == null || carrier.equals(player)
                ? player.m_20182_().m_82520_(look.f_82479_ * 1.15D, player.m_20192_() * 0.65D, look.f_82481_ * 1.15D)
                : carrier.m_20182_().m_82520_(0, carrier.m_20192_() + 0.2D, 0);

        LivingEntity kwami = respawnFromStack(spawnLevel, stack, spawnPos, carrier);
        if (kwami == null) {
            return false;
        }
        stack.m_41774_(1);
        player.f_36096_.m_38946_();
        return true;
    }

    /**
     * Either hand counts.
     */
    private static boolean isHoldingKwamiEssence(ServerPlayer player) {
        return player.m_21205_().m_150930_(BeldeBex.KWAMI_ESSENCE.get()) || player.m_21206_().m_150930_(BeldeBex.KWAMI_ESSENCE.get());
    }

    /**
     * Block-entity containers release kwamis centred 1.25 above the block, so position (10, 64,
     * -3) gives (10.5, 65.25, -2.5); any other container falls back to the player's m_20192_
     * height.
     */
    private static Vec3 containerSpawnPos(Container container, ServerPlayer fallback) {
        if (container instanceof BlockEntity blockEntity) {
            BlockPos pos = blockEntity.m_58899_();
            return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.25D, pos.m_123343_() + 0.5D);
        }
        return fallback.m_20182_().m_82520_(0, fallback.m_20192_(), 0);
    }

    /**
     * The bound starts at radius squared, and the comparison is strict, so only players in the
     * same level strictly inside the radius qualify. With radius 12, a player at squared distance
     * 144 is excluded. Returns null if no player qualifies.
     */
    private static ServerPlayer findNearestPlayer(ServerLevel level, Vec3 pos, double radius) {
        ServerPlayer closest = null;
        double closestDistance = radius * radius;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_284548_() != level) {
                continue;
            }
            double distance = player.m_20238_(pos);
            if (distance < closestDistance) {
                closest = player;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Returns null for a missing or unregistered type, a non-living entity, or a failed add to the
     * level. The stack is never changed here, so each caller decides whether to shrink or remove
     * it. Attachment to targetCarrier and the fly animation are set before the entity is added.
     */
    private static LivingEntity respawnFromStack(ServerLevel level, ItemStack stack, Vec3 pos, ServerPlayer targetCarrier) {
        ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
        if (kwamiType == null) {
            return null;
        }

        // The registry answers its default (the pig) for an unknown id, so the id is looked up first.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(kwamiType) ? ForgeRegistries.ENTITY_TYPES.getValue(kwamiType) : null;
        if (type == null) {
            return null;
        }

        Entity created = type.m_20615_(level);
        if (!(created instanceof LivingEntity kwami)) {
            return null;
        }

        // The stored data is merged into the new entity's persistent data, alongside the random
        // yaw and zero motion set next.
        kwami.getPersistentData().m_128391_(CarriedKwamiItem.storedKwamiData(stack));
        kwami.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        kwami.m_20242_(true);
        kwami.m_20256_(Vec3.f_82478_);
        // Mobs also get m_21557_(false), a navigation call and m_21530_ before they are placed.
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }
        if (targetCarrier != null) {
            MiracleBoxKwamiEvents.attachKwamiToMiraculousHolder(kwami, targetCarrier, kwamiType);
        }
        setAnimation(kwami, "fly");
        if (!level.m_7967_(kwami)) {
            return null;
        }
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.7F, 1.35F);
        return kwami;
    }

    private static void setAnimation(LivingEntity kwami, String animation) {
        KwamiAnimations.set(kwami, animation);
    }
}
