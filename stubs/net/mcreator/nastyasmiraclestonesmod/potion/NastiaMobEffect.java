// Stand-in for the base mod's mob effect classes: an effect with a category and colour and no tick work.
package net.mcreator.nastyasmiraclestonesmod.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class NastiaMobEffect extends MobEffect {
    public NastiaMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
