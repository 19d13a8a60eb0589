/*
 * Shows a menu for one kwami type that sends return or transfer requests through KwamiBondNetwork.
 * m_7856_ lays out the buttons and name field around the screen center, and m_88315_ draws the
 * title and displayName above them; each network button passes the kwamiType given at
 * construction.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class KwagatamaScreen extends Screen {
	private final ResourceLocation kwamiType;
	private final String displayName;
	private final boolean quizAvailable;
	/**
	 * Read only when the send-to-player button is pressed, so whatever is typed at that moment is
	 * used.
	 */
	private EditBox playerName;

	public KwagatamaScreen(ResourceLocation kwamiType, String displayName, boolean quizAvailable) {
		super(Component.m_237115_("screen.kwami_plus.kwagatama.title"));
		this.kwamiType = kwamiType;
		this.displayName = displayName;
		this.quizAvailable = quizAvailable;
	}

	public static void open(ResourceLocation kwamiType, String displayName, boolean quizAvailable) {
		Minecraft.m_91087_().m_91152_(new KwagatamaScreen(kwamiType, displayName, quizAvailable));
	}

	@Override
	protected void m_7856_() {
		int centerX = this.f_96543_ / 2;
		// Controls stack downward from here in 24-pixel steps, with the name field at top + 52 and
		// Done at top + 108; the quiz button sits to the right of the second row.
		int top = this.f_96544_ / 2 - 44;

		this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.kwagatama.return_to_box"), button -> {
			KwamiBondNetwork.sendReturnMiraculous(this.kwamiType);
			this.m_7379_();
		}).m_252987_(centerX - 88, top, 176, 20).m_253136_());

		this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.kwagatama.return_to_player"), button -> {
			KwamiBondNetwork.sendReturnMiraculousToPlayer(this.kwamiType);
			this.m_7379_();
		}).m_252987_(centerX - 88, top + 24, 176, 20).m_253136_());

		this.playerName = new EditBox(this.f_96547_, centerX - 88, top + 52, 176, 20,
				Component.m_237115_("screen.kwami_plus.kwagatama.player_name"));
		this.playerName.m_94199_(32);
		this.playerName.m_257771_(Component.m_237115_("screen.kwami_plus.kwagatama.player_name"));
		this.m_142416_(this.playerName);

		this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.kwagatama.send_to_player"), button -> {
			// The name is trimmed before sending; a blank field goes out as an empty string, since
			// nothing here checks it.
			KwamiBondNetwork.sendMiraculousToPlayer(this.kwamiType, this.playerName.m_94155_().trim());
			this.m_7379_();
		}).m_252987_(centerX - 88, top + 76, 176, 20).m_253136_());

		// Unlike the return and send buttons, the quiz button does not call m_7379_ after sending.
		if (this.quizAvailable) {
			this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.kwagatama.kwami_test"),
				button -> KwamiBondNetwork.sendStartKwamiQuiz(this.kwamiType))
				.m_252987_(centerX + 100, top + 24, 116, 20).m_253136_());
		}

		this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.m_7379_())
			.m_252987_(centerX - 50, top + 108, 100, 20).m_253136_());
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);

		int centerX = this.f_96543_ / 2;
		int top = this.f_96544_ / 2 - 78;
		graphics.m_280653_(this.f_96547_, this.f_96539_, centerX, top, 0xFFFFFFFF);
		graphics.m_280653_(this.f_96547_, Component.m_237113_(this.displayName), centerX, top + 14, 0xFFE8E1FF);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
