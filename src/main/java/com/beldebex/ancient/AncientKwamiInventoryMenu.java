/*
 * A menu holding a single slot backed by the kwami's stored stack, which only accepts stacks that
 * AncientKwamiControlEvents allows. The client rebuilds it from an entity id read from the buffer.
 * On close the slot is written back to the kwami while control still holds.
 */
package com.beldebex.ancient;

import com.beldebex.BeldeBex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AncientKwamiInventoryMenu extends AbstractContainerMenu {

    private final LivingEntity kwami;
    private final Container kwamiInventory;

    public AncientKwamiInventoryMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, resolveKwami(playerInventory, buffer));
    }

    public AncientKwamiInventoryMenu(int containerId, Inventory playerInventory, LivingEntity kwami) {
        super(BeldeBex.ANCIENT_KWAMI_INVENTORY_MENU.get(), containerId);
        this.kwami = kwami;
        this.kwamiInventory = kwami == null ? new SimpleContainer(1) : new AncientKwamiBackedContainer(kwami);

        this.m_38897_(new Slot(kwamiInventory, 0, 68, 34) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return AncientKwamiControlEvents.canStoreInKwamiInventory(stack);
            }
        });
    }

    @Override
    public boolean m_6875_(Player player) {
        // A null kwami or a non-server player keeps the menu valid; only a server player who no
        // longer controls a known kwami makes it invalid.
        return kwami == null
                || !(player instanceof ServerPlayer)
                || AncientKwamiControlEvents.isControlling(player, kwami);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Shift-click moves nothing for any slot index.
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // The same check as validity without the null case, so a null kwami never causes a write.
        if (kwami != null
                && (!(player instanceof ServerPlayer) || AncientKwamiControlEvents.isControlling(player, kwami))) {
            AncientKwamiControlEvents.setStoredStack(kwami, kwamiInventory.m_8020_(0));
        }
    }

    private static LivingEntity resolveKwami(Inventory inventory, FriendlyByteBuf buffer) {
        // The buffer carries only the entity id, read as an int; an unknown id or non-living
        // entity leaves the kwami null.
        int entityId = buffer.readInt();
        Entity entity = inventory.f_35978_.m_9236_().m_6815_(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }
}
