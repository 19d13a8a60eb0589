// Stand-in for GeckoLib 4's GeoRenderer: a renderer, its model and the animatable it last drew.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    T getAnimatable();
}
