// Stand-in for Minecraft 1.20.1's ModelLayers (net.minecraft.client.model.geom).
package net.minecraft.client.model.geom;

public class ModelLayers {
}
