// Stand-in for Forge 1.20.1's BlockSnapshot (net.minecraftforge.common.util): the block state at a position,
// captured before a change, so a cancelled placement can be put back with restore().
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        this.dim = dim;
        this.level = level;
        this.pos = pos;
        this.replacedBlock = level.m_8055_(pos);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(dim, level, pos);
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getReplacedBlock() {
        return replacedBlock;
    }

    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    // Puts the captured state back (flags 3: notify neighbours and clients, as Forge's restore does).
    // The block entity that was there is not brought back.
    public boolean restore() {
        return level.m_7731_(pos, replacedBlock, 3);
    }
}
