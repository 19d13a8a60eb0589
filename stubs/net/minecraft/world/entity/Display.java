// Stand-in for Minecraft 1.20.1's Display entities: still, physics-free entities; ItemDisplay keeps the item, its
// display mode and transformation loaded from NBT (drawing them is the client's).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private CompoundTag transformation = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    // Display entities never move by themselves.
    @Override
    protected void moveByMotion() {
    }

    /**
     * Empty here; Minecraft's Display registers synched data for its transformation,
     * interpolation, billboard and brightness.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("transformation")) {
            // Kept as a copied tag; Minecraft decodes it into a transformation value held in that
            // synched data.
            transformation = tag.m_128469_("transformation").m_6426_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("transformation", transformation.m_6426_());
    }

    public CompoundTag transformation() {
        return transformation;
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.f_41583_;
        private String displayMode = "none";

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            if (tag.m_128441_("item")) {
                item = ItemStack.m_41712_(tag.m_128469_("item"));
            }
            if (tag.m_128441_("item_display")) {
                displayMode = tag.m_128461_("item_display");
            }
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            tag.m_128365_("item", item.m_41739_(new CompoundTag()));
            tag.m_128359_("item_display", displayMode);
        }

        public ItemStack item() {
            return item;
        }

        public String displayMode() {
            return displayMode;
        }
    }
}
