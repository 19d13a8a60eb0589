// Stand-in for the base mod's entities (kwamis and the creatures their powers make): a plain tamable living entity
// with a synced animation name. A kwami with a GUI opens it for its owner when used with an empty hand; the sad Wayzz
// fed its kelp turns back into Wayzz.
package net.mcreator.nastyasmiraclestonesmod.entity;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.network.NastiaMessages;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
        // The sad Wayzz eats kelp (its food, as Kwami+'s kwami foods list it) and is its happy self again: a new Wayzz
        // joins the level in its place.
        ItemStack held = player.m_21120_(hand);
        if (m_6095_() == NastyasMiracleStonesModModEntities.WAYZZ_SAD.get() && held.m_150930_(Items.f_41910_)) {
            if (m_9236_() instanceof ServerLevel level) {
                Entity wayzz = NastyasMiracleStonesModModEntities.WAYZZ.get().m_20615_(level);
                wayzz.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), 0.0F);
                held.m_41774_(1);
                m_146870_();
                level.m_7967_(wayzz);
            }
            return InteractionResult.SUCCESS;
        }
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
