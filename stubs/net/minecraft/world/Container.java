// Stand-in for Minecraft 1.20.1's Container (net.minecraft.world): a fixed row of item stack slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();

    ItemStack m_8020_(int slot);

    void m_6836_(int slot, ItemStack stack);

    // Takes up to amount items out of the slot and returns them.
    ItemStack m_7407_(int slot, int amount);

    void m_6596_();

    default int getMaxStackSize() {
        return 64;
    }

    default void m_6211_() {
        for (int i = 0; i < m_6643_(); i++) {
            m_6836_(i, ItemStack.f_41583_);
        }
    }

    default void m_5856_(Player player) {
    }

    default void m_5785_(Player player) {
    }
}
