// Stand-in for GeckoLib 4's GeoBone: a named bone with its children, matrix tracking flag and world position.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final Vector3d worldPosition = new Vector3d();
    private boolean trackingMatrices;

    public GeoBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public boolean isTrackingMatrices() {
        return trackingMatrices;
    }

    public void setTrackingMatrices(boolean trackingMatrices) {
        this.trackingMatrices = trackingMatrices;
    }

    // Nothing is rendered, so no world position is ever computed: it stays at the origin.
    public Vector3d getWorldPosition() {
        return new Vector3d(worldPosition);
    }
}
