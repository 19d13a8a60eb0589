// Stand-in for Minecraft 1.20.1's Mob (net.minecraft.world.entity): target, persistence, no-AI flag, interaction
// (interact calls mobInteract); navigation and move control only record what was asked.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private final MoveControl moveControl = new MoveControl();
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public MoveControl m_21566_() {
        return moveControl;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) {
            return InteractionResult.PASS;
        }
        // This stub goes straight to mobInteract, while Minecraft first handles a lead or spawn
        // egg used on the mob.
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
