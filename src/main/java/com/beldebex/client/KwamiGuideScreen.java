/*
 * Shows a paged guide, one page of KwamiGuideContent.PAGES at a time, inside a fixed 280 by 190
 * panel centred on the screen, with previous, done and next buttons below it. The page index lives
 * in the field page. The arrow buttons clamp it, and updateButtons reflects it in each arrow's
 * f_93623_. The drawing code wraps the current page's text on every frame and stops before the
 * page counter.
 */
package com.beldebex.client;

import com.beldebex.guide.KwamiGuideContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class KwamiGuideScreen extends Screen {
    private static final int PANEL_WIDTH = 280;
    private static final int PANEL_HEIGHT = 190;
    private static final int TEXT_PADDING = 18;

    private int page;
    private Button previousButton;
    private Button nextButton;

    public KwamiGuideScreen() {
        super(Component.m_237113_("Kwami+ Guide"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new KwamiGuideScreen());
    }

    @Override
    protected void m_7856_() {
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int top = (this.f_96544_ - PANEL_HEIGHT) / 2;
        // The button row sits 8 pixels below the panel's lower edge.
        int buttonY = top + PANEL_HEIGHT + 8;

        this.previousButton = this.m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> {
            this.page = Math.max(0, this.page - 1);
            this.updateButtons();
        }).m_252987_(left + 28, buttonY, 38, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 42, buttonY, 84, 20)
                .m_253136_());

        // The next button's right edge is left + 252, 28 pixels in from the panel's right side,
        // mirroring the previous button at left + 28.
        this.nextButton = this.m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> {
            this.page = Math.min(KwamiGuideContent.PAGES.length - 1, this.page + 1);
            this.updateButtons();
        }).m_252987_(left + PANEL_WIDTH - 66, buttonY, 38, 20).m_253136_());

        // Runs once the buttons exist. page keeps its value when the layout is rebuilt, so this
        // gives the new buttons the right states for the current page.
        this.updateButtons();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int top = (this.f_96544_ - PANEL_HEIGHT) / 2;
        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFFF6E8C8);
        // The second fill is inset by 3 pixels, leaving a 3 pixel frame of the outer colour.
        graphics.m_280509_(left + 3, top + 3, left + PANEL_WIDTH - 3, top + PANEL_HEIGHT - 3, 0xFFFFF6DE);
        graphics.m_280637_(left, top, PANEL_WIDTH, PANEL_HEIGHT, 0xFF5D3B1D);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 8, 0xFF3B2614);
        graphics.m_280653_(this.f_96547_, Component.m_237113_((this.page + 1) + " / " + KwamiGuideContent.PAGES.length), this.f_96543_ / 2, top + PANEL_HEIGHT - 14, 0xFF6B4A2A);

        this.drawPageText(graphics, left + TEXT_PADDING, top + 26);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawPageText(GuiGraphics graphics, int x, int y) {
        int maxWidth = PANEL_WIDTH - TEXT_PADDING * 2;
        int lineY = y;
        // Each line break starts a new paragraph, and each empty line between paragraphs becomes
        // an 8 pixel gap.
        String[] paragraphs = KwamiGuideContent.PAGES[this.page].strip().split("\\R", -1);

        for (String paragraph : paragraphs) {
            if (paragraph.isBlank()) {
                lineY += 8;
                continue;
            }

            for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(paragraph), maxWidth)) {
                // Stop before the text runs into the page counter
                if (lineY > (this.f_96544_ + PANEL_HEIGHT) / 2 - 30) {
                    // Example: for f_96544_ = 250, top is 30 and the limit is 190, so lines at y
                    // 56 through 186 are drawn, which is 14 lines when there are no gaps. Anything
                    // after that on the page is not drawn.
                    return;
                }
                graphics.m_280649_(this.f_96547_, line, x, lineY, 0xFF2A1A0C, false);
                lineY += 10;
            }
        }
    }

    private void updateButtons() {
        if (this.previousButton != null) {
            // Each arrow is enabled only while moving that way stays within 0..PAGES.length - 1.
            this.previousButton.f_93623_ = this.page > 0;
        }
        if (this.nextButton != null) {
            this.nextButton.f_93623_ = this.page < KwamiGuideContent.PAGES.length - 1;
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
