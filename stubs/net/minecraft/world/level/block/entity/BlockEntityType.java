// Stand-in for Minecraft 1.20.1's BlockEntityType (net.minecraft.world.level.block.entity): a block entity factory and the blocks it is valid for.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.CHEST));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", Builder.m_155273_(BarrelBlockEntity::new, Blocks.f_50618_));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, Builder<T> builder) {
        BlockEntityType<T> type = builder.m_58966_(null);
        ForgeRegistries.BLOCK_ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            // Set.of throws when a block is listed twice, whereas vanilla copies the blocks into
            // an immutable set that keeps one of each.
            return new Builder<>(factory, Set.of(validBlocks));
        }

        // The argument is vanilla's data-fixer type, which the stand-in has no use for.
        public BlockEntityType<T> m_58966_(Object dataType) {
            return new BlockEntityType<>(factory, validBlocks);
        }
    }
}
