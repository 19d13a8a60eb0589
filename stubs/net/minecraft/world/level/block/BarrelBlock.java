// Stand-in for Minecraft 1.20.1's BarrelBlock (net.minecraft.world.level.block): a facing block holding a 27-slot barrel block entity; using it opens the barrel's menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class BarrelBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_49042_ = BlockStateProperties.FACING;

    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(m_49966_().m_61124_(f_49042_, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the facing property is defined; vanilla's barrel also has an open property, which
        // states here never carry.
        builder.add(f_49042_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }

    // Using the block opens its container's menu (not on the client, which waits for the server to open it).
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof MenuProvider menu) {
            // Only the menu is opened, whereas vanilla also awards the open-barrel statistic and
            // angers nearby piglins.
            NetworkHooks.openScreen(serverPlayer, menu);
        }
        return InteractionResult.sidedSuccess(level.m_5776_());
    }
}
