// Stand-in for Minecraft 1.20.1's ItemParticleOption: item crack particles (type and stack kept).
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack;
    }

    @Override
    public ParticleType<ItemParticleOption> type() {
        return type;
    }

    @Override
    public String toString() {
        return "item " + stack;
    }
}
