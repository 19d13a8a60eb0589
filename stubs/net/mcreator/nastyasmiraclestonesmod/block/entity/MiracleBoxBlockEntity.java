// Stand-in for the base mod's Miracle Box block entity: a container with as many slots as its box block has, saved
// with the chunk.
package net.mcreator.nastyasmiraclestonesmod.block.entity;

import net.mcreator.nastyasmiraclestonesmod.block.MiracleBoxBlock;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MiracleBoxBlockEntity extends ContainerBlockEntity {
    public MiracleBoxBlockEntity(BlockPos pos, BlockState state) {
        super(NastyasMiracleStonesModModBlockEntities.MIRACLE_BOX.get(), pos, state,
                state.m_60734_() instanceof MiracleBoxBlock box ? box.slots() : 1);
    }
}
