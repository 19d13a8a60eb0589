// Stand-in for Minecraft 1.20.1's InputConstants (com.mojang.blaze3d.platform).
package com.mojang.blaze3d.platform;

public class InputConstants {
}
