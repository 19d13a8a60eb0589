// Stand-in for Minecraft 1.20.1's ParticleOptions: what a particle spawn asks for (recorded, never drawn).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> type();
}
