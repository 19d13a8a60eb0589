// Stand-in for the base mod's variables: the PlayerVariables capability (attached to players, saved as NBT, copied
// on respawn, synced to the client) and its global Wayzz_power.
package net.mcreator.nastyasmiraclestonesmod.network;

import java.lang.reflect.Field;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class NastyasMiracleStonesModModVariables {
    // Whether Wayzz's power is ready; feeding him restores it.
    public static boolean Wayzz_power = true;

    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
    });

    @Mod.EventBusSubscriber(modid = "nastyas_miracle_stones_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class CapabilityRegistration {
        @SubscribeEvent
        public static void register(RegisterCapabilitiesEvent event) {
            event.register(PlayerVariables.class);
        }
    }

    @Mod.EventBusSubscriber(modid = "nastyas_miracle_stones_mod")
    public static class EventBusVariableHandlers {
        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player) {
                event.addCapability(new ResourceLocation("nastyas_miracle_stones_mod", "player_variables"), new PlayerVariablesProvider());
            }
        }

        // Every variable is carried over to the respawned or returning player.
        @SubscribeEvent
        public static void clonePlayer(PlayerEvent.Clone event) {
            event.getOriginal().reviveCaps();
            PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY).orElse(new PlayerVariables());
            event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY).ifPresent(clone -> clone.readNBT(original.writeNBT()));
            event.getOriginal().invalidateCaps();
        }

        @SubscribeEvent
        public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> variables.syncPlayerVariables(event.getEntity()));
        }
    }

    private static class PlayerVariablesProvider implements ICapabilitySerializable<CompoundTag> {
        private final PlayerVariables variables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> variables);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return capability == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return variables.writeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            variables.readNBT(nbt);
        }
    }

    public static class PlayerVariables {
        public boolean is_player_transformed = false;
        public String main_miraculous = "";
        public double StressLevel = 0;
        public String miracle_box_dimension = "";
        public double BozX = 0;
        public double BoxY = 0;
        public double BoxZ = 0;

        public boolean ladybug_miraculous_equiped = false;
        public boolean cat_mirac_equiped = false;
        public boolean butterfly_miraculous_equiped = false;
        public boolean fox_equiped = false;
        public boolean bee_equiped = false;
        public boolean bee_miraculous_active_equiped = false;
        public boolean turtle_equiped = false;
        public boolean turtle_miraculous_active_equiped = false;
        public boolean peacock_equiped = false;
        public boolean peacock_active_equiped = false;
        public boolean meishi_camo_equiped = false;
        public boolean meishi_act = false;
        public boolean toad_mirac_equiped = false;
        public boolean snake_camo_equiped = false;
        public boolean snake_damage_equiped = false;

        // A kwami starts fed: its sad (hungry) form hidden. Kwami+ reads a shown sad form as a hungry kwami and only
        // ever clears these flags (when a kwami turns hungry); setting them back is the base mod's.
        public boolean Tikki_Hide = false;
        public boolean Tikki_Sad_Hide = true;
        public boolean Plagg_hide = false;
        public boolean Plagg_sad_hide = true;
        public boolean Nooroo_Hide = false;
        public boolean Nooroo_Sad_Hide = true;
        public boolean dusuu_hode = false;
        public boolean duusu_sad_hide = true;
        public boolean Trixx_hide = false;
        public boolean sad_trixx_hide = true;
        public boolean pollen_hide = false;
        public boolean pollen_sad_hide = true;
        public boolean wayzz_hide = false;
        public boolean wayss_sad_hide = true;

        public String ladybug_camo_pref = "";
        public String cat_camo_pref = "";
        public String butterfly_camo_pref = "";
        public String fox_camo_pref = "";
        public String bee_camo_pref = "";
        public String turtle_camo_pref = "";
        public String peacock_camo_pref = "";
        public String toad_camo_pref = "";
        public String wolf_camo_pref = "";
        public double snake_camo_pref = 0;
        public double snake_active_pref = 0;
        public double spider_camo = 0;

        public boolean LadybugDubleTransformation = false;
        public boolean CatDubleTransformation = false;
        public boolean butterfly_double_transformation = false;
        public boolean FoxDoubleTransformation = false;
        public boolean Bee_double_transformation = false;
        public boolean turtle_double_transform = false;
        public boolean peacock_double_transformatiom = false;
        public boolean WolfDoubleTransformation = false;
        public boolean meishi_double_transformation = false;
        public boolean toad_double_transform = false;
        public boolean snake_double_transformation = false;

        public void syncPlayerVariables(Entity entity) {
            if (entity instanceof ServerPlayer player) {
                NastiaMessages.syncPlayerVariables(player, writeNBT());
            }
        }

        // Every public field is saved under its own name, by its type.
        public CompoundTag writeNBT() {
            CompoundTag nbt = new CompoundTag();
            try {
                for (Field field : PlayerVariables.class.getFields()) {
                    Object value = field.get(this);
                    if (value instanceof Boolean flag) {
                        nbt.m_128379_(field.getName(), flag);
                    } else if (value instanceof Double number) {
                        nbt.m_128347_(field.getName(), number);
                    } else {
                        nbt.m_128359_(field.getName(), value == null ? "" : (String) value);
                    }
                }
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
            return nbt;
        }

        public void readNBT(CompoundTag nbt) {
            try {
                for (Field field : PlayerVariables.class.getFields()) {
                    if (field.getType() == boolean.class) {
                        field.setBoolean(this, nbt.m_128471_(field.getName()));
                    } else if (field.getType() == double.class) {
                        field.setDouble(this, nbt.m_128459_(field.getName()));
                    } else {
                        field.set(this, nbt.m_128461_(field.getName()));
                    }
                }
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
