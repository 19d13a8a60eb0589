/*
 * Draws the force field entity as one camera-facing textured quad whose size and alpha vary with
 * time. Its texture cycles through five stacked animation frames. m_7392_ builds the quad between
 * a push and a pop of the pose stack, then passes that same stack on to the superclass.
 */
package com.beldebex.client;

import com.beldebex.effect.KwamiForceFieldEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class KwamiForceFieldRenderer extends EntityRenderer<KwamiForceFieldEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("kwami_plus", "textures/effect/kwami_force_field.png");
    private static final int FRAME_COUNT = 5;

    public KwamiForceFieldRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(KwamiForceFieldEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // Billboard the quad towards the camera
        poseStack.m_252781_(this.f_114476_.m_253208_());
        // A fixed 180 degree turn applied after the camera rotation and before any vertices are
        // emitted.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        // entity.f_19797_ is combined with partialTick so the animation advances smoothly between
        // ticks.
        float time = entity.f_19797_ + partialTick;
        float pulse = 1.55F + Mth.m_14031_(time * 0.55F) * 0.16F;
        // The texture is a vertical strip of animation frames
        int frame = Math.floorMod((int) (time / 3.0F), FRAME_COUNT);
        float minV = frame / (float) FRAME_COUNT;
        float maxV = (frame + 1) / (float) FRAME_COUNT;
        int alpha = 185 + (int) (Mth.m_14031_(time * 0.75F) * 42.0F);

        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(TEXTURE));
        PoseStack.Pose pose = poseStack.m_85850_();
        int light = 0xF000F0;

        // The lower corners take maxV and the upper corners minV, so each frame maps upright. The
        // quad spans plus or minus pulse in x and y at z = 0.
        addVertex(consumer, pose, -pulse, -pulse, 0.0F, 0.0F, maxV, alpha, light);
        addVertex(consumer, pose, pulse, -pulse, 0.0F, 1.0F, maxV, alpha, light);
        addVertex(consumer, pose, pulse, pulse, 0.0F, 1.0F, minV, alpha, light);
        addVertex(consumer, pose, -pulse, pulse, 0.0F, 0.0F, minV, alpha, light);

        // Popped before the superclass call so that call sees the pose stack as it was passed in.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static void addVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                                  float u, float v, int alpha, int light) {
        // Each vertex is white with the given alpha and uses the fixed overlay constant and the
        // given light. Its normal is (0, 1, 0), passed with pose.m_252943_().
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(KwamiForceFieldEntity entity) {
        return TEXTURE;
    }
}
