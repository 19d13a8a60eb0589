// Stand-in for Minecraft 1.20.1's Slot (net.minecraft.world.inventory): one slot of a menu, backed by a Container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container f_40218_;
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    public void m_6654_() {
        f_40218_.m_6596_();
    }

    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(f_40218_.getMaxStackSize(), stack.m_41741_());
    }

    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }
}
