// Stand-in for Minecraft 1.20.1's DustParticleOptions: coloured dust (colour and scale kept).
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // The scale is kept as given here; vanilla clamps it to between 0.01 and 4.
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> type() {
        return ParticleTypes.DUST_TYPE;
    }

    @Override
    public String toString() {
        return "dust " + color.x + " " + color.y + " " + color.z + " " + scale;
    }
}
