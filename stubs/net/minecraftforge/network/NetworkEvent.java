// Stand-in for Forge 1.20.1's NetworkEvent (net.minecraftforge.network): its Context is what a packet handler gets.
// Received packets are handed to the main thread through one work queue that the host drains each tick with
// NetworkEvent.Context.runQueuedWork(); enqueueWork called while that queue runs (on the main thread) runs at
// once, as Forge does on the main thread.
package net.minecraftforge.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        /**
         * This one queue serves both sides, unlike Forge, which hands work to the executor of the
         * packet's receiving side.
         */
        private static final Deque<Runnable> QUEUE = new ArrayDeque<>();
        private static boolean onMainThread;

        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        // The server player who sent a PLAY_TO_SERVER packet; null for PLAY_TO_CLIENT.
        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            Runnable task = () -> {
                work.run();
                done.complete(null);
            };
            if (onMainThread) {
                task.run();
            } else {
                QUEUE.add(task);
            }
            return done;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        // What the receiving side of a channel does: off the main thread, so enqueueWork queues.
        public static void onNetworkThread(Runnable receipt) {
            boolean outer = onMainThread;
            onMainThread = false;
            try {
                receipt.run();
            } finally {
                onMainThread = outer;
            }
        }

        // Run by the host each tick: every task queued so far, and those they queue in turn.
        public static void runQueuedWork() {
            boolean outer = onMainThread;
            onMainThread = true;
            try {
                Runnable task;
                while ((task = QUEUE.poll()) != null) {
                    task.run();
                }
            } finally {
                onMainThread = outer;
            }
        }
    }
}
