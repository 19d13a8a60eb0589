// Stand-in for the base mod's key mappings: the transformation key, sent to the server when pressed in the world.
package net.mcreator.nastyasmiraclestonesmod.init;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.nastyasmiraclestonesmod.network.NastiaMessages;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "nastyas_miracle_stones_mod", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class NastyasMiracleStonesModModKeyMappings {
    public static final KeyMapping TRANSFORMATION = new KeyMapping("key.nastyas_miracle_stones_mod.transformation",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, "key.categories.nastyas_miracle_stones_mod");

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TRANSFORMATION);
    }

    @Mod.EventBusSubscriber(modid = "nastyas_miracle_stones_mod", value = Dist.CLIENT)
    public static class KeyEventListener {
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null || Minecraft.m_91087_().f_91080_ != null) {
                return;
            }
            while (TRANSFORMATION.m_90859_()) {
                NastiaMessages.sendTransformation();
            }
        }
    }
}
