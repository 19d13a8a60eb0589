// Stand-in for Minecraft 1.20.1's ChestMenu (net.minecraft.world.inventory): a container's rows of nine slots above
// the player's inventory and hotbar, as a chest or barrel opens it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Builds the chest's slots and then the player's inventory and hotbar below them, but never checks
 * that the container holds rows times nine slots, unlike Minecraft's ChestMenu, which throws when
 * it holds fewer.
 */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.rows = rows;
        container.m_5856_(inventory.f_35978_);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
            }
        }
        int offset = (rows - 4) * 18;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 103 + row * 18 + offset));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, 8 + column * 18, 161 + offset));
        }
    }

    // The client's copy, before the server's contents arrive.
    public static ChestMenu threeRows(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, new SimpleContainer(27), 3);
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, container, 3);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always true in this stub, unlike Minecraft, which asks the container's stillValid for
        // the player.
        return true;
    }

    // Shift-click: from the container into the inventory (from its end), or from the inventory into the container.
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        int size = rows * 9;
        if (index < size ? !m_38903_(stack, size, f_38839_.size(), true) : !m_38903_(stack, 0, size, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return before;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }
}
