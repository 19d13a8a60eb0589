// Stand-in for the base mod's Miracle Box blocks: a block whose block entity keeps miraculouses in its slots.
package net.mcreator.nastyasmiraclestonesmod.block;

import net.mcreator.nastyasmiraclestonesmod.block.entity.MiracleBoxBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class MiracleBoxBlock extends Block implements EntityBlock {
    private final int slots;

    public MiracleBoxBlock(int slots) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_));
        this.slots = slots;
    }

    public int slots() {
        return slots;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MiracleBoxBlockEntity(pos, state);
    }
}
