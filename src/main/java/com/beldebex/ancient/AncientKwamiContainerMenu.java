/*
 * A menu that lays any target container out in rows of nine and adds one extra slot backed by the
 * kwami's stored stack. The server builds it from a live kwami and container. The client rebuilds
 * it from the buffer's entity id and container size, so both sides have the same slot count.
 * Validity and the write-back on close need a non-null kwami and, for a ServerPlayer, continued
 * control per AncientKwamiControlEvents. Shift-click only moves stacks between the grid and the
 * kwami slot, since no player inventory slots are added.
 */
package com.beldebex.ancient;

import com.beldebex.BeldeBex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AncientKwamiContainerMenu extends AbstractContainerMenu {

    private static final int COLUMNS = 9;

    private final LivingEntity kwami;
    private final Container targetContainer;
    private final Container kwamiInventory;
    private final int targetSlots;
    private final int targetRows;

    public AncientKwamiContainerMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, buffer.readInt(), buffer.m_130242_());
    }

    private AncientKwamiContainerMenu(int containerId, Inventory playerInventory, int kwamiId, int containerSize) {
        // Math.max turns a negative size from the buffer into 0. The blank SimpleContainer gives
        // this side the same slot count and layout as a menu built around a real container of that
        // size.
        this(containerId, playerInventory, resolveKwami(playerInventory, kwamiId), new SimpleContainer(Math.max(0, containerSize)));
    }

    public AncientKwamiContainerMenu(int containerId, Inventory playerInventory, LivingEntity kwami, Container targetContainer) {
        super(BeldeBex.ANCIENT_KWAMI_CONTAINER_MENU.get(), containerId);
        this.kwami = kwami;
        // A null container becomes an empty one, so targetSlots is 0 and only the kwami slot
        // exists.
        this.targetContainer = targetContainer == null ? new SimpleContainer(0) : targetContainer;
        // Without a kwami the slot uses a detached one-slot SimpleContainer, and its contents are
        // never written anywhere because the close handler skips a null kwami.
        this.kwamiInventory = kwami == null ? new SimpleContainer(1) : new AncientKwamiBackedContainer(kwami);
        this.targetSlots = this.targetContainer.m_6643_();
        // Floored at 1, so even with zero target slots the row count is 1.
        this.targetRows = Math.max(1, Mth.m_14167_(this.targetSlots / (float) COLUMNS));

        // Paired with the m_5785_ call at the end of the close handler.
        this.targetContainer.m_5856_(playerInventory.f_35978_);

        for (int slot = 0; slot < targetSlots; slot++) {
            // Nine slots per row at 18-unit spacing: slot 10 sits at x 40+1*18=58, y 18+1*18=36.
            int x = 40 + (slot % COLUMNS) * 18;
            int y = 18 + (slot / COLUMNS) * 18;
            this.m_38897_(new Slot(this.targetContainer, slot, x, y));
        }

        // Added after the grid, so its index equals targetSlots; the quick-move logic depends on
        // that.
        this.m_38897_(new Slot(this.kwamiInventory, 0, 8, 18) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return AncientKwamiControlEvents.canStoreInKwamiInventory(stack);
            }
        });
    }

    public int targetSlots() {
        return targetSlots;
    }

    public int targetRows() {
        return targetRows;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Non-server players skip the control check; on the server the menu stays valid only while
        // the player controls this kwami.
        return kwami != null
                && (!(player instanceof ServerPlayer) || AncientKwamiControlEvents.isControlling(player, kwami));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack original = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            original = stack.m_41777_();

            int kwamiSlot = targetSlots;
            // With 27 target slots, indices 0 to 26 move into index 27, the kwami slot, and only
            // stacks it accepts; index 27 moves back into 0 to 26.
            if (index < targetSlots) {
                if (!AncientKwamiControlEvents.canStoreInKwamiInventory(stack)) {
                    return ItemStack.f_41583_;
                }
                if (!m_38903_(stack, kwamiSlot, kwamiSlot + 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!m_38903_(stack, 0, targetSlots, false)) {
                return ItemStack.f_41583_;
            }

            if (stack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            // An unchanged count means nothing moved, so empty is returned.
            if (stack.m_41613_() == original.m_41613_()) {
                return ItemStack.f_41583_;
            }

            slot.m_142406_(player, stack);
        }
        return original;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // The slot is written back only while control still holds; after control ends, nothing is
        // copied to the kwami from here.
        if (kwami != null
                && (!(player instanceof ServerPlayer) || AncientKwamiControlEvents.isControlling(player, kwami))) {
            AncientKwamiControlEvents.setStoredStack(kwami, kwamiInventory.m_8020_(0));
            // The proxy slot shows the kwami's new stack, as after every other change to it.
            if (player instanceof ServerPlayer serverPlayer) {
                AncientKwamiControlEvents.syncProxyInventoryFromKwami(serverPlayer, kwami);
            }
        }
        targetContainer.m_5785_(player);
    }

    private static LivingEntity resolveKwami(Inventory inventory, int entityId) {
        // Yields null for an unknown id or a non-living entity, and the menu then has no backing
        // kwami.
        Entity entity = inventory.f_35978_.m_9236_().m_6815_(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }
}
