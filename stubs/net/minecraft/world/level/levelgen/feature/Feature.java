// Stand-in for Minecraft 1.20.1's Feature (net.minecraft.world.level.levelgen.feature): a world-gen feature
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
}
