package com.beldebex.box;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.kwami.KwamiAnimations;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {
	/**
	 * Scans only block entities in chunks that are already loaded within the radius, so a box in
	 * an unloaded chunk is never found and the search never forces chunk loading. Returns empty
	 * when nothing qualifies.
	 */
	public static Optional<BlockPos> findNearestMiracleBox(ServerLevel level, BlockPos center, int radius) {
		BlockPos nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		// Arithmetic shift floors toward negative infinity, so negative block coordinates map to
		// the right chunk; for example x = -1 gives chunk -1, not 0.
		int minChunkX = (center.m_123341_() - radius) >> 4;
		int maxChunkX = (center.m_123341_() + radius) >> 4;
		int minChunkZ = (center.m_123343_() - radius) >> 4;
		int maxChunkZ = (center.m_123343_() + radius) >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				if (!level.m_7232_(chunkX, chunkZ)) {
					continue;
				}
				LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
				// Iterates a copy of the block entity map so that changes to the chunk during the
				// scan cannot disturb the loop.
				for (BlockPos pos : Map.copyOf(chunk.m_62954_()).keySet()) {
					double distance = distanceSqr(pos, center);
					// Checks the cheap squared distance before reading the block state; a position
					// at the same distance as the current best is skipped, so the first one found
					// wins ties. The radius is widened to double before squaring so a large radius
					// cannot overflow int.
					if (distance > (double) radius * radius || distance >= nearestDistance) {
						continue;
					}
					if (isMiracleBoxBlock(level.m_8055_(pos))) {
						// Stores an immutable copy, since a block entity key may be a mutable
						// position.
						nearest = pos.m_7949_();
						nearestDistance = distance;
					}
				}
			}
		}
		return Optional.ofNullable(nearest);
	}

	/**
	 * The type is normalized first so that aliases of a kwami resolve to the same mapping; a null
	 * type or an unknown kwami returns null.
	 */
	private static KwamiMapping getMappingForKwami(ResourceLocation kwamiType) {
		if (kwamiType == null) {
			return null;
		}
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (mapping.kwamiType().equals(normalizedKwamiType)) {
				return mapping;
			}
		}
		return null;
	}

	private static KwamiMapping getMappingForMiraculous(ItemStack stack) {
		if (stack.m_41619_()) {
			return null;
		}
		// Returns the first mapping that matches, so the order of KWAMI_MAPPINGS decides which
		// kwami wins when a stack matches more than one.
		for (KwamiMapping mapping : KWAMI_MAPPINGS) {
			if (mapping.matches(stack)) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Each kwagatama item maps to one kwami path in the stones mod namespace; any other item
	 * returns null.
	 */
	private static KwamiMapping getMappingForKwagatama(ItemStack stack) {
		if (stack.m_41619_()) {
			return null;
		}
		String kwamiPath;
		if (stack.m_150930_(BeldeBex.TIKKI_KWAGATAMA.get())) {
			kwamiPath = "tikki";
		} else if (stack.m_150930_(BeldeBex.PLAGG_KWAGATAMA.get())) {
			kwamiPath = "plagg";
		} else if (stack.m_150930_(BeldeBex.NOOROO_KWAGATAMA.get())) {
			kwamiPath = "nooroo";
		} else if (stack.m_150930_(BeldeBex.DUUSU_KWAGATAMA.get())) {
			kwamiPath = "duusu";
		} else if (stack.m_150930_(BeldeBex.TRIXX_KWAGATAMA.get())) {
			kwamiPath = "trixx";
		} else if (stack.m_150930_(BeldeBex.POLLEN_KWAGATAMA.get())) {
			kwamiPath = "pollen";
		} else if (stack.m_150930_(BeldeBex.WAYZZ_KWAGATAMA.get())) {
			kwamiPath = "wayzz";
		} else if (stack.m_150930_(BeldeBex.LUUNA_KWAGATAMA.get())) {
			kwamiPath = "luuna";
		} else if (stack.m_150930_(BeldeBex.MEI_SHI_KWAGATAMA.get())) {
			kwamiPath = "mei_shi";
		} else if (stack.m_150930_(BeldeBex.CROAAK_KWAGATAMA.get())) {
			kwamiPath = "croaak";
		} else if (stack.m_150930_(BeldeBex.SASS_KWAGATAMA.get())) {
			kwamiPath = "sass";
		} else if (stack.m_150930_(BeldeBex.WEXX_KWAGATAMA.get())) {
			kwamiPath = "wexx";
		} else {
			return null;
		}
		return getMappingForKwami(kwamiType(kwamiPath));
	}

	/**
	 * Absent keys read as 0, so a tag with no saved box yields the position 0, 0, 0 rather than
	 * null; callers must know the box was stored.
	 */
	private static BlockPos getBoxPos(CompoundTag data) {
		return new BlockPos(
				data.m_128451_("BeldeBexMiracleBoxX"),
				data.m_128451_("BeldeBexMiracleBoxY"),
				data.m_128451_("BeldeBexMiracleBoxZ")
		);
	}

	private static void setChestPos(CompoundTag data, BlockPos pos) {
		data.m_128405_("BeldeBexChestX", pos.m_123341_());
		data.m_128405_("BeldeBexChestY", pos.m_123342_());
		data.m_128405_("BeldeBexChestZ", pos.m_123343_());
	}

	/**
	 * Unlike getBoxPos, this returns null unless all three coordinates are present.
	 */
	private static BlockPos getChestPos(CompoundTag data) {
		if (!data.m_128441_("BeldeBexChestX") || !data.m_128441_("BeldeBexChestY") || !data.m_128441_("BeldeBexChestZ")) {
			return null;
		}
		return new BlockPos(
				data.m_128451_("BeldeBexChestX"),
				data.m_128451_("BeldeBexChestY"),
				data.m_128451_("BeldeBexChestZ")
		);
	}

	private static void setTarget(CompoundTag data, Vec3 target) {
		data.m_128347_("BeldeBexTargetX", target.m_7096_());
		data.m_128347_("BeldeBexTargetY", target.m_7098_());
		data.m_128347_("BeldeBexTargetZ", target.m_7094_());
	}

	private static Vec3 getTarget(CompoundTag data) {
		if (!data.m_128441_("BeldeBexTargetX") || !data.m_128441_("BeldeBexTargetY") || !data.m_128441_("BeldeBexTargetZ")) {
			return null;
		}
		return new Vec3(
				data.m_128459_("BeldeBexTargetX"),
				data.m_128459_("BeldeBexTargetY"),
				data.m_128459_("BeldeBexTargetZ")
		);
	}

	/**
	 * The start time is stored with the phase so elapsed time in a phase can be measured from game
	 * time.
	 */
	private static void setPhase(CompoundTag data, String phase, long gameTime) {
		data.m_128359_("BeldeBexPhase", phase);
		data.m_128356_("BeldeBexPhaseStarted", gameTime);
	}

	private static void setAnimation(LivingEntity kwami, String animation) {
		KwamiAnimations.set(kwami, animation);
	}

	/**
	 * 0.72 puts the point just above the lid of the box, centred on the block.
	 */
	private static Vec3 boxTopCenter(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.72, pos.m_123343_() + 0.5);
	}

	private static Vec3 boxReturnTarget(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.15, pos.m_123343_() + 0.5);
	}

	/**
	 * Counts as arrived when the kwami's box, grown by 0.25, touches the opening around the box
	 * top, or as a fallback when it is within 1.25 blocks horizontally and 1.65 vertically of the
	 * return target. The fallback lets a kwami whose hitbox just misses the opening still finish
	 * its return.
	 */
	private static boolean isAtBoxReturnMouth(LivingEntity kwami, BlockPos pos) {
		AABB mouth = new AABB(
				pos.m_123341_() + 0.05, pos.m_123342_() + 0.55, pos.m_123343_() + 0.05,
				pos.m_123341_() + 0.95, pos.m_123342_() + 1.80, pos.m_123343_() + 0.95
		).m_82377_(0.45, 0.25, 0.45);
		if (kwami.m_20191_().m_82400_(0.25).m_82381_(mouth)) {
			return true;
		}
		Vec3 delta = boxReturnTarget(pos).m_82546_(kwami.m_20182_());
		// Only X and Z enter the horizontal test; Y is bounded separately by the absolute value
		// check.
		double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
		return horizontalDistanceSqr <= 1.25 * 1.25 && Math.abs(delta.f_82480_) <= 1.65;
	}

	private static double distanceSqr(BlockPos first, BlockPos second) {
		double dx = first.m_123341_() - second.m_123341_();
		double dy = first.m_123342_() - second.m_123342_();
		double dz = first.m_123343_() - second.m_123343_();
		return dx * dx + dy * dy + dz * dz;
	}

	private static ResourceLocation kwamiType(String path) {
		return new ResourceLocation("nastyas_miracle_stones_mod", path);
	}

	@SafeVarargs
	private static List<Supplier<? extends Item>> foods(Supplier<? extends Item>... foods) {
		return List.of(foods);
	}

	@SafeVarargs
	private static List<TagKey<Item>> foodTags(TagKey<Item>... tags) {
		return List.of(tags);
	}

	private static TagKey<Item> itemTag(String namespace, String path) {
		return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(namespace, path));
	}

	private static List<Supplier<? extends Item>> macarons() {
		return foods(
				NastyasMiracleStonesModModItems.RED_MACARON,
				NastyasMiracleStonesModModItems.ORANGE_MACARON,
				NastyasMiracleStonesModModItems.YELLOW_MACARON,
				NastyasMiracleStonesModModItems.LIME_MACARON,
				NastyasMiracleStonesModModItems.GREEN_MACARON,
				NastyasMiracleStonesModModItems.CYAN_MACARON,
				NastyasMiracleStonesModModItems.LIGHT_BLUE_MACARON,
				NastyasMiracleStonesModModItems.BLUE_MACARON,
				NastyasMiracleStonesModModItems.PURPLE_MACARON,
				NastyasMiracleStonesModModItems.MAGENTA_MACARON,
				NastyasMiracleStonesModModItems.PINK_MACARON,
				NastyasMiracleStonesModModItems.BROWN_MACARON,
				NastyasMiracleStonesModModItems.BLACK_MACARON,
				NastyasMiracleStonesModModItems.GREY_MACARON,
				NastyasMiracleStonesModModItems.LIGHT_GRAY_MACARON,
				NastyasMiracleStonesModModItems.WHITE_MACARON,
				NastyasMiracleStonesModModItems.COSMO_MACARON
		);
	}

	// Mixes seed and salt into a deterministic value in [0, 1).
	private static double seedUnit(long seed, int salt) {
		long mixed = seed + 0x9E3779B97F4A7C15L * (salt + 1L);
		mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
		mixed ^= mixed >>> 31;
		// Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1) with steps of
		// about 6e-8; for example 0x800000 gives 0.5.
		return ((mixed & 0xFFFFFFL) / 16777216.0);
	}

	/**
	 * Records the exact item only when it is a recognised miraculous that is not in its active
	 * form, so the inactive variant can be restored later. The camo preference is saved even when
	 * no mapping matches.
	 */
	private static void rememberSourceMiraculous(CompoundTag tag, ItemStack source) {
		if (source.m_41619_()) {
			return;
		}
		KwamiMapping mapping = getMappingForMiraculous(source);
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(source.m_41720_());
		if (mapping != null && itemId != null && !mapping.matchesActive(source)) {
			tag.m_128359_("BeldeBexSourceMiraculousItem", itemId.toString());
		}
		String camo = camoPreferenceForStack(source);
		if (!camo.isBlank()) {
			tag.m_128359_("BeldeBexMiraculousCamoPref", camo);
		}
	}

	/**
	 * Reads back the item saved by rememberSourceMiraculous and accepts it only if it still
	 * belongs to the given mapping and is not active. A missing tag, an unparsable id, an
	 * unregistered id or the air item all return null.
	 */
	private static Item sourceMiraculousItem(ItemStack source, KwamiMapping mapping) {
		if (!source.m_41782_()) {
			return null;
		}
		ResourceLocation itemId = ResourceLocation.m_135820_(source.m_41783_().m_128461_("BeldeBexSourceMiraculousItem"));
		if (itemId == null) {
			return null;
		}
		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item == null || item == Items.f_41852_) {
			return null;
		}
		ItemStack probe = new ItemStack(item);
		return mapping.matches(probe) && !mapping.matchesActive(probe) ? item : null;
	}

	/**
	 * Returns an empty string when the player has no variables capability or the kwami has no
	 * preference. Snake and spider preferences are numbers and come back as their decimal text.
	 */
	private static String currentCamoPreference(ServerPlayer player, String kwamiPath) {
		return player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve()
				.map(variables -> switch (kwamiPath) {
					case "tikki" -> safePreference(variables.ladybug_camo_pref);
					case "plagg" -> safePreference(variables.cat_camo_pref);
					case "nooroo" -> safePreference(variables.butterfly_camo_pref);
					case "trixx" -> safePreference(variables.fox_camo_pref);
					case "pollen" -> safePreference(variables.bee_camo_pref);
					case "wayzz" -> safePreference(variables.turtle_camo_pref);
					case "duusu" -> safePreference(variables.peacock_camo_pref);
					case "croaak" -> safePreference(variables.toad_camo_pref);
					case "luuna" -> safePreference(variables.wolf_camo_pref);
					case "sass" -> snakePreference(variables.snake_camo_pref);
					case "wexx" -> spiderPreference(variables.spider_camo);
					default -> "";
				})
				.orElse("");
	}

	private static String safePreference(String preference) {
		return preference == null ? "" : preference;
	}

	private static String snakePreference(double preference) {
		return Double.toString(preference);
	}

	private static String spiderPreference(double preference) {
		return Double.toString(preference);
	}

	/**
	 * The preference is normalized before the lookup, and some kwami paths then undo a spelling,
	 * such as marinete back to marinette and l_blue back to light_blue, to rebuild their registry
	 * names. Kwamis with a single camo item ignore the preference value.
	 */
	private static Item itemForCamoPreference(String kwamiPath, String preference) {
		if (preference == null || preference.isBlank()) {
			return null;
		}
		String normalized = normalizeCamoPreference(preference);
		return switch (kwamiPath) {
			case "tikki" -> registryItem("ladybug_miraculous_" + normalized);
			case "plagg" -> "black".equals(normalized)
					? NastyasMiracleStonesModModItems.BLACK_RING.get()
					: registryItem("cat_miraculous_" + normalized);
			case "nooroo" -> registryItem("butterfly_miraculous_" + ("marinete".equals(normalized) ? "marinette" : normalized));
			case "trixx" -> registryItem("fox_miraculous_" + ("l_blue".equals(normalized) ? "light_blue" : normalized));
			case "pollen" -> NastyasMiracleStonesModModItems.MIRACULOUS_BEE_CAMO.get();
			case "wayzz" -> NastyasMiracleStonesModModItems.TURTLE_MIRACULOUS_CAMO.get();
			case "duusu" -> "gabriel".equals(normalized)
					? NastyasMiracleStonesModModItems.PEACOCKBROOCH.get()
					: NastyasMiracleStonesModModItems.PEACOCK_MIRACULOUS_CAMO.get();
			case "croaak" -> NastyasMiracleStonesModModItems.TOAD_CAMO.get();
			case "luuna" -> registryItem("wolf_miraculous_" + ("classic".equals(normalized) ? "blue" : normalized));
			case "sass" -> NastyasMiracleStonesModModItems.SNAKE_MIRACULOUS_CAMO.get();
			case "wexx" -> NastyasMiracleStonesModModItems.SPIDER_MIRACULOUS_CAMO.get();
			default -> null;
		};
	}

	/**
	 * Brings spellings into the forms used in item ids and saved tags, for example "Light Blue"
	 * becomes "l_blue" and "lavender" becomes "lavander". Replacements run in order, so
	 * "lightblue" is turned into "l_blue" before the underscore form is tried.
	 */
	private static String normalizeCamoPreference(String preference) {
		return preference.toLowerCase()
				.replace(" ", "_")
				.replace("lightblue", "l_blue")
				.replace("light_blue", "l_blue")
				.replace("lavender", "lavander")
				.replace("marinette", "marinete");
	}

	/**
	 * Unknown ids give null instead of the air item, so callers only need a null check.
	 */
	private static Item registryItem(String path) {
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("nastyas_miracle_stones_mod", path));
		return item == null || item == Items.f_41852_ ? null : item;
	}

	/**
	 * A preference saved on the stack takes priority over one derived from the item id. Only items
	 * in the stones mod namespace are derived, and camo items with a fixed look give an empty
	 * string.
	 */
	private static String camoPreferenceForStack(ItemStack stack) {
		if (stack.m_41619_()) {
			return "";
		}
		if (stack.m_41782_()) {
			String saved = stack.m_41783_().m_128461_("BeldeBexMiraculousCamoPref");
			if (!saved.isBlank()) {
				return saved;
			}
		}
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (itemId == null || !"nastyas_miracle_stones_mod".equals(itemId.m_135827_())) {
			return "";
		}
		return switch (itemId.m_135815_()) {
			case "blackearrings", "ladybug_miraculous_black" -> "black";
			case "white_earrings", "ladybug_miraculous_white" -> "white";
			case "orange_earings", "ladybug_miraculous_orange" -> "orange";
			case "red_earrings", "ladybug_miraculous_red" -> "red";
			case "yellow_errings", "ladybug_miraculous_yellow" -> "yellow";
			case "green_earrings", "ladybug_miraculous_green" -> "green";
			case "cyan_earrings", "ladybug_miraculous_cyan" -> "cyan";
			case "blue_earrings", "ladybug_miraculous_blue" -> "blue";
			case "purple_earrings", "ladybug_miraculous_purple" -> "purple";
			case "ladybug_miraculous_pink" -> "pink";
			case "ladybug_miraculous_l_blue" -> "l_blue";
			case "ladybug_miraculous_multi_colored" -> "multi_colored";
			case "ladybug_miraculous_felix" -> "felix";
			case "ladybug_miraculous_lime" -> "lime";
			case "ladybug_miraculous_dark_red" -> "dark_red";
			case "silver_ring" -> "white";
			case "black_ring", "cat_miraculous_black" -> "black";
			case "red_ring", "cat_miraculous_red" -> "red";
			case "orange_ring", "cat_miraculous_orange" -> "orange";
			case "yellow_ring", "cat_miraculous_yellow" -> "yellow";
			case "green_ring", "cat_miraculous_green" -> "green";
			case "balance_ring" -> "balance";
			case "blue_ring", "cat_miraculous_blue" -> "blue";
			case "purple_ring", "cat_miraculous_purple" -> "purple";
			case "cat_miraculous_white" -> "white";
			case "cat_miraculous_pink" -> "pink";
			case "cat_miraculous_magenta" -> "magenta";
			case "cat_miraculous_emo" -> "emo";
			case "cat_miraculous_gray" -> "gray";
			case "cat_miraculous_felix" -> "felix";
			case "cat_miraculous_lavander" -> "lavander";
			case "cat_miraculous_luka" -> "luka";
			case "butterfly_miraculous_gabriel" -> "gabriel";
			case "butterfly_miraculous_marinette" -> "marinete";
			case "butterfly_miraculous_white" -> "white";
			case "butterfly_miraculous_red" -> "red";
			case "butterfly_miraculous_felix" -> "felix";
			case "butterfly_miraculous_chloe" -> "chloe";
			case "butterfly_miraculous_green" -> "green";
			case "butterfly_miraculous_blue" -> "blue";
			case "butterfly_miraculous_alucard" -> "alucard";
			case "butterfly_miraculous_cyan" -> "cyan";
			case "butterfly_miraculous_lavander" -> "lavander";
			case "butterfly_miraculous_pink" -> "pink";
			case "fox_miraculous_orange" -> "orange";
			case "fox_miraculous_pink" -> "pink";
			case "fox_miraculous_white" -> "white";
			case "fox_miraculous_silver" -> "silver";
			case "fox_miraculous_yellow" -> "yellow";
			case "fox_miraculous_red" -> "red";
			case "fox_miraculous_green" -> "green";
			case "fox_miraculous_light_blue" -> "light_blue";
			case "fox_miraculous_blue" -> "blue";
			case "fox_miraculous_purple" -> "purple";
			case "fox_miraculous_lavander" -> "lavander";
			case "fox_miraculous_felix" -> "felix";
			case "fox_miraculous_black" -> "black";
			case "peacockbrooch" -> "gabriel";
			case "wolf_miraculous_white" -> "white";
			// The blue wolf item is the classic look, which itemForCamoPreference maps back to
			// wolf_miraculous_blue.
			case "wolf_miraculous_blue" -> "classic";
			case "wolf_miraculous_black" -> "black";
			case "wolf_miraculous_red" -> "red";
			case "miraculous_bee_camo", "turtle_miraculous_camo", "peacock_miraculous_camo", "toad_camo", "snake_miraculous_camo", "spider_miraculous_camo" -> "";
			default -> "";
		};
	}
}
