// Stand-in for the base mod's worn-miraculous model Modelbee_equiped: its layer location and root part (drawing only).
package net.mcreator.nastyasmiraclestonesmod.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class Modelbee_equiped<T extends Entity> extends EntityModel<T> {
    // needs: ModelLayerLocation(ResourceLocation model, String layer).
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(new ResourceLocation("nastyas_miracle_stones_mod", "modelbee_equiped"), "main");
    private final ModelPart root;

    public Modelbee_equiped(ModelPart root) {
        this.root = root;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /**
     * Draws nothing in this stub, where the base mod's model renders its parts here.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
    }
}
