// Stand-in for GeckoLib 4's GeoRenderEvent: events around a Geo renderer's drawing (posted only if something renders).
package software.bernie.geckolib.event;

import net.minecraftforge.eventbus.api.Event;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoRenderEvent extends Event {
    public abstract GeoRenderer<?> getRenderer();

    public abstract static class Entity extends GeoRenderEvent {
        private final GeoRenderer<?> renderer;
        private final BakedGeoModel model;

        protected Entity(GeoRenderer<?> renderer, BakedGeoModel model) {
            this.renderer = renderer;
            this.model = model;
        }

        @Override
        public GeoRenderer<?> getRenderer() {
            return renderer;
        }

        public BakedGeoModel getModel() {
            return model;
        }

        public static class Pre extends Entity {
            public Pre(GeoRenderer<?> renderer, BakedGeoModel model) {
                super(renderer, model);
            }
        }

        public static class Post extends Entity {
            public Post(GeoRenderer<?> renderer, BakedGeoModel model) {
                super(renderer, model);
            }
        }
    }
}
