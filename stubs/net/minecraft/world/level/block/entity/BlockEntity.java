// Stand-in for Minecraft 1.20.1's BlockEntity (net.minecraft.world.level.block.entity): data kept at a block position (level, pos, state, Forge persistent data, save/load).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private CompoundTag persistentData;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    // The level keeps the state in step when the block at this position changes state but keeps its block entity.
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level m_58904_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // Nothing to mark: the block entity lives in memory and is saved whole when asked.
    public void m_6596_() {
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
    }

    protected void m_183515_(CompoundTag tag) {
    }

    // The block entity's data with its persistent data, as a chunk save holds it.
    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        return tag;
    }
}
