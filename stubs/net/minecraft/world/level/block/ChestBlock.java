// Stand-in for Minecraft 1.20.1's ChestBlock (net.minecraft.world.level.block): a block holding a 27-slot chest block entity (single chests only).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    // The container of the chest at pos; double chests are not joined here, so it is the chest's own 27 slots.
    public static Container m_51511_(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        return level.m_7702_(pos) instanceof ChestBlockEntity chest ? chest : null;
    }
}
