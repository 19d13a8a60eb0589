/*
 * Adds a bond panel and a behavior button to kwami screens from another mod's GUI package, picking
 * the kwami from the screen's class. The init and render handlers both resolve the kwami through
 * getKwamiType and do nothing when it returns null. Bond percent, name and toggles are read from
 * ClientKwamiBondData. When the percent is zero or below, the local player's inventory and any
 * Curios slots are scanned for a matching miraculous owned by someone else. A match switches the
 * panel to a stolen state.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBond;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class KwamiBondScreenOverlay {
	private static final String NASTIA_GUI_PACKAGE = "net.mcreator.nastyasmiraclestonesmod.client.gui.";
	/**
	 * Maps a screen's simple class name to its kwami id. Two screens can share one kwami, as the
	 * pollen and sass entries do.
	 */
	private static final Map<String, ResourceLocation> KWAMI_SCREENS = Map.ofEntries(
			Map.entry("TikkyGUIScreen", kwami("tikki")),
			Map.entry("PlaggGUIScreen", kwami("plagg")),
			Map.entry("NoorooGUIScreen", kwami("nooroo")),
			Map.entry("DuusuGUIScreen", kwami("duusu")),
			Map.entry("PollenGUIScreen", kwami("pollen")),
			Map.entry("RevealedPollenGUIScreen", kwami("pollen")),
			Map.entry("TrixxGUIScreen", kwami("trixx")),
			Map.entry("WayzzMenuScreen", kwami("wayzz")),
			Map.entry("MeiShiGuiScreen", kwami("mei_shi")),
			Map.entry("SassGuiScreen", kwami("sass")),
			Map.entry("SnakePrefMenuScreen", kwami("sass")));

	private KwamiBondScreenOverlay() {
	}

	@SubscribeEvent
	public static void addBehaviorButton(ScreenEvent.Init.Post event) {
		Screen screen = event.getScreen();
		ResourceLocation kwamiType = getKwamiType(screen);
		if (kwamiType == null) {
			return;
		}

		int buttonWidth = 72;
		int buttonHeight = 18;
		int x = 6;
		// Anchors the button 24 pixels above the far edge of the screen dimension read here, but
		// never above 38, so it stays clear of the bond panel drawn at y 6 to 36. For a value of
		// 240, y becomes 216.
		int y = Math.max(38, screen.f_96544_ - buttonHeight - 6);

		event.addListener(Button.m_253074_(Component.m_237115_("screen.kwami_plus.behavior.open"), button -> {
			// The bond data is read at click time, not at init, so the behavior screen opens with
			// the current values.
			int percent = ClientKwamiBondData.getBondPercent(kwamiType);
			KwamiBehaviorScreen.open(
					kwamiType,
					displayNameFor(kwamiType),
					percent,
					ClientKwamiBondData.getNoClipEnabled(kwamiType),
					ClientKwamiBondData.getFollowEnabled(kwamiType),
					ClientKwamiBondData.isBoxEmergenceEnabled(kwamiType));
		}).m_252987_(x, y, buttonWidth, buttonHeight).m_253136_());
	}

	@SubscribeEvent
	public static void renderBondPanel(ScreenEvent.Render.Post event) {
		ResourceLocation kwamiType = getKwamiType(event.getScreen());
		if (kwamiType == null) {
			return;
		}

		int percent = ClientKwamiBondData.getBondPercent(kwamiType);
		String relationship = KwamiBond.getRelationshipLabel(percent);
		// The inventory scan only runs at zero bond or below, because the short circuit skips it
		// otherwise. This keeps the per-frame render cheap.
		boolean stolen = percent <= 0 && hasStolenMiraculous(Minecraft.m_91087_().f_91074_, kwamiType);
		GuiGraphics graphics = event.getGuiGraphics();
		Font font = Minecraft.m_91087_().f_91062_;

		int panelWidth = 88;
		int panelHeight = 30;
		int x = 6;
		int y = 6;
		int barX = x + 5;
		int barY = y + 22;
		int barWidth = panelWidth - 10;
		// The fill is proportional to the percent of a 78-pixel bar. At 37 percent, 78 × 0.37 =
		// 28.86 rounds to 29. A stolen miraculous fills the whole bar.
		int filledWidth = stolen ? barWidth : Math.round(barWidth * (percent / 100.0F));

		graphics.m_280509_(x, y, x + panelWidth, y + panelHeight, 0x90101010);
		graphics.m_280509_(x, y, x + panelWidth, y + 1, stolen ? 0xFFFF6B6B : 0xFFB88CFF);
		graphics.m_280509_(barX, barY, barX + barWidth, barY + 4, 0xFF2D2D35);
		graphics.m_280509_(barX, barY, barX + filledWidth, barY + 4, stolen ? 0xFFFF6B6B : getBarColor(percent));
		graphics.m_280056_(font, stolen ? "Stolen" : "Bond " + percent + "%", x + 5, y + 4, 0xFFFFFFFF, false);
		graphics.m_280056_(font, stolen ? "Cannot Bond" : relationship, x + 5, y + 13, stolen ? 0xFFFFD6D6 : 0xFFE8E1FF, false);
	}

	/**
	 * Both checks are needed: the package test keeps a same-named screen from another mod from
	 * matching, and any class missing from the map also yields null.
	 */
	private static ResourceLocation getKwamiType(Screen screen) {
		String className = screen.getClass().getName();
		if (!className.startsWith(NASTIA_GUI_PACKAGE)) {
			return null;
		}
		return KWAMI_SCREENS.get(screen.getClass().getSimpleName());
	}

	/**
	 * A stored bond name is used unless it is blank or just repeats the kwami id string. Otherwise
	 * a fixed spelled-out name is used, and an unknown id falls back to its raw path.
	 */
	private static String displayNameFor(ResourceLocation kwamiType) {
		ResourceLocation normalized = KwamiBond.normalizeKwamiType(kwamiType);
		String bondName = ClientKwamiBondData.getBondName(normalized);
		if (!bondName.isBlank() && !bondName.equals(normalized.toString())) {
			return bondName;
		}
		return switch (normalized.m_135815_()) {
			case "tikki" -> "Tikki";
			case "plagg" -> "Plagg";
			case "nooroo" -> "Nooroo";
			case "duusu" -> "Duusu";
			case "pollen" -> "Pollen";
			case "trixx" -> "Trixx";
			case "wayzz" -> "Wayzz";
			case "luuna" -> "Luuna";
			case "mei_shi" -> "Mei Shi";
			case "croaak" -> "Croaak";
			case "sass" -> "Sass";
			case "wexx" -> "Wexx";
			default -> normalized.m_135815_();
		};
	}

	private static ResourceLocation kwami(String name) {
		return new ResourceLocation("nastyas_miracle_stones_mod", name);
	}

	/**
	 * Regular inventory slots are checked first, and Curios slots only if none matched. A null
	 * player, as before a world is loaded, counts as not stolen.
	 */
	private static boolean hasStolenMiraculous(LocalPlayer player, ResourceLocation kwamiType) {
		if (player == null) {
			return false;
		}
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			if (isStolenMiraculous(player, player.m_150109_().m_8020_(slot), kwamiType)) {
				return true;
			}
		}
		return hasStolenMiraculousInCurios(player, kwamiType);
	}

	// Curios is an optional dependency, so it is reached through reflection only.
	private static boolean hasStolenMiraculousInCurios(LocalPlayer player, ResourceLocation kwamiType) {
		// Any missing class, missing method, failed invocation or bad cast lands in the catch and
		// returns false. Without Curios installed, only the regular inventory counts.
		try {
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
			if (resolved.isEmpty()) {
				return false;
			}
			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());
			// Each value in the curios map is treated as a stacks handler whose slots are walked
			// in hasStolenMiraculousInCurioStacks.
			if (curiosObject instanceof Map<?, ?> curios) {
				for (Object stacksHandler : curios.values()) {
					if (hasStolenMiraculousInCurioStacks(player, kwamiType, stacksHandler)) {
						return true;
					}
				}
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
		return false;
	}

	private static boolean hasStolenMiraculousInCurioStacks(LocalPlayer player, ResourceLocation kwamiType, Object stacksHandler)
			throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		int slots = (int) getSlots.invoke(stacks);
		for (int slot = 0; slot < slots; slot++) {
			if (isStolenMiraculous(player, (ItemStack) getStackInSlot.invoke(stacks, slot), kwamiType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts either a LazyOptional or an Optional result from getCuriosInventory. Any other type,
	 * including null, is treated as no inventory.
	 */
	private static Optional<?> resolveCuriosInventory(Object inventoryResult) {
		if (inventoryResult instanceof LazyOptional<?> lazyOptional) {
			return lazyOptional.resolve();
		}
		if (inventoryResult instanceof Optional<?> optional) {
			return optional;
		}
		return Optional.empty();
	}

	private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		// getMethod finds public methods, including inherited ones, on the runtime class.
		// setAccessible lets the call succeed even when that runtime class is not itself public.
		Method method = target.getClass().getMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	/**
	 * A stack counts as stolen only if it matches the kwami, carries an owner id and that owner is
	 * not the local player. A stack with no owner tag is never stolen.
	 */
	private static boolean isStolenMiraculous(LocalPlayer player, ItemStack stack, ResourceLocation kwamiType) {
		if (stack.m_41619_() || !itemMatchesKwami(stack, kwamiType)) {
			return false;
		}
		CompoundTag tag = stack.m_41783_();
		if (tag == null || !tag.m_128403_("BeldeBexBondOwner")) {
			return false;
		}
		if (tag.m_128342_("BeldeBexBondOwner").equals(player.m_20148_())) {
			return false;
		}
		// 8 is the NBT string tag id
		if (tag.m_128425_("BeldeBexBondKwamiType", 8)) {
			// A type tag that fails to parse is still treated as stolen. A parsed tag must name
			// the same kwami after both ids are normalized, so an item tagged for another kwami is
			// skipped.
			ResourceLocation taggedType = ResourceLocation.m_135820_(tag.m_128461_("BeldeBexBondKwamiType"));
			return taggedType == null || KwamiBond.normalizeKwamiType(taggedType).equals(KwamiBond.normalizeKwamiType(kwamiType));
		}
		// With no type tag, the item match on its own decides.
		return true;
	}

	/**
	 * Only items from the other mod's namespace can match. Each kwami accepts a set of exact
	 * paths, prefixes or suffixes. For example, trixx accepts any path starting with
	 * fox_miraculous_ or ending in _fox_pendant, and an unlisted kwami matches nothing.
	 */
	private static boolean itemMatchesKwami(ItemStack stack, ResourceLocation kwamiType) {
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (itemId == null || !"nastyas_miracle_stones_mod".equals(itemId.m_135827_())) {
			return false;
		}
		String path = itemId.m_135815_();
		return switch (KwamiBond.normalizeKwamiType(kwamiType).m_135815_()) {
			case "tikki" -> path.startsWith("ladybug_miraculous_")
					|| path.equals("blackearrings")
					|| path.equals("white_earrings")
					|| path.equals("orange_earings")
					|| path.equals("red_earrings")
					|| path.equals("yellow_errings")
					|| path.equals("green_earrings")
					|| path.equals("cyan_earrings")
					|| path.equals("blue_earrings")
					|| path.equals("purple_earrings");
			case "plagg" -> path.startsWith("cat_miraculous_")
					|| path.equals("silver_ring")
					|| path.equals("black_ring")
					|| path.equals("red_ring")
					|| path.equals("orange_ring")
					|| path.equals("yellow_ring")
					|| path.equals("green_ring")
					|| path.equals("balance_ring")
					|| path.equals("blue_ring")
					|| path.equals("purple_ring");
			case "nooroo" -> path.equals("active_butterfly_miraculous") || path.startsWith("butterfly_miraculous_");
			case "duusu" -> path.equals("active_peacock_miraculous")
					|| path.equals("peacock_miraculous_camo")
					|| path.equals("peacockbrooch");
			case "trixx" -> path.equals("active_fox_miraculous")
					|| path.startsWith("fox_miraculous_")
					|| path.endsWith("_fox_pendant");
			case "pollen" -> path.equals("active_bee_miraculous") || path.equals("miraculous_bee_camo");
			case "wayzz" -> path.equals("active_turtle_miraculous") || path.equals("turtle_miraculous_camo");
			case "luuna" -> path.startsWith("wolf_miraculous_");
			case "mei_shi" -> path.equals("spirit_miraculous") || path.equals("spirit_miraculous_camo");
			case "croaak" -> path.equals("active_toad_miraculous") || path.equals("toad_camo");
			case "sass" -> path.equals("active_snake_miraculous")
					|| path.equals("snake_bracelet")
					|| path.equals("snake_miraculous_camo");
			case "wexx" -> path.equals("active_spider_miraculous") || path.equals("spider_miraculous_camo");
			default -> false;
		};
	}

	/**
	 * Picks the fill color in three bands: 100 and above, 50 to 99, and below 50. For example, 75
	 * takes the middle color.
	 */
	private static int getBarColor(int percent) {
		if (percent >= 100) {
			return 0xFF65E48A;
		}
		if (percent >= 50) {
			return 0xFFFFD166;
		}
		return 0xFFFF8AAE;
	}
}
