// Stand-in for the base mod's entities (kwamis and the creatures their powers make): a plain tamable living entity
// with a synced animation name. A kwami with a GUI opens it for its owner when used with an empty hand.
package net.mcreator.nastyasmiraclestonesmod.entity;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.network.NastiaMessages;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class NastiaEntity extends TamableAnimal {
    private String animation = "";

    public NastiaEntity(EntityType<? extends NastiaEntity> type, Level level) {
        super(type, level);
    }

    public String getSyncedAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        String screen = NastyasMiracleStonesModModEntities.screenFor(m_6095_());
        if (screen == null || !player.m_21120_(hand).m_41619_() || !m_21830_(player)) {
            return super.mobInteract(player, hand);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            NastiaMessages.openScreen(serverPlayer, screen, m_19879_());
        }
        return InteractionResult.SUCCESS;
    }
}
