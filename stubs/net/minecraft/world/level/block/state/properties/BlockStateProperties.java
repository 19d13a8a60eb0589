// Stand-in for Minecraft 1.20.1's BlockStateProperties (net.minecraft.world.level.block.state.properties): properties shared by several blocks.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    /**
     * Minecraft orders NORTH, EAST, SOUTH, WEST, UP, DOWN; this starts DOWN.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.values());
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
}
