/*
 * Tracks which Kwami entities are perched, keyed by client entity id, storing the owner's UUID and
 * a slot number. Calling update with perched set to false, or calling remove, drops an entry.
 */
package com.beldebex.client;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientKwamiPerchData {
    private static final Map<Integer, Perch> PERCHED_KWAMIS = new ConcurrentHashMap<>();

    private ClientKwamiPerchData() {
    }

    public static void update(int entityId, UUID ownerId, int slot, boolean perched) {
        if (perched) {
            PERCHED_KWAMIS.put(entityId, new Perch(ownerId, slot));
        } else {
            PERCHED_KWAMIS.remove(entityId);
        }
    }

    public static Optional<Perch> get(int entityId) {
        return Optional.ofNullable(PERCHED_KWAMIS.get(entityId));
    }

    public static Map<Integer, Perch> snapshot() {
        // Returns an immutable copy, so callers can loop over it while entries are removed from
        // the live map.
        return Map.copyOf(PERCHED_KWAMIS);
    }

    public static void remove(int entityId) {
        PERCHED_KWAMIS.remove(entityId);
    }

    public static void clear() {
        PERCHED_KWAMIS.clear();
    }

    public record Perch(UUID ownerId, int slot) {
    }
}
