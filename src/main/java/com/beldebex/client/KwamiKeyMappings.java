/*
 * Declares two client key bindings under one category, registers them on the mod event bus, and
 * reacts to input on the Forge event bus. Key events that match the other mod's TRANSFORMATION
 * binding send a hungry-transform check. At the END phase of each client tick, presses of the two
 * own bindings become freeze-toggle and recover-missing network messages. The tick handler polls
 * the same static KeyMapping instances that registerKeyMappings hands to the registration event.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModKeyMappings;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

public final class KwamiKeyMappings {
	private static final String CATEGORY = "key.categories.kwami_plus";
	/**
	 * Default key is K, and it is grouped under CATEGORY together with the recover binding, which
	 * defaults to J.
	 */
	private static final KeyMapping FREEZE_KWAMI =
			new KeyMapping("key.kwami_plus.freeze_kwami", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, CATEGORY);
	private static final KeyMapping RECOVER_MISSING_KWAMI =
			new KeyMapping("key.kwami_plus.recover_missing_kwami", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, CATEGORY);

	private KwamiKeyMappings() {
	}

	@Mod.EventBusSubscriber(modid = "kwami_plus", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class ModEvents {
		private ModEvents() {
		}

		@SubscribeEvent
		public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
			event.register(FREEZE_KWAMI);
			event.register(RECOVER_MISSING_KWAMI);
		}
	}

	@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
	public static final class ForgeEvents {
		private ForgeEvents() {
		}

		@SubscribeEvent
		public static void onKeyInput(InputEvent.Key event) {
			Minecraft minecraft = Minecraft.m_91087_();
			// Only press actions count, so repeats and releases are ignored. Input is also skipped
			// while f_91074_ is null or while f_91080_ holds a screen.
			if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || event.getAction() != GLFW.GLFW_PRESS) {
				return;
			}

			// The binding is matched against the event's own key and scan code, so each press of
			// the transformation key sends exactly one check.
			if (NastyasMiracleStonesModModKeyMappings.TRANSFORMATION.m_90832_(event.getKey(), event.getScanCode())) {
				KwamiBondNetwork.sendCheckHungryTransform();
			}
		}

		@SubscribeEvent
		public static void onClientTick(TickEvent.ClientTickEvent event) {
			if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null) {
				return;
			}

			// A while loop rather than an if: each true result from m_90859_ sends its own
			// message, so several presses within one tick are not merged into one.
			while (FREEZE_KWAMI.m_90859_()) {
				KwamiBondNetwork.sendToggleKwamiFreeze();
			}
			while (RECOVER_MISSING_KWAMI.m_90859_()) {
				KwamiBondNetwork.sendRecoverMissingKwami();
			}
		}
	}
}
