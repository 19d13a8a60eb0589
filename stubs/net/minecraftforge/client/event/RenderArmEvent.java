// Stand-in for Forge 1.20.1's RenderArmEvent (net.minecraftforge.client.event): the first-person arm about to be drawn; cancel to hide it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * No event data here, unlike Forge.
 */
@Cancelable
public class RenderArmEvent extends Event {
}
