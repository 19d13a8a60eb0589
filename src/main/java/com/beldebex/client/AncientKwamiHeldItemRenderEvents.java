/*
 * Draws the item each supported kwami holds as a floating model in the world, once per frame after
 * entities are drawn. renderHeldItems walks the level's entity list and keeps living entities
 * whose type BeldeBexTags.isSupportedKwami accepts. It hands each one to renderHeldItem, which
 * picks the stack, places it at the hand anchor from KwamiHandAnchors or at a fixed offset, and
 * draws it into a shared buffer. That buffer is flushed once at the end, and only if at least one
 * item was drawn.
 */
package com.beldebex.client;

import com.beldebex.registry.BeldeBexTags;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class AncientKwamiHeldItemRenderEvents {
    private AncientKwamiHeldItemRenderEvents() {
    }

    @SubscribeEvent
    public static void renderHeldItems(RenderLevelStageEvent event) {
        // The event fires for several stages per frame, so without this check items would be drawn
        // more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        boolean renderedAny = false;

        for (Entity entityObject : level.m_104735_()) {
            if (!(entityObject instanceof LivingEntity kwami) || !BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
                continue;
            }
            // The |= keeps the flag true once any call draws, while still running every call.
            renderedAny |= renderHeldItem(event, kwami, cameraPos, bufferSource, level);
        }

        // The flush is skipped on frames where nothing was queued.
        if (renderedAny) {
            bufferSource.m_109911_();
        }
    }

    private static boolean renderHeldItem(
        RenderLevelStageEvent event,
        LivingEntity kwami,
        Vec3 cameraPos,
        MultiBufferSource.BufferSource bufferSource,
        ClientLevel level
    ) {
        // Data synced for this entity id comes first; m_21205_ on the entity is used only when
        // m_41619_ is true for the synced stack, and if it is true again nothing is drawn.
        ItemStack stack = ClientKwamiHeldItemData.get(kwami.m_19879_());
        if (stack.m_41619_()) {
            stack = kwami.m_21205_();
        }
        if (stack.m_41619_()) {
            return false;
        }

        float partialTick = event.getPartialTick();
        // Position and angles are blended by partialTick between the previous-tick fields and the
        // current values, so the item follows the entity between ticks instead of jumping once per
        // tick.
        double x = Mth.m_14139_(partialTick, kwami.f_19854_, kwami.m_20185_());
        double y = Mth.m_14139_(partialTick, kwami.f_19855_, kwami.m_20186_());
        double z = Mth.m_14139_(partialTick, kwami.f_19856_, kwami.m_20189_());
        float bodyYaw = Mth.m_14189_(partialTick, kwami.f_20884_, kwami.f_20883_);
        float pitch = Mth.m_14189_(partialTick, kwami.f_19860_, kwami.m_146909_());
        Vec3 forward = Vec3.m_82498_(pitch, bodyYaw);
        // Lowering the pitch by 90 gives a direction at right angles to forward, which serves as
        // the local up for the offsets below.
        Vec3 up = Vec3.m_82498_(pitch - 90.0F, bodyYaw);
        // Prefer the model's hand anchor, otherwise fall back to a fixed height above the entity
        Vec3 heldPos = KwamiHandAnchors.handPosition(kwami.m_19879_())
            .map(hands -> hands
                .m_82549_(up.m_82490_(-HeldItemPlacement.drop()))
                .m_82549_(forward.m_82490_(HeldItemPlacement.forward())))
            .orElseGet(() -> new Vec3(x, y, z)
                .m_82549_(up.m_82490_(HeldItemPlacement.fallbackHeight()))
                .m_82549_(forward.m_82490_(HeldItemPlacement.forward())));

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // The pose is relative to the camera, so the world position is shifted by cameraPos before
        // drawing.
        poseStack.m_85837_(heldPos.m_7096_() - cameraPos.m_7096_(), heldPos.m_7098_() - cameraPos.m_7098_(), heldPos.m_7094_() - cameraPos.m_7094_());
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-bodyYaw));
        poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(pitch));
        float scale = HeldItemPlacement.itemScale();
        poseStack.m_85841_(scale, scale, scale);
        // Light is read at the block that contains heldPos rather than at the entity, so the item
        // matches the block it actually sits in.
        int packedLight = LevelRenderer.m_109541_(level, BlockPos.m_274446_(heldPos));
        Minecraft.m_91087_().m_91291_().m_269128_(
            stack,
            ItemDisplayContext.NONE,
            packedLight,
            OverlayTexture.f_118083_,
            poseStack,
            bufferSource,
            level,
            kwami.m_19879_()
        );
        // This pairs with the push above; skipping it would leave this translation, rotation and
        // scale on the event's stack for later rendering.
        poseStack.m_85849_();
        return true;
    }
}
