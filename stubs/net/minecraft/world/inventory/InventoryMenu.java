// Stand-in for Minecraft 1.20.1's InventoryMenu (net.minecraft.world.inventory): a player's own inventory as a menu
// (armor, main rows, hotbar, offhand; the 2x2 crafting grid is left out).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /**
     * These indices sit five below vanilla's, which puts the crafting result and grid at 0-4,
     * armor at 5 and the offhand at 45.
     */
    public static final int ARMOR_START = 0;
    public static final int MAIN_START = 4;
    public static final int HOTBAR_START = 31;
    public static final int OFFHAND = 40;

    public final boolean active;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    // Main rows go to the hotbar, the hotbar to the main rows, armor and offhand to either.
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved;
        if (index >= MAIN_START && index < HOTBAR_START) moved = m_38903_(stack, HOTBAR_START, OFFHAND, false);
        else if (index >= HOTBAR_START && index < OFFHAND) moved = m_38903_(stack, MAIN_START, HOTBAR_START, false);
        else moved = m_38903_(stack, MAIN_START, OFFHAND, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }
}
