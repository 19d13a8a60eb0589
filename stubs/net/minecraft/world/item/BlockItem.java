// Stand-in for Minecraft 1.20.1's BlockItem (net.minecraft.world.item): an item that remembers its block and places
// it when used on a block (firing Forge's EntityPlaceEvent, undone when cancelled).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    // The block's own "block.<namespace>.<path>".
    @Override
    public String getDescriptionId() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return id == null ? super.getDescriptionId() : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    // Places into the clicked position if it is air, else into the neighbour on the clicked face.
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos against = context.m_8083_();
        // Only air counts as free here. Vanilla also places into a clicked block that can be
        // replaced, such as tall grass or water.
        BlockPos pos = level.m_8055_(against).m_60795_() ? against : against.m_121945_(context.getClickedFace());
        BlockState placedAgainst = level.m_8055_(against);
        BlockState old = level.m_8055_(pos);
        if (!old.m_60795_()) return InteractionResult.FAIL;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        Player player = context.m_43723_();
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        // This always places the default state, where vanilla asks the block for its placement
        // state.
        level.m_7731_(pos, block.m_49966_(), 3);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, placedAgainst, player))) {
            level.m_7731_(pos, old, 3);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.m_150110_().f_35937_) context.getItemInHand().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
