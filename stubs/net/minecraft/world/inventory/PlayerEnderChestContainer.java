// Stand-in for Minecraft 1.20.1's PlayerEnderChestContainer (net.minecraft.world.inventory): a player's 27 ender chest slots.
package net.minecraft.world.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }

    // Saved as a list of stacks with their "Slot" byte, as vanilla does.
    public ListTag createTag() {
        ListTag list = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) i);
            stack.m_41739_(entry);
            list.add(entry);
        }
        return list;
    }

    public void fromTag(ListTag list) {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < m_6643_()) m_6836_(slot, ItemStack.m_41712_(entry));
        }
    }
}
