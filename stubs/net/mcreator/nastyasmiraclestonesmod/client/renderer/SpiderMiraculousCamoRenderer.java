// Stand-in for the base mod's curio renderer SpiderMiraculousCamoRenderer: draws its worn miraculous (drawing only: nothing is drawn).
package net.mcreator.nastyasmiraclestonesmod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class SpiderMiraculousCamoRenderer implements ICurioRenderer {
    /**
     * Every argument is ignored, so wearing this item shows nothing on the player, whereas the
     * base mod's renderer draws the worn miraculous.
     */
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource renderTypeBuffer,
            int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
    }
}
