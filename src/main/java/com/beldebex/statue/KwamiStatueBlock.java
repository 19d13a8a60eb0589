package com.beldebex.statue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kwami statue: each placed statue holds a KwamiStatueBlockEntity, which the statue renderer
 * draws in place of a block model.
 */
public class KwamiStatueBlock extends Block implements EntityBlock {
    public KwamiStatueBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed statue gets its own block entity at its position.
        return new KwamiStatueBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the block model, so only the block entity renderer draws the
        // statue.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
