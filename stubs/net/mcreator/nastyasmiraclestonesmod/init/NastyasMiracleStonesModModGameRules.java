// Stand-in for the base mod's game rules: kwamiNoClipping (kwamis fly through blocks).
package net.mcreator.nastyasmiraclestonesmod.init;

import net.minecraft.world.level.GameRules;

public class NastyasMiracleStonesModModGameRules {
    // needs: GameRules.m_46189_ register(name, category, type) and BooleanValue.m_46250_ create(default).
    public static final GameRules.Key<GameRules.BooleanValue> KWAMI_NO_CLIPPING =
            GameRules.m_46189_("kwamiNoClipping", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(true));
}
