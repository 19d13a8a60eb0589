// Stand-in for Minecraft 1.20.1's FallingBlockEntity: a block state that falls and is placed where it lands.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    private BlockState blockState = Blocks.f_49992_.m_49966_();
    private int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    // Replaces the block at pos by air and starts it falling from there.
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Always air here; vanilla leaves the state's fluid, so a waterlogged block leaves water.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    public BlockState blockState() {
        return blockState;
    }

    // Falls; on landing the state is placed if the spot can be replaced, else dropped as an item. After 600 ticks
    // in the air it drops as an item.
    @Override
    public void m_8119_() {
        time++;
        super.m_8119_();
        if (m_9236_().m_5776_() || m_213877_()) {
            return;
        }
        BlockPos pos = m_20183_();
        if (onGround) {
            if (m_9236_().m_8055_(pos).m_247087_()) {
                m_9236_().m_7731_(pos, blockState, 3);
            } else {
                m_19983_(new ItemStack(blockState.m_60734_()));
            }
            m_146870_();
        } else if (time > 600) {
            m_19983_(new ItemStack(blockState.m_60734_()));
            m_146870_();
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only the time is saved; vanilla also saves the block state.
        tag.m_128405_("Time", time);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        time = tag.m_128451_("Time");
    }
}
