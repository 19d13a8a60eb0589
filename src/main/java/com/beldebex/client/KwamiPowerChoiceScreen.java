/*
 * Shows a choice screen for one kwami type, with a button that starts the Kwami+ haywire power, an
 * optional button for the type's normal power, and a back button that returns to the parent
 * screen. Only types whose path is in NORMAL_POWER_KWAMIS get the normal-power button, and the
 * back button moves up when it is absent. Choosing the normal power restores the parent screen
 * first and then hands the supplied action to m_6937_. A haywire start tagged native is sent only
 * if that action returns true.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class KwamiPowerChoiceScreen extends Screen {
	/**
	 * Holds path names, not full ids. hasNormalPower compares only the path of kwamiType, so any
	 * namespace with the path trixx qualifies.
	 */
	private static final Set<String> NORMAL_POWER_KWAMIS = Set.of("trixx");

	private final Screen parent;
	private final ResourceLocation kwamiType;
	private final BooleanSupplier normalPowerAction;

	private KwamiPowerChoiceScreen(Screen parent, ResourceLocation kwamiType, BooleanSupplier normalPowerAction) {
		super(Component.m_237115_("screen.kwami_plus.power_choice.title"));
		this.parent = parent;
		this.kwamiType = kwamiType;
		this.normalPowerAction = normalPowerAction;
	}

	public static void open(Screen parent, ResourceLocation kwamiType, BooleanSupplier normalPowerAction) {
		Minecraft.m_91087_().m_91152_(new KwamiPowerChoiceScreen(parent, kwamiType, normalPowerAction));
	}

	@Override
	protected void m_7856_() {
		int centerX = this.f_96543_ / 2;
		// Buttons stack down from 28 above the centre. For example, a height of 240 gives top 92
		// and the normal button at 118. The back button then sits at 150, or at 124 when there is
		// no normal button.
		int top = this.f_96544_ / 2 - 28;
		this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.power_choice.kwami_plus"), button -> this.useBeldeBexPower())
				.m_252987_(centerX - 88, top, 176, 20)
				.m_253136_());

		if (this.hasNormalPower()) {
			this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.power_choice.normal"), button -> this.useNormalPower())
					.m_252987_(centerX - 88, top + 26, 176, 20)
					.m_253136_());
		}

		this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> this.m_7379_())
				.m_252987_(centerX - 50, top + (this.hasNormalPower() ? 58 : 32), 100, 20)
				.m_253136_());
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 50, 0xFFFFFFFF);
	}

	@Override
	public void m_7379_() {
		Minecraft.m_91087_().m_91152_(this.parent);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	private void useBeldeBexPower() {
		// The wayzz path sends an extra protection argument, and every other type uses the
		// single-argument send. Both branches then pass null to m_91152_.
		if ("wayzz".equals(this.kwamiType.m_135815_())) {
			KwamiBondNetwork.sendStartKwamiHaywire(this.kwamiType, "protection");
			Minecraft.m_91087_().m_91152_(null);
			return;
		}
		KwamiBondNetwork.sendStartKwamiHaywire(this.kwamiType);
		Minecraft.m_91087_().m_91152_(null);
	}

	private void useNormalPower() {
		// Repeats the layout check, so a call for a type that has no normal-power button does
		// nothing.
		if (!this.hasNormalPower()) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		// The parent screen is set before the action runs. The action is passed to m_6937_ instead
		// of being called inside the button callback.
		minecraft.m_91152_(this.parent);
		minecraft.m_6937_(() -> {
			if (this.normalPowerAction.getAsBoolean()) {
				KwamiBondNetwork.sendStartKwamiHaywire(this.kwamiType, "native");
			}
		});
	}

	private boolean hasNormalPower() {
		return NORMAL_POWER_KWAMIS.contains(this.kwamiType.m_135815_());
	}
}
