// Stand-in for Minecraft 1.20.1's NoneFeatureConfiguration (net.minecraft.world.level.levelgen.feature.configurations): the empty configuration
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration implements FeatureConfiguration {
}
