// Stand-in for Minecraft 1.20.1's SoundEvents: the vanilla sounds the project names, registered under their ids.
// The ids are recalled from the SRG table and the call sites; sounds are only recorded, never played.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class SoundEvents {
    public static final SoundEvent f_11675_ = register("item.armor.equip_generic");
    public static final SoundEvent f_11678_ = register("item.armor.equip_leather");
    public static final SoundEvent f_11736_ = register("block.beacon.activate");
    public static final SoundEvent f_11738_ = register("block.beacon.deactivate");
    public static final SoundEvent f_11747_ = register("block.chest.close");
    public static final SoundEvent f_11749_ = register("block.chest.open");
    public static final SoundEvent f_11912_ = register("entity.generic.eat");
    public static final SoundEvent f_11986_ = register("entity.illusioner.cast_spell");
    public static final SoundEvent f_12019_ = register("entity.item.pickup");
    public static final SoundEvent f_12275_ = register("entity.player.levelup");
    public static final SoundEvent f_12642_ = register("entity.bat.takeoff");
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime");

    private static SoundEvent register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        SoundEvent sound = new SoundEvent(id);
        ForgeRegistries.SOUND_EVENTS.register(id, sound);
        return sound;
    }
}
