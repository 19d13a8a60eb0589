// Stand-in for Curios' IDynamicStackHandler: a fixed number of live stacks and the check of what a slot accepts.
package top.theillusivec4.curios.api;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public class CurioStacks {
    private final ItemStack[] stacks;
    private final Predicate<ItemStack> accepts;

    CurioStacks(int size, Predicate<ItemStack> accepts) {
        this.stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        this.accepts = accepts;
    }

    public int getSlots() {
        return stacks.length;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
    }

    public boolean isItemValid(int slot, ItemStack stack) {
        return slot >= 0 && slot < stacks.length && !stack.m_41619_() && accepts.test(stack);
    }
}
