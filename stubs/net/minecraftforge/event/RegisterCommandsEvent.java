// Stand-in for Forge 1.20.1's RegisterCommandsEvent (net.minecraftforge.event): fired when the server builds its
// commands, so mods add theirs to the dispatcher. (Forge's constructor also takes the command selection and the
// build context, which nothing here uses.)
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
