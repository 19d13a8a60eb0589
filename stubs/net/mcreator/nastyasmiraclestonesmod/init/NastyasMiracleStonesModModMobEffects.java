// Stand-in for the base mod's mob effects (venom, Wayzz's shelters, cataclysm).
package net.mcreator.nastyasmiraclestonesmod.init;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesModMod;
import net.mcreator.nastyasmiraclestonesmod.potion.NastiaMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NastyasMiracleStonesModModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, NastyasMiracleStonesModMod.MODID);
    public static final RegistryObject<MobEffect> VENOM_EFFECT = REGISTRY.register("venom_effect", () -> new NastiaMobEffect(MobEffectCategory.HARMFUL, 0x7A2FBF));
    public static final RegistryObject<MobEffect> SHELLTER_SPHERE = REGISTRY.register("shellter_sphere", () -> new NastiaMobEffect(MobEffectCategory.BENEFICIAL, 0x3FBF5F));
    public static final RegistryObject<MobEffect> SHELLTER_CUBE = REGISTRY.register("shellter_cube", () -> new NastiaMobEffect(MobEffectCategory.BENEFICIAL, 0x3FBF5F));
    public static final RegistryObject<MobEffect> HAND_SHELLTER = REGISTRY.register("hand_shellter", () -> new NastiaMobEffect(MobEffectCategory.BENEFICIAL, 0x3FBF5F));
    public static final RegistryObject<MobEffect> CATACLYSMED = REGISTRY.register("cataclysmed", () -> new NastiaMobEffect(MobEffectCategory.HARMFUL, 0x2B2B2B));
}
