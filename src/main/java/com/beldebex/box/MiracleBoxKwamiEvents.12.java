package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.kwagatama.KwagatamaItem;
import com.beldebex.kwagatama.KwagatamaLink;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    /**
     * Copies the bond snapshot, bond owner, source item and camo preference
     * from one miraculous data tag to another.
     */
    private static void copyMiraculousHandoffData(CompoundTag source, CompoundTag target, KwamiMapping mapping) {
        copyBondSnapshot(source, target);
        KwamiBondOwnership.read(source, mapping.kwamiType()).ifPresent(owner -> writeBondOwner(target, owner, mapping));
        if (source.m_128441_("BeldeBexSourceMiraculousItem")) target.m_128359_("BeldeBexSourceMiraculousItem", source.m_128461_("BeldeBexSourceMiraculousItem"));
        if (source.m_128441_("BeldeBexMiraculousCamoPref")) target.m_128359_("BeldeBexMiraculousCamoPref", source.m_128461_("BeldeBexMiraculousCamoPref"));
    }

    /**
     * Picks a source data tag in priority order: pending handoff, closest
     * stack, then an existing kwami identity.
     */
    private static CompoundTag sourceTagForSpawnedKwami(ServerLevel level, ServerPlayer ownerPlayer,
            LivingEntity spawnedKwami, KwamiMapping mapping, ItemStack closestStack) {
        Optional<CompoundTag> handoff = pendingMiraculousHandoff(ownerPlayer, mapping);
        // The pending handoff tag is copied so later edits to the returned tag cannot change the
        // stored handoff.
        if (handoff.isPresent()) return handoff.get().m_6426_();
        // This gives the closest stack an id if it lacks one and returns its live tag, so writes
        // to the result land on the stack.
        if (!closestStack.m_41619_()) return ensureMiraculousIdentity(closestStack);
        // Returns null when no handoff, stack or existing kwami identity is found; callers must
        // handle null.
        return findExistingKwamiIdentity(level, ownerPlayer, spawnedKwami, mapping).map(CompoundTag::m_6426_).orElse(null);
    }

    /**
     * Finds the nearest other likely player kwami, in any level, that carries
     * a miraculous id, a bond snapshot or a bond owner.
     */
    private static Optional<CompoundTag> findExistingKwamiIdentity(ServerLevel level, ServerPlayer ownerPlayer,
            LivingEntity spawnedKwami, KwamiMapping mapping) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerLevel scanLevel : level.m_7654_().m_129785_()) {
            for (Entity entity : scanLevel.m_8583_()) {
                if (!(entity instanceof LivingEntity existing) || existing == spawnedKwami) continue;
                if (!isLikelyPlayerKwami(existing, ownerPlayer, mapping)) continue;

                CompoundTag data = existing.getPersistentData();
                // A kwami with none of the miraculous id, bond snapshot or bond owner carries no
                // identity worth copying, so it is skipped.
                if (!data.m_128403_("BeldeBexMiraculousId")
                        && !data.m_128441_("BeldeBexBondSnapshotPercent")
                        && KwamiBondOwnership.read(data, mapping.kwamiType()).isEmpty()) {
                    continue;
                }

                // A kwami in another level gets Double.MAX_VALUE as its distance, so it is taken
                // only when no same-level candidate exists or when it is the first match found.
                double distance = existing.m_9236_() == spawnedKwami.m_9236_()
                        ? existing.m_20280_(spawnedKwami)
                        : Double.MAX_VALUE;
                // The best == null check lets a cross-level candidate win even though its distance
                // equals the starting bestDistance.
                if (best == null || distance < bestDistance) {
                    best = existing;
                    bestDistance = distance;
                }
            }
        }
        // Yields the live persistent-data tag of the chosen entity, not a copy; callers copy it
        // before changing anything.
        return best == null ? Optional.empty() : Optional.of(best.getPersistentData());
    }

    /**
     * Gives the first active matching miraculous in the box an identity and
     * copies its bond snapshot into the target tag.
     */
    private static void copyBoxMiraculousIdentity(ServerLevel level, BlockPos boxPos, KwamiMapping mapping, CompoundTag target) {
        BlockEntity blockEntity = level.m_7702_(boxPos);
        if (!(blockEntity instanceof Container container)) return;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_() || !mapping.matchesActive(stack)) continue;
            // Only the first active matching stack is used; the stack is written back and both the
            // container and block entity are marked changed so the new id is saved.
            copyBondSnapshot(ensureMiraculousIdentity(stack), target);
            container.m_6836_(slot, stack);
            container.m_6596_();
            blockEntity.m_6596_();
            return;
        }
    }

    private static void ensureMiraculousIdentity(CompoundTag tag) {
        // An existing id is never replaced, so repeated calls keep the stack's identity stable.
        if (!tag.m_128403_("BeldeBexMiraculousId")) tag.m_128362_("BeldeBexMiraculousId", UUID.randomUUID());
    }

    private static CompoundTag ensureMiraculousIdentity(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        ensureMiraculousIdentity(tag);
        return tag;
    }

    private static void copyMiraculousIdentity(CompoundTag source, CompoundTag target) {
        if (source.m_128403_("BeldeBexMiraculousId")) target.m_128362_("BeldeBexMiraculousId", source.m_128342_("BeldeBexMiraculousId"));
    }

    private static void restoreBondSnapshot(ServerPlayer player, LivingEntity kwami, KwamiMapping mapping, CompoundTag source) {
        // A snapshot is restored only when it has a percent and was recorded for this same player,
        // so another player's bond never carries over.
        if (source == null
                || !source.m_128441_("BeldeBexBondSnapshotPercent")
                || !source.m_128403_("BeldeBexBondSnapshotOwner")
                || !source.m_128342_("BeldeBexBondSnapshotOwner").equals(player.m_20148_())) {
            return;
        }

        // The percent is clamped to 0..100, so a stored 150 becomes 100 and -5 becomes 0; a result
        // of 0 restores nothing.
        int snapshotPercent = Math.min(100, Math.max(0, source.m_128451_("BeldeBexBondSnapshotPercent")));
        if (snapshotPercent <= 0) return;

        player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bondObject ->
                _lambda$restoreBondSnapshot$81(kwami, mapping, snapshotPercent, source, player, (KwamiBond) bondObject));
    }

    /** Restores bond snapshots from matching stacks in the player's return box. */
    private static void restoreKnownBondSnapshotFromReturnBox(ServerPlayer player, KwamiMapping mapping,
            LivingEntity kwami) {
        BlockPos boxPos = findReturnBox(player.m_284548_(), player, mapping).orElse(null);
        if (boxPos == null) return;
        BlockEntity blockEntity = player.m_284548_().m_7702_(boxPos);
        if (!(blockEntity instanceof Container container)) return;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            // Every matching stack in the box is tried, so several snapshots may be applied in
            // slot order.
            if (!stack.m_41619_() && mapping.matches(stack)) {
                restoreBondSnapshot(player, kwami, mapping, stack.m_41783_());
            }
        }
    }

    private static boolean writeBondOwnerUnlessForeign(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        // A stack with no recorded owner counts as not foreign and gets this player written as
        // owner.
        boolean foreign = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType())
                .map(owner -> !owner.ownerId().equals(player.m_20148_())).orElse(false);
        return !foreign && writeBondOwner(stack, player, mapping);
    }

    private static boolean writeBondOwnerIfMissing(ItemStack stack, KwamiBondOwnership.Owner owner, KwamiMapping mapping) {
        if (stack.m_41619_() || !mapping.matches(stack)) return false;
        // An owner that is already recorded is never overwritten.
        if (KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType()).isPresent()) return false;
        writeBondOwner(stack.m_41784_(), owner, mapping);
        return true;
    }

    private static boolean clearBondData(ItemStack stack, ServerPlayer player, KwamiMapping mapping) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        boolean changed = clearBondData(tag, player, mapping);
        // When clearing leaves the tag with no keys, the tag is removed from the stack so it
        // matches a fresh item again.
        if (changed && tag.m_128431_().isEmpty()) stack.m_41751_(null);
        return changed;
    }

    private static boolean clearBondData(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        if (tag == null) return false;
        boolean changed = false;
        if (canClearBondOwner(tag, player, mapping)) {
            KwamiBondOwnership.clear(tag);
            changed = true;
        }
        // The snapshot is cleared only when it belongs to this player, independent of whether the
        // owner entry was cleared.
        if (hasBondSnapshotFor(tag, player)) {
            clearBondSnapshot(tag);
            changed = true;
        }
        return changed;
    }

    private static void clearBondSnapshot(CompoundTag tag) {
        tag.m_128473_("BeldeBexBondSnapshotOwner");
        tag.m_128473_("BeldeBexBondSnapshotName");
        tag.m_128473_("BeldeBexBondSnapshotPercent");
        tag.m_128473_("BeldeBexBondSnapshotNoClip");
        tag.m_128473_("BeldeBexBondSnapshotFollow");
    }

    /** Only the recorded owner may have their bond data stripped this way. */
    private static boolean canClearBondOwner(CompoundTag tag, ServerPlayer player, KwamiMapping mapping) {
        // A tag with no recorded owner returns false, so nothing is cleared.
        return KwamiBondOwnership.read(tag, mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(player.m_20148_()))
                .orElse(false);
    }

    // ------------------------------------------------------------------
    // Stolen-owner caching in the holder's persistent data, keyed by
    // kwami type.
    // ------------------------------------------------------------------

    private static void rememberCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping, KwamiBondOwnership.Owner owner) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        data.m_128362_("BeldeBexStolenOwner_" + suffix, owner.ownerId());
        data.m_128359_("BeldeBexStolenOwnerName_" + suffix, owner.ownerName());
    }

    private static Optional<KwamiBondOwnership.Owner> readCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        String ownerKey = "BeldeBexStolenOwner_" + suffix;
        if (!data.m_128403_(ownerKey)) return Optional.empty();
        String ownerName = data.m_128461_("BeldeBexStolenOwnerName_" + suffix);
        // A blank or missing stored name falls back to "another player", so messages always have a
        // name.
        if (ownerName.isBlank()) ownerName = "another player";
        return Optional.of(new KwamiBondOwnership.Owner(data.m_128342_(ownerKey), ownerName));
    }

    private static void clearCachedStolenOwner(ServerPlayer holder, KwamiMapping mapping) {
        CompoundTag data = holder.getPersistentData();
        String suffix = stolenOwnerKeySuffix(mapping);
        data.m_128473_("BeldeBexStolenOwner_" + suffix);
        data.m_128473_("BeldeBexStolenOwnerName_" + suffix);
    }

    private static String stolenOwnerKeySuffix(KwamiMapping mapping) {
        // The key suffix is only the path of the kwami type, so two types sharing a path with
        // different namespaces share one cache entry.
        return mapping.kwamiType().m_135815_();
    }

    /** Stamps nearby untagged kwamis of this type with the given owner. */
    private static void tagNearbyKwamisIfMissing(ServerPlayer holder, KwamiMapping mapping, KwamiBondOwnership.Owner owner) {
        if (!(holder.m_9236_() instanceof ServerLevel level)) return;
        // The search box is the holder's bounding box grown by 48 blocks on each axis.
        AABB searchArea = holder.m_20191_().m_82400_(48.0);
        for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea, entity -> {
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return entityId != null && KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType());
        })) {
            // Kwamis that already have an owner are left alone; only untagged ones are stamped.
            if (KwamiBondOwnership.read(kwami.getPersistentData(), mapping.kwamiType()).isPresent()) continue;
            writeBondOwner(kwami.getPersistentData(), owner, mapping);
            // Marking the entity as changed makes its updated state be sent to clients.
            kwami.f_19864_ = true;
        }
    }

    /** Clears this player's bond data from every kwami of this type in all levels. */
    private static void clearBondOwnerOnNearbyKwamis(ServerPlayer player, KwamiMapping mapping) {
        // Every loaded entity in every level is scanned, despite the method name, so cost grows
        // with the total entity count.
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity kwami)) continue;
                ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
                if (entityId == null || !KwamiBond.normalizeKwamiType(entityId).equals(mapping.kwamiType())) continue;
                CompoundTag data = kwami.getPersistentData();
                // The vanilla owner is cleared only when bond data for this player was actually
                // removed.
                if (clearBondData(data, player, mapping)) {
                    clearVanillaKwamiOwnerIfOwnedBy(kwami, player);
                    kwami.f_19864_ = true;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Curios integration: find, consume, and return borrowed miraculous.
    // All calls go through reflection.
    // ------------------------------------------------------------------

    /** Removes one matching miraculous from Curios and syncs the open menu. */
    private static ItemStack takeMiraculousFromCurios(ServerPlayer player, KwamiMapping mapping) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            // Curios may return either a LazyOptional or an Optional depending on its API;
            // resolveCuriosInventory accepts both.
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) return ItemStack.f_41583_;

            Method getCurios = accessibleMethod(resolved.get(), "getCurios");
            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) return ItemStack.f_41583_;

            for (Object stacksHandler : curios.values()) {
                ItemStack taken = takeMiraculousFromCurioStacks(stacksHandler, mapping);
                if (!taken.m_41619_()) {
                    // Marking the menu as changed resends slot contents so the client sees the
                    // curio removed.
                    player.f_36096_.m_38946_();
                    return taken;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Curios missing or incompatible: nothing is taken.
        }
        return ItemStack.f_41583_;
    }

    /** Places one returning miraculous into the first compatible Curios slot. */
    private static boolean insertMiraculousIntoCurios(ServerPlayer player, KwamiMapping mapping, ItemStack stack) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) return false;

            Method getCurios = accessibleMethod(resolved.get(), "getCurios");
            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) return false;

            for (Object stacksHandler : curios.values()) {
                if (insertMiraculousIntoCurioStacks(stacksHandler, mapping, stack)) return true;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Curios missing or incompatible: nothing is inserted.
        }
        return false;
    }

    private static Optional<?> resolveCuriosInventory(Object inventoryResult) {
        if (inventoryResult instanceof LazyOptional<?> lazyOptional) return lazyOptional.resolve();
        if (inventoryResult instanceof Optional<?> optional) return optional;
        return Optional.empty();
    }

    /** Takes one matching item from a Curios slot's stack handler. */
    private static ItemStack takeMiraculousFromCurioStacks(Object stacksHandler, KwamiMapping mapping)
            throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");
        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);

        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
            if (stack.m_41619_() || !mapping.matches(stack)) continue;

            // The slot keeps a copy shrunk by one, never the original stack object; a stack of 3
            // leaves 2 in the slot and returns 1.
            ItemStack taken = stack.m_41777_();
            taken.m_41764_(1);
            ItemStack remaining = stack.m_41777_();
            remaining.m_41774_(1);
            // When nothing remains the slot is set to the shared empty stack rather than a
            // zero-count copy.
            setStackInSlot.invoke(stacks, slot, remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
            return taken;
        }
        return ItemStack.f_41583_;
    }

    /** Places a single copy of the stack into the first empty slot that accepts it. */
    private static boolean insertMiraculousIntoCurioStacks(Object stacksHandler, KwamiMapping mapping, ItemStack stack)
            throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");
        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);
        // isItemValid may be absent on some handler types; null means any empty slot is accepted.
        Method isItemValid = optionalMethod(stacks, "isItemValid", int.class, ItemStack.class);

        int slots = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack existing = (ItemStack) getStackInSlot.invoke(stacks, slot);
            // Only empty slots are used, so an occupied slot is never overwritten or merged.
            if (!existing.m_41619_() || !canPlaceInCurioSlot(stacks, isItemValid, slot, stack)) continue;

            // Exactly one item is inserted whatever the count of the passed stack; the caller
            // keeps the original.
            ItemStack inserted = stack.m_41777_();
            inserted.m_41764_(1);
            setStackInSlot.invoke(stacks, slot, inserted);
            return true;
        }
        return false;
    }

    private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // getMethod finds only public methods, including inherited ones; setAccessible covers
        // public methods declared on non-public classes.
        Method method = target.getClass().getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    private static Method optionalMethod(Object target, String name, Class<?>... parameterTypes) {
        try {
            return accessibleMethod(target, name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static boolean canPlaceInCurioSlot(Object target, Method isItemValid, int slot, ItemStack stack)
            throws ReflectiveOperationException {
        if (isItemValid == null) return true;
        Object result = isItemValid.invoke(target, slot, stack);
        // A non-Boolean result counts as valid, so only an explicit false blocks placement.
        return !(result instanceof Boolean valid) || valid;
    }

    private static void giveBackMiraculous(ServerPlayer player, ItemStack stack) {
        // Whatever the inventory cannot hold is dropped at the player rather than lost.
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    // ------------------------------------------------------------------
    // Transformation capability checks.
    // ------------------------------------------------------------------

    private static boolean isPlayerTransformed(ServerPlayer player) {
        // Without the capability the player counts as not transformed.
        return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .resolve()
                .map(variables -> variables.is_player_transformed)
                .orElse(false);
    }

    private static boolean isTransformedWithMiraculous(ServerPlayer player, ResourceLocation kwamiType) {
        // While the bonded kwami is out, the player is treated as not transformed with that
        // miraculous.
        if (isBondedKwamiOut(player, kwamiType)) return false;
        return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .resolve()
                .map(variables -> variables.is_player_transformed
                        && (mainMiraculousMatches(variables.main_miraculous, kwamiType) || isDoubleTransformedWith(variables, kwamiType)))
                .orElse(false);
    }

    private static boolean isBondedKwamiOut(ServerPlayer player, ResourceLocation kwamiType) {
        // Returns false with no server, since levels cannot be scanned.
        if (player.m_20194_() == null) return false;
        UUID kwamiId = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(kwamiType))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (kwamiId != null) {
            // The bonded kwami counts as out only if it is found alive in a loaded level and is a
            // supported kwami type.
            for (ServerLevel level : player.m_20194_().m_129785_()) {
                if (level.m_8791_(kwamiId) instanceof LivingEntity kwami
                        && kwami.m_6084_()
                        && BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
                    return true;
                }
            }
        }

        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) return false;
        // Falls back to any likely player kwami within 128 blocks of the player, in the player's
        // level only.
        AABB searchArea = player.m_20191_().m_82400_(128.0);
        for (LivingEntity kwami : player.m_284548_().m_45976_(LivingEntity.class, searchArea)) {
            if (isLikelyPlayerKwami(kwami, player, mapping)) return true;
        }
        return false;
    }

    private static boolean holdsCurrentKwagatama(ServerPlayer player, ResourceLocation kwamiType) {
        KwamiBond bond = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElse(null);
        if (bond == null) return false;

        ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
        // Both hands are checked, main hand first.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (!(stack.m_41720_() instanceof KwagatamaItem kwagatama)) continue;
            if (!KwamiBond.normalizeKwamiType(kwagatama.kwamiType()).equals(normalizedType)) continue;
            // The kwagatama must match the type, belong to this player and be current for the
            // bond; any failed check moves on to the next hand.
            if (!KwagatamaLink.belongsTo(stack, player, normalizedType)) continue;
            if (KwagatamaLink.isCurrent(stack, bond, normalizedType)) return true;
        }
        return false;
    }

}
