// Stand-in for Minecraft 1.20.1's AbstractContainerMenu (net.minecraft.world.inventory): a menu with real slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    private int broadcasts;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    @Nullable
    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.index = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    // Shift-click on a slot; the menu decides where the stack goes.
    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    // Closing: what the player still carries goes back into the inventory, or is dropped.
    public void m_6877_(Player player) {
        // This runs for any player on either side. Vanilla acts only for a server player, and
        // drops the carried stack only when that player is dead or disconnected.
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried) && !carried.m_41619_()) player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    // There is no separate client copy of a menu here, so nothing is sent; only counted.
    public void m_38946_() {
        broadcasts++;
    }

    public int broadcastCount() {
        return broadcasts;
    }

    // Moves the stack into slots [start, end): first onto matching stacks, then into the first empty slot.
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack there = slot.m_7993_();
                if (!there.m_41619_() && ItemStack.m_150942_(stack, there)) {
                    int max = slot.getMaxStackSize(stack);
                    int total = there.m_41613_() + stack.m_41613_();
                    if (total <= max) {
                        stack.m_41764_(0);
                        there.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (there.m_41613_() < max) {
                        stack.m_41774_(max - there.m_41613_());
                        there.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.split(Math.min(stack.m_41613_(), slot.getMaxStackSize(stack))));
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
