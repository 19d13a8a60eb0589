// Stand-in for Minecraft 1.20.1's ChestBlock (net.minecraft.world.level.block): a block holding a 27-slot chest block entity (single chests only); using it opens the chest's menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    // The container of the chest at pos; double chests are not joined here, so it is the chest's own 27 slots.
    public static Container m_51511_(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // The ignoreBlocked argument is ignored here; vanilla gives null for a blocked chest
        // unless it is true.
        return level.m_7702_(pos) instanceof ChestBlockEntity chest ? chest : null;
    }

    // Using the block opens its container's menu (not on the client, which waits for the server to open it).
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof MenuProvider menu) {
            NetworkHooks.openScreen(serverPlayer, menu);
        }
        return InteractionResult.sidedSuccess(level.m_5776_());
    }
}
