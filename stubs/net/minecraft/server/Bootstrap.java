// Stand-in for Minecraft 1.20.1's Bootstrap (net.minecraft.server): registers the vanilla content, once, before mods
// load, by initialising the classes whose constants register it.
package net.minecraft.server;

public final class Bootstrap {
    private static final String[] VANILLA = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
        "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.inventory.MenuType",
        "net.minecraft.world.effect.MobEffects", "net.minecraft.core.particles.ParticleTypes", "net.minecraft.sounds.SoundEvents"};

    private Bootstrap() {
    }

    public static void bootStrap() {
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
