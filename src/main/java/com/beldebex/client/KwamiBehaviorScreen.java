/*
 * Shows per-kwami behavior toggles, a power button and the bond status line, and reports toggle
 * changes through KwamiBondNetwork. The three flags arrive through the constructor, are flipped
 * locally by their buttons, and after each flip sendUpdate sends all three together, so every
 * message carries the complete current state rather than a single change. m_88315_ draws the name
 * and the percent with its KwamiConversationEngine.bondLabel text above the buttons.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.conversation.KwamiConversationEngine;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class KwamiBehaviorScreen extends Screen {
	/**
	 * Only kwami types whose value from m_135815_ is in this set get an active power button; the
	 * string comparison is exact and case-sensitive.
	 */
	private static final Set<String> HAYWIRE_POWER_KWAMIS = Set.of("plagg", "trixx", "pollen", "wayzz", "duusu");
	private final ResourceLocation kwamiType;
	private final String kwamiName;
	/**
	 * Fixed for the screen's lifetime; 50 is the threshold that unlocks no-clip and follow, both
	 * in their labels and in f_93623_ on their buttons.
	 */
	private final int percent;
	private boolean noClipEnabled;
	private boolean followEnabled;
	private boolean boxEmergenceEnabled;

	public KwamiBehaviorScreen(ResourceLocation kwamiType, String kwamiName, int percent, boolean noClipEnabled,
			boolean followEnabled, boolean boxEmergenceEnabled) {
		super(Component.m_237115_("screen.kwami_plus.behavior.title"));
		this.kwamiType = kwamiType;
		this.kwamiName = kwamiName;
		this.percent = percent;
		this.noClipEnabled = noClipEnabled;
		this.followEnabled = followEnabled;
		this.boxEmergenceEnabled = boxEmergenceEnabled;
	}

	public static void open(ResourceLocation kwamiType, String kwamiName, int percent, boolean noClipEnabled,
			boolean followEnabled, boolean boxEmergenceEnabled) {
		Minecraft.m_91087_().m_91152_(new KwamiBehaviorScreen(kwamiType, kwamiName, percent, noClipEnabled, followEnabled, boxEmergenceEnabled));
	}

	@Override
	protected void m_7856_() {
		int centerX = this.f_96543_ / 2;
		// With showTalk false the talk block is skipped and the first button starts at height / 2
		// - 45; true would start 13 pixels higher to fit the extra row.
		boolean showTalk = false;
		int y = this.f_96544_ / 2 - (showTalk ? 58 : 45);

		if (showTalk) {
			Button talkButton = Button.m_253074_(Component.m_237115_("screen.kwami_plus.behavior.talk"), button -> {
				KwamiConversationScreen.open(this.kwamiType, this.kwamiName, this.percent);
			}).m_252987_(centerX - 88, y, 176, 20).m_253136_();
			talkButton.f_93623_ = KwamiConversationEngine.canTalkTo(this.kwamiType);
			this.m_142416_(talkButton);
			y += 26;
		}

		Button noClipButton = Button.m_253074_(getNoClipLabel(), button -> {
			// The field is flipped before relabeling, so the new label and the sent message both
			// reflect the new state.
			this.noClipEnabled = !this.noClipEnabled;
			button.m_93666_(getNoClipLabel());
			this.sendUpdate();
		}).m_252987_(centerX - 88, y, 176, 20).m_253136_();
		// For example, percent 49 leaves f_93623_ false and the no_clip_locked label showing 50,
		// while percent 50 shows the on/off label.
		noClipButton.f_93623_ = this.percent >= 50;
		this.m_142416_(noClipButton);
		y += 26;

		Button followButton = Button.m_253074_(getFollowLabel(), button -> {
			this.followEnabled = !this.followEnabled;
			button.m_93666_(getFollowLabel());
			this.sendUpdate();
		}).m_252987_(centerX - 88, y, 176, 20).m_253136_();
		followButton.f_93623_ = this.percent >= 50;
		this.m_142416_(followButton);
		y += 26;

		this.m_142416_(Button.m_253074_(getBoxEmergenceLabel(), button -> {
			this.boxEmergenceEnabled = !this.boxEmergenceEnabled;
			button.m_93666_(getBoxEmergenceLabel());
			this.sendUpdate();
		}).m_252987_(centerX - 88, y, 176, 20).m_253136_());
		y += 26;

		Button powerButton = Button.m_253074_(Component.m_237115_("screen.kwami_plus.behavior.use_power"), button -> {
			// wayzz sends an extra protection argument; every other kwami uses the one-argument
			// form, and both branches call m_7379_ afterwards.
			if ("wayzz".equals(this.kwamiType.m_135815_())) {
				KwamiBondNetwork.sendStartKwamiHaywire(this.kwamiType, "protection");
				this.m_7379_();
			} else {
				KwamiBondNetwork.sendStartKwamiHaywire(this.kwamiType);
				this.m_7379_();
			}
		}).m_252987_(centerX - 88, y, 176, 20).m_253136_();
		powerButton.f_93623_ = HAYWIRE_POWER_KWAMIS.contains(this.kwamiType.m_135815_());
		this.m_142416_(powerButton);
		// A wider 32-pixel gap separates Done from the action rows, which are spaced 26 apart.
		y += 32;

		this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.m_7379_())
			.m_252987_(centerX - 50, y, 100, 20).m_253136_());
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);

		int centerX = this.f_96543_ / 2;
		int top = this.f_96544_ / 2 - 86;
		graphics.m_280653_(this.f_96547_, this.f_96539_, centerX, top, 0xFFFFFFFF);
		graphics.m_280653_(this.f_96547_, Component.m_237113_(this.kwamiName), centerX, top + 14, 0xFFE8E1FF);
		graphics.m_280653_(this.f_96547_, Component.m_237110_("screen.kwami_plus.behavior.friend_status",
			this.percent, KwamiConversationEngine.bondLabel(this.percent)), centerX, top + 28, 0xFFCCCCCC);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	private Component getNoClipLabel() {
		if (this.percent < 50) {
			return Component.m_237110_("screen.kwami_plus.behavior.no_clip_locked", 50);
		}
		return Component.m_237110_("screen.kwami_plus.behavior.no_clip",
			Component.m_237115_(this.noClipEnabled ? "options.on" : "options.off"));
	}

	private Component getFollowLabel() {
		if (this.percent < 50) {
			return Component.m_237110_("screen.kwami_plus.behavior.follow_locked", 50);
		}
		return Component.m_237110_("screen.kwami_plus.behavior.follow",
			Component.m_237115_(this.followEnabled ? "options.on" : "options.off"));
	}

	private Component getBoxEmergenceLabel() {
		return Component.m_237110_("screen.kwami_plus.behavior.box_emergence",
			Component.m_237115_(this.boxEmergenceEnabled ? "options.on" : "options.off"));
	}

	private void sendUpdate() {
		KwamiBondNetwork.sendBehaviorUpdate(this.kwamiType, this.noClipEnabled, this.followEnabled, this.boxEmergenceEnabled);
	}
}
