// Stand-in for Minecraft 1.20.1's ItemRenderer (net.minecraft.client.renderer.entity): accepts item draws, records the stacks of the
// current frame and draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public final List<ItemStack> drawn = new ArrayList<>();

    /**
     * Ignores withGlint; vanilla adds the enchantment glint layer.
     */
    public static VertexConsumer m_115184_(MultiBufferSource bufferSource, RenderType renderType, boolean noEntity, boolean withGlint) {
        return bufferSource.m_6299_(renderType);
    }

    public static VertexConsumer m_115222_(MultiBufferSource bufferSource, RenderType renderType, boolean isItem, boolean withGlint) {
        return bufferSource.m_6299_(renderType);
    }

    /**
     * Only records the stack in drawn; vanilla renders the item's model.
     */
    public void m_269128_(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        drawn.add(stack);
    }
}
