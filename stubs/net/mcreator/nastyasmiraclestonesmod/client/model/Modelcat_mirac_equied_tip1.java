// Stand-in for the base mod's worn-miraculous model Modelcat_mirac_equied_tip1: a right arm holding the miraculous' parts (drawing only).
package net.mcreator.nastyasmiraclestonesmod.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Entity;

public class Modelcat_mirac_equied_tip1<T extends Entity> extends EntityModel<T> {
    public final ModelPart RightArm;

    public Modelcat_mirac_equied_tip1(ModelPart root) {
        this.RightArm = root.m_171324_("RightArm");
    }

    public static LayerDefinition createBodyLayer() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : new String[] {"cube_r1", "cube_r2", "cube_r3", "cube_r4", "cube_r5", "cube_r6", "cube_r7", "cube_r8", "cube_r9", "cube_r10", "cube_r11", "cube_r12", "cube_r13"}) {
            parts.put(name, new ModelPart(new LinkedHashMap<>()));
        }
        // The parts carry names only, with no cubes, poses or texture size, which the base mod's
        // layer defines.
        return new LayerDefinition(new ModelPart(Map.of("RightArm", new ModelPart(parts))));
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /**
     * Draws nothing in this stub, unlike the base mod's model.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
    }
}
