// Stand-in for Minecraft 1.20.1's LanternBlock (net.minecraft.world.level.block): a lantern, standing or hanging.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty f_153459_ = BlockStateProperties.HANGING;

    public LanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(m_49966_().m_61124_(f_153459_, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the hanging property is defined; vanilla's lantern also has a waterlogged property.
        builder.add(f_153459_);
    }
}
