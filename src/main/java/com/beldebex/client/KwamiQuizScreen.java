/*
 * Shows one question of a kwami quiz: a title, the kwami name, a progress line built from the
 * question number and total, the wrapped prompt, and one button per option. The first click on any
 * option disables every option button and sends that option's index and the kwami type through
 * KwamiBondNetwork. Any later click does nothing. open builds and shows a screen from the given
 * question data. closeIfOpen clears the current screen only when that screen is a quiz screen.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class KwamiQuizScreen extends Screen {
	private static final int PANEL_WIDTH = 340;

	private final ResourceLocation kwamiType;
	private final String kwamiName;
	private final int questionNumber;
	private final int totalQuestions;
	private final String prompt;
	private final List<String> options;
	private final List<Button> optionButtons = new ArrayList<>();
	private boolean answered;

	public KwamiQuizScreen(
			ResourceLocation kwamiType,
			String kwamiName,
			int questionNumber,
			int totalQuestions,
			String prompt,
			List<String> options
	) {
		super(Component.m_237115_("screen.kwami_plus.quiz.title"));
		this.kwamiType = kwamiType;
		this.kwamiName = kwamiName;
		this.questionNumber = questionNumber;
		this.totalQuestions = totalQuestions;
		this.prompt = prompt;
		// The options are copied so that later changes to the caller's list cannot shift the
		// button indexes. List.copyOf also rejects null elements.
		this.options = List.copyOf(options);
	}

	public static void open(
			ResourceLocation kwamiType,
			String kwamiName,
			int questionNumber,
			int totalQuestions,
			String prompt,
			List<String> options
	) {
		Minecraft.m_91087_().m_91152_(new KwamiQuizScreen(
				kwamiType,
				kwamiName,
				questionNumber,
				totalQuestions,
				prompt,
				options
		));
	}

	public static void closeIfOpen() {
		Minecraft minecraft = Minecraft.m_91087_();
		// The type check keeps this from closing some other screen that has already replaced the
		// quiz.
		if (minecraft.f_91080_ instanceof KwamiQuizScreen) {
			minecraft.m_91152_(null);
		}
	}

	@Override
	protected void m_7856_() {
		// The list is cleared so that a repeated m_7856_ call cannot leave stale buttons in it for
		// answer to disable.
		this.optionButtons.clear();
		int left = (this.f_96543_ - PANEL_WIDTH) / 2;
		// Option rows start 12 below the centre (62 above the centre, plus 74) and step down by
		// 24. With a height of 240 and three options, the buttons sit at y 132, 156 and 180.
		int top = this.f_96544_ / 2 - 62;
		int buttonY = top + 74;
		for (int i = 0; i < this.options.size(); i++) {
			// Copied into an effectively final local so that each lambda captures its own index
			// rather than the loop variable.
			int answerIndex = i;
			Button button = Button.m_253074_(Component.m_237113_(this.options.get(i)), clicked -> this.answer(answerIndex))
					.m_252987_(left + 12, buttonY + i * 24, PANEL_WIDTH - 24, 20)
					.m_253136_();
			this.optionButtons.add(button);
			this.m_142416_(button);
		}
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);

		int centerX = this.f_96543_ / 2;
		int left = (this.f_96543_ - PANEL_WIDTH) / 2;
		// Text is laid out from 104 above the centre. For a height of 240, the title is at 16, the
		// name at 30, the progress line at 44, and prompt lines start at 64 in 10-pixel steps,
		// wrapped to 312 pixels.
		int top = this.f_96544_ / 2 - 104;
		graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.kwami_plus.quiz.title"), centerX, top, 0xFFFFFFFF);
		graphics.m_280653_(this.f_96547_, Component.m_237113_(this.kwamiName), centerX, top + 14, 0xFFE8E1FF);
		graphics.m_280653_(
				this.f_96547_,
				Component.m_237110_("screen.kwami_plus.quiz.progress", this.questionNumber, this.totalQuestions),
				centerX,
				top + 28,
				0xFFCCCCCC
		);

		int questionY = top + 48;
		List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(this.prompt), PANEL_WIDTH - 28);
		for (FormattedCharSequence line : lines) {
			graphics.m_280649_(this.f_96547_, line, left + 14, questionY, 0xFFFFFFFF, false);
			questionY += 10;
		}
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	private void answer(int answerIndex) {
		// answered is never reset, so each screen instance sends at most one answer even if a
		// button fires twice.
		if (this.answered) {
			return;
		}
		this.answered = true;
		for (Button button : this.optionButtons) {
			button.f_93623_ = false;
		}
		KwamiBondNetwork.sendKwamiQuizAnswer(this.kwamiType, answerIndex);
	}
}
