/*
 * GeckoLib model for Kwagatama items. GeckoLib asks it for the model, texture and animation
 * locations of each animatable, and only the texture depends on the item; the model and animation
 * locations are built once as constants.
 */
package com.beldebex.client;

import com.beldebex.kwagatama.KwagatamaGeoAnimatable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.model.GeoModel;

/**
 * Shared geometry/animation resources for every Kwagatama. The only
 * per-item variation is the texture path its item returns from
 * {@link KwagatamaGeoAnimatable#kwagatamaTexturePath()}.
 */
public class KwagatamaGeoModel<T extends Item & KwagatamaGeoAnimatable> extends GeoModel<T> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("kwami_plus", "geo/item/kwagatama.geo.json");
    private static final ResourceLocation ANIMATIONS =
            new ResourceLocation("kwami_plus", "animations/item/kwagatama.animation.json");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        // A new ResourceLocation is built on every call; for example, a path of "red" gives
        // kwami_plus:textures/item/red.png.
        return new ResourceLocation("kwami_plus",
                "textures/item/" + animatable.kwagatamaTexturePath() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMATIONS;
    }
}
