// Stand-in for Minecraft 1.20.1's CommandSourceStack (net.minecraft.commands): who runs a command (entity or
// server), where (level, position), with which permission level; prints its success and failure feedback.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String name;

    // entity is null for the server console; name is what feedback and the admin log call the source.
    public CommandSourceStack(Entity entity, ServerLevel level, Vec3 position, MinecraftServer server,
                              int permissionLevel, String name) {
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.name = name;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    // allowLogging: the feedback also goes to the admin log, as vanilla broadcasts it to operators.
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // Always shown; vanilla skips silent sources and follows the sendCommandFeedback and
        // logAdminCommands game rules.
        Component component = message.get();
        tell(component);
        if (allowLogging) {
            System.out.println("[admin log] [" + name + ": " + component.getString() + "]");
        }
    }

    /**
     * Sent unstyled; the real one colors failures red.
     */
    public void m_81352_(Component message) {
        tell(message);
    }

    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else {
            System.out.println("[to " + name + "] " + message.getString());
        }
    }
}
