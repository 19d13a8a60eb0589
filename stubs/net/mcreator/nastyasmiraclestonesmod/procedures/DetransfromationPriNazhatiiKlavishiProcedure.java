// Stand-in for the base mod's detransformation procedure (transformation key while transformed): the player is no
// longer transformed and the main miraculous' kwami comes back out, tamed to the player.
package net.mcreator.nastyasmiraclestonesmod.procedures;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class DetransfromationPriNazhatiiKlavishiProcedure {
    public static void execute(Level world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Player player)) {
            return;
        }
        player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(variables -> {
            if (!variables.is_player_transformed) {
                return;
            }
            variables.is_player_transformed = false;
            String kwami = TransformationPriNazhatiiKlavishiProcedure.kwamiFor(variables.main_miraculous);
            if (kwami != null) {
                NastyasMiracleStonesModModEntities.spawnKwami(world, kwami, player);
                TransformationPriNazhatiiKlavishiProcedure.setHidden(variables, kwami, false);
            }
            variables.syncPlayerVariables(player);
        });
    }
}
