// Stand-in for Minecraft 1.20.1's Animal: a breedable creature with the food it accepts.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Animal extends PathfinderMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    // Vanilla's default food is wheat; animals with other food override this.
    public boolean m_6898_(ItemStack stack) {
        return new ResourceLocation("minecraft", "wheat").equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }
}
