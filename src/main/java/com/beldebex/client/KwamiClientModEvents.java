/*
 * Registers client-side rendering during mod setup. It binds renderers for the kwami force field
 * entity and the statue block entity. It also attaches screen factories to the two ancient kwami
 * menu types. Finally, it gives the carried kwami item a kwami_type model property, whose value is
 * derived from the stack's kwami, so item models can choose a variant per kwami.
 */
package com.beldebex.client;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.kwami.CarriedKwamiItem;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "kwami_plus", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KwamiClientModEvents {
	private KwamiClientModEvents() {
	}

	@SubscribeEvent
	public static void registerEntityRenderers(final EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(BeldeBex.KWAMI_FORCE_FIELD.get(), KwamiForceFieldRenderer::new);
		event.registerBlockEntityRenderer(BeldeBex.KWAMI_STATUE_BLOCK_ENTITY.get(), KwamiStatueRenderer::new);
	}

	@SubscribeEvent
	public static void registerScreens(final FMLClientSetupEvent event) {
		// enqueueWork defers these registrations to the main thread, since client setup events may
		// run in parallel with other mods.
		event.enqueueWork(() -> {
			MenuScreens.m_96206_(BeldeBex.ANCIENT_KWAMI_INVENTORY_MENU.get(),
					(menu, inventory, title) -> new AncientKwamiInventoryScreen(
							menu, inventory, title));
			MenuScreens.m_96206_(BeldeBex.ANCIENT_KWAMI_CONTAINER_MENU.get(),
					(menu, inventory, title) -> new AncientKwamiContainerScreen(
							menu, inventory, title));
			ItemProperties.register(BeldeBex.CARRIED_KWAMI.get(),
					new ResourceLocation("kwami_plus", "kwami_type"),
					(stack, level, entity, seed) -> carriedKwamiModelIndex(stack));
		});
	}

	/**
	 * Returns 0 for a stack with no kwami or an unknown one. Known kwamis get distinct values in
	 * steps of 0.1, so model overrides keyed on thresholds can tell them apart. For example, trixx
	 * yields 0.5 and wexx 1.2.
	 */
	private static float carriedKwamiModelIndex(ItemStack stack) {
		ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
		if (kwamiType == null) {
			return 0.0F;
		}
		return switch (KwamiBond.normalizeKwamiType(kwamiType).m_135815_()) {
			case "tikki" -> 0.1F;
			case "plagg" -> 0.2F;
			case "nooroo" -> 0.3F;
			case "duusu" -> 0.4F;
			case "trixx" -> 0.5F;
			case "pollen" -> 0.6F;
			case "wayzz" -> 0.7F;
			case "luuna" -> 0.8F;
			case "mei_shi" -> 0.9F;
			case "croaak" -> 1.0F;
			case "sass" -> 1.1F;
			case "wexx" -> 1.2F;
			default -> 0.0F;
		};
	}
}
