// Stand-in for the base mod's Miracle Box block entity: a container with as many slots as its box block has.
package net.mcreator.nastyasmiraclestonesmod.block.entity;

import java.util.Arrays;

import net.mcreator.nastyasmiraclestonesmod.block.MiracleBoxBlock;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MiracleBoxBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    public MiracleBoxBlockEntity(BlockPos pos, BlockState state) {
        super(NastyasMiracleStonesModModBlockEntities.MIRACLE_BOX.get(), pos, state);
        items = new ItemStack[state.m_60734_() instanceof MiracleBoxBlock box ? box.slots() : 1];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        if (items[slot].m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = items[slot].m_41777_();
        taken.m_41764_(Math.min(count, items[slot].m_41613_()));
        items[slot].m_41774_(taken.m_41613_());
        if (items[slot].m_41619_()) {
            items[slot] = ItemStack.f_41583_;
        }
        m_6596_();
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        m_6596_();
    }
}
