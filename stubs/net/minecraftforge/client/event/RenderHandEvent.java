// Stand-in for Forge 1.20.1's RenderHandEvent (net.minecraftforge.client.event): a first-person hand about to be drawn; cancel to hide it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * No event data here, unlike Forge.
 */
@Cancelable
public class RenderHandEvent extends Event {
}
