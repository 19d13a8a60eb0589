// Stand-in for Minecraft 1.20.1's EntityModel (net.minecraft.client.model): a model's animation state; drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

/**
 * Both methods do nothing here; in Minecraft both are abstract.
 */
public abstract class EntityModel<T extends Entity> {
    public float f_102608_;
    public boolean f_102609_;
    public boolean f_102610_;

    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
    }
}
