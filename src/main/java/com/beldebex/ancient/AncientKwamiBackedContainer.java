/*
 * A one-slot container that loads the kwami's stored stack when built and writes slot 0 back
 * through AncientKwamiControlEvents on each m_6596_ call.
 */
package com.beldebex.ancient;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;

final class AncientKwamiBackedContainer extends SimpleContainer {

    private final LivingEntity kwami;

    AncientKwamiBackedContainer(LivingEntity kwami) {
        super(1);
        this.kwami = kwami;
        m_6836_(0, AncientKwamiControlEvents.getStoredStack(kwami));
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
        AncientKwamiControlEvents.setStoredStack(kwami, m_8020_(0));
    }
}
