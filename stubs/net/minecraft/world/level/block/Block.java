// Stand-in for Minecraft 1.20.1's Block (net.minecraft.world.level.block): a block type with its states, shapes and item.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    public static final VoxelShape FULL_CUBE = Shapes.m_83064_(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));
    // needs: Shapes.empty(): the shape with no boxes (isEmpty true)
    public static final VoxelShape NO_SHAPE = Shapes.empty();

    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create((block, values) -> new BlockState(block, values, block.stateDefinition));
        this.defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return stateDefinition;
    }

    public boolean isAir() {
        return properties.isAir();
    }

    public boolean isReplaceable() {
        return properties.isReplaceable();
    }

    public float destroyTime() {
        return properties.destroyTime();
    }

    public FluidState fluidState(BlockState state) {
        // Any block marked liquid gives a water source here, whereas in vanilla a liquid block
        // gives its own fluid, so lava gives lava.
        return properties.isLiquid() ? FluidState.WATER_SOURCE : FluidState.EMPTY;
    }

    // Blocks are full cubes or (no collision) nothing; a block type with another shape overrides these.
    public VoxelShape collisionShape(BlockState state) {
        return properties.hasCollision() ? FULL_CUBE : NO_SHAPE;
    }

    public VoxelShape outlineShape(BlockState state) {
        return isAir() || properties.isLiquid() ? NO_SHAPE : FULL_CUBE;
    }

    // The BlockItem that places this block, or minecraft:air when there is none.
    @Override
    public Item asItem() {
        // Vanilla looks the item up in a block-to-item map; this scans every registered item
        // instead, and when none matches nothing is cached, so the scan repeats on each call.
        if (item == null) {
            for (Item candidate : ForgeRegistries.ITEMS.getValues()) {
                // needs: BlockItem.getBlock(): the block the item places
                if (candidate instanceof BlockItem blockItem && blockItem.getBlock() == this) {
                    item = candidate;
                    return item;
                }
            }
            return ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "air"));
        }
        return item;
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id != null ? id : getClass().getSimpleName()) + "}";
    }
}
