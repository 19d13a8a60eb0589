// Stand-in for Minecraft 1.20.1's VertexConsumer (com.mojang.blaze3d.vertex).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
