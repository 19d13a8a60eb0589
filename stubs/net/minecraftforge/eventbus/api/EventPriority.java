// Stand-in for Forge 1.20.1's EventPriority (net.minecraftforge.eventbus.api): listeners run HIGHEST first.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
