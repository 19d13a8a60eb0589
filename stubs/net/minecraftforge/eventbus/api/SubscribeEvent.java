// Stand-in for Forge 1.20.1's SubscribeEvent (net.minecraftforge.eventbus.api): marks a listener method for
// IEventBus.register, with its priority and whether it still receives cancelled events.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    boolean receiveCanceled() default false;
}
