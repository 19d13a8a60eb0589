// Stand-in for Forge 1.20.1's FMLEnvironment (net.minecraftforge.fml.loading): this process is a client (with its
// integrated server), so the physical side is CLIENT.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
