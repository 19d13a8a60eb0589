// Stand-in for Minecraft 1.20.1's SimpleContainer (net.minecraft.world): a container over a list of stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items = new ArrayList<>();

    public SimpleContainer(int size) {
        for (int i = 0; i < size; i++) items.add(ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > getMaxStackSize()) stack.m_41764_(getMaxStackSize());
        m_6596_();
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= items.size() || amount <= 0 || items.get(slot).m_41619_()) return ItemStack.f_41583_;
        ItemStack taken = items.get(slot).split(amount);
        m_6596_();
        return taken;
    }

    /**
     * Empty here; Minecraft's SimpleContainer notifies its registered listeners, which this stub
     * does not keep.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        m_6596_();
    }
}
