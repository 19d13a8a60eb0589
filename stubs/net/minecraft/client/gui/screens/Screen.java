// Stand-in for Minecraft 1.20.1's Screen (net.minecraft.client.gui.screens): title, size, widgets with focus, input handling and a printable frame.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Screen {
    protected final Component f_96539_;
    protected Minecraft minecraft;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    // What setScreen does with a new screen: size it, rebuild its widgets, tell Forge.
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        widgets.clear();
        setFocused(null);
        m_7856_();
        // Only Init.Post is posted; Forge's Screen.init first posts a cancellable
        // ScreenEvent.Init.Pre that can skip the screen's own init.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, widgets::add));
    }

    protected void m_7856_() {
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void m_264313_(AbstractWidget widget) {
        setFocused(widget);
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing; the game's renderBackground dims the world, or draws the dirt background when
     * there is no world, and Forge posts BackgroundRendered.
     */
    public void m_280273_(GuiGraphics graphics) {
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_7379_() {
        minecraft.m_91152_(null);
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 256 Escape
        if (keyCode == 256) {
            // Escape closes every screen here; the game first asks shouldCloseOnEsc, and also
            // moves focus with Tab and the arrow keys.
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char character, int modifiers) {
        return focused != null && focused.charTyped(character, modifiers);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(widgets)) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                setFocused(widget);
                return true;
            }
        }
        return false;
    }

    // One frame drawn into a recording GuiGraphics, with Forge's post-render event, as the game renders an open screen.
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        m_88315_(graphics, mouseX, mouseY, 0.0F);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(this, graphics, mouseX, mouseY, 0.0F));
        return graphics;
    }

    // The screen as text: title, widgets, then the text and items drawn inside the window, top to bottom.
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("screen \"" + f_96539_.getString() + "\" (" + getClass().getSimpleName() + ", " + f_96543_ + "x" + f_96544_ + ")");
        for (AbstractWidget widget : widgets) {
            lines.add("  " + widget.describe());
        }
        List<GuiGraphics.Drawn> drawn = new ArrayList<>(renderFrame(-1, -1).drawn);
        drawn.sort(Comparator.comparingInt(GuiGraphics.Drawn::y).thenComparingInt(GuiGraphics.Drawn::x));
        for (GuiGraphics.Drawn entry : drawn) {
            boolean inside = entry.x() >= 0 && entry.y() >= 0 && entry.x() < f_96543_ && entry.y() < f_96544_;
            if (inside && !entry.kind().equals("fill") && !entry.kind().equals("outline")) {
                lines.add("  " + entry.kind() + " @" + entry.x() + "," + entry.y() + ": " + entry.text());
            }
        }
        return lines;
    }
}
