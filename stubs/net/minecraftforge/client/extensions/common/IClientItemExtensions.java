// Stand-in for Forge 1.20.1's IClientItemExtensions (net.minecraftforge.client.extensions.common): an item's client-side hooks, here its custom renderer.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    // null: the item has no custom renderer (Forge gives the shared vanilla one, which only draws).
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
