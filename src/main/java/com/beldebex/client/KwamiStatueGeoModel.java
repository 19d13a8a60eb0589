/*
 * Supplies the GeckoLib geometry, animation, texture and render type for statue block entities.
 * Every statue shares one model file and one animation file. The texture is chosen from six
 * variants by hashing the registry path of the entity's block, so all statues of the same block id
 * get the same texture. getRenderType wraps whichever texture was chosen with
 * RenderType.m_110458_.
 */
package com.beldebex.client;

import com.beldebex.statue.KwamiStatueBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.model.GeoModel;

public class KwamiStatueGeoModel extends GeoModel<KwamiStatueBlockEntity> {
	private static final ResourceLocation MODEL = new ResourceLocation("kwami_plus", "geo/block/kwami_statue.geo.json");
	private static final ResourceLocation[] TEXTURES = {
			new ResourceLocation("kwami_plus", "textures/entity/holder_statue.png"),
			new ResourceLocation("kwami_plus", "textures/entity/statues/holder_statue_marble.png"),
			new ResourceLocation("kwami_plus", "textures/entity/statues/holder_statue_moss.png"),
			new ResourceLocation("kwami_plus", "textures/entity/statues/holder_statue_moon.png"),
			new ResourceLocation("kwami_plus", "textures/entity/statues/holder_statue_rose.png"),
			new ResourceLocation("kwami_plus", "textures/entity/statues/holder_statue_gold.png")
	};
	private static final ResourceLocation ANIMATIONS = new ResourceLocation("kwami_plus", "animations/block/kwami_statue.animation.json");

	@Override
	public ResourceLocation getModelResource(KwamiStatueBlockEntity animatable) {
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(KwamiStatueBlockEntity animatable) {
		// A null animatable has no block to hash, so it gets the base texture.
		if (animatable == null) {
			return TEXTURES[0];
		}
		// Pick a stable texture variant from the block's registry path
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(animatable.m_58900_().m_60734_());
		// floorMod keeps negative hash codes inside the array bounds. For example, a hash of -7
		// gives floorMod(-7, 6) = 5, where % would give -1 and an out-of-bounds index. A block
		// with no registry key uses variant 0.
		int variant = id == null ? 0 : Math.floorMod(id.m_135815_().hashCode(), TEXTURES.length);
		return TEXTURES[variant];
	}

	@Override
	public ResourceLocation getAnimationResource(KwamiStatueBlockEntity animatable) {
		return ANIMATIONS;
	}

	@Override
	public RenderType getRenderType(KwamiStatueBlockEntity animatable, ResourceLocation texture) {
		return RenderType.m_110458_(texture);
	}
}
