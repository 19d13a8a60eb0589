// Stand-in for Minecraft 1.20.1's BarrelBlockEntity (net.minecraft.world.level.block.entity): a barrel's 27 item slots, saved as "Items".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends ContainerBlockEntity {
    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state, 27);
    }
}
