// Stand-in for Minecraft 1.20.1's ChestBlockEntity (net.minecraft.world.level.block.entity): a chest's 27 item slots, saved as "Items".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends ContainerBlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state, 27);
    }
}
