package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.registry.BeldeBexTags;
import java.util.UUID;
import java.util.function.Supplier;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

	private record FoodChest(
			BlockPos pos) {
	}

	private static boolean isDoubleTransformedWith(NastyasMiracleStonesModModVariables.PlayerVariables vars,
			ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> vars.LadybugDubleTransformation;
			case "plagg" -> vars.CatDubleTransformation;
			case "nooroo" -> vars.butterfly_double_transformation;
			case "trixx" -> vars.FoxDoubleTransformation;
			case "pollen" -> vars.Bee_double_transformation;
			case "wayzz" -> vars.turtle_double_transform;
			case "duusu" -> vars.peacock_double_transformatiom;
			case "luuna" -> vars.WolfDoubleTransformation;
			case "mei_shi" -> vars.meishi_double_transformation;
			case "croaak" -> vars.toad_double_transform;
			case "sass" -> vars.snake_double_transformation;
			default -> false;
		};
	}

	/**
	 * Counts as equipped when the main miraculous names this kwami or any of its type-specific
	 * equipped flags is set; no capability means false.
	 */
	private static boolean hasEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
				.map(vars -> {
			if (mainMiraculousMatches(vars.main_miraculous, kwamiType)) {
				return true;
			}
			return switch (kwamiType.m_135815_()) {
				case "tikki" -> vars.ladybug_miraculous_equiped;
				case "plagg" -> vars.cat_mirac_equiped;
				case "nooroo" -> vars.butterfly_miraculous_equiped;
				case "trixx" -> vars.fox_equiped;
				case "pollen" -> vars.bee_equiped || vars.bee_miraculous_active_equiped;
				case "wayzz" -> vars.turtle_equiped || vars.turtle_miraculous_active_equiped;
				case "duusu" -> vars.peacock_equiped || vars.peacock_active_equiped;
				case "mei_shi" -> vars.meishi_camo_equiped || vars.meishi_act;
				case "croaak" -> vars.toad_mirac_equiped;
				case "sass" -> vars.snake_camo_equiped || vars.snake_damage_equiped;
				case "wexx" -> "spider".equals(vars.main_miraculous);
				default -> false;
			};
		}).orElse(false);
	}

	private static void clearEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.ifPresent(vars -> _lambda$clearEquippedMiraculousVariables$89(kwamiType, player,
						(NastyasMiracleStonesModModVariables.PlayerVariables) vars));
	}

	private static void markEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType) {
		markEquippedMiraculousVariables(player, kwamiType, ItemStack.f_41583_);
	}

	private static void markEquippedMiraculousVariables(ServerPlayer player, ResourceLocation kwamiType,
			ItemStack sourceItem) {
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
				.ifPresent(vars -> _lambda$markEquippedMiraculousVariables$90(sourceItem, kwamiType, player,
						(NastyasMiracleStonesModModVariables.PlayerVariables) vars));
	}

	private static String mainMiraculousName(ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "ladybug";
			case "plagg" -> "cat";
			case "nooroo" -> "butterfly";
			case "trixx" -> "fox";
			case "pollen" -> "bee";
			case "wayzz" -> "turtle";
			case "duusu" -> "peacock";
			case "luuna" -> "wolf";
			case "mei_shi" -> "lion";
			case "croaak" -> "toad";
			case "sass" -> "snake";
			case "wexx" -> "spider";
			default -> "";
		};
	}

	/**
	 * Null or blank names never match, so an unset main miraculous falls back to the per-type
	 * flags.
	 */
	private static boolean mainMiraculousMatches(String mainMiraculous, ResourceLocation kwamiType) {
		if (mainMiraculous == null || mainMiraculous.isBlank()) {
			return false;
		}
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> "ladybug".equals(mainMiraculous);
			case "plagg" -> "cat".equals(mainMiraculous);
			case "nooroo" -> "butterfly".equals(mainMiraculous);
			case "trixx" -> "fox".equals(mainMiraculous);
			case "pollen" -> "bee".equals(mainMiraculous);
			case "wayzz" -> "turtle".equals(mainMiraculous);
			case "duusu" -> "peacock".equals(mainMiraculous);
			case "luuna" -> "wolf".equals(mainMiraculous);
			case "mei_shi" -> "lion".equals(mainMiraculous);
			case "croaak" -> "toad".equals(mainMiraculous);
			case "sass" -> "snake".equals(mainMiraculous);
			case "wexx" -> "spider".equals(mainMiraculous);
			default -> false;
		};
	}

	private static boolean hasExistingBoxKwami(ServerLevel level, BlockPos pos, UUID owner, KwamiMapping mapping) {
		AABB searchArea = new AABB(pos).m_82400_(32.0);
		return !level.m_6443_(LivingEntity.class, searchArea,
				entity -> isSameKwamiType(entity, mapping) && belongsToBox(entity, pos, owner, mapping.kwamiType()))
				.isEmpty();
	}

	private static LivingEntity findExistingBoxOutingKwami(ServerLevel level, BlockPos pos, UUID owner,
			KwamiMapping mapping) {
		// The search radius is 58 blocks, wider than the 32 used elsewhere, so a kwami out
		// exploring is still found; the closest one to the box centre wins.
		AABB searchArea = new AABB(pos).m_82400_(Math.max(32.0, 58.0));
		LivingEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (LivingEntity kwami : level.m_6443_(LivingEntity.class, searchArea,
				entity -> isSameKwamiType(entity, mapping)
						&& belongsToBox(entity, pos, owner, mapping.kwamiType()))) {
			double distance = kwami.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
			if (distance < closestDistance) {
				closest = kwami;
				closestDistance = distance;
			}
		}
		return closest;
	}

	/**
	 * Counts every supported kwami tied to this box and owner, whatever its type.
	 */
	private static int countExistingBoxKwamis(ServerLevel level, BlockPos pos, UUID owner) {
		AABB searchArea = new AABB(pos).m_82400_(32.0);
		return level.m_6443_(LivingEntity.class, searchArea,
				entity -> BeldeBexTags.isSupportedKwami(entity.m_6095_()) && belongsToBox(entity, pos, owner)).size();
	}

	// The earliest spawned kwami of a box wins; ties are broken by the lower UUID.
	private static boolean hasPreferredDuplicate(ServerLevel level, LivingEntity kwami, BlockPos boxPos,
			CompoundTag data, KwamiMapping mapping) {
		if (!data.m_128403_("BeldeBexMiracleBoxOwner")) {
			return false;
		}
		long spawnTime = data.m_128454_("BeldeBexSpawnTime");
		UUID owner = data.m_128342_("BeldeBexMiracleBoxOwner");
		AABB searchArea = new AABB(boxPos).m_82400_(32.0);
		for (LivingEntity other : level.m_6443_(LivingEntity.class, searchArea,
				entity -> entity != kwami && isSameKwamiType(entity, mapping)
						&& belongsToBox(entity, boxPos, owner, mapping.kwamiType()))) {
			CompoundTag otherData = other.getPersistentData();
			long otherSpawnTime = otherData.m_128454_("BeldeBexSpawnTime");
			if (otherSpawnTime < spawnTime) {
				return true;
			}
			if (otherSpawnTime == spawnTime && other.m_20148_().compareTo(kwami.m_20148_()) < 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasTaggedKwamiType(CompoundTag data, ResourceLocation kwamiType) {
		// An absent or malformed type tag parses to null, which makes the entity not belong to any
		// box.
		ResourceLocation taggedType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
		return taggedType != null && KwamiBond.normalizeKwamiType(taggedType).equals(kwamiType);
	}

	/**
	 * Ownership requires the box flag, the same owner, the exact box coordinates and a tagged type
	 * that normalizes to the given one.
	 */
	private static boolean belongsToBox(LivingEntity entity, BlockPos pos, UUID owner, ResourceLocation kwamiType) {
		CompoundTag data = entity.getPersistentData();
		return data.m_128471_("BeldeBexMiracleBoxKwami") && data.m_128403_("BeldeBexMiracleBoxOwner")
				&& data.m_128342_("BeldeBexMiracleBoxOwner").equals(owner)
				&& data.m_128451_("BeldeBexMiracleBoxX") == pos.m_123341_()
				&& data.m_128451_("BeldeBexMiracleBoxY") == pos.m_123342_()
				&& data.m_128451_("BeldeBexMiracleBoxZ") == pos.m_123343_() && hasTaggedKwamiType(data, kwamiType);
	}

	private static boolean belongsToBox(LivingEntity entity, BlockPos pos, UUID owner) {
		CompoundTag data = entity.getPersistentData();
		return data.m_128471_("BeldeBexMiracleBoxKwami") && data.m_128403_("BeldeBexMiracleBoxOwner")
				&& data.m_128342_("BeldeBexMiracleBoxOwner").equals(owner)
				&& data.m_128451_("BeldeBexMiracleBoxX") == pos.m_123341_()
				&& data.m_128451_("BeldeBexMiracleBoxY") == pos.m_123342_()
				&& data.m_128451_("BeldeBexMiracleBoxZ") == pos.m_123343_();
	}

	/**
	 * A box only counts as holding this kwami when the mapping allows boxes and some non-empty
	 * slot matches the active form; non-container block entities never match.
	 */
	private static boolean boxContainsKwami(BlockEntity be, KwamiMapping mapping) {
		if (!mapping.boxCompatible()) {
			return false;
		}
		if (be instanceof Container container) {
			for (int i = 0; i < container.m_6643_(); ++i) {
				ItemStack stack = container.m_8020_(i);
				if (!stack.m_41619_() && mapping.matchesActive(stack)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scans every loaded chunk touched by a 20-block square around the box, then keeps block
	 * entities within 20 blocks straight-line distance (squared 400) and 10 blocks vertically. For
	 * a box at x=35 the chunk range is (15>>4)=0 to (55>>4)=3. Unloaded chunks are skipped rather
	 * than loaded.
	 */
	private static FoodChest findNearestFoodChest(ServerLevel level, BlockPos boxPos, LivingEntity kwami,
			KwamiMapping mapping, boolean canNoClip) {
		FoodChest closest = null;
		double closestDistance = Double.MAX_VALUE;
		int minChunkX = boxPos.m_123341_() - 20 >> 4;
		int maxChunkX = boxPos.m_123341_() + 20 >> 4;
		int minChunkZ = boxPos.m_123343_() - 20 >> 4;
		int maxChunkZ = boxPos.m_123343_() + 20 >> 4;
		int minY = boxPos.m_123342_() - 10;
		int maxY = boxPos.m_123342_() + 10;
		for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
				BlockPos chunkProbe = new BlockPos(chunkX << 4, boxPos.m_123342_(), chunkZ << 4);
				if (!level.m_46805_(chunkProbe)) {
					continue;
				}
				LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
				for (BlockEntity blockEntity : chunk.m_62954_().values()) {
					BlockPos candidate = blockEntity.m_58899_();
					// A candidate is rejected if it is out of the height band or radius, is not a
					// container, is itself a miracle box, holds no acceptable food, or cannot be
					// reached when the kwami cannot pass through blocks.
					if (candidate.m_123342_() < minY || candidate.m_123342_() > maxY
							|| distanceSqr(candidate, boxPos) > 400.0
							|| !(blockEntity instanceof Container) || isMiracleBoxBlock(level.m_8055_(candidate))
							|| findFoodSlot((Container) blockEntity, kwami, mapping) < 0 || !canNoClip
									&& !canReachChest(level, kwami, candidate)) {
						continue;
					}
					double distance = distanceSqr(candidate, boxPos);
					if (distance < closestDistance) {
						closestDistance = distance;
						closest = new FoodChest(candidate.m_7949_());
					}
				}
			}
		}
		return closest;
	}

	/**
	 * Removes a single item from the chosen slot and marks the container changed so the removal is
	 * saved; returns the empty stack when no slot holds food.
	 */
	private static ItemStack takeOneFood(Container container, LivingEntity kwami, KwamiMapping mapping) {
		int slot = findFoodSlot(container, kwami, mapping);
		if (slot < 0) {
			return ItemStack.f_41583_;
		}
		ItemStack taken = container.m_7407_(slot, 1);
		container.m_6596_();
		return taken;
	}

	/**
	 * Favourite foods are searched across the whole container before any merely liked food, so a
	 * favourite in a later slot beats a liked item in slot 0. Returns -1 when nothing fits.
	 */
	private static int findFoodSlot(Container container, LivingEntity kwami, KwamiMapping mapping) {
		for (int i = 0; i < container.m_6643_(); ++i) {
			ItemStack stack = container.m_8020_(i);
			if (!stack.m_41619_() && isFavoriteFood(mapping, stack)) {
				return i;
			}
		}
		for (int i = 0; i < container.m_6643_(); ++i) {
			ItemStack stack = container.m_8020_(i);
			if (!stack.m_41619_() && isLikedFood(kwami, mapping, stack)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Favourites always count as liked; animal kwamis additionally accept whatever their own food
	 * check allows.
	 */
	private static boolean isLikedFood(LivingEntity kwami, KwamiMapping mapping, ItemStack stack) {
		if (isFavoriteFood(mapping, stack)) {
			return true;
		}
		if (kwami instanceof Animal animal && animal.m_6898_(stack)) {
			return true;
		}
		return false;
	}

	private static boolean isFavoriteFood(KwamiMapping mapping, ItemStack stack) {
		for (TagKey<Item> foodTag : mapping.favoriteFoodTags()) {
			if (stack.m_204117_(foodTag)) {
				return true;
			}
		}
		for (Supplier<? extends Item> food : mapping.favoriteFoods()) {
			Item item = food.get();
			// A supplier can yield null when its item is not registered, so that entry is skipped
			// rather than matched.
			if (item != null && stack.m_150930_(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The open flag keeps the lid event and sound from repeating each tick while the kwami stays
	 * at the chest.
	 */
	private static void openFoodChest(ServerLevel level, BlockPos chestPos, CompoundTag data) {
		if (data.m_128471_("BeldeBexChestOpen")) {
			return;
		}
		BlockState state = level.m_8055_(chestPos);
		level.m_7696_(chestPos, state.m_60734_(), 1, 1);
		level.m_5594_(null, chestPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5f,
				0.95f + level.f_46441_.m_188501_() * 0.1f);
		data.m_128379_("BeldeBexChestOpen", true);
	}

	/**
	 * The flag is cleared even when the chest position is missing or unloaded, so a stale open
	 * state never blocks later openings.
	 */
	private static void closeFoodChestIfNeeded(ServerLevel level, CompoundTag data) {
		if (!data.m_128471_("BeldeBexChestOpen")) {
			return;
		}
		BlockPos chestPos = getChestPos(data);
		if (chestPos != null && level.m_46805_(chestPos)) {
			BlockState state = level.m_8055_(chestPos);
			level.m_7696_(chestPos, state.m_60734_(), 1, 0);
			level.m_5594_(null, chestPos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5f,
					0.95f + level.f_46441_.m_188501_() * 0.1f);
		}
		data.m_128379_("BeldeBexChestOpen", false);
	}

	private static void playEatingFeedback(ServerLevel level, LivingEntity kwami, CompoundTag data) {
		setAnimation(kwami, "eating");
		kwami.m_21011_(InteractionHand.MAIN_HAND, true);
		ItemStack food = getFoodStack(data);
		if (!food.m_41619_()) {
			level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, food), kwami.m_20185_(),
					kwami.m_20186_() + kwami.m_20206_() * 0.55, kwami.m_20189_(), 6, 0.16, 0.12, 0.16, 0.035);
		}
		level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.45f,
				1.0f + level.f_46441_.m_188501_() * 0.2f);
	}

	/**
	 * Missing, malformed or unregistered ids, and ids resolving to air, all give the empty stack,
	 * which suppresses the crumb particles.
	 */
	private static ItemStack getFoodStack(CompoundTag data) {
		ResourceLocation foodId = ResourceLocation.m_135820_(data.m_128461_("BeldeBexFoodItem"));
		if (foodId == null) {
			return ItemStack.f_41583_;
		}
		Item item = (Item) ForgeRegistries.ITEMS.getValue(foodId);
		if (item == null || item == Items.f_41852_) {
			return ItemStack.f_41583_;
		}
		return new ItemStack(item);
	}

	/**
	 * The salt grows on every call, so each pick uses a fresh seed derived from the kwami UUID,
	 * the box position and the salt. Up to 12 candidate points are tried, each drawing four seed
	 * slots (offsets 0 to 47); slot 49 sets the expiry, between 100 and 199 ticks.
	 */
	private static void chooseExploreTarget(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data) {
		int salt = data.m_128451_("BeldeBexTargetSalt") + 1;
		data.m_128405_("BeldeBexTargetSalt", salt);
		long seed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits()
				^ boxPos.m_121878_() ^ (long) salt * -7046029254386353131L;
		boolean canNoClip = data.m_128471_("BeldeBexActiveNoClip");
		double maxRadius = canNoClip ? 20.0 : 12.0;
		for (int attempt = 0; attempt < 12; ++attempt) {
			int saltOffset = attempt * 4;
			double angle = seedUnit(seed, saltOffset) * Math.PI * 2.0;
			// Radius runs from 1.4 up to 20 blocks when passing through blocks, or 12 otherwise,
			// so the target is never right on top of the box.
			double radius = 1.4 + seedUnit(seed, saltOffset + 1) * (maxRadius - 1.4);
			double height = 0.9 + seedUnit(seed, saltOffset + 2) * (canNoClip ? 3.2 : 2.4);
			Vec3 candidate = new Vec3(boxPos.m_123341_() + 0.5 + Math.cos(angle) * radius,
					boxPos.m_123342_() + height, boxPos.m_123343_() + 0.5 + Math.sin(angle) * radius);
			if (canNoClip || canUseExploreTarget(level, kwami, candidate)) {
				setTarget(data, candidate);
				data.m_128356_("BeldeBexTargetExpires",
						level.m_46467_() + 100L + (int) (seedUnit(seed, 49) * 100.0));
				data.m_128356_("BeldeBexPhaseStarted", level.m_46467_());
				return;
			}
		}
		// If every attempt fails, the kwami aims just above the box top, or stays where it is when
		// even that point is unusable.
		Vec3 fallback = boxTopCenter(boxPos).m_82520_(0.0, 1.35, 0.0);
		if (!canNoClip && !canUseExploreTarget(level, kwami, fallback)) {
			fallback = kwami.m_20182_();
		}
		setTarget(data, fallback);
		data.m_128356_("BeldeBexTargetExpires", level.m_46467_() + 100L);
		data.m_128356_("BeldeBexPhaseStarted", level.m_46467_());
	}

	/**
	 * Offsets of at most 0.16 horizontally and 0.11 vertically give a gentle drift; the salt
	 * shifts the phase so kwamis picking targets at different times do not bob in step.
	 */
	private static Vec3 addWanderBob(Vec3 target, CompoundTag data, long gameTime) {
		double phase = data.m_128451_("BeldeBexTargetSalt") * 0.73;
		return target.m_82520_(Math.sin(gameTime * 0.06 + phase) * 0.16,
				Math.sin(gameTime * 0.045 + phase * 1.7) * 0.11, Math.cos(gameTime * 0.055 + phase) * 0.16);
	}

	/**
	 * Within 0.08 blocks the kwami just halves its velocity to settle instead of jittering around
	 * the target.
	 */
	private static void moveToward(LivingEntity kwami, Vec3 target, double maxSpeed) {
		Vec3 direction = target.m_82546_(kwami.m_20182_());
		double distance = direction.m_82553_();
		if (distance <= 0.08) {
			kwami.m_20256_(kwami.m_20184_().m_82490_(0.5));
			return;
		}
		// Kwamis that collide with blocks also get pathfinding toward the target, at no less than
		// 0.16 speed, while the direct velocity steering below still applies.
		if (!kwami.f_19794_ && kwami instanceof Mob mob) {
			double navigationSpeed = Math.max(0.16, maxSpeed * 1.7);
			mob.m_21566_().m_6849_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
			mob.m_21573_().m_26519_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
		}
		// Speed scales with distance and is capped: at 2 blocks the wish is 0.014 + 0.064 = 0.078,
		// unless maxSpeed is lower.
		double movementSpeed = Math.min(maxSpeed, 0.014 + distance * 0.032);
		Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
		// Keeping 88% of the old velocity and adding 12% of the wanted one smooths turns; the
		// result is clamped again to maxSpeed.
		Vec3 movement = kwami.m_20184_().m_82490_(0.88).m_82549_(wantedMovement.m_82490_(0.12));
		if (movement.m_82553_() > maxSpeed) {
			movement = movement.m_82541_().m_82490_(maxSpeed);
		}
		kwami.m_20256_(movement);
		// Yaw is derived from the x/z direction minus 90 degrees to match the entity facing
		// convention, and the head turns with the body.
		kwami.m_146922_((float) (Math.atan2(direction.m_7094_(), direction.m_7096_()) * 180.0 / Math.PI) - 90.0f);
		kwami.m_5616_(kwami.m_146908_());
		kwami.f_19864_ = true;
	}

}
