// Stand-in for Minecraft 1.20.1's Commands (net.minecraft.commands): the literal/argument helpers and the server's
// dispatcher; runs a typed command line for a source and reports its failure as vanilla does.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.VanillaCommands;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    // As vanilla and Forge do when the server's commands are built: the vanilla commands (those stood in), then the
    // mods' through RegisterCommandsEvent.
    public Commands() {
        VanillaCommands.register(dispatcher);
        // needs: RegisterCommandsEvent(CommandDispatcher<CommandSourceStack>) whose getDispatcher() returns it
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    // Runs a command line (a leading '/' is dropped) and returns the command's result, or 0 when it failed;
    // a failure is reported to the source.
    public int runCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
        return 0;
    }
}
