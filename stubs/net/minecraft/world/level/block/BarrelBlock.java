// Stand-in for Minecraft 1.20.1's BarrelBlock (net.minecraft.world.level.block): a facing block holding a 27-slot barrel block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class BarrelBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_49042_ = BlockStateProperties.FACING;

    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(m_49966_().m_61124_(f_49042_, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(f_49042_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }
}
