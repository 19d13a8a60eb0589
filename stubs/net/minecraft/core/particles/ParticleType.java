// Stand-in for Minecraft 1.20.1's ParticleType: a kind of particle (its id is its registry key).
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
