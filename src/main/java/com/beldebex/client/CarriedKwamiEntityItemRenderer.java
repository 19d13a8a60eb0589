/*
 * Draws a carried kwami item as a small copy of the kwami entity instead of a flat icon. m_108829_
 * reads the entity type id from the stack through CarriedKwamiItem.kwamiType and fetches or
 * creates one cached entity of that type. It then fixes the entity's rotation and tick count,
 * applies a transform chosen by display context, and draws it with the entity render dispatcher.
 * The cache holds one entity per type and is emptied the first time a call sees a different level,
 * so entities are reused across frames but never carried into another level.
 */
package com.beldebex.client;

import com.beldebex.kwami.CarriedKwamiItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class CarriedKwamiEntityItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Holds one entity per type id, all created in cachedLevel.
     */
    private final Map<ResourceLocation, LivingEntity> cachedKwamis = new HashMap<>();
    private Level cachedLevel;

    public CarriedKwamiEntityItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        Level level = minecraft.f_91073_;
        // Without a level no entity can be created, so nothing is drawn.
        if (level == null) {
            return;
        }

        ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
        if (kwamiType == null) {
            return;
        }

        LivingEntity kwami = getOrCreateKwami(level, kwamiType);
        if (kwami == null) {
            return;
        }

        prepareKwamiForRender(kwami, displayContext);
        poseStack.m_85836_();
        applyItemTransform(poseStack, kwami, displayContext);
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        // The dispatcher flag is turned off only for this draw and restored right after, so the
        // change does not carry into other entity rendering.
        dispatcher.m_114468_(false);
        dispatcher.m_114384_(kwami, 0.0D, 0.0D, 0.0D, kwami.m_146908_(), 0.0F, poseStack, bufferSource, packedLight);
        dispatcher.m_114468_(true);
        poseStack.m_85849_();
    }

    private LivingEntity getOrCreateKwami(Level level, ResourceLocation kwamiType) {
        // Cached entities belong to a single level, so drop them when it changes
        if (level != cachedLevel) {
            cachedLevel = level;
            cachedKwamis.clear();
        }

        LivingEntity cached = cachedKwamis.get(kwamiType);
        if (cached != null) {
            return cached;
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(kwamiType);
        if (type == null) {
            return null;
        }

        // When the created entity is not a LivingEntity, null is returned and nothing is cached,
        // so creation is tried again on every render.
        Entity entity = type.m_20615_(level);
        if (entity instanceof LivingEntity kwami) {
            setAnimation(kwami, "empty");
            cachedKwamis.put(kwamiType, kwami);
            return kwami;
        }
        return null;
    }

    private void prepareKwamiForRender(LivingEntity kwami, ItemDisplayContext displayContext) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The local player's f_19797_ is copied so that anything on the kwami driven by it keeps
        // advancing; with no player it stays at 0.
        int tickCount = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_;
        float yaw = displayContext == ItemDisplayContext.GUI ? 205.0F : 180.0F;
        kwami.f_19797_ = tickCount;
        kwami.m_146922_(yaw);
        // Current and previous rotation fields get the same yaw, and pitch is 0, so interpolating
        // between them adds no turning; GUI uses 205, which is 25 degrees off the 180 used
        // elsewhere.
        kwami.f_19859_ = yaw;
        kwami.f_20883_ = yaw;
        kwami.f_20884_ = yaw;
        kwami.m_5616_(yaw);
        kwami.f_20886_ = yaw;
        kwami.m_146926_(0.0F);
        kwami.f_19860_ = 0.0F;
        kwami.m_20242_(true);
    }

    private void applyItemTransform(PoseStack poseStack, LivingEntity kwami, ItemDisplayContext displayContext) {
        // The origin moves to x = z = 0.5 with a lift chosen by context before rotating, so
        // rotation and scale act around that point.
        poseStack.m_252880_(0.5F, yOffset(displayContext), 0.5F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(xRotation(displayContext)));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yRotation(displayContext)));
        float scale = scaleFor(kwami, displayContext);
        poseStack.m_85841_(scale, scale, scale);
    }

    private float scaleFor(LivingEntity kwami, ItemDisplayContext displayContext) {
        // The larger of m_20206_ and m_20205_ is fitted to the target size; a non-positive value
        // falls back to 0.6 so the division below never divides by zero.
        float largestDimension = Math.max(kwami.m_20206_(), kwami.m_20205_());
        if (largestDimension <= 0.0F) {
            largestDimension = 0.6F;
        }

        float targetSize = switch (displayContext) {
            case GUI -> 1.12F;
            case GROUND -> 0.42F;
            case FIXED -> 0.72F;
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> 0.42F;
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> 0.50F;
            default -> 0.62F;
        };
        // The result is clamped to 0.35..1.75. For example, a GUI kwami whose largest size is 0.5
        // gives 1.12 / 0.5 = 2.24, clamped to 1.75, while on the ground a size of 0.6 gives 0.42 /
        // 0.6 = 0.7.
        return Math.max(0.35F, Math.min(1.75F, targetSize / largestDimension));
    }

    private float yOffset(ItemDisplayContext displayContext) {
        return switch (displayContext) {
            case GUI -> 0.06F;
            case GROUND -> 0.24F;
            case FIXED -> 0.08F;
            default -> 0.02F;
        };
    }

    private float xRotation(ItemDisplayContext displayContext) {
        return displayContext == ItemDisplayContext.GUI ? -12.0F : 0.0F;
    }

    private float yRotation(ItemDisplayContext displayContext) {
        // These are the same angles that prepareKwamiForRender gives the entity's yaw.
        return displayContext == ItemDisplayContext.GUI ? 205.0F : 180.0F;
    }

    // Not every kwami entity provides setAnimation, so it is called reflectively and skipped if absent
    private void setAnimation(LivingEntity kwami, String animation) {
        try {
            kwami.getClass().getMethod("setAnimation", String.class).invoke(kwami, animation);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
