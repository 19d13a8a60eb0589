// Stand-in for Minecraft 1.20.1's GuiGraphics (net.minecraft.client.gui): draws nothing, records each text, fill and item drawn, at its place on screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    public record Drawn(String kind, int x, int y, String text) {
    }

    private final PoseStack pose = new PoseStack();
    public final List<Drawn> drawn = new ArrayList<>();

    public PoseStack pose() {
        return pose;
    }

    /**
     * Nothing is drawn, unlike the game: only the kind, the text and the position moved by the
     * pose's top matrix are kept, rounded to whole pixels, while colour and shadow are dropped.
     */
    private void record(String kind, int x, int y, String text) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0.0F));
        drawn.add(new Drawn(kind, Math.round(at.x), Math.round(at.y), text));
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text", x, y, text);
        return x + font.width(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.plainText(), x, y, color, shadow); // needs: the plain text of the sequence
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String string = text.getString();
        m_280056_(font, string, centerX - font.width(string) / 2, y, color, true);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), (Math.abs(x2 - x1)) + "x" + Math.abs(y2 - y1));
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
        record("outline", x, y, width + "x" + height);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        record("item", x, y, stack.m_41613_() + " " + stack.m_41786_().getString());
    }
}
