// Stand-in for Minecraft 1.20.1's FeaturePlaceContext (net.minecraft.world.level.levelgen.feature): where and how a feature places
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
}
