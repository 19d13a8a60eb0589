/*
 * Shows a small fixed-size panel for an ancient kwami, with a framed square and one button.
 * Pressing the button calls KwamiBondNetwork.sendStopAncientKwamiControl and then closes the
 * screen.
 */
package com.beldebex.client;

import com.beldebex.ancient.AncientKwamiInventoryMenu;
import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class AncientKwamiInventoryScreen extends AbstractContainerScreen<AncientKwamiInventoryMenu> {
    public AncientKwamiInventoryScreen(AncientKwamiInventoryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The panel size is fixed here, unlike the container screen, which grows with its row
        // count.
        this.f_97726_ = 154;
        this.f_97727_ = 92;
        this.f_97728_ = 10;
        this.f_97729_ = 9;
        // Moves the inventory label out of view
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The button sits 8 in from the left, with its top 28 above the bottom edge; with f_97727_
        // at 92 that is 64 down, leaving 8 below the 20-high button.
        this.m_142416_(Button.m_253074_(
            Component.m_237115_("screen.kwami_plus.ancient_inventory.break_bond"),
            button -> {
                // The stop call runs before m_7379_, so it is sent even though the screen closes
                // straight after.
                KwamiBondNetwork.sendStopAncientKwamiControl();
                this.m_7379_();
            }
        ).m_252987_(this.f_97735_ + 8, this.f_97736_ + this.f_97727_ - 28, 82, 20).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xEE1A1324);
        graphics.m_280509_(this.f_97735_ + 1, this.f_97736_ + 1, this.f_97735_ + this.f_97726_ - 1, this.f_97736_ + this.f_97727_ - 1, 0xCC2B2140);
        // This draws a 30 by 30 framed area from (62, 28) to (92, 58) inside the panel.
        graphics.m_280509_(this.f_97735_ + 62, this.f_97736_ + 28, this.f_97735_ + 92, this.f_97736_ + 58, 0xAA120C1E);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The calls run in drawing order, so m_280273_ output lies under the screen and m_280072_
        // output lies over it.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }
}
