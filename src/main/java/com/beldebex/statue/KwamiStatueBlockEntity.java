/*
 * A GeckoLib block entity for the statue block that registers no animation controllers. Its only
 * job is to hand GeckoLib the animatable cache created for each instance. Its block entity type is
 * read from BeldeBex each time an instance is constructed.
 */
package com.beldebex.statue;

import com.beldebex.BeldeBex;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class KwamiStatueBlockEntity extends BlockEntity implements GeoBlockEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KwamiStatueBlockEntity(BlockPos pos, BlockState state) {
        super(BeldeBex.KWAMI_STATUE_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Left empty: no controllers are added, so no animation is driven.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
