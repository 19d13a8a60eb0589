/*
 * Renders the Kwagatama item through GeckoLib, except in the GUI context for stacks whose item
 * implements KwagatamaGeoAnimatable, where a flat textured quad is drawn instead. Every other case
 * wraps the GeckoLib call between m_85836_ and m_85849_, with applyDisplayTransform picking either
 * the hand path or the path built from the per-context offset, rotation and scale lookups. Both
 * paths end in centerModel, which shifts by the negated MODEL_CENTER constants after scaling.
 */
package com.beldebex.client;

import com.beldebex.kwagatama.KwagatamaGeoAnimatable;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class KwagatamaGeoRenderer<T extends Item & KwagatamaGeoAnimatable> extends GeoItemRenderer<T> {
	/**
	 * Model origin offset that centerModel subtracts; only x is nonzero, so centering shifts the
	 * model by +0.08375 along x.
	 */
	private static final float MODEL_CENTER_X = -0.08375f;
	private static final float MODEL_CENTER_Y = 0.0f;
	private static final float MODEL_CENTER_Z = 0.0f;

	public KwagatamaGeoRenderer() {
		super(new KwagatamaGeoModel<>());
		withScale(0.30F);
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
		// The instanceof pattern both checks and binds the item, so renderGuiIcon can read
		// kwagatamaTexturePath; a GUI stack whose item fails the check falls through to the 3D
		// path and uses the GUI table values.
		if (displayContext == ItemDisplayContext.GUI && stack.m_41720_() instanceof KwagatamaGeoAnimatable animatable) {
			renderGuiIcon(stack, animatable, poseStack, bufferSource);
			return;
		}

		poseStack.m_85836_();
		applyDisplayTransform(displayContext, poseStack);
		super.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
		poseStack.m_85849_();
	}

	// In the inventory the flat icon texture is drawn as a single quad instead of the 3D model.
	private void renderGuiIcon(ItemStack stack, KwagatamaGeoAnimatable animatable, PoseStack poseStack,
			MultiBufferSource bufferSource) {
		// Resolves to kwami_plus:textures/item/inventory/<path>.png, so each animatable needs a
		// matching inventory PNG.
		ResourceLocation iconTexture = new ResourceLocation("kwami_plus",
				"textures/item/inventory/" + animatable.kwagatamaTexturePath() + ".png");
		poseStack.m_85836_();
		// Moves to the middle of the unit item cell and scales by 0.94, so the quad spanning
		// -0.5..0.5 covers 0.03..0.97 and leaves a small margin.
		poseStack.m_252880_(0.5F, 0.5F, 0.0F);
		float guiScale = 0.94F;
		poseStack.m_85841_(guiScale, guiScale, guiScale);

		VertexConsumer vertexConsumer = ItemRenderer.m_115222_(bufferSource, RenderType.m_110458_(iconTexture),
				true, stack.m_41790_());
		PoseStack.Pose pose = poseStack.m_85850_();
		int fullBright = 15728880;

		// v is 1 at y = -0.5 and 0 at y = 0.5 because texture rows run downward while y runs
		// upward, which keeps the icon upright.
		addGuiVertex(vertexConsumer, pose, -0.5F, -0.5F, 0.0F, 0.0F, 1.0F, fullBright);
		addGuiVertex(vertexConsumer, pose, 0.5F, -0.5F, 0.0F, 1.0F, 1.0F, fullBright);
		addGuiVertex(vertexConsumer, pose, 0.5F, 0.5F, 0.0F, 1.0F, 0.0F, fullBright);
		addGuiVertex(vertexConsumer, pose, -0.5F, 0.5F, 0.0F, 0.0F, 0.0F, fullBright);
		poseStack.m_85849_();
	}

	/**
	 * Writes one corner with opaque white color, so the texture's own colors show unchanged, and a
	 * normal along +z.
	 */
	private static void addGuiVertex(VertexConsumer vertexConsumer, PoseStack.Pose pose, float x, float y, float z,
			float u, float v, int packedLight) {
		vertexConsumer.m_252986_(pose.m_252922_(), x, y, z)
				.m_6122_(255, 255, 255, 255)
				.m_7421_(u, v)
				.m_86008_(OverlayTexture.f_118083_)
				.m_85969_(packedLight)
				.m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
				.m_5752_();
	}

	/**
	 * Hand contexts take their own path; the rest get 0.5 plus a looked-up offset per axis, x, y
	 * and z rotations in that order, a uniform scale, then centering. GROUND, for example, shifts
	 * to (0.5, 0.52, 0.5), rotates 86, 12 and -8, and scales 1.05; contexts with no table entry
	 * get (0.5, 0.5, 0.5), no rotation and scale 1.0.
	 */
	private void applyDisplayTransform(ItemDisplayContext displayContext, PoseStack poseStack) {
		if (isHand(displayContext)) {
			applyHandTransform(displayContext, poseStack);
			return;
		}

		poseStack.m_252880_(
				0.5F + xOffset(displayContext),
				0.5F + yOffset(displayContext),
				0.5F + zOffset(displayContext));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(xRotation(displayContext)));
		poseStack.m_252781_(Axis.f_252436_.m_252977_(yRotation(displayContext)));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(zRotation(displayContext)));
		float scale = displayScale(displayContext);
		poseStack.m_85841_(scale, scale, scale);
		centerModel(poseStack);
	}

	private void applyHandTransform(ItemDisplayContext displayContext, PoseStack poseStack) {
		// side is -1 for both left-hand contexts and +1 otherwise, mirroring the x offset and the
		// y and z angles between hands.
		float side = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ? -1.0F : 1.0F;

		// Third-person left shifts to (0.59, 0.56, 0.42) and right to (0.41, 0.56, 0.42);
		// first-person left and right give (0.48, 0.48, 0.52) and (0.52, 0.48, 0.52).
		if (displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
			poseStack.m_252880_(0.5F - 0.09F * side, 0.56F, 0.42F);
		} else {
			poseStack.m_252880_(0.5F + 0.02F * side, 0.48F, 0.52F);
		}

		poseStack.m_252781_(Axis.f_252529_.m_252977_(88.0F));
		poseStack.m_252781_(Axis.f_252436_.m_252977_(8.0F * side));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(-10.0F * side));
		float scale = displayScale(displayContext);
		poseStack.m_85841_(scale, scale, scale);
		centerModel(poseStack);
	}

	private void centerModel(PoseStack poseStack) {
		poseStack.m_252880_(-MODEL_CENTER_X, -MODEL_CENTER_Y, -MODEL_CENTER_Z);
	}

	private boolean isHand(ItemDisplayContext displayContext) {
		return displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
	}

	private float displayScale(ItemDisplayContext displayContext) {
		return switch (displayContext) {
			case GUI -> 1.90F;
			case GROUND -> 1.05F;
			case FIXED -> 1.15F;
			case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> 0.68F;
			case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> 0.58F;
			default -> 1.0F;
		};
	}

	private float xOffset(ItemDisplayContext displayContext) {
		return switch (displayContext) {
			case GUI -> -0.20F;
			case GROUND -> 0.0F;
			default -> 0.0F;
		};
	}

	private float yOffset(ItemDisplayContext displayContext) {
		return switch (displayContext) {
			case GUI -> 0.42F;
			case GROUND -> 0.02F;
			default -> 0.0F;
		};
	}

	private float zOffset(ItemDisplayContext displayContext) {
		return 0.0F;
	}

	private float xRotation(ItemDisplayContext displayContext) {
		return switch (displayContext) {
			case GUI -> 88.0F;
			case GROUND -> 86.0F;
			case FIXED -> 88.0F;
			default -> 0.0F;
		};
	}

	private float yRotation(ItemDisplayContext displayContext) {
		return switch (displayContext) {
			case GUI -> 0.0F;
			case GROUND -> 12.0F;
			case FIXED -> 0.0F;
			default -> 0.0F;
		};
	}

	private float zRotation(ItemDisplayContext displayContext) {
		return switch (displayContext) {
			case GUI -> -12.0F;
			case GROUND -> -8.0F;
			case FIXED -> -10.0F;
			default -> 0.0F;
		};
	}
}
