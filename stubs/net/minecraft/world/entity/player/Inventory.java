// Stand-in for Minecraft 1.20.1's Inventory (net.minecraft.world.entity.player): a player's 36 main slots (0-8 the
// hotbar), 4 armor slots and 1 offhand slot as one container of 41 slots, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;
    public static final int ARMOR_SIZE = 4;

    public final List<ItemStack> f_35974_ = emptyList(MAIN_SIZE);
    public final List<ItemStack> armor = emptyList(ARMOR_SIZE);
    public final List<ItemStack> offhand = emptyList(1);
    private final List<List<ItemStack>> compartments = List.of(f_35974_, armor, offhand);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> emptyList(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    public static int m_36059_() {
        return 9;
    }

    public ItemStack getSelected() {
        return f_35977_ >= 0 && f_35977_ < m_36059_() ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    @Override
    public int m_6643_() {
        return MAIN_SIZE + ARMOR_SIZE + 1;
    }

    // Slot numbers run through the compartments in order: main 0-35, armor 36-39, offhand 40.
    @Override
    public ItemStack m_8020_(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot >= 0 && slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            if (slot >= 0 && slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.split(amount);
        if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    // Takes one item (or the whole stack) out of the selected hotbar slot, as a drop does.
    public ItemStack removeFromSelected(boolean wholeStack) {
        ItemStack stack = getSelected();
        return stack.m_41619_() ? ItemStack.f_41583_ : m_7407_(f_35977_, wholeStack ? stack.m_41613_() : 1);
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    public int timesChanged() {
        return timesChanged;
    }

    @Override
    public void m_6211_() {
        for (List<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
        }
    }

    public int getFreeSlot() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    private boolean hasRoomFor(ItemStack there, ItemStack stack) {
        return !there.m_41619_() && ItemStack.m_150942_(there, stack) && there.isStackable()
                && there.m_41613_() < Math.min(there.m_41741_(), getMaxStackSize());
    }

    // Where a stack goes first: the selected slot, then the offhand, then any main slot with room for it.
    private int slotWithRoomFor(ItemStack stack) {
        if (hasRoomFor(getSelected(), stack)) return f_35977_;
        if (hasRoomFor(offhand.get(0), stack)) return MAIN_SIZE + ARMOR_SIZE;
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRoomFor(f_35974_.get(i), stack)) return i;
        }
        return -1;
    }

    // Puts the stack into the inventory, shrinking it by what fitted. True when anything fitted; a
    // creative player takes the whole stack.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        while (!stack.m_41619_()) {
            int slot = slotWithRoomFor(stack);
            if (slot < 0) slot = getFreeSlot();
            if (slot < 0) break;
            ItemStack there = m_8020_(slot);
            if (there.m_41619_()) {
                int count = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), getMaxStackSize()));
                // A stack placed here gets no pop animation time, unlike Minecraft, which sets it
                // to 5.
                m_6836_(slot, stack.split(count));
            } else {
                int room = Math.min(there.m_41741_(), getMaxStackSize()) - there.m_41613_();
                int count = Math.min(room, stack.m_41613_());
                there.m_41769_(count);
                stack.m_41774_(count);
            }
        }
        if (!stack.m_41619_() && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    // Each stack's item gets its inventory tick, with its index inside its compartment.
    public void tick() {
        for (List<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) list.get(i).inventoryTick(f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
            }
        }
    }

    // Saves every non-empty stack with a "Slot" byte: main 0-35, armor 100-103, offhand 150.
    public ListTag m_36026_(ListTag list) {
        int[] base = {0, 100, 150};
        for (int c = 0; c < compartments.size(); c++) {
            List<ItemStack> compartment = compartments.get(c);
            for (int i = 0; i < compartment.size(); i++) {
                if (compartment.get(i).m_41619_()) continue;
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) (base[c] + i));
                compartment.get(i).m_41739_(entry);
                list.add(entry);
            }
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.getByte("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (stack.m_41619_()) continue;
            if (slot < MAIN_SIZE) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + ARMOR_SIZE) armor.set(slot - 100, stack);
            else if (slot == 150) offhand.set(0, stack);
        }
    }
}
