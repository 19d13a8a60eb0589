// Stand-in for Forge 1.20.1's PacketDistributor (net.minecraftforge.network): picks the players a server packet
// goes to, when it is sent.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    // Tracking is taken as "in the same level": every player of the entity's server level, and the entity itself
    // when it is a player (no per-type tracking range or view distance here).
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(entity -> {
        List<ServerPlayer> players = new ArrayList<>();
        if (entity.m_9236_() instanceof ServerLevel level) {
            for (Object player : level.m_6907_()) {
                players.add((ServerPlayer) player);
            }
        }
        if (entity instanceof ServerPlayer self && !players.contains(self)) {
            players.add(self);
        }
        return players;
    });

    private final Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(Function<T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(input.get()));
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
