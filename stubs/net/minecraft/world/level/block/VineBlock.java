// Stand-in for Minecraft 1.20.1's VineBlock (net.minecraft.world.level.block): vines, with the side property the project sets.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class VineBlock extends Block {
    // Vanilla's field for the west side (the vine hangs on the block west of it).
    public static final BooleanProperty f_57837_ = BlockStateProperties.WEST;

    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Vanilla vines also have up, north, east and south sides.
        registerDefaultState(m_49966_().m_61124_(f_57837_, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(f_57837_);
    }
}
