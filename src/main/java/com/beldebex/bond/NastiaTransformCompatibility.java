/*
 * Keeps the player variables held in the NastyasMiracleStonesModModVariables capability in line
 * with what the player actually wears in Curios slots, carries and has nearby. At fixed tick
 * intervals on the server, the tick handler does several steps in order. It first empties worn
 * curio stacks that duplicate an active miraculous in the inventory, then reads the worn kwami
 * types by reflection. Next it rewrites the equipped and hide flags, and finally it picks or
 * clears the main miraculous. The public helpers apply the same flag rules to one kwami on demand.
 * While the player is transformed no capability variable is changed on any path, and
 * syncPlayerVariables is called only after a flag or the main value actually changed.
 */
package com.beldebex.bond;

import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class NastiaTransformCompatibility {
	/**
	 * Spacing of sync passes, used as a divisor of f_19797_.
	 */
	private static final int SYNC_INTERVAL_TICKS = 5;
	/**
	 * Used with the player's m_20191_ box in findVisibleKwamis to form the kwami search area.
	 */
	private static final double KWAMI_STATE_SEARCH_RADIUS = 20.0D;

	/**
	 * Holds only static members and is never instantiated.
	 */
	private NastiaTransformCompatibility() {
	}

	@SubscribeEvent
	public static void keepMainMiraculousSynced(TickEvent.PlayerTickEvent event) {
		// Work runs only at the END phase and only for server-side players; START-phase and client
		// ticks return at once.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}

		// A pass runs only when f_19797_ is a multiple of SYNC_INTERVAL_TICKS; with 5, that means
		// values such as 0, 5 and 10.
		if ((player.f_19797_ % SYNC_INTERVAL_TICKS) != 0) {
			return;
		}

		// Everything below needs the capability; a player without it gets no removal and no sync.
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
			// Duplicates are removed before the worn types are read, so a worn copy emptied in
			// this pass is not counted as worn.
			boolean duplicateCurioRemoved = removeWornMiraculousIfActiveCopyExists(player);
			boolean changed = false;
			Set<ResourceLocation> wornKwamiTypes = findWornKwamiTypes(player);

			// Reached only when a curio slot was emptied by the step above.
			if (duplicateCurioRemoved) {
				player.f_36096_.m_38946_();
			}

			Set<ResourceLocation> actualKwamiTypes = new LinkedHashSet<>(wornKwamiTypes);
			// A null main value is treated as blank, so the checks below never see null.
			String currentMain = variables.main_miraculous == null ? "" : variables.main_miraculous;

			// With nothing worn and a main value outside the twelve names this code knows, the
			// pass changes nothing and syncs nothing.
			if (actualKwamiTypes.isEmpty() && !currentMain.isBlank() && !isSupportedMainMiraculous(currentMain)) {
				return;
			}

			Set<String> equippedMiraculouses;
			Set<ResourceLocation> activeKwamiTypes;

			// When untransformed, the worn curios decide everything: flags of unworn kwamis are
			// cleared, flags of worn ones are set, and candidate main names come only from worn
			// kwamis.
			if (!variables.is_player_transformed) {
				equippedMiraculouses = new LinkedHashSet<>();
				activeKwamiTypes = new LinkedHashSet<>(actualKwamiTypes);
				changed |= clearInactiveEquippedVariables(variables, actualKwamiTypes);

				for (ResourceLocation kwamiType : actualKwamiTypes) {
					changed |= markEquippedVariable(variables, kwamiType);
					String mainMiraculous = mainMiraculousName(kwamiType);

					if (!mainMiraculous.isBlank()) {
						equippedMiraculouses.add(mainMiraculous);
					}
				}
			} else {
				// When transformed, the stored flags are read but never cleared, and the worn
				// kwamis are only added to the candidate sets.
				equippedMiraculouses = findEquippedMainMiraculouses(variables);
				activeKwamiTypes = findEquippedKwamiTypes(variables);
				activeKwamiTypes.addAll(actualKwamiTypes);
				addMainMiraculousesForKwamis(equippedMiraculouses, activeKwamiTypes);
			}

			// This nearby-entity scan only clears hide flags, never sets them, and only for kwami
			// types in activeKwamiTypes.
			if (!variables.is_player_transformed) {
				changed |= markVisibleKwamisOut(variables, findVisibleKwamis(player, activeKwamiTypes));
			}

			// With no candidates, a known main value is blanked when untransformed; a blank or
			// unknown value is left as it is.
			if (equippedMiraculouses.isEmpty()) {
				if (!variables.is_player_transformed && !currentMain.isBlank() && isSupportedMainMiraculous(currentMain)) {
					variables.main_miraculous = "";
					changed = true;
				}

				if (changed) {
					variables.syncPlayerVariables(player);
				}
				return;
			}

			// The current main is still a candidate, so it is kept even when it is not the first
			// in the set.
			if (equippedMiraculouses.contains(currentMain)) {
				if (changed) {
					variables.syncPlayerVariables(player);
				}
				return;
			}

			// A main value this code does not recognise is never overwritten.
			if (!currentMain.isBlank() && !isSupportedMainMiraculous(currentMain)) {
				if (changed) {
					variables.syncPlayerVariables(player);
				}
				return;
			}

			// While transformed, the main value is never switched.
			if (variables.is_player_transformed) {
				if (changed) {
					variables.syncPlayerVariables(player);
				}
				return;
			}

			// Takes the first candidate in insertion order; e.g. with tikki then plagg found in
			// the curios and a blank main, main becomes ladybug.
			variables.main_miraculous = equippedMiraculouses.iterator().next();
			variables.syncPlayerVariables(player);
		});
	}

	/**
	 * If the normalized path of the given kwami is still worn in a curio slot, nothing happens.
	 * Otherwise, while untransformed, every equipped flag of an unworn kwami is cleared, and the
	 * main value is blanked when it names this kwami's miraculous; e.g. for tikki, main is cleared
	 * only if it is ladybug.
	 */
	public static void clearMiraculousIfNotActuallyPresent(ServerPlayer player, ResourceLocation kwamiType) {
		ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
		Set<ResourceLocation> actualKwamiTypes = new LinkedHashSet<>(findWornKwamiTypes(player));

		if (containsKwamiPath(actualKwamiTypes, normalizedKwamiType.m_135815_())) {
			return;
		}

		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {

			if (variables.is_player_transformed) {
				return;
			}

			// Because actualKwamiTypes lacks this kwami, its flags are among those cleared,
			// together with the flags of any other unworn kwami.
			boolean changed = clearInactiveEquippedVariables(variables, actualKwamiTypes);
			String mainMiraculous = mainMiraculousName(normalizedKwamiType);

			if (variables.main_miraculous != null && variables.main_miraculous.equals(mainMiraculous)) {
				variables.main_miraculous = "";
				changed = true;
			}

			if (changed) {
				variables.syncPlayerVariables(player);
			}
		});
	}

	/**
	 * For one kwami, clears only the hide flag of the form chosen by sad, unless the player is
	 * transformed; syncs only if that flag was set.
	 */
	public static void markKwamiVisible(ServerPlayer player, ResourceLocation kwamiType, boolean sad) {
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {

			if (variables.is_player_transformed) {
				return;
			}

			if (markObservedKwamiVisible(variables, KwamiBond.normalizeKwamiType(kwamiType), sad)) {
				variables.syncPlayerVariables(player);
			}
		});
	}

	/**
	 * Works like markKwamiVisible but also sets the other form's hide flag, so the two flags of
	 * that kwami end up opposite.
	 */
	public static void markKwamiFormVisible(ServerPlayer player, ResourceLocation kwamiType, boolean sad) {
		player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {

			if (variables.is_player_transformed) {
				return;
			}

			if (markVisibleKwamiOut(variables, KwamiBond.normalizeKwamiType(kwamiType), sad)) {
				variables.syncPlayerVariables(player);
			}
		});
	}

	/**
	 * Checks each of the fifteen equipped flags against the active set; a kwami with two flags,
	 * such as pollen, has both cleared together. Flags are only turned off here, never on.
	 */
	private static boolean clearInactiveEquippedVariables(NastyasMiracleStonesModModVariables.PlayerVariables variables,
			Set<ResourceLocation> activeKwamiTypes) {
		boolean changed = false;

		changed |= clearEquippedIfInactive(variables.ladybug_miraculous_equiped, activeKwamiTypes, "tikki", value -> variables.ladybug_miraculous_equiped = value);
		changed |= clearEquippedIfInactive(variables.cat_mirac_equiped, activeKwamiTypes, "plagg", value -> variables.cat_mirac_equiped = value);
		changed |= clearEquippedIfInactive(variables.butterfly_miraculous_equiped, activeKwamiTypes, "nooroo", value -> variables.butterfly_miraculous_equiped = value);
		changed |= clearEquippedIfInactive(variables.fox_equiped, activeKwamiTypes, "trixx", value -> variables.fox_equiped = value);
		changed |= clearEquippedIfInactive(variables.bee_equiped, activeKwamiTypes, "pollen", value -> variables.bee_equiped = value);
		changed |= clearEquippedIfInactive(variables.bee_miraculous_active_equiped, activeKwamiTypes, "pollen", value -> variables.bee_miraculous_active_equiped = value);
		changed |= clearEquippedIfInactive(variables.turtle_equiped, activeKwamiTypes, "wayzz", value -> variables.turtle_equiped = value);
		changed |= clearEquippedIfInactive(variables.turtle_miraculous_active_equiped, activeKwamiTypes, "wayzz", value -> variables.turtle_miraculous_active_equiped = value);
		changed |= clearEquippedIfInactive(variables.peacock_equiped, activeKwamiTypes, "duusu", value -> variables.peacock_equiped = value);
		changed |= clearEquippedIfInactive(variables.peacock_active_equiped, activeKwamiTypes, "duusu", value -> variables.peacock_active_equiped = value);
		changed |= clearEquippedIfInactive(variables.meishi_camo_equiped, activeKwamiTypes, "mei_shi", value -> variables.meishi_camo_equiped = value);
		changed |= clearEquippedIfInactive(variables.meishi_act, activeKwamiTypes, "mei_shi", value -> variables.meishi_act = value);
		changed |= clearEquippedIfInactive(variables.toad_mirac_equiped, activeKwamiTypes, "croaak", value -> variables.toad_mirac_equiped = value);
		changed |= clearEquippedIfInactive(variables.snake_camo_equiped, activeKwamiTypes, "sass", value -> variables.snake_camo_equiped = value);
		changed |= clearEquippedIfInactive(variables.snake_damage_equiped, activeKwamiTypes, "sass", value -> variables.snake_damage_equiped = value);

		return changed;
	}

	/**
	 * Returns true only when a set flag was turned off, so callers can OR the results into one
	 * changed value.
	 */
	private static boolean clearEquippedIfInactive(boolean currentValue, Set<ResourceLocation> activeKwamiTypes, String kwamiPath, BooleanSetter setter) {
		if (currentValue && !containsKwamiPath(activeKwamiTypes, kwamiPath)) {
			setter.set(false);
			return true;
		}

		return false;
	}

	/**
	 * Matches the given path against each type after normalization, so two types that normalize to
	 * the same path count as the same kwami.
	 */
	private static boolean containsKwamiPath(Set<ResourceLocation> kwamiTypes, String kwamiPath) {
		for (ResourceLocation kwamiType : kwamiTypes) {
			if (kwamiPath.equals(KwamiBond.normalizeKwamiType(kwamiType).m_135815_())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds candidate main names from the stored flags in a fixed order. Wolf and spider have no
	 * flag here and count only when they are already the main value, so a transformed player keeps
	 * them.
	 */
	private static Set<String> findEquippedMainMiraculouses(NastyasMiracleStonesModModVariables.PlayerVariables variables) {
		Set<String> equippedMiraculouses = new LinkedHashSet<>();

		addIf(equippedMiraculouses, variables.ladybug_miraculous_equiped, "ladybug");
		addIf(equippedMiraculouses, variables.cat_mirac_equiped, "cat");
		addIf(equippedMiraculouses, variables.butterfly_miraculous_equiped, "butterfly");
		addIf(equippedMiraculouses, variables.fox_equiped, "fox");
		addIf(equippedMiraculouses, variables.bee_equiped || variables.bee_miraculous_active_equiped, "bee");
		addIf(equippedMiraculouses, variables.turtle_equiped || variables.turtle_miraculous_active_equiped, "turtle");
		addIf(equippedMiraculouses, variables.peacock_equiped || variables.peacock_active_equiped, "peacock");
		addIf(equippedMiraculouses, variables.meishi_camo_equiped || variables.meishi_act, "lion");
		addIf(equippedMiraculouses, "wolf".equals(variables.main_miraculous), "wolf");
		addIf(equippedMiraculouses, variables.toad_mirac_equiped, "toad");
		addIf(equippedMiraculouses, variables.snake_camo_equiped || variables.snake_damage_equiped, "snake");
		addIf(equippedMiraculouses, "spider".equals(variables.main_miraculous), "spider");

		return equippedMiraculouses;
	}

	/**
	 * Uses the same conditions as findEquippedMainMiraculouses but yields kwami types in the
	 * nastyas_miracle_stones_mod namespace, so the two sets stay in step.
	 */
	private static Set<ResourceLocation> findEquippedKwamiTypes(NastyasMiracleStonesModModVariables.PlayerVariables variables) {
		Set<ResourceLocation> kwamiTypes = new LinkedHashSet<>();

		addKwamiIf(kwamiTypes, variables.ladybug_miraculous_equiped, "tikki");
		addKwamiIf(kwamiTypes, variables.cat_mirac_equiped, "plagg");
		addKwamiIf(kwamiTypes, variables.butterfly_miraculous_equiped, "nooroo");
		addKwamiIf(kwamiTypes, variables.fox_equiped, "trixx");
		addKwamiIf(kwamiTypes, variables.bee_equiped || variables.bee_miraculous_active_equiped, "pollen");
		addKwamiIf(kwamiTypes, variables.turtle_equiped || variables.turtle_miraculous_active_equiped, "wayzz");
		addKwamiIf(kwamiTypes, variables.peacock_equiped || variables.peacock_active_equiped, "duusu");
		addKwamiIf(kwamiTypes, variables.meishi_camo_equiped || variables.meishi_act, "mei_shi");
		addKwamiIf(kwamiTypes, "wolf".equals(variables.main_miraculous), "luuna");
		addKwamiIf(kwamiTypes, variables.toad_mirac_equiped, "croaak");
		addKwamiIf(kwamiTypes, variables.snake_camo_equiped || variables.snake_damage_equiped, "sass");
		addKwamiIf(kwamiTypes, "spider".equals(variables.main_miraculous), "wexx");

		return kwamiTypes;
	}

	private static void addIf(Set<String> equippedMiraculouses, boolean equipped, String mainMiraculous) {
		if (equipped) {
			equippedMiraculouses.add(mainMiraculous);
		}
	}

	/**
	 * Kwami types with no main name are skipped, and names already present are absorbed by the
	 * set.
	 */
	private static void addMainMiraculousesForKwamis(Set<String> equippedMiraculouses, Set<ResourceLocation> kwamiTypes) {
		for (ResourceLocation kwamiType : kwamiTypes) {
			String mainMiraculous = mainMiraculousName(kwamiType);

			if (!mainMiraculous.isBlank()) {
				equippedMiraculouses.add(mainMiraculous);
			}
		}
	}

	/**
	 * Accepts exactly the twelve names mainMiraculousName can return; any other non-blank main is
	 * treated as unknown and left alone by the sync.
	 */
	private static boolean isSupportedMainMiraculous(String mainMiraculous) {
		return switch (mainMiraculous) {
			case "ladybug", "cat", "butterfly", "fox", "bee", "turtle", "peacock", "lion", "wolf",
					"toad", "snake", "spider" -> true;
			default -> false;
		};
	}

	private static void addKwamiIf(Set<ResourceLocation> kwamiTypes, boolean equipped, String kwamiPath) {
		if (equipped) {
			kwamiTypes.add(new ResourceLocation("nastyas_miracle_stones_mod", kwamiPath));
		}
	}

	/**
	 * Returns whether any curio slot was emptied. The inventory scan runs first, so Curios is not
	 * touched when no active copy exists. A failure partway through is swallowed, and slots
	 * already emptied are still reported.
	 */
	private static boolean removeWornMiraculousIfActiveCopyExists(ServerPlayer player) {
		Set<ActiveMiraculousCopy> activeMiraculouses = findActiveMiraculousCopies(player);

		if (activeMiraculouses.isEmpty()) {
			return false;
		}

		boolean changed = false;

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

			if (!(curiosObject instanceof Map<?, ?> curios)) {
				return false;
			}

			for (Object stacksHandler : curios.values()) {
				changed |= removeDuplicateWornMiraculousesFromHandler(stacksHandler, activeMiraculouses);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}

		return changed;
	}

	/**
	 * Scans every inventory slot and records each active miraculous as a normalized kwami type
	 * plus its optional identity; equal pairs collapse in the set.
	 */
	private static Set<ActiveMiraculousCopy> findActiveMiraculousCopies(ServerPlayer player) {
		Set<ActiveMiraculousCopy> activeMiraculouses = new LinkedHashSet<>();

		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			ResourceLocation kwamiType = MiracleBoxKwamiEvents.getKwamiTypeForActiveMiraculous(stack);

			if (kwamiType != null) {
				activeMiraculouses.add(new ActiveMiraculousCopy(
						KwamiBond.normalizeKwamiType(kwamiType),
						MiracleBoxKwamiEvents.getMiraculousIdentity(stack)
				));
			}
		}

		return activeMiraculouses;
	}

	/**
	 * Looks up the slot accessors on the handler's runtime objects and empties each slot that
	 * isDuplicateWornMiraculous accepts; reflective failures propagate to the caller's catch.
	 */
	private static boolean removeDuplicateWornMiraculousesFromHandler(Object stacksHandler,
			Set<ActiveMiraculousCopy> activeMiraculouses) throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		Method setStackInSlot = accessibleMethod(stacks, "setStackInSlot", int.class, ItemStack.class);
		boolean changed = false;
		int slots = (int) getSlots.invoke(stacks);

		for (int slot = 0; slot < slots; slot++) {
			ItemStack stack = (ItemStack) getStackInSlot.invoke(stacks, slot);

			if (isDuplicateWornMiraculous(stack, activeMiraculouses)) {
				setStackInSlot.invoke(stacks, slot, ItemStack.f_41583_);
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Only the first active copy of the same normalized type, in set order, is compared. If both
	 * identities are present, they must be equal. If both are missing, it is a duplicate only when
	 * the worn stack has no ownership record for that type. A mix of present and missing is not a
	 * duplicate.
	 */
	private static boolean isDuplicateWornMiraculous(ItemStack stack, Set<ActiveMiraculousCopy> activeMiraculouses) {
		// Active stacks in curio slots are never treated as duplicates here.
		if (stack.m_41619_() || MiracleBoxKwamiEvents.getKwamiTypeForActiveMiraculous(stack) != null) {
			return false;
		}

		ResourceLocation wornKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(stack);

		if (wornKwamiType == null) {
			return false;
		}

		ResourceLocation normalizedWornType = KwamiBond.normalizeKwamiType(wornKwamiType);
		java.util.Optional<UUID> wornIdentity = MiracleBoxKwamiEvents.getMiraculousIdentity(stack);

		for (ActiveMiraculousCopy activeMiraculous : activeMiraculouses) {
			if (!activeMiraculous.kwamiType().equals(normalizedWornType)) {
				continue;
			}

			if (activeMiraculous.identity().isPresent() && wornIdentity.isPresent()) {
				return activeMiraculous.identity().get().equals(wornIdentity.get());
			}

			if (activeMiraculous.identity().isEmpty() && wornIdentity.isEmpty()
					&& KwamiBondOwnership.read(stack.m_41783_(), normalizedWornType).isEmpty()) {
				return true;
			}

			return false;
		}

		return false;
	}

	// Curios is an optional dependency, so it is accessed reflectively.
	private static Set<ResourceLocation> findWornKwamiTypes(ServerPlayer player) {
		// Stays empty when Curios is absent, has no inventory for the player, or fails at a
		// reflective step; a failure in a later handler keeps the types already added.
		Set<ResourceLocation> kwamiTypes = new LinkedHashSet<>();

		try {
			Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
			Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
			Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
			Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);

			if (resolved.isEmpty()) {
				return kwamiTypes;
			}

			Method getCurios = accessibleMethod(resolved.get(), "getCurios");
			Object curiosObject = getCurios.invoke(resolved.get());

			if (!(curiosObject instanceof Map<?, ?> curios)) {
				return kwamiTypes;
			}

			for (Object stacksHandler : curios.values()) {
				addWornKwamiTypesFromHandler(kwamiTypes, stacksHandler);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}

		return kwamiTypes;
	}

	private static Set<ResourceLocation> findHeldKwamiTypes(ServerPlayer player) {
		Set<ResourceLocation> kwamiTypes = new LinkedHashSet<>();
		ResourceLocation mainHandKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(player.m_21205_());

		if (mainHandKwamiType != null) {
			kwamiTypes.add(KwamiBond.normalizeKwamiType(mainHandKwamiType));
		}

		ResourceLocation offHandKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(player.m_21206_());

		if (offHandKwamiType != null) {
			kwamiTypes.add(KwamiBond.normalizeKwamiType(offHandKwamiType));
		}

		return kwamiTypes;
	}

	/**
	 * Returns nearby kwamis split by form and limited to relevantKwamiTypes; an empty filter skips
	 * the world query entirely.
	 */
	private static VisibleKwamiState findVisibleKwamis(ServerPlayer player, Set<ResourceLocation> relevantKwamiTypes) {
		Set<ResourceLocation> normalKwamis = new LinkedHashSet<>();
		Set<ResourceLocation> sadKwamis = new LinkedHashSet<>();

		if (relevantKwamiTypes.isEmpty()) {
			return new VisibleKwamiState(normalKwamis, sadKwamis);
		}

		// Only entities passing m_6084_ and the supported-kwami tag check are returned from this
		// area.
		AABB searchArea = player.m_20191_().m_82400_(KWAMI_STATE_SEARCH_RADIUS);

		for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class, searchArea,
				candidate -> candidate.m_6084_() && BeldeBexTags.isSupportedKwami(candidate.m_6095_()))) {
			ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());

			// Entity types without a registry key are skipped.
			if (entityType == null) {
				continue;
			}

			ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(entityType);

			if (!relevantKwamiTypes.contains(kwamiType)) {
				continue;
			}

			// The form is read from the raw entity path before normalization, so one kwami type
			// can land in both sets when both forms are nearby.
			if (isSadKwamiEntity(entityType)) {
				sadKwamis.add(kwamiType);
			} else {
				normalKwamis.add(kwamiType);
			}
		}

		return new VisibleKwamiState(normalKwamis, sadKwamis);
	}

	/**
	 * Clears the normal hide flag for each normal kwami and the sad hide flag for each sad one;
	 * never sets a flag.
	 */
	private static boolean markVisibleKwamisOut(NastyasMiracleStonesModModVariables.PlayerVariables variables,
			VisibleKwamiState visibleKwamis) {
		boolean changed = false;

		for (ResourceLocation kwamiType : visibleKwamis.normalKwamis()) {
			changed |= markObservedKwamiVisible(variables, kwamiType, false);
		}

		for (ResourceLocation kwamiType : visibleKwamis.sadKwamis()) {
			changed |= markObservedKwamiVisible(variables, kwamiType, true);
		}

		return changed;
	}

	/**
	 * Adds the normalized type of each curio stack that maps to a miraculous; other stacks give
	 * null and are skipped.
	 */
	private static void addWornKwamiTypesFromHandler(Set<ResourceLocation> kwamiTypes, Object stacksHandler) throws ReflectiveOperationException {
		Method getStacks = accessibleMethod(stacksHandler, "getStacks");
		Object stacks = getStacks.invoke(stacksHandler);
		Method getSlots = accessibleMethod(stacks, "getSlots");
		Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
		int slots = (int) getSlots.invoke(stacks);

		for (int slot = 0; slot < slots; slot++) {
			ResourceLocation kwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous((ItemStack) getStackInSlot.invoke(stacks, slot));

			if (kwamiType != null) {
				kwamiTypes.add(KwamiBond.normalizeKwamiType(kwamiType));
			}
		}
	}

	/**
	 * Accepts either a LazyOptional or an Optional from getCuriosInventory; any other result is
	 * treated as no inventory.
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

	/**
	 * Finds only public methods, inherited ones included, on the runtime class. setAccessible lets
	 * the call go through when that class itself is not public. A missing method throws
	 * NoSuchMethodException, which the callers catch.
	 */
	private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		Method method = target.getClass().getMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	/**
	 * Sets only the first equipped flag of each kwami, e.g. bee_equiped for pollen and not the
	 * active variant. Luuna, wexx and unknown paths have no flag and return false.
	 */
	private static boolean markEquippedVariable(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> setIfNeeded(variables.ladybug_miraculous_equiped, value -> variables.ladybug_miraculous_equiped = value);
			case "plagg" -> setIfNeeded(variables.cat_mirac_equiped, value -> variables.cat_mirac_equiped = value);
			case "nooroo" -> setIfNeeded(variables.butterfly_miraculous_equiped, value -> variables.butterfly_miraculous_equiped = value);
			case "trixx" -> setIfNeeded(variables.fox_equiped, value -> variables.fox_equiped = value);
			case "pollen" -> setIfNeeded(variables.bee_equiped, value -> variables.bee_equiped = value);
			case "wayzz" -> setIfNeeded(variables.turtle_equiped, value -> variables.turtle_equiped = value);
			case "duusu" -> setIfNeeded(variables.peacock_equiped, value -> variables.peacock_equiped = value);
			case "mei_shi" -> setIfNeeded(variables.meishi_camo_equiped, value -> variables.meishi_camo_equiped = value);
			case "croaak" -> setIfNeeded(variables.toad_mirac_equiped, value -> variables.toad_mirac_equiped = value);
			case "sass" -> setIfNeeded(variables.snake_camo_equiped, value -> variables.snake_camo_equiped = value);
			default -> false;
		};
	}

	/**
	 * Only seven kwamis have hide flags, and every other path returns false without a change; sad
	 * picks which of the two flags is cleared.
	 */
	private static boolean markHideVariableFalse(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType, boolean sad) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> sad ? clearIfNeeded(variables.Tikki_Sad_Hide, value -> variables.Tikki_Sad_Hide = value)
					: clearIfNeeded(variables.Tikki_Hide, value -> variables.Tikki_Hide = value);
			case "plagg" -> sad ? clearIfNeeded(variables.Plagg_sad_hide, value -> variables.Plagg_sad_hide = value)
					: clearIfNeeded(variables.Plagg_hide, value -> variables.Plagg_hide = value);
			case "nooroo" -> sad ? clearIfNeeded(variables.Nooroo_Sad_Hide, value -> variables.Nooroo_Sad_Hide = value)
					: clearIfNeeded(variables.Nooroo_Hide, value -> variables.Nooroo_Hide = value);
			case "trixx" -> sad ? clearIfNeeded(variables.sad_trixx_hide, value -> variables.sad_trixx_hide = value)
					: clearIfNeeded(variables.Trixx_hide, value -> variables.Trixx_hide = value);
			case "pollen" -> sad ? clearIfNeeded(variables.pollen_sad_hide, value -> variables.pollen_sad_hide = value)
					: clearIfNeeded(variables.pollen_hide, value -> variables.pollen_hide = value);
			case "wayzz" -> sad ? clearIfNeeded(variables.wayss_sad_hide, value -> variables.wayss_sad_hide = value)
					: clearIfNeeded(variables.wayzz_hide, value -> variables.wayzz_hide = value);
			case "duusu" -> sad ? clearIfNeeded(variables.duusu_sad_hide, value -> variables.duusu_sad_hide = value)
					: clearIfNeeded(variables.dusuu_hode, value -> variables.dusuu_hode = value);
			default -> false;
		};
	}

	/**
	 * Mirrors markHideVariableFalse but sets the chosen flag instead.
	 */
	private static boolean markHideVariableTrue(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType, boolean sad) {
		return switch (kwamiType.m_135815_()) {
			case "tikki" -> sad ? setIfNeeded(variables.Tikki_Sad_Hide, value -> variables.Tikki_Sad_Hide = value)
					: setIfNeeded(variables.Tikki_Hide, value -> variables.Tikki_Hide = value);
			case "plagg" -> sad ? setIfNeeded(variables.Plagg_sad_hide, value -> variables.Plagg_sad_hide = value)
					: setIfNeeded(variables.Plagg_hide, value -> variables.Plagg_hide = value);
			case "nooroo" -> sad ? setIfNeeded(variables.Nooroo_Sad_Hide, value -> variables.Nooroo_Sad_Hide = value)
					: setIfNeeded(variables.Nooroo_Hide, value -> variables.Nooroo_Hide = value);
			case "trixx" -> sad ? setIfNeeded(variables.sad_trixx_hide, value -> variables.sad_trixx_hide = value)
					: setIfNeeded(variables.Trixx_hide, value -> variables.Trixx_hide = value);
			case "pollen" -> sad ? setIfNeeded(variables.pollen_sad_hide, value -> variables.pollen_sad_hide = value)
					: setIfNeeded(variables.pollen_hide, value -> variables.pollen_hide = value);
			case "wayzz" -> sad ? setIfNeeded(variables.wayss_sad_hide, value -> variables.wayss_sad_hide = value)
					: setIfNeeded(variables.wayzz_hide, value -> variables.wayzz_hide = value);
			case "duusu" -> sad ? setIfNeeded(variables.duusu_sad_hide, value -> variables.duusu_sad_hide = value)
					: setIfNeeded(variables.dusuu_hode, value -> variables.dusuu_hode = value);
			default -> false;
		};
	}

	private static boolean markObservedKwamiVisible(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType, boolean sad) {
		return markHideVariableFalse(variables, kwamiType, sad);
	}

	/**
	 * Example: tikki with sad true clears Tikki_Sad_Hide and sets Tikki_Hide, while sad false
	 * clears Tikki_Hide and sets Tikki_Sad_Hide. The result is true if either flag moved.
	 */
	private static boolean markVisibleKwamiOut(NastyasMiracleStonesModModVariables.PlayerVariables variables, ResourceLocation kwamiType, boolean sad) {
		boolean changed = markHideVariableFalse(variables, kwamiType, sad);
		changed |= markHideVariableTrue(variables, kwamiType, !sad);
		return changed;
	}

	/**
	 * Returns true only if the flag went from false to true, and that result drives the sync
	 * calls.
	 */
	private static boolean setIfNeeded(boolean currentValue, BooleanSetter setter) {
		if (currentValue) {
			return false;
		}

		setter.set(true);
		return true;
	}

	/**
	 * Counterpart of setIfNeeded for a true-to-false change.
	 */
	private static boolean clearIfNeeded(boolean currentValue, BooleanSetter setter) {
		if (!currentValue) {
			return false;
		}

		setter.set(false);
		return true;
	}

	/**
	 * Matches the twelve sad entity paths, which use either a _sad suffix or a sad_ prefix, so
	 * both spellings are listed.
	 */
	private static boolean isSadKwamiEntity(ResourceLocation entityType) {
		return switch (entityType.m_135815_()) {
			case "tikki_sad", "plagg_sad", "nooroo_sad", "duusu_sad", "sad_pollen", "sad_trixx",
					"wayzz_sad", "luuna_sad", "sad_mei_shi", "croaak_sad", "sass_sad", "wexx_sad" -> true;
			default -> false;
		};
	}

	/**
	 * Maps a kwami path to the name stored in main_miraculous; unknown paths give blank, which the
	 * candidate loops skip.
	 */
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
	 * Lets the shared helpers write back a PlayerVariables field through a lambda, since they
	 * receive the current value by value.
	 */
	@FunctionalInterface
	private interface BooleanSetter {
		void set(boolean value);
	}

	/**
	 * Record equality covers both type and identity, so repeated pairs collapse in the active-copy
	 * set.
	 */
	private record ActiveMiraculousCopy(ResourceLocation kwamiType, java.util.Optional<UUID> identity) {
	}

	/**
	 * Holds nearby kwami types split into normal and sad form.
	 */
	private record VisibleKwamiState(Set<ResourceLocation> normalKwamis, Set<ResourceLocation> sadKwamis) {
	}
}
