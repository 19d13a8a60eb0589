package com.beldebex.kwagatama;

import software.bernie.geckolib.animatable.GeoItem;

/** A GeckoLib animatable with a kwagatama-specific texture path. */
public interface KwagatamaGeoAnimatable extends GeoItem {
    /**
     * Texture path for the kwagatama model.
     */
    String kwagatamaTexturePath();
}
