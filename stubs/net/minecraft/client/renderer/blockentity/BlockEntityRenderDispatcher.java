// Stand-in for Minecraft 1.20.1's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): the block entity renderers
// built when the client loads its resources; draws nothing.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    public void loadRenderers(Minecraft minecraft) {
        renderers = BlockEntityRenderers.createBlockEntityRenderers(new BlockEntityRendererProvider.Context(minecraft));
    }

    public BlockEntityRenderer<?> rendererFor(BlockEntityType<?> type) {
        return renderers.get(type);
    }
}
