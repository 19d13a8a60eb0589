/*
 * Shows a chat panel with one kwami type. Lines the player types go out through
 * KwamiBondNetwork.sendKwamiChatMessage. Replies come back through the static receiveReply, which
 * appends them only when this screen is open for the same kwami type; otherwise it posts them to
 * f_91074_ as a plain message. Both paths feed the history list, which holds at most 18 entries
 * and is wrapped and drawn with the newest line last on every frame. The widget setup and the
 * drawing code each recompute the layout from panelWidth and panelHeight, so both place the panel
 * in the same spot.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.conversation.KwamiConversationEngine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class KwamiConversationScreen extends Screen {

    private static final int PANEL_COLOR = 0xD0141420;
    private static final int BORDER_COLOR = 0xFF7D6C9F;
    private static final int PLAYER_COLOR = 0xFFE8F2FF;
    private static final int KWAMI_COLOR = 0xFFFFE7A8;
    private static final int MUTED_COLOR = 0xFFBFB8CE;

    private final ResourceLocation kwamiType;
    private final String kwamiName;
    private int bondPercent;
    private final List<ChatLine> history = new ArrayList<>();
    private EditBox input;
    private Button sendButton;

    public KwamiConversationScreen(ResourceLocation kwamiType, String kwamiName, int bondPercent) {
        super(Component.m_237110_("screen.kwami_plus.chat.title", kwamiName));
        this.kwamiType = kwamiType;
        this.kwamiName = kwamiName == null || kwamiName.isBlank() ? KwamiConversationEngine.displayName(kwamiType) : kwamiName;
        this.bondPercent = bondPercent;
        // History starts with the engine's opening line for the bond level given at construction,
        // so the panel is never empty before a reply arrives.
        history.add(new ChatLine(false, KwamiConversationEngine.openingLine(kwamiType, bondPercent)));
    }

    public static void open(ResourceLocation kwamiType, String kwamiName, int bondPercent) {
        Minecraft.m_91087_().m_91152_(new KwamiConversationScreen(kwamiType, kwamiName, bondPercent));
    }

    public static void receiveReply(ResourceLocation kwamiType, String kwamiName, String playerMessage, String response, int bondPercent) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Replies are matched by kwami type only. The open screen also takes the new bond percent,
        // so its header shows it on the next frame.
        if (minecraft.f_91080_ instanceof KwamiConversationScreen screen && screen.kwamiType.equals(kwamiType)) {
            screen.bondPercent = bondPercent;
            screen.addKwamiLine(response);
            return;
        }

        // With no matching screen open, the reply is not kept in any history. It goes to f_91074_
        // as "name: response", with the same blank-name fallback the constructor uses.
        if (minecraft.f_91074_ != null) {
            String name = kwamiName == null || kwamiName.isBlank() ? KwamiConversationEngine.displayName(kwamiType) : kwamiName;
            minecraft.f_91074_.m_213846_(Component.m_237113_(name + ": " + response));
        }
    }

    @Override
    protected void m_7856_() {
        // Example: with f_96543_ = 300, panelWidth is min(360, max(250, 272)) = 272. The edit box
        // then spans 186 pixels from panelLeft + 12, and the send button starts at panelLeft +
        // 206, leaving an 8 pixel gap.
        int panelWidth = panelWidth();
        int panelLeft = (f_96543_ - panelWidth) / 2;
        int panelBottom = panelBottom();
        int inputY = panelBottom - 34;

        input = new EditBox(f_96547_, panelLeft + 12, inputY, panelWidth - 86, 20, Component.m_237115_("screen.kwami_plus.chat.input"));
        input.m_94199_(220);
        // The listener is attached before sendButton is assigned below, hence the null check. It
        // sets f_93623_ to whether the trimmed text is non-empty, so spaces alone never enable
        // sending.
        input.m_94151_(value -> {
            if (sendButton != null) {
                sendButton.f_93623_ = !value.trim().isEmpty();
            }
        });
        m_142416_(input);
        m_264313_(input);

        sendButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.chat.send"), button -> sendMessage())
                .m_252987_(panelLeft + panelWidth - 66, inputY, 54, 20)
                .m_253136_());
        // The box is new and empty on every layout pass, so send starts with f_93623_ false until
        // the listener sees text.
        sendButton.f_93623_ = false;

        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(panelLeft + panelWidth - 70, panelBottom - 10, 58, 20)
                .m_253136_());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 = Enter, 335 = keypad Enter
        if (input != null && input.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            // sendMessage ignores empty text, so Enter on an empty box is still consumed but sends
            // nothing.
            sendMessage();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int panelLeft = (f_96543_ - panelWidth) / 2;
        int panelTop = (f_96544_ - panelHeight) / 2;
        int panelRight = panelLeft + panelWidth;
        int panelBottom = panelTop + panelHeight;

        graphics.m_280509_(panelLeft, panelTop, panelRight, panelBottom, PANEL_COLOR);
        graphics.m_280509_(panelLeft, panelTop, panelRight, panelTop + 1, BORDER_COLOR);
        graphics.m_280509_(panelLeft, panelBottom - 1, panelRight, panelBottom, BORDER_COLOR);
        graphics.m_280509_(panelLeft, panelTop, panelLeft + 1, panelBottom, BORDER_COLOR);
        graphics.m_280509_(panelRight - 1, panelTop, panelRight, panelBottom, BORDER_COLOR);

        graphics.m_280653_(f_96547_, Component.m_237110_("screen.kwami_plus.chat.title", kwamiName), f_96543_ / 2, panelTop + 10, 0xFFFFFFFF);
        graphics.m_280653_(f_96547_, Component.m_237110_("screen.kwami_plus.chat.bond", bondPercent, KwamiConversationEngine.bondLabel(bondPercent)), f_96543_ / 2, panelTop + 24, MUTED_COLOR);

        // The history area leaves 43 pixels at the top for the title and bond lines and 45 below
        // for the input row. With panelHeight 212 it is 124 pixels tall, room for 12 wrapped
        // lines.
        int historyLeft = panelLeft + 12;
        int historyTop = panelTop + 43;
        int historyWidth = panelWidth - 24;
        int historyHeight = panelHeight - 88;
        renderHistory(graphics, historyLeft, historyTop, historyWidth, historyHeight);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void sendMessage() {
        if (input == null) {
            return;
        }

        String message = input.m_94155_().trim();
        if (message.isEmpty()) {
            return;
        }

        // The player's line is shown locally at once. The kwami's answer arrives later through
        // receiveReply, and nothing here waits for it.
        addPlayerLine(message);
        input.m_94144_("");
        if (sendButton != null) {
            sendButton.f_93623_ = false;
        }
        KwamiBondNetwork.sendKwamiChatMessage(kwamiType, message);
    }

    private void addPlayerLine(String message) {
        history.add(new ChatLine(true, message));
        trimHistory();
    }

    private void addKwamiLine(String message) {
        history.add(new ChatLine(false, message));
        trimHistory();
    }

    private void trimHistory() {
        // Drops the oldest entries first, the opening line included, until 18 remain. Each add
        // grows the list by one, so the loop normally removes at most one entry.
        while (history.size() > 18) {
            history.remove(0);
        }
    }

    private void renderHistory(GuiGraphics graphics, int left, int top, int width, int height) {
        // Every entry is re-wrapped on each frame at the current width, prefixed with "You: " or
        // the kwami's name and coloured by speaker.
        List<RenderedLine> lines = new ArrayList<>();
        for (ChatLine entry : history) {
            String prefix = entry.player ? "You: " : kwamiName + ": ";
            int color = entry.player ? PLAYER_COLOR : KWAMI_COLOR;
            for (FormattedCharSequence sequence : f_96547_.m_92923_(Component.m_237113_(prefix + entry.text), width)) {
                lines.add(new RenderedLine(sequence, color));
            }
        }

        // Show only the newest wrapped lines that fit
        int maxLines = Math.max(1, height / 10);
        int first = Math.max(0, lines.size() - maxLines);
        int y = top;
        for (int i = first; i < lines.size(); i++) {
            RenderedLine line = lines.get(i);
            graphics.m_280649_(f_96547_, line.text, left, y, line.color, false);
            y += 10;
        }
    }

    private int panelWidth() {
        // Clamped to 250..360: the result stays 250 while f_96543_ is at most 278 and stays 360
        // once it reaches 388.
        return Math.min(360, Math.max(250, f_96543_ - 28));
    }

    private int panelHeight() {
        // Clamped to 180..236 in the same way, from f_96544_ - 28.
        return Math.min(236, Math.max(180, f_96544_ - 28));
    }

    private int panelBottom() {
        return (f_96544_ + panelHeight()) / 2;
    }

    /**
     * player is true for a line typed here and false for the kwami's opening line or a reply.
     */
    private record ChatLine(boolean player, String text) {
    }

    private record RenderedLine(FormattedCharSequence text, int color) {
    }
}
