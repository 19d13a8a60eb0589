// Stand-in for Minecraft 1.20.1's Feature (net.minecraft.world.level.levelgen.feature): a world-gen feature that places blocks through a FeaturePlaceContext.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    public Codec<FC> configurationCodec() {
        return configurationCodec;
    }

    // Places the feature; true when something was placed.
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
