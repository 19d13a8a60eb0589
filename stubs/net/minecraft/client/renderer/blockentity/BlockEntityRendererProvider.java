// Stand-in for Minecraft 1.20.1's BlockEntityRendererProvider (net.minecraft.client.renderer.blockentity): builds a block entity renderer from the client's renderers.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        /**
         * A fresh dispatcher for each context; vanilla passes the game's shared one.
         */
        private final BlockRenderDispatcher blockRenderDispatcher = new BlockRenderDispatcher();
        private final Minecraft minecraft;

        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public ItemRenderer m_234447_() {
            return minecraft.m_91291_();
        }

        public BlockRenderDispatcher m_173584_() {
            return blockRenderDispatcher;
        }

        public ModelPart m_173582_(ModelLayerLocation location) {
            return minecraft.m_167973_().bakeLayer(location);
        }
    }
}
