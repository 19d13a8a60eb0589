// Stand-in for GeckoLib 4's GeoBlockRenderer: a block entity renderer that draws nothing; keeps its model, layers and last block entity.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Layers passed to addRenderLayer are only stored: render never calls them, unlike GeckoLib, which
 * runs each layer while rendering.
 */
public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T>, GeoRenderer<T> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    private T animatable;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoBlockRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        animatable = blockEntity;
    }
}
