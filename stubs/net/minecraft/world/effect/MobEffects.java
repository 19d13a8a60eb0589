// Stand-in for Minecraft 1.20.1's MobEffects: the vanilla effects the project names, registered under vanilla ids.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    /**
     * No attribute modifiers here; Minecraft's slowness, mining fatigue and weakness lower
     * movement speed, attack speed and damage.
     */
    public static final MobEffect f_19597_ = register("slowness", MobEffectCategory.HARMFUL, 0x5A6C81);
    public static final MobEffect f_19599_ = register("mining_fatigue", MobEffectCategory.HARMFUL, 0x4A4217);
    public static final MobEffect f_19604_ = register("nausea", MobEffectCategory.HARMFUL, 0x551D4A);
    public static final MobEffect f_19613_ = register("weakness", MobEffectCategory.HARMFUL, 0x484D48);
    public static final MobEffect f_19615_ = register("wither", MobEffectCategory.HARMFUL, 0x352A27);
    public static final MobEffect f_19619_ = register("glowing", MobEffectCategory.NEUTRAL, 0x94A061);

    private static MobEffect register(String id, MobEffectCategory category, int color) {
        MobEffect effect = new MobEffect(category, color);
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", id), effect);
        return effect;
    }
}
