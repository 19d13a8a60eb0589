// Stand-in for Minecraft 1.20.1's SimpleMenuProvider (net.minecraft.world): a menu provider from a constructor and a title.
package net.minecraft.world;

public class SimpleMenuProvider implements MenuProvider {
}
