// Stand-in for Forge 1.20.1's FMLClientSetupEvent (net.minecraftforge.fml.event.lifecycle): client setup on the
// mod bus. The host is single-threaded, so enqueued work runs at once on the main thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
