// Stand-in for Minecraft 1.20.1's BlockBehaviour (net.minecraft.world.level.block.state): block properties (hardness, collision, air, replaceable) and overridable behaviour.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;

        public static Properties of() {
            return new Properties();
        }

        public static Properties m_60926_(BlockBehaviour block) {
            Properties from = block.properties;
            // Only these seven settings are copied, whereas vanilla's copy also carries sound,
            // light level, map colour and the other settings this class does not hold.
            Properties copy = new Properties();
            copy.destroyTime = from.destroyTime;
            copy.explosionResistance = from.explosionResistance;
            copy.hasCollision = from.hasCollision;
            copy.canOcclude = from.canOcclude;
            copy.isAir = from.isAir;
            copy.replaceable = from.replaceable;
            copy.liquid = from.liquid;
            return copy;
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public boolean canOcclude() {
            return canOcclude;
        }

        public boolean isAir() {
            return isAir;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public boolean isLiquid() {
            return liquid;
        }
    }
}
