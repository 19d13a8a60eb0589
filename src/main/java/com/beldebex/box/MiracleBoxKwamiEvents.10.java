package com.beldebex.box;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side event subscriber that sends a kwami's miraculous back to its owner's Miracle Box. It
 * also finds miraculouses held by other players, worn as curios, or dropped in the world.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

	/**
	 * Lookup order is the position remembered in persistent data, then the mod's stored box
	 * variables, then a scan of loaded chunks. A position found by the second or third step is
	 * written back so the next lookup takes the first, cheap path.
	 */
	private static Optional<BlockPos> findReturnBox(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
		Optional<BlockPos> beldeBexBox = findBeldeBexReturnBox(level, player, mapping);
		if (beldeBexBox.isPresent()) {
			return beldeBexBox;
		}

		Optional<BlockPos> storedBox = findStoredReturnBox(level, player, mapping);
		if (storedBox.isPresent()) {
			rememberReturnBox(player, level, storedBox.get());
			return storedBox;
		}

		// Scan loaded chunks within 512 blocks horizontally and 128 blocks vertically.
		BlockPos center = player.m_20183_();
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		// Arithmetic shift runs after the addition, so this is (x - 512) >> 4. It rounds toward
		// negative infinity, which keeps negative coordinates on the right chunk. For x = -5,
		// (-517) >> 4 = -33.
		int minChunkX = center.m_123341_() - 512 >> 4;
		int maxChunkX = center.m_123341_() + 512 >> 4;
		int minChunkZ = center.m_123343_() - 512 >> 4;
		int maxChunkZ = center.m_123343_() + 512 >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// Loaded-ness is probed at the chunk's corner at the player's height. Unloaded
				// chunks are skipped, so this scan never forces chunk generation.
				BlockPos chunkProbe = new BlockPos(chunkX << 4, center.m_123342_(), chunkZ << 4);
				if (!level.m_46805_(chunkProbe)) {
					continue;
				}

				LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
				for (BlockEntity blockEntity : chunk.m_62954_().values()) {
					BlockPos candidate = blockEntity.m_58899_();
					// The vertical limit is checked separately because the spherical radius below
					// would allow up to 512 blocks of height difference.
					if (Math.abs(candidate.m_123342_() - center.m_123342_()) > 128) {
						continue;
					}
					// 262144 is 512 squared, the same horizontal radius as the chunk bounds, now
					// applied as a sphere.
					if (distanceSqr(candidate, center) > 262144.0) {
						continue;
					}
					if (!isBoxCompatibleWithMapping(level.m_8055_(candidate), mapping)) {
						continue;
					}
					if (!isOwnedBy(blockEntity, player.m_20148_())) {
						continue;
					}

					double distance = candidate.m_123331_(center);
					if (distance < bestDistance) {
						// An immutable copy is kept because the block entity's position object
						// must not be held past this loop.
						best = candidate.m_7949_();
						bestDistance = distance;
					}
				}
			}
		}

		if (best != null) {
			rememberReturnBox(player, level, best);
		}
		return Optional.ofNullable(best);
	}

	/**
	 * Reads the position remembered by rememberReturnBox. Any missing key means no entry; a
	 * partial write is treated the same as none.
	 */
	private static Optional<BlockPos> findBeldeBexReturnBox(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128441_("BeldeBexReturnBoxDim")
				|| !data.m_128441_("BeldeBexReturnBoxX")
				|| !data.m_128441_("BeldeBexReturnBoxY")
				|| !data.m_128441_("BeldeBexReturnBoxZ")) {
			return Optional.empty();
		}

		String dimension = data.m_128461_("BeldeBexReturnBoxDim");
		// A position saved in another dimension is not cleared here. It may still be valid when
		// the player returns to that dimension.
		if (!dimension.equals(level.m_46472_().m_135782_().toString())) {
			return Optional.empty();
		}

		BlockPos pos = new BlockPos(
				data.m_128451_("BeldeBexReturnBoxX"),
				data.m_128451_("BeldeBexReturnBoxY"),
				data.m_128451_("BeldeBexReturnBoxZ"));
		// This may load the chunk synchronously. Unlike the scan, a single remembered position is
		// allowed that cost.
		ensureChunkLoaded(level, pos);
		if (!level.m_46749_(pos)) {
			return Optional.empty();
		}

		BlockState state = level.m_8055_(pos);
		// The entry is forgotten only when the block is no longer a box or no longer belongs to
		// this player. An incompatible but still-owned box keeps the entry, since another mapping
		// may use it.
		if (!isMiracleBoxBlock(state)) {
			clearRememberedReturnBox(player);
			return Optional.empty();
		}
		if (!isBoxCompatibleWithMapping(state, mapping)) {
			return Optional.empty();
		}

		BlockEntity blockEntity = level.m_7702_(pos);
		if (blockEntity == null || !isOwnedBy(blockEntity, player.m_20148_())) {
			clearRememberedReturnBox(player);
			return Optional.empty();
		}

		return Optional.of(pos);
	}

	/**
	 * Falls back to the coordinates kept in the other mod's player capability. A blank dimension
	 * there is taken as matching any level.
	 */
	private static Optional<BlockPos> findStoredReturnBox(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().flatMap(variables -> {
			String dimension = variables.miracle_box_dimension == null ? "" : variables.miracle_box_dimension;
			if (!dimension.isBlank() && !dimension.equals(level.m_46472_().m_135782_().toString())) {
				return Optional.empty();
			}

			// Coordinates are stored as doubles, and floor maps them to the containing block.
			// Plain casting would truncate -0.5 to 0 instead of -1.
			BlockPos pos = new BlockPos(
					(int) Math.floor(variables.BozX),
					(int) Math.floor(variables.BoxY),
					(int) Math.floor(variables.BoxZ));
			ensureChunkLoaded(level, pos);
			BlockState state = level.m_8055_(pos);
			if (!isBoxCompatibleWithMapping(state, mapping)) {
				return Optional.empty();
			}

			BlockEntity blockEntity = level.m_7702_(pos);
			return blockEntity != null && isOwnedBy(blockEntity, player.m_20148_()) ? Optional.of(pos) : Optional.empty();
		});
	}

	private static void rememberReturnBox(ServerPlayer player, ServerLevel level, BlockPos pos) {
		CompoundTag data = player.getPersistentData();
		data.m_128359_("BeldeBexReturnBoxDim", level.m_46472_().m_135782_().toString());
		data.m_128405_("BeldeBexReturnBoxX", pos.m_123341_());
		data.m_128405_("BeldeBexReturnBoxY", pos.m_123342_());
		data.m_128405_("BeldeBexReturnBoxZ", pos.m_123343_());
	}

	private static void clearRememberedReturnBox(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_("BeldeBexReturnBoxDim");
		data.m_128473_("BeldeBexReturnBoxX");
		data.m_128473_("BeldeBexReturnBoxY");
		data.m_128473_("BeldeBexReturnBoxZ");
	}

	private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
		level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	/**
	 * An unowned box (null owner) never counts as owned. Use claimOrCheckOwner where claiming is
	 * intended.
	 */
	private static boolean isOwnedBy(BlockEntity blockEntity, UUID playerId) {
		UUID owner = getOwner(blockEntity);
		return owner != null && owner.equals(playerId);
	}

	/**
	 * The first player to check an unowned box becomes its owner and passes.
	 */
	private static boolean claimOrCheckOwner(BlockEntity blockEntity, UUID playerId) {
		UUID owner = getOwner(blockEntity);
		if (owner == null) {
			setOwner(blockEntity, playerId);
			return true;
		}
		return owner.equals(playerId);
	}

	private static int findEmptySlot(Container container) {
		for (int slot = 0; slot < container.m_6643_(); slot++) {
			if (container.m_8020_(slot).m_41619_()) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 when no usable slot exists. Callers must check both for -1 and that the slot is
	 * empty, because the classic slot may already be occupied.
	 */
	private static int returnSlot(Container container, KwamiMapping mapping) {
		if (mapping == null || !mapping.boxCompatible()) {
			return findEmptySlot(container);
		}

		// A single-slot box always uses that slot; otherwise use the mapping's classic slot when it fits.
		if (container.m_6643_() == 1) {
			return 0;
		}
		int slot = mapping.classicBoxSlot();
		// An out-of-range classic slot falls back to the first empty slot instead of failing.
		return slot >= 0 && slot < container.m_6643_() ? slot : findEmptySlot(container);
	}

	private static boolean canInsertReturnItem(Container container, KwamiMapping mapping) {
		int slot = returnSlot(container, mapping);
		return slot >= 0 && container.m_8020_(slot).m_41619_();
	}

	private static int findMatchingMiraculousSlot(Container container, KwamiMapping mapping) {
		for (int slot = 0; slot < container.m_6643_(); slot++) {
			ItemStack stack = container.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matches(stack)) {
				return slot;
			}
		}
		return -1;
	}

	private static boolean insertReturnItem(ServerLevel level, BlockPos boxPos, ItemStack stack) {
		return insertReturnItem(level, boxPos, getMappingForMiraculous(stack), stack);
	}

	private static boolean insertReturnItem(ServerLevel level, BlockPos boxPos, KwamiMapping mapping, ItemStack stack) {
		BlockEntity blockEntity = level.m_7702_(boxPos);
		if (!(blockEntity instanceof Container container)) {
			return false;
		}

		// Only an empty slot is written, so an item already stored in the box is never
		// overwritten.
		int slot = returnSlot(container, mapping);
		if (slot >= 0 && container.m_8020_(slot).m_41619_()) {
			ItemStack inserted = stack.m_41777_();
			// Exactly one item is placed, however large the incoming stack. The caller keeps the
			// remainder.
			inserted.m_41764_(1);
			if (getMappingForMiraculous(inserted) != null) {
				ensureMiraculousIdentity(inserted);
			}
			container.m_6836_(slot, inserted);
			container.m_6596_();
			blockEntity.m_6596_();
			ItemStack stored = container.m_8020_(slot);
			// Success is judged by reading the slot back and checking that it holds an active
			// match, not just that it is non-empty. This assumes the mapping passed in is
			// non-null.
			return !stored.m_41619_() && mapping.matchesActive(stored);
		}

		return false;
	}

	private static ItemStack takeActiveMiraculousFromBox(ServerLevel level, BlockPos boxPos, KwamiMapping mapping) {
		BlockEntity blockEntity = level.m_7702_(boxPos);
		if (!(blockEntity instanceof Container container)) {
			return ItemStack.f_41583_;
		}

		for (int slot = 0; slot < container.m_6643_(); slot++) {
			ItemStack stack = container.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matchesActive(stack)) {
				ItemStack taken = stack.m_41777_();
				taken.m_41764_(1);
				ensureMiraculousIdentity(taken);
				// The container's own stack is shrunk in place and then set again. Setting it is
				// what lets the container notice the change, and an emptied slot becomes the
				// shared empty stack.
				stack.m_41774_(1);
				container.m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
				container.m_6596_();
				blockEntity.m_6596_();
				return taken;
			}
		}

		return ItemStack.f_41583_;
	}

	private static ItemStack getReturnItem(CompoundTag data) {
		if (!data.m_128441_("BeldeBexReturnItem")) {
			return ItemStack.f_41583_;
		}
		return ItemStack.m_41712_(data.m_128469_("BeldeBexReturnItem"));
	}

	private static void setDisplayedHeldItem(LivingEntity kwami, ItemStack stack) {
		ItemStack display = stack.m_41777_();
		if (!display.m_41619_()) {
			display.m_41764_(1);
		}

		boolean changed = !sameDisplayStack(kwami.m_21205_(), display);
		if (changed) {
			kwami.m_21008_(InteractionHand.MAIN_HAND, display);
			// Marks the entity as having changed state so the new held item is sent to clients.
			kwami.f_19864_ = true;
		}

		// Besides sending on every change, a resync goes out every 40 ticks (two seconds at 20
		// ticks per second). This covers clients that missed an update.
		if (changed || kwami.f_19797_ % 40 == 0) {
			KwamiBondNetwork.syncKwamiHeldItem(kwami, display);
		}
	}

	private static boolean sameDisplayStack(ItemStack first, ItemStack second) {
		// Count is compared explicitly because the item-and-tag comparison ignores stack size.
		return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
	}

	private static void dropReturnItem(LivingEntity kwami, ItemStack stack) {
		if (!stack.m_41619_()) {
			kwami.m_19983_(stack);
		}
	}

	/**
	 * Curio slots are tried before the main inventory, so a worn miraculous is taken first.
	 */
	private static ItemStack takeMiraculousFromPlayer(ServerPlayer player, KwamiMapping mapping) {
		ItemStack fromCurios = takeMiraculousFromCurios(player, mapping);
		if (!fromCurios.m_41619_()) {
			return fromCurios;
		}

		Inventory inventory = player.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (stack.m_41619_() || !mapping.matches(stack)) {
				continue;
			}

			ItemStack taken = stack.m_41777_();
			taken.m_41764_(1);
			stack.m_41774_(1);
			if (stack.m_41619_()) {
				inventory.m_6836_(slot, ItemStack.f_41583_);
			}
			inventory.m_6596_();
			// Broadcasts the inventory menu change so the client sees the removed item straight
			// away.
			player.f_36096_.m_38946_();
			return taken;
		}

		return ItemStack.f_41583_;
	}

	/**
	 * Looks for the item in other players' inventories only while the owner still holds a bond for
	 * this kwami type. An unbonded owner gets null without a search.
	 */
	private static ServerPlayer findHolderOfOwnedMiraculous(ServerPlayer owner, KwamiMapping mapping) {
		boolean ownerStillBonded = owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.map(bond -> bond.hasBond(mapping.kwamiType()))
				.orElse(false);
		if (!ownerStillBonded) {
			return null;
		}

		for (ServerPlayer candidate : owner.m_20194_().m_6846_().m_11314_()) {
			if (candidate.equals(owner)) {
				continue;
			}
			if (hasMiraculousOwnedBy(candidate, owner, mapping)) {
				return candidate;
			}
		}
		return null;
	}

	private static ItemEntity findDroppedOwnedMiraculous(ServerPlayer owner, KwamiMapping mapping) {
		ItemEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		// This scans every entity in the owner's level, with no distance limit, so a dropped item
		// is found anywhere in the dimension.
		for (Entity entity : owner.m_284548_().m_8583_()) {
			if (!(entity instanceof ItemEntity item) || !item.m_6084_() || item.m_32055_().m_41619_()
					|| !isMiraculousOwnedBy(item.m_32055_(), owner, mapping)) {
				continue;
			}

			double distance = owner.m_20280_(item);
			if (distance < closestDistance) {
				closest = item;
				closestDistance = distance;
			}
		}
		return closest;
	}

	private static ItemEntity findDroppedMatchingMiraculousNear(ServerLevel level, Vec3 center, double radius, KwamiMapping mapping) {
		ItemEntity closest = null;
		// Starting the best distance at radius squared also drops the corners of the search box,
		// so only items within the true sphere are returned.
		double closestDistance = radius * radius;
		AABB searchArea = new AABB(center, center).m_82400_(radius);
		for (ItemEntity itemEntity : level.m_6443_(
				ItemEntity.class,
				searchArea,
				entity -> entity.m_6084_() && !entity.m_32055_().m_41619_() && mapping.matches(entity.m_32055_()))) {
			double distance = itemEntity.m_20182_().m_82557_(center);
			if (distance < closestDistance) {
				closest = itemEntity;
				closestDistance = distance;
			}
		}
		return closest;
	}

	private static boolean hasMiraculousOwnedBy(ServerPlayer holder, ServerPlayer owner, KwamiMapping mapping) {
		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			if (isMiraculousOwnedBy(inventory.m_8020_(slot), owner, mapping)) {
				return true;
			}
		}
		return hasCurioMiraculousOwnedBy(holder, owner, mapping);
	}

	private static boolean hasMatchingMiraculous(ServerPlayer holder, KwamiMapping mapping) {
		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			if (!stack.m_41619_() && mapping.matches(stack)) {
				return true;
			}
		}
		return hasMatchingMiraculousInCurios(holder, mapping);
	}

	private static Optional<ItemStack> findMatchingMiraculousStack(ServerPlayer holder, KwamiMapping mapping) {
		ItemStack best = ItemStack.f_41583_;
		int bestScore = 0;

		Inventory inventory = holder.m_150109_();
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			ItemStack stack = inventory.m_8020_(slot);
			int score = miraculousStackScore(holder, mapping, stack);
			if (score > bestScore) {
				best = stack;
				bestScore = score;
			}
		}

		Optional<ItemStack> curioStack = findMatchingMiraculousStackInCurios(holder, mapping);
		if (curioStack.isPresent()) {
			int score = miraculousStackScore(holder, mapping, curioStack.get());
			if (score > bestScore) {
				best = curioStack.get();
				bestScore = score;
			}
		}

		return best.m_41619_() ? Optional.empty() : Optional.of(best);
	}

	/**
	 * Scores: 5 means explicitly owned by the holder, 4 means a bond snapshot names the holder, 3
	 * means active, 1 means a plain match, and 0 means no match. A stack owned by someone else
	 * scores -1, so it can never beat the starting score of 0.
	 */
	private static int miraculousStackScore(ServerPlayer holder, KwamiMapping mapping, ItemStack stack) {
		if (stack.m_41619_() || !mapping.matches(stack)) {
			return 0;
		}

		// Higher scores mark stacks more clearly tied to the holder; -1 marks a stack owned by someone else.
		Optional<KwamiBondOwnership.Owner> owner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
		if (owner.isPresent()) {
			return owner.get().ownerId().equals(holder.m_20148_()) ? 5 : -1;
		}
		if (hasBondSnapshotFor(stack.m_41783_(), holder)) {
			return 4;
		}
		if (mapping.matchesActive(stack)) {
			return 3;
		}
		return 1;
	}

	private static boolean playerHasBond(ServerPlayer player, KwamiMapping mapping) {
		return player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
				.flatMap(bond -> bond.getBond(mapping.kwamiType()))
				.isPresent();
	}

	private static boolean hasBondSnapshotFor(CompoundTag tag, ServerPlayer player) {
		// A snapshot counts only when it names this player and also records a percentage. An owner
		// without a percentage is ignored.
		return tag != null && tag.m_128403_("BeldeBexBondSnapshotOwner")
				&& tag.m_128342_("BeldeBexBondSnapshotOwner").equals(player.m_20148_())
				&& tag.m_128441_("BeldeBexBondSnapshotPercent");
	}

	/**
	 * Curios is reached through reflection so this class loads without that mod. Any reflection or
	 * runtime failure, including the mod being absent, reads as no match.
	 */
	private static boolean hasMatchingMiraculousInCurios(ServerPlayer holder, KwamiMapping mapping) {
		try {
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			Object lazyOptionalObject = getCuriosInventory.invoke(null, holder);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
			if (resolved.isEmpty()) {
				return false;
			}

			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());
			if (!(curiosObject instanceof Map<?, ?> curios)) {
				return false;
			}

			for (Object stacksHandler : curios.values()) {
				if (hasMatchingCurioStack(stacksHandler, mapping)) {
					return true;
				}
			}
			return false;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Keeps the best-scoring stack across all curio slot types, using the same scoring as the main
	 * inventory.
	 */
	private static Optional<ItemStack> findMatchingMiraculousStackInCurios(ServerPlayer holder, KwamiMapping mapping) {
		try {
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			Object lazyOptionalObject = getCuriosInventory.invoke(null, holder);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
			if (resolved.isEmpty()) {
				return Optional.empty();
			}

			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());
			if (!(curiosObject instanceof Map<?, ?> curios)) {
				return Optional.empty();
			}

			ItemStack best = ItemStack.f_41583_;
			int bestScore = 0;
			for (Object stacksHandler : curios.values()) {
				Optional<ItemStack> stack = findMatchingCurioStack(stacksHandler, mapping);
				if (stack.isEmpty()) {
					continue;
				}
				int score = miraculousStackScore(holder, mapping, stack.get());
				if (score > bestScore) {
					best = stack.get();
					bestScore = score;
				}
			}
			return best.m_41619_() ? Optional.empty() : Optional.of(best);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the first match in this slot type, not the best one. Ranking happens in the caller.
	 */
	private static Optional<ItemStack> findMatchingCurioStack(Object stacksHandler, KwamiMapping mapping)
			throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		int slots = (Integer) getSlots.invoke(stacks);
		for (int slot = 0; slot < slots; slot++) {
			ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
			if (!stack.m_41619_() && mapping.matches(stack)) {
				return Optional.of(stack);
			}
		}
		return Optional.empty();
	}

	private static boolean hasMatchingCurioStack(Object stacksHandler, KwamiMapping mapping)
			throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		int slots = (Integer) getSlots.invoke(stacks);
		for (int slot = 0; slot < slots; slot++) {
			ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);
			if (!stack.m_41619_() && mapping.matches(stack)) {
				return true;
			}
		}
		return false;
	}

}
