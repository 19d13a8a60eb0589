/*
 * Registers server commands under beldebex. box owner and box release act on the nearest miracle
 * box around the command source, and helditem pushes held-item placement values to every online
 * player. The box subcommands share nearestBox for the lookup and ownerName to turn a UUID into a
 * readable name. Both helditem subcommands end in setHeldItem.
 */
package com.beldebex.box;

import com.beldebex.bond.KwamiBondNetwork;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxCommands {
    /**
     * Radius passed to findNearestMiracleBox; the same value appears in the none_nearby error
     * message, so the two stay in step.
     */
    private static final int SEARCH_RADIUS = 8;

    private MiracleBoxCommands() {
    }

    /**
     * Forge calls this when commands are registered because the class is an automatic event-bus
     * subscriber; it forwards the dispatcher to register.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * helditem drop forward scale takes three floats and uses 0.04375 as the unit; a fourth unit
     * argument overrides that value. scale is limited to 0.01..3 and unit to 0.001..1, while drop
     * and forward accept any float. The single requires check on the root covers every subcommand.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("beldebex")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("box")
                        .then(Commands.m_82127_("owner")
                                .executes(context -> showOwner(context.getSource())))
                        .then(Commands.m_82127_("release")
                                .executes(context -> release(context.getSource()))))
                .then(Commands.m_82127_("helditem")
                        .then(Commands.m_82127_("reset")
                                .executes(context -> resetHeldItem(context.getSource())))
                        .then(Commands.m_82129_("drop", FloatArgumentType.floatArg())
                                .then(Commands.m_82129_("forward", FloatArgumentType.floatArg())
                                        .then(Commands.m_82129_("scale", FloatArgumentType.floatArg(0.01f, 3f))
                                                .executes(context -> setHeldItem(
                                                        context.getSource(),
                                                        FloatArgumentType.getFloat(context, "drop"),
                                                        FloatArgumentType.getFloat(context, "forward"),
                                                        FloatArgumentType.getFloat(context, "scale"),
                                                        0.04375f
                                                ))
                                                .then(Commands.m_82129_("unit", FloatArgumentType.floatArg(0.001f, 1.0f))
                                                        .executes(context -> setHeldItem(
                                                                context.getSource(),
                                                                FloatArgumentType.getFloat(context, "drop"),
                                                                FloatArgumentType.getFloat(context, "forward"),
                                                                FloatArgumentType.getFloat(context, "scale"),
                                                                FloatArgumentType.getFloat(context, "unit")
                                                        ))))))));
    }

    /**
     * Sends the same placement to each online player and counts them for the feedback. The message
     * also shows drop*unit and forward*unit; with the reset values 1.0 and 2.2 and a unit of
     * 0.04375, that prints 0.044 blocks down and 0.096 blocks out. It returns 1 even when no
     * player is online and the count is 0.
     */
    private static int setHeldItem(CommandSourceStack source, float drop, float forward, float scale, float unit) {
        int synced = 0;
        for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
            KwamiBondNetwork.syncHeldItemPlacement(player, drop, forward, scale, unit);
            synced++;
        }
        // synced is copied to a final local because the feedback lambda can only capture
        // effectively final variables.
        final int count = synced;
        source.m_288197_(() -> Component.m_237113_(
                        String.format(
                                "Held item: drop=%.2f forward=%.2f scale=%.3f unit=%.5f  ->  %.3f blocks down, %.3f blocks out (%d player(s))",
                                drop, forward, scale, unit, drop * unit, forward * unit, count
                        )),
                false
        );
        return 1;
    }

    private static int resetHeldItem(CommandSourceStack source) {
        // Restores the built-in defaults by reusing setHeldItem, so the reset also reaches every
        // online player.
        return setHeldItem(source, 1.0f, 2.2f, 0.13f, 0.04375f);
    }

    /**
     * An unowned box is still a successful query and returns 1; only a missing box returns 0.
     */
    private static int showOwner(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        Optional<BlockPos> box = nearestBox(source);
        if (box.isEmpty()) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.box.none_nearby", SEARCH_RADIUS));
            return 0;
        }

        BlockPos pos = box.get();
        Optional<UUID> owner = MiracleBoxKwamiEvents.getMiracleBoxOwner(level, pos);
        if (owner.isEmpty()) {
            source.m_288197_(() -> Component.m_237110_(
                    "commands.kwami_plus.box.unowned",
                    pos.m_123341_(),
                    pos.m_123342_(),
                    pos.m_123343_()
            ), false);
            return 1;
        }

        String ownerName = ownerName(source, owner.get());
        source.m_288197_(() -> Component.m_237110_(
                "commands.kwami_plus.box.owner",
                pos.m_123341_(),
                pos.m_123342_(),
                pos.m_123343_(),
                ownerName
        ), false);
        return 1;
    }

    private static int release(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        Optional<BlockPos> box = nearestBox(source);
        if (box.isEmpty()) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.box.none_nearby", SEARCH_RADIUS));
            return 0;
        }

        BlockPos pos = box.get();
        // The owner is read before the release so that the name can still be reported afterwards.
        Optional<UUID> previousOwner = MiracleBoxKwamiEvents.getMiracleBoxOwner(level, pos);
        // A false result from the release is reported with the unowned message and returns 0.
        if (!MiracleBoxKwamiEvents.releaseMiracleBoxOwnership(level, pos)) {
            source.m_81352_(Component.m_237110_(
                    "commands.kwami_plus.box.unowned",
                    pos.m_123341_(),
                    pos.m_123342_(),
                    pos.m_123343_()
            ));
            return 0;
        }

        // Falls back to "?" when no owner was recorded but the release still succeeded.
        String ownerName = previousOwner.map(id -> ownerName(source, id)).orElse("?");
        source.m_288197_(() -> Component.m_237110_(
                "commands.kwami_plus.box.released",
                pos.m_123341_(),
                pos.m_123342_(),
                pos.m_123343_(),
                ownerName
        ), true);
        return 1;
    }

    /**
     * Searches within SEARCH_RADIUS around the BlockPos built from the source's position, so each
     * caller searches around its own location.
     */
    private static Optional<BlockPos> nearestBox(CommandSourceStack source) {
        return MiracleBoxKwamiEvents.findNearestMiracleBox(
                source.m_81372_(),
                BlockPos.m_274446_(source.m_81371_()),
                SEARCH_RADIUS
        );
    }

    /**
     * Prefers the name of an online player with that UUID. Otherwise it asks the server's
     * m_129927_ lookup, and it uses the UUID text when that lookup is null or finds no profile.
     */
    private static String ownerName(CommandSourceStack source, UUID ownerId) {
        ServerPlayer online = source.m_81377_().m_6846_().m_11259_(ownerId);
        if (online != null) {
            return online.m_36316_().getName();
        }

        return source.m_81377_().m_129927_() == null
                ? ownerId.toString()
                : source.m_81377_().m_129927_().m_11002_(ownerId)
                .map(GameProfile::getName)
                .orElse(ownerId.toString());
    }
}
