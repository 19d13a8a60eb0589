// Stand-in for Forge 1.20.1's FMLJavaModLoadingContext (net.minecraftforge.fml.javafmlmod): what the host hands
// to a mod's constructor; it holds the mod's own event bus. get() gives the context of the mod being loaded.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private final String modId;
    private final IEventBus modEventBus = new EventBus();

    // The host creates one per mod, just before constructing that mod's @Mod class.
    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
        current = this;
    }

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
