/*
 * Registers player commands that show or release the bond with one kwami, and a haywire stop
 * command behind a requires predicate. Each command is reachable under two spellings: kwamibond or
 * kwami bond, and kwamihaywire or kwami haywire. A typed kwami name is resolved to a namespaced
 * type through an alias table or a namespaced id, then looked up in the player's KwamiBond
 * capability. Status reports a blocking owner before it checks the player's own bond. Release
 * clears the entry, syncs the bond through KwamiBondNetwork and releases box ownership. Failures
 * send an error message and return 0.
 */
package com.beldebex.bond;

import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.haywire.KwamiHaywireEvents;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class KwamiBondCommands {
    /**
     * The same namespace in which KwamiBond.normalizeKwamiType merges variants; parseKwamiName
     * accepts typed ids only in it.
     */
    private static final String KWAMI_NAMESPACE = "nastyas_miracle_stones_mod";

    /**
     * Built once at class load. This works because KWAMI_NAMESPACE is a compile-time constant and
     * is therefore already set when createKwamiAliases runs.
     */
    private static final Map<String, ResourceLocation> KWAMI_ALIASES = createKwamiAliases();

    /**
     * Used only for tab suggestions; parseKwamiName does not check input against this list.
     */
    private static final String[] SUGGESTED_KWAMIS = {
            "tikki", "plagg", "nooroo", "duusu", "trixx", "pollen",
            "wayzz", "luuna", "mei_shi", "croaak", "sass", "wexx"
    };

    private KwamiBondCommands() {
    }

    /**
     * The kwami literal is registered twice, once with a bond child and once with a haywire child;
     * Brigadier merges children of equally named literals, so both end up under one kwami node.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildBondRoot(Commands.m_82127_("kwamibond")));
        dispatcher.register(Commands.m_82127_("kwami").then(buildBondRoot(Commands.m_82127_("bond"))));

        dispatcher.register(buildHaywireRoot(Commands.m_82127_("kwamihaywire")));
        dispatcher.register(Commands.m_82127_("kwami").then(buildHaywireRoot(Commands.m_82127_("haywire"))));
    }

    /**
     * Called once per spelling, so each root gets its own status and release nodes, each ending in
     * the kwami argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildBondRoot(LiteralArgumentBuilder<CommandSourceStack> root) {
        return root
                .then(Commands.m_82127_("status")
                        .then(kwamiArgument()
                                .executes(context -> showStatus(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "kwami")
                                ))))
                .then(Commands.m_82127_("release")
                        .then(kwamiArgument()
                                .executes(context -> releaseBond(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "kwami")
                                ))));
    }

    /**
     * The predicate is put on the given root, so in the nested form only the haywire child is
     * gated, while kwami itself and kwami bond stay open.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildHaywireRoot(LiteralArgumentBuilder<CommandSourceStack> root) {
        return root
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("stop")
                        .executes(context -> stopHaywire(context.getSource())));
    }

    /**
     * Greedy, so the rest of the input, including any spaces, becomes the kwami name.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> kwamiArgument() {
        return Commands.m_82129_("kwami", StringArgumentType.greedyString())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(SUGGESTED_KWAMIS, builder));
    }

    /**
     * A blocking owner is checked before the player's own capability, so that message appears even
     * for a player with no bonds. A player who has bonds, but none for this kwami, gets the
     * missing message instead of none.
     */
    private static int showStatus(CommandSourceStack source, String kwamiName) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Optional<KwamiBond> bond = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve();

        ResourceLocation kwamiType = parseKwamiName(kwamiName);
        if (kwamiType == null) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.kwamibond.unknown_kwami", kwamiName));
            return 0;
        }

        Optional<KwamiBondOwnership.Owner> blockingOwner =
                MiracleBoxKwamiEvents.findBlockingBondOwner(player, kwamiType, null);
        if (blockingOwner.isPresent()) {
            source.m_81352_(Component.m_237110_(
                    "commands.kwami_plus.kwamibond.status.stolen",
                    getDisplayName(kwamiType),
                    blockingOwner.get().ownerName()
            ));
            return 0;
        }

        if (bond.isEmpty() || !bond.get().hasBond()) {
            source.m_81352_(Component.m_237115_("commands.kwami_plus.kwamibond.status.none"));
            return 0;
        }

        Optional<KwamiBond.Entry> entry = bond.get().getBond(kwamiType);
        if (entry.isEmpty()) {
            source.m_81352_(Component.m_237110_(
                    "commands.kwami_plus.kwamibond.status.missing",
                    getDisplayName(kwamiType)
            ));
            return 0;
        }

        // The status message shows the stored name, the percent and the label from
        // getRelationshipLabel; 80 percent, for example, shows True Partner.
        source.m_288197_(() -> Component.m_237110_(
                        "commands.kwami_plus.kwamibond.status",
                        entry.get().displayName(),
                        entry.get().percent(),
                        KwamiBond.getRelationshipLabel(entry.get().percent())
                ),
                false
        );
        return 1;
    }

    /**
     * Unlike status, this does not check for a blocking owner. The name to show is taken before
     * clearBond removes the entry, and a blank stored name falls back to getDisplayName.
     */
    private static int releaseBond(CommandSourceStack source, String kwamiName) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Optional<KwamiBond> bond = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve();
        ResourceLocation kwamiType = parseKwamiName(kwamiName);

        if (kwamiType == null) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.kwamibond.unknown_kwami", kwamiName));
            return 0;
        }

        Optional<KwamiBond.Entry> entry = bond.flatMap(value -> value.getBond(kwamiType));
        if (entry.isEmpty()) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.kwamibond.release.missing", getDisplayName(kwamiType)));
            return 0;
        }

        String releasedKwamiName = entry
                .map(KwamiBond.Entry::displayName)
                .filter(name -> !name.isBlank())
                .orElseGet(() -> getDisplayName(kwamiType));
        // bond is present whenever control reaches this point, because entry was derived from it.
        bond.ifPresent(value -> {
            value.clearBond(kwamiType);
            KwamiBondNetwork.syncTo(player, value);
        });
        MiracleBoxKwamiEvents.releaseBondOwnership(player, kwamiType);

        source.m_288197_(() -> Component.m_237110_("commands.kwami_plus.kwamibond.release", releasedKwamiName), false);
        return 1;
    }

    /**
     * The command result is the number of events stopped; zero or less sends the none message and
     * returns 0.
     */
    private static int stopHaywire(CommandSourceStack source) {
        int stopped = KwamiHaywireEvents.stopAll(source.m_81377_());
        if (stopped <= 0) {
            source.m_81352_(Component.m_237115_("commands.kwami_plus.kwamihaywire.stop.none"));
            return 0;
        }

        source.m_288197_(
                () -> Component.m_237110_("commands.kwami_plus.kwamihaywire.stop", stopped),
                true
        );
        return stopped;
    }

    /**
     * Lowercases the name and turns hyphens into underscores before the alias lookup, so Mei-Shi
     * becomes mei_shi and matches. Other input is parsed as an id and accepted only in
     * KWAMI_NAMESPACE, where it is normalized, so a full variant id resolves to its base type.
     */
    private static ResourceLocation parseKwamiName(String name) {
        String normalizedName = name.toLowerCase().replace('-', '_');

        ResourceLocation alias = KWAMI_ALIASES.get(normalizedName);
        if (alias != null) {
            return alias;
        }

        ResourceLocation parsed = ResourceLocation.m_135820_(normalizedName);
        if (parsed == null) {
            return null;
        }

        if (parsed.m_135827_().equals(KWAMI_NAMESPACE)) {
            return KwamiBond.normalizeKwamiType(parsed);
        }

        return null;
    }

    /**
     * Title-case names exist only for base paths and the namespace is not checked; variant or
     * unknown paths fall back to the full id string.
     */
    private static String getDisplayName(ResourceLocation kwamiType) {
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> "Tikki";
            case "plagg" -> "Plagg";
            case "nooroo" -> "Nooroo";
            case "duusu" -> "Duusu";
            case "trixx" -> "Trixx";
            case "pollen" -> "Pollen";
            case "wayzz" -> "Wayzz";
            case "luuna" -> "Luuna";
            case "mei_shi" -> "Mei Shi";
            case "croaak" -> "Croaak";
            case "sass" -> "Sass";
            case "wexx" -> "Wexx";
            default -> kwamiType.toString();
        };
    }

    /**
     * Each alias list includes its canonical name, so the exact base name also resolves through
     * the table. No alias repeats across the lists, so no put overwrites an earlier one.
     */
    private static Map<String, ResourceLocation> createKwamiAliases() {
        Map<String, ResourceLocation> aliases = new LinkedHashMap<>();

        addAlias(aliases, "tikki", "tikki", "tiki", "tikky");
        addAlias(aliases, "plagg", "plagg");
        addAlias(aliases, "nooroo", "nooroo", "nuru");
        addAlias(aliases, "duusu", "duusu", "dusu", "dusuu");
        addAlias(aliases, "trixx", "trixx", "trix");
        addAlias(aliases, "pollen", "pollen");
        addAlias(aliases, "wayzz", "wayzz", "ways");
        addAlias(aliases, "luuna", "luuna", "luna", "wolf");
        addAlias(aliases, "mei_shi", "mei_shi", "meishi", "mei");
        addAlias(aliases, "croaak", "croaak", "croak", "toad");
        addAlias(aliases, "sass", "sass", "sas", "snake");
        addAlias(aliases, "wexx", "wexx", "wex", "spider");

        return aliases;
    }

    /**
     * Builds one location for the canonical name and maps every given name to that same instance.
     */
    private static void addAlias(Map<String, ResourceLocation> aliases, String canonicalName, String... names) {
        ResourceLocation kwamiType = new ResourceLocation(KWAMI_NAMESPACE, canonicalName);
        for (String name : names) {
            aliases.put(name, kwamiType);
        }
    }
}
