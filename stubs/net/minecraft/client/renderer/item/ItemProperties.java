// Stand-in for Minecraft 1.20.1's ItemProperties (net.minecraft.client.renderer.item): item model property functions, per item and name.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ClampedItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, key -> new HashMap<>()).put(name, function);
        return function;
    }

    /**
     * No generic properties such as damaged or lefthanded here; vanilla checks those first.
     */
    public static ClampedItemPropertyFunction getProperty(Item item, ResourceLocation name) {
        Map<ResourceLocation, ClampedItemPropertyFunction> properties = PROPERTIES.get(item);
        return properties == null ? null : properties.get(name);
    }
}
