/*
 * Draws a container screen for an ancient kwami: a two-layer panel, one slot frame on its own at
 * the left, and a grid of slot frames, nine per row, sized from the menu's targetRows() and
 * targetSlots(). The constructor sizes the panel from the row count so the grid drawn in m_7286_
 * fits inside it. It also sets the label positions that m_280003_ reads when drawing the title.
 */
package com.beldebex.client;

import com.beldebex.ancient.AncientKwamiContainerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class AncientKwamiContainerScreen extends AbstractContainerScreen<AncientKwamiContainerMenu> {
    public AncientKwamiContainerScreen(AncientKwamiContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 224;
        // Each row adds 18 to a fixed 36, so 3 rows give 36 + 3 * 18 = 90.
        this.f_97727_ = 36 + menu.targetRows() * 18;
        this.f_97728_ = 40;
        this.f_97729_ = 6;
        // Moves the inventory label out of view
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xEE1A1324);
        // The second fill is inset by one on every side, which leaves a one-pixel edge of the
        // first colour around it.
        graphics.m_280509_(this.f_97735_ + 1, this.f_97736_ + 1, this.f_97735_ + this.f_97726_ - 1, this.f_97736_ + this.f_97727_ - 1, 0xCC2B2140);
        // This single frame sits at x 7, to the left of the grid, which starts at x 39.
        drawSlotBackground(graphics, this.f_97735_ + 7, this.f_97736_ + 17);
        for (int slot = 0; slot < this.f_97732_.targetSlots(); slot++) {
            // Slots fill rows of nine from left to right, so slot 10 is column 1 and row 1; it
            // lands 39 + 18 = 57 right and 17 + 18 = 35 down from the panel corner.
            int x = this.f_97735_ + 39 + (slot % 9) * 18;
            int y = this.f_97736_ + 17 + (slot / 9) * 18;
            drawSlotBackground(graphics, x, y);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0xEDE7FF, false);
        // The second label uses a fixed position near the left frame instead of the fields set in
        // the constructor.
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.kwami_plus.ancient_container.kwami"), 8, 7, 0xEDE7FF, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The calls run in drawing order, so output from m_280273_ lies under the screen's own
        // drawing and output from m_280072_ lies over it.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * The outer 18 by 18 fill and an inner 16 by 16 fill inset by one together draw a framed cell.
     */
    private static void drawSlotBackground(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x, y, x + 18, y + 18, 0xAA120C1E);
        graphics.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xCC241A34);
    }
}
