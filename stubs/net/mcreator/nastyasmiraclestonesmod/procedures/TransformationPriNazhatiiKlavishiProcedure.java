// Stand-in for the base mod's transformation key procedure: while transformed it detransforms; otherwise, if the
// kwami of the main miraculous is out and owned by the player nearby, it goes into the miraculous and the player
// transforms.
package net.mcreator.nastyasmiraclestonesmod.procedures;

import java.util.List;

import net.mcreator.nastyasmiraclestonesmod.entity.NastiaEntity;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class TransformationPriNazhatiiKlavishiProcedure {
    public static void execute(Level world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Player player)) {
            return;
        }
        player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
            if (variables.is_player_transformed) {
                DetransfromationPriNazhatiiKlavishiProcedure.execute(world, x, y, z, entity);
                return;
            }
            String kwami = kwamiFor(variables.main_miraculous);
            if (kwami == null) {
                return;
            }
            List<NastiaEntity> near = world.m_6443_(NastiaEntity.class, player.m_20191_().m_82400_(16.0D), candidate -> {
                ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_());
                return candidate.m_21830_(player) && type != null && kwami.equals(type.m_135815_());
            });
            if (near.isEmpty()) {
                return;
            }
            near.get(0).m_146870_();
            variables.is_player_transformed = true;
            setHidden(variables, kwami, true);
            variables.syncPlayerVariables(player);
        });
    }

    // The base mod's main_miraculous names -> kwami entity paths.
    static String kwamiFor(String mainMiraculous) {
        return switch (mainMiraculous == null ? "" : mainMiraculous) {
            case "ladybug" -> "tikki";
            case "cat" -> "plagg";
            case "butterfly" -> "nooroo";
            case "peacock" -> "duusu";
            case "fox" -> "trixx";
            case "bee" -> "pollen";
            case "turtle" -> "wayzz";
            case "wolf" -> "luuna";
            case "lion" -> "mei_shi";
            case "toad" -> "croaak";
            case "snake" -> "sass";
            case "spider" -> "wexx";
            default -> null;
        };
    }

    static void setHidden(NastyasMiracleStonesModModVariables.PlayerVariables variables, String kwami, boolean hidden) {
        switch (kwami) {
            case "tikki" -> variables.Tikki_Hide = hidden;
            case "plagg" -> variables.Plagg_hide = hidden;
            case "nooroo" -> variables.Nooroo_Hide = hidden;
            case "duusu" -> variables.dusuu_hode = hidden;
            case "trixx" -> variables.Trixx_hide = hidden;
            case "pollen" -> variables.pollen_hide = hidden;
            case "wayzz" -> variables.wayzz_hide = hidden;
            default -> {
            }
        }
    }
}
