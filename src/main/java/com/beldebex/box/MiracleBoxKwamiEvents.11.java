package com.beldebex.box;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    @FunctionalInterface
    private interface StackOwnerUpdater {
        boolean update(ItemStack stack);
    }

    private static boolean hasCurioMiraculousOwnedBy(ServerPlayer holder, ServerPlayer owner, KwamiMapping mapping) {
        // Curios is reached by reflection so this works without that mod present; any lookup or
        // call failure counts as "not found".
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptional = getCuriosInventory.invoke(null, holder);
            Optional<?> maybeInventory = resolveCuriosInventory(lazyOptional);
            if (maybeInventory.isEmpty()) {
                return false;
            }

            Method getCurios = accessibleMethod(maybeInventory.get(), "getCurios");
            Object curios = getCurios.invoke(maybeInventory.get());
            // Anything but a map from the curios inventory is treated as holding no stacks.
            if (!(curios instanceof Map<?, ?> stacksByType)) {
                return false;
            }
            for (Object stackHandler : stacksByType.values()) {
                if (hasCurioStackOwnedBy(stackHandler, owner, mapping)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean hasCurioStackOwnedBy(Object stackHandler, ServerPlayer owner, KwamiMapping mapping)
        throws ReflectiveOperationException {
        // Methods are looked up on each runtime handler object, since their classes belong to the
        // curios mod.
        Method getStacks = accessibleMethod(stackHandler, "getStacks");
        Object stacks = getStacks.invoke(stackHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            if (isMiraculousOwnedBy((ItemStack) getStackInSlot.invoke(stacks, slot), owner, mapping)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMiraculousOwnedBy(ItemStack stack, ServerPlayer owner, KwamiMapping mapping) {
        if (stack.m_41619_() || !mapping.matches(stack)) {
            return false;
        }
        return KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType())
            .map(taggedOwner -> taggedOwner.ownerId().equals(owner.m_20148_()))
            .orElse(false);
    }

    private static void spawnStolenMiraculousBarrier(ServerPlayer protectedHolder, LivingEntity returningKwami) {
        ServerLevel holderLevel = protectedHolder.m_284548_();
        holderLevel.m_5594_(null, protectedHolder.m_20183_(), SoundEvents.f_11986_, SoundSource.PLAYERS, 0.8F, 0.65F);
        // The sound plays at the holder even when no kwami is given or the kwami is off the server
        // level; only the barrier itself needs the kwami.
        if (returningKwami == null || !(returningKwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The kwami is stopped in place before the barrier so it does not keep drifting toward the
        // holder.
        returningKwami.m_20256_(Vec3.f_82478_);
        setAnimation(returningKwami, "empty");
        spawnForceFieldInFrontOfKwami(level, returningKwami, protectedHolder, true);
    }

    private static void spawnForceFieldInFrontOfKwami(ServerLevel level, LivingEntity kwami, ServerPlayer protectedHolder, boolean force) {
        CompoundTag data = kwami.getPersistentData();
        long gameTime = level.m_46467_();
        // Unforced calls are throttled to one pulse per 8 game ticks, tracked on the kwami's
        // persistent data; a forced call always pulses and restarts that 8-tick window.
        if (!force && gameTime < data.m_128454_("BeldeBexNextForceFieldPulse")) {
            return;
        }
        data.m_128356_("BeldeBexNextForceFieldPulse", gameTime + 8L);

        Vec3 toProtectedHolder = protectedHolder.m_20182_().m_82546_(kwami.m_20182_());
        // When the kwami stands almost on the holder, the direction would normalize to nothing, so
        // the kwami's look vector is used instead.
        if (toProtectedHolder.m_82556_() <= 0.001D) {
            toProtectedHolder = kwami.m_20154_();
        }
        // The pulse sits at 55% of the kwami's height, pushed 0.85 blocks toward the holder; for a
        // 1.0-tall kwami with the holder due east, that is 0.55 up and 0.85 east of its feet.
        Vec3 pulsePosition = kwami.m_20182_()
            .m_82520_(0.0D, kwami.m_20206_() * 0.55D, 0.0D)
            .m_82549_(toProtectedHolder.m_82541_().m_82490_(0.85D));
        spawnForceFieldEffect(level, pulsePosition);
        level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_11986_, SoundSource.NEUTRAL, 0.65F, 0.8F);
    }

    private static void spawnForceFieldEffect(ServerLevel level, Vec3 position) {
        Entity forceField = BeldeBex.KWAMI_FORCE_FIELD.get().m_20615_(level);
        if (forceField == null) {
            return;
        }
        forceField.m_7678_(position.m_7096_(), position.m_7098_(), position.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        level.m_7967_(forceField);
    }

    /**
     * Main inventory slots are searched before curios, and the first blocking owner found wins.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerOnMatchingMiraculouses(ServerPlayer player, KwamiMapping mapping) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, inventory.m_8020_(slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return findBlockingOwnerInCurios(player, mapping);
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInReturnBox(ServerPlayer player, KwamiMapping mapping) {
        BlockPos pos = findReturnBox(player.m_284548_(), player, mapping).orElse(null);
        if (pos == null) {
            return Optional.empty();
        }
        BlockEntity blockEntity = player.m_284548_().m_7702_(pos);
        if (!(blockEntity instanceof Container container)) {
            return Optional.empty();
        }
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, container.m_8020_(slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerOnNearbyKwamis(ServerPlayer player, KwamiMapping mapping) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        AABB area = player.m_20191_().m_82400_(48.0D);
        // Only entities whose registry id normalizes to this mapping's kwami type are checked,
        // within 48 blocks of the player's bounding box on every side.
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, area, entity -> {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return entityId != null && KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType());
        })) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, kwami.getPersistentData());
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInCurios(ServerPlayer player, KwamiMapping mapping) {
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptional = getCuriosInventory.invoke(null, player);
            Optional<?> maybeInventory = resolveCuriosInventory(lazyOptional);
            if (maybeInventory.isEmpty()) {
                return Optional.empty();
            }

            Method getCurios = accessibleMethod(maybeInventory.get(), "getCurios");
            Object curios = getCurios.invoke(maybeInventory.get());
            if (!(curios instanceof Map<?, ?> stacksByType)) {
                return Optional.empty();
            }
            for (Object stackHandler : stacksByType.values()) {
                Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerInCurioStacks(player, mapping, stackHandler);
                if (owner.isPresent()) {
                    return owner;
                }
            }
            return Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwnerInCurioStacks(ServerPlayer player, KwamiMapping mapping, Object stackHandler)
        throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stackHandler, "getStacks");
        Object stacks = getStacks.invoke(stackHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwner(player, mapping, (ItemStack) getStackInSlot.invoke(stacks, slot));
            if (owner.isPresent()) {
                return owner;
            }
        }
        return Optional.empty();
    }

    private static Optional<KwamiBondOwnership.Owner> findBlockingOwner(ServerPlayer player, KwamiMapping mapping, ItemStack stack) {
        if (stack.m_41619_() || !mapping.matches(stack)) {
            return Optional.empty();
        }
        return findBlockingOwner(player, mapping, stack.m_41783_());
    }

    /**
     * A tag with no owner for this kwami type yields empty, so untagged stacks and entities never
     * block.
     */
    private static Optional<KwamiBondOwnership.Owner> findBlockingOwner(ServerPlayer player, KwamiMapping mapping, CompoundTag tag) {
        return KwamiBondOwnership.read(tag, mapping.kwamiType())
            .filter(owner -> ownerBlocksPlayer(player, mapping.kwamiType(), owner));
    }

    private static boolean ownerBlocksPlayer(ServerPlayer player, ResourceLocation kwamiType, KwamiBondOwnership.Owner owner) {
        // The player's own tag never blocks them.
        if (owner.ownerId().equals(player.m_20148_())) {
            return false;
        }

        ServerPlayer ownerPlayer = findOnlinePlayerByUuid(player, owner.ownerId());
        // An owner who is offline cannot be asked about the bond, so the tag alone counts as
        // blocking.
        if (ownerPlayer == null) {
            return true;
        }
        // An online owner blocks only while still bonded to this kwami type; if the bond
        // capability is absent the owner is treated as blocking, to err on the side of refusing.
        return ownerPlayer.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
            .map(bond -> bond.hasBond(kwamiType))
            .orElse(true);
    }

    private static ServerPlayer findOnlinePlayerByUuid(ServerPlayer context, UUID playerId) {
        for (ServerPlayer player : context.m_20194_().m_6846_().m_11314_()) {
            if (player.m_20148_().equals(playerId)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Each changed slot is written back, and the inventory and open menu are marked changed once
     * at the end so the client sees the new tags.
     */
    private static void updateMatchingMiraculouses(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        boolean changed = false;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && mapping.matches(stack) && updater.update(stack)) {
                inventory.m_6836_(slot, stack);
                changed = true;
            }
        }
        // Curios are updated even when a main inventory slot already changed; the
        // non-short-circuit or keeps both sides running.
        changed |= updateMatchingMiraculousesInCurios(player, mapping, updater);
        if (changed) {
            inventory.m_6596_();
            player.f_36096_.m_38946_();
        }
    }

    private static boolean updateMatchingMiraculousesInReturnBox(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        BlockPos pos = findReturnBox(player.m_284548_(), player, mapping).orElse(null);
        if (pos == null) {
            return false;
        }
        BlockEntity blockEntity = player.m_284548_().m_7702_(pos);
        if (!(blockEntity instanceof Container container)) {
            return false;
        }
        boolean changed = false;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_() && mapping.matches(stack) && updater.update(stack)) {
                container.m_6836_(slot, stack);
                changed = true;
            }
        }
        // Both the container view and the block entity are marked dirty so the change is saved
        // with the chunk.
        if (changed) {
            container.m_6596_();
            blockEntity.m_6596_();
        }
        return changed;
    }

    private static boolean updateMatchingMiraculousesInCurios(ServerPlayer player, KwamiMapping mapping, StackOwnerUpdater updater) {
        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptional = getCuriosInventory.invoke(null, player);
            Optional<?> maybeInventory = resolveCuriosInventory(lazyOptional);
            if (maybeInventory.isEmpty()) {
                return false;
            }

            Method getCurios = accessibleMethod(maybeInventory.get(), "getCurios");
            Object curios = getCurios.invoke(maybeInventory.get());
            if (!(curios instanceof Map<?, ?> stacksByType)) {
                return false;
            }
            boolean changed = false;
            // Every curio handler is visited even after one changes, so all matching stacks are
            // updated.
            for (Object stackHandler : stacksByType.values()) {
                changed |= updateMatchingMiraculousesInCurioStacks(stackHandler, mapping, updater);
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean updateMatchingMiraculousesInCurioStacks(Object stackHandler, KwamiMapping mapping, StackOwnerUpdater updater)
        throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stackHandler, "getStacks");
        Object stacks = getStacks.invoke(stackHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);
        boolean changed = false;
        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
            if (!stack.m_41619_() && mapping.matches(stack) && updater.update(stack)) {
                setStackInSlot.invoke(stacks, slot, stack);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * This always reports a change, because the identity and owner are always written into the
     * stack's tag.
     */
    private static boolean writeBondOwner(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag tag = stack.m_41784_();
        // The miraculous identity is set before the owner so the tag carries both together.
        ensureMiraculousIdentity(tag);
        writeBondOwner(tag, player, mapping);
        return true;
    }

    private static void writeBondOwner(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        KwamiBondOwnership.write(tag, player.m_20148_(), player.m_36316_().getName(), mapping.kwamiType());
        writeBondSnapshot(tag, player, mapping);
    }

    private static void writeBondOwner(CompoundTag tag, KwamiBondOwnership.Owner owner, KwamiMapping mapping) {
        KwamiBondOwnership.write(tag, owner.ownerId(), owner.ownerName(), mapping.kwamiType());
    }

    private static void writeBondSnapshot(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        // A snapshot is written only when the player currently has a bond for this kwami type;
        // otherwise any earlier snapshot fields stay as they were.
        player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
            .flatMap(bond -> bond.getBond(mapping.kwamiType()))
            .ifPresent(entry -> {
                tag.m_128362_("BeldeBexBondSnapshotOwner", player.m_20148_());
                tag.m_128359_("BeldeBexBondSnapshotName", player.m_36316_().getName());
                tag.m_128405_("BeldeBexBondSnapshotPercent", entry.percent());
                tag.m_128379_("BeldeBexBondSnapshotNoClip", entry.noClipEnabled());
                tag.m_128379_("BeldeBexBondSnapshotFollow", entry.followEnabled());
            });
    }

    private static void copyBondSnapshot(CompoundTag source, CompoundTag target) {
        if (source == null) {
            return;
        }
        copyMiraculousIdentity(source, target);
        // The identity is always copied, but the snapshot fields only when a percent is present,
        // so a partial snapshot is never built from an owner or name alone.
        if (!source.m_128441_("BeldeBexBondSnapshotPercent")) {
            return;
        }
        if (source.m_128403_("BeldeBexBondSnapshotOwner")) {
            target.m_128362_("BeldeBexBondSnapshotOwner", source.m_128342_("BeldeBexBondSnapshotOwner"));
        }
        if (source.m_128441_("BeldeBexBondSnapshotName")) {
            target.m_128359_("BeldeBexBondSnapshotName", source.m_128461_("BeldeBexBondSnapshotName"));
        }
        target.m_128405_("BeldeBexBondSnapshotPercent", source.m_128451_("BeldeBexBondSnapshotPercent"));
        target.m_128379_("BeldeBexBondSnapshotNoClip", source.m_128471_("BeldeBexBondSnapshotNoClip"));
        target.m_128379_("BeldeBexBondSnapshotFollow", source.m_128471_("BeldeBexBondSnapshotFollow"));
    }

    private static void copyPlayerMiraculousIdentity(ServerPlayer player, KwamiMapping mapping, CompoundTag target) {
        findMatchingMiraculousStack(player, mapping)
            .ifPresent(stack -> copyBondSnapshot(ensureMiraculousIdentity(stack), target));
    }

    private static void rememberMiraculousHandoff(ServerPlayer player, InteractionHand hand, ItemStack stack, KwamiMapping mapping) {
        // The identity is ensured on the source stack first so the handoff always carries a
        // miraculous id to copy.
        CompoundTag source = ensureMiraculousIdentity(stack);
        CompoundTag handoff = new CompoundTag();
        copyMiraculousHandoffData(source, handoff, mapping);
        handoff.m_128359_("KwamiType", mapping.kwamiType().toString());
        handoff.m_128359_("Hand", hand.name());
        // The handoff stays valid for 100 game ticks after it is recorded; both readers drop it
        // once game time passes this value.
        handoff.m_128356_("Expires", player.m_9236_().m_46467_() + 100L);
        ResourceLocation sourceItem = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (sourceItem != null) {
            handoff.m_128359_("SourceItem", sourceItem.toString());
        }
        player.getPersistentData().m_128365_("BeldeBexMiraculousHandoff", handoff);
    }

    private static Optional<CompoundTag> pendingMiraculousHandoff(ServerPlayer player, KwamiMapping mapping) {
        CompoundTag playerData = player.getPersistentData();
        if (!playerData.m_128441_("BeldeBexMiraculousHandoff")) {
            return Optional.empty();
        }
        CompoundTag handoff = playerData.m_128469_("BeldeBexMiraculousHandoff");
        // An expired handoff is removed here too, but a valid one of another kwami type is left in
        // place for its own mapping to pick up.
        if (handoff.m_128454_("Expires") < player.m_9236_().m_46467_()) {
            playerData.m_128473_("BeldeBexMiraculousHandoff");
            return Optional.empty();
        }

        ResourceLocation handoffType = ResourceLocation.m_135820_(handoff.m_128461_("KwamiType"));
        if (handoffType == null || !KwamiBond.normalizeKwamiType(handoffType).equals(mapping.kwamiType())
            || !handoff.m_128403_("BeldeBexMiraculousId")) {
            return Optional.empty();
        }
        return Optional.of(handoff);
    }

    private static void applyPendingMiraculousHandoff(ServerPlayer player) {
        CompoundTag playerData = player.getPersistentData();
        if (!playerData.m_128441_("BeldeBexMiraculousHandoff")) {
            return;
        }

        CompoundTag handoff = playerData.m_128469_("BeldeBexMiraculousHandoff");
        // Expiry is checked against game time before anything else, so a stale handoff is dropped
        // even when its type no longer maps.
        if (handoff.m_128454_("Expires") < player.m_9236_().m_46467_()) {
            playerData.m_128473_("BeldeBexMiraculousHandoff");
            return;
        }

        ResourceLocation handoffType = ResourceLocation.m_135820_(handoff.m_128461_("KwamiType"));
        KwamiMapping mapping = getMappingForKwami(handoffType);
        // A handoff with an unknown type or no miraculous id can never apply, so it is removed at
        // once rather than left to expire.
        if (mapping == null || !handoff.m_128403_("BeldeBexMiraculousId")) {
            playerData.m_128473_("BeldeBexMiraculousHandoff");
            return;
        }

        String sourceItem = handoff.m_128461_("SourceItem");
        boolean[] applied = {false};
        updateMatchingMiraculouses(player, mapping, stack -> {
            // Only the first matching stack without its own miraculous id receives the handoff;
            // the one-element array lets the lambda record that across slots and curio stacks, and
            // stacks that already carry an id are never overwritten.
            if (applied[0] || stack.m_41784_().m_128403_("BeldeBexMiraculousId")) {
                return false;
            }

            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId != null && itemId.toString().equals(sourceItem)) {
                // Stacks of the same item as the handoff source are skipped.
                return false;
            }

            copyMiraculousHandoffData(handoff, stack.m_41784_(), mapping);
            restoreBondSnapshot(player, null, mapping, stack.m_41783_());
            applied[0] = true;
            return true;
        });
        // The handoff is consumed only when a stack took it; otherwise it stays until it expires,
        // so a later call within the window can still apply it.
        if (applied[0]) {
            playerData.m_128473_("BeldeBexMiraculousHandoff");
        }
    }

}
