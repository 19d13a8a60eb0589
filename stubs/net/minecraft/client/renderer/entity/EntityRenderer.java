// Stand-in for Minecraft 1.20.1's EntityRenderer (net.minecraft.client.renderer.entity): an entity's renderer; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.entityRenderDispatcher();
    }

    /**
     * Draws nothing; vanilla draws the name tag here when it is shown.
     */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);
}
