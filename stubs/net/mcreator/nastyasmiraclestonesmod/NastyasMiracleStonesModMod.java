// Stand-in for the base mod Nastya's Miracle Stones (nastyas_miracle_stones_mod): its @Mod class, which registers
// its content and its network channel.
package net.mcreator.nastyasmiraclestonesmod;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlockEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlocks;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModMobEffects;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModParticleTypes;
import net.mcreator.nastyasmiraclestonesmod.network.NastiaMessages;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod(NastyasMiracleStonesModMod.MODID)
public class NastyasMiracleStonesModMod {
    public static final String MODID = "nastyas_miracle_stones_mod";
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(MODID, MODID), () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);

    public NastyasMiracleStonesModMod(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        NastyasMiracleStonesModModBlocks.REGISTRY.register(bus);
        NastyasMiracleStonesModModBlockEntities.REGISTRY.register(bus);
        NastyasMiracleStonesModModItems.REGISTRY.register(bus);
        NastyasMiracleStonesModModEntities.REGISTRY.register(bus);
        NastyasMiracleStonesModModMobEffects.REGISTRY.register(bus);
        NastyasMiracleStonesModModParticleTypes.REGISTRY.register(bus);
        // Loading the class registers its rules before any server builds its game rules.
        NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING.toString();
        NastyasMiracleStonesModModItems.registerCurioSlots();
        NastiaMessages.register();
    }
}
