// Stand-in for the base mod's miraculous items. An active miraculous, used in hand, calls its kwami out (tamed to
// the user) and turns into the kwami's worn (camo) miraculous; the worn ones go into the kwami's Curios slot.
package net.mcreator.nastyasmiraclestonesmod.item;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MiraculousItem extends Item {
    private final String kwami;
    private final boolean active;

    public MiraculousItem(String kwami, boolean active) {
        super(new Item.Properties().m_41487_(1));
        this.kwami = kwami;
        this.active = active;
    }

    public String kwami() {
        return kwami;
    }

    public boolean active() {
        return active;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!active) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (!level.m_5776_()) {
            NastyasMiracleStonesModModEntities.spawnKwami(level, kwami, player);
            player.m_21008_(hand, new ItemStack(NastyasMiracleStonesModModItems.defaultCamo(kwami)));
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }
}
