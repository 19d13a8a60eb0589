// Stand-in for Minecraft 1.20.1's PoseStack (com.mojang.blaze3d.vertex).
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
