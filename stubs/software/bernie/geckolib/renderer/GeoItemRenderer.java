// Stand-in for GeckoLib 4's GeoItemRenderer: an item renderer that draws nothing; keeps its model, scale and last item.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer implements GeoRenderer<T> {
    private final GeoModel<T> model;
    private float scale = 1.0F;
    private T animatable;

    public GeoItemRenderer(GeoModel<T> model) {
        // Nothing is drawn, so no block entity dispatcher or entity model set is handed on.
        super(null, null);
        this.model = model;
    }

    public GeoItemRenderer<T> withScale(float scale) {
        this.scale = scale;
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

    @SuppressWarnings("unchecked")
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Only records the item; unlike GeckoLib, nothing is drawn and the scale goes unused.
        animatable = (T) stack.m_41720_();
    }
}
