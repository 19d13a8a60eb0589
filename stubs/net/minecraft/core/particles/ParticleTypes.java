// Stand-in for Minecraft 1.20.1's ParticleTypes: the vanilla particle types the project names, registered under
// their ids (recalled from the SRG table; particles are only recorded, never drawn).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleTypes {
    public static final SimpleParticleType f_123748_ = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType f_123750_ = register("heart", new SimpleParticleType(false));
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", new ParticleType<>());
    public static final SimpleParticleType f_123755_ = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("poof", new SimpleParticleType(true));
    public static final SimpleParticleType f_123762_ = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123771_ = register("bubble_pop", new SimpleParticleType(false));
    public static final SimpleParticleType f_123797_ = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("end_rod", new SimpleParticleType(false));
    static final ParticleType<DustParticleOptions> DUST_TYPE = register("dust", new ParticleType<>());

    private static <T extends ParticleType<?>> T register(String path, T type) {
        ForgeRegistries.PARTICLE_TYPES.register(new ResourceLocation("minecraft", path), type);
        return type;
    }
}
