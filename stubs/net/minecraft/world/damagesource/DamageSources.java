// Stand-in for Minecraft 1.20.1's DamageSources: the factory of damage sources a level hands out.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource m_269425_() {
        return new DamageSource("magic", null, null);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return new DamageSource("mob", attacker, attacker);
    }

    // The kinds the stand-ins use for a player's attack and for a plain death.
    public DamageSource playerAttack(Player attacker) {
        return new DamageSource("player", attacker, attacker);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }
}
