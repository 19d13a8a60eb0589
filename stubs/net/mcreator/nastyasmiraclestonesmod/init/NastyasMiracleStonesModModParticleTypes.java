// Stand-in for the base mod's particle types (drawing only: they are registered so they can be sent).
package net.mcreator.nastyasmiraclestonesmod.init;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesModMod;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NastyasMiracleStonesModModParticleTypes {
    public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, NastyasMiracleStonesModMod.MODID);
    public static final RegistryObject<SimpleParticleType> VENOM_HIT_PARTICLE = REGISTRY.register("venom_hit_particle", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> FOX_PARTICLE_3 = REGISTRY.register("fox_particle_3", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CATACLYSM_DUST_1 = REGISTRY.register("cataclysm_dust_1", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CATACLYSMDUST_2 = REGISTRY.register("cataclysmdust_2", () -> new SimpleParticleType(false));
}
