// Stand-in for Minecraft 1.20.1's AbstractContainerScreen (net.minecraft.client.gui.screens.inventory): a screen over a menu, placed by image size, drawing its labels and slot items.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T f_97732_;
    protected final Component playerInventoryTitle;
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_ = 8;
    protected int f_97729_ = 6;
    protected int inventoryLabelX = 8;
    protected int f_97731_;
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.playerInventoryTitle = Component.m_237115_("container.inventory");
        this.f_97731_ = f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        graphics.m_280614_(f_96547_, playerInventoryTitle, inventoryLabelX, f_97731_, 0x404040, false);
    }

    /**
     * Draws nothing; the game's renderTooltip shows the tooltip of the item in the hovered slot.
     */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.pose().m_85836_();
        graphics.pose().m_252880_(f_97735_, f_97736_, 0.0F);
        // Only slot items are recorded; the game also highlights the hovered slot, draws stack
        // counts and renders the carried stack.
        for (Slot slot : f_97732_.f_38839_) {
            ItemStack stack = slot.m_7993_();
            if (!stack.m_41619_()) {
                graphics.renderItem(stack, slot.x, slot.y); // needs: Slot's x/y place in the menu image
            }
        }
        m_280003_(graphics, mouseX, mouseY);
        graphics.pose().m_85849_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // The game also handles the hotbar number keys and the drop key here.
        if (minecraft.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return false;
    }

    // Closing the screen closes the menu too.
    @Override
    public void m_7379_() {
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_6915_();
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
