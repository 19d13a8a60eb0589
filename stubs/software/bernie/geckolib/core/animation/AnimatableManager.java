// Stand-in for GeckoLib 4's AnimatableManager: the controllers an animatable registers (plain data, nothing plays).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    public static class ControllerRegistrar {
        private final List<Object> controllers = new ArrayList<>();

        public ControllerRegistrar add(Object controller) {
            controllers.add(controller);
            return this;
        }
    }
}
