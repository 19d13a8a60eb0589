// Stand-in for Minecraft 1.20.1's MobEffect: an effect kind with its category and colour.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory category() {
        return category;
    }

    public int color() {
        return color;
    }

    public Component description() {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this);
        // Unregistered effects get literal text here; Minecraft still returns a translatable key
        // with a placeholder id.
        return id == null ? Component.m_237113_("effect") : Component.m_237115_("effect." + id.m_135827_() + "." + id.m_135815_());
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
