// Stand-in for Minecraft 1.20.1's BaseContainerBlockEntity (net.minecraft.world.level.block.entity), under a plain name: a block entity with item slots (Container)
// that opens them as a chest menu, named "container.<type>".
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class ContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final ItemStack[] items;

    protected ContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public Component m_5446_() {
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(getType());
        return Component.m_237115_("container." + (id == null ? "chest" : id.m_135815_()));
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // There is no lock check here, so a menu is always made, whereas vanilla returns no menu
        // while the container's lock key is not matched.
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        // A slot outside 0 to size-1 gives the empty stack here, where vanilla's list lookup
        // throws an index error.
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        if (!stack.m_41619_() && stack.m_41613_() > getMaxStackSize()) {
            stack.m_41764_(getMaxStackSize());
        }
        m_6596_();
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41777_();
        int count = Math.min(amount, stack.m_41613_());
        taken.m_41764_(count);
        stack.m_41774_(count);
        if (stack.m_41619_()) {
            items[slot] = ItemStack.f_41583_;
        }
        m_6596_();
        return taken;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        Arrays.fill(items, ItemStack.f_41583_);
        // Only "Items" and the Forge data are read, whereas vanilla also reads a custom name, a
        // lock key and a loot table from this tag.
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.length) {
                items[slot] = ItemStack.m_41712_(entry);
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (!items[slot].m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) slot);
                items[slot].m_41739_(entry);
                list.add(entry);
            }
        }
        tag.m_128365_("Items", list);
    }
}
