// Stand-in for the few vanilla commands of Minecraft 1.20.1 (net.minecraft.server.commands: GiveCommand,
// SummonCommand, SetBlockCommand, TeleportCommand, PlaceCommand, GameModeCommand) that a player needs to set a world up; arguments
// are ids, player names (or @s, @p, @a) and coordinates (absolute or ~relative).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.WorldgenData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class VanillaCommands {
    private record Coord(boolean relative, double value) {
        double resolve(double base) {
            return relative ? base + value : value;
        }
    }

    private static final ArgumentType<ResourceLocation> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(reader.peek()) >= 0) {
            reader.skip();
        }
        String id = reader.getString().substring(start, reader.getCursor());
        if (id.isEmpty() || id.indexOf(':') != id.lastIndexOf(':')) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid ID", reader);
        }
        return new ResourceLocation(id);
    };
    private static final ArgumentType<String> TARGET = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        if (reader.getCursor() == start) {
            throw new CommandSyntaxException("Expected a player", reader);
        }
        return reader.getString().substring(start, reader.getCursor());
    };
    private static final ArgumentType<Coord> COORD = reader -> {
        boolean relative = reader.canRead() && reader.peek() == '~';
        if (relative) {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                return new Coord(true, 0.0);
            }
        }
        // Caret (local) coordinates are not parsed, and a whole absolute x or z is used as given.
        // For summon and tp, Minecraft adds 0.5 to centre the entity on the block, so 10 gives
        // 10.0 here and 10.5 in Minecraft.
        return new Coord(relative, reader.readFloat());
    };

    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The count may go to 6400 for every item. Minecraft allows at most 100 of the item's own
        // maximum stack, for example 1600 for an item that stacks to 16.
        dispatcher.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", TARGET).then(Commands.m_82129_("item", ID)
                        .executes(context -> give(context, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 6400))
                                .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
        // No NBT can be given. Mobs are not given Minecraft's natural spawn setup (finalizeSpawn),
        // and the position is not checked against the spawnable bounds.
        dispatcher.register(Commands.m_82127_("summon").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("entity", ID)
                        .executes(context -> summon(context, context.getSource().m_81371_()))
                        .then(xyz(z().executes(context -> summon(context, location(context)))))));
        // Only the block's default state is set. Minecraft's block argument also takes properties
        // and NBT, and its replace, keep and destroy modes are not offered.
        dispatcher.register(Commands.m_82127_("setblock").requires(source -> source.m_6761_(2))
                .then(xyz(z().then(Commands.m_82129_("block", ID).executes(VanillaCommands::setBlock)))));
        // With a destination entity, targets go to the source's level, where Minecraft uses the
        // destination's level. A non-player is only moved within its own level, and Minecraft's
        // top-level tp to an entity and its rotation arguments are not offered.
        dispatcher.register(Commands.m_82127_("tp").requires(source -> source.m_6761_(2))
                .then(xyz(z().executes(context -> teleport(context, List.of(self(context)), location(context)))))
                .then(Commands.m_82129_("targets", TARGET)
                        .then(xyz(z().executes(context -> teleport(context, targets(context, "targets"), location(context)))))
                        .then(Commands.m_82129_("destination", TARGET).executes(context ->
                                teleport(context, targets(context, "targets"), single(context, "destination").m_20182_())))));
        // Only the feature form of Minecraft's place command is offered; the jigsaw, structure and
        // template forms are not.
        dispatcher.register(Commands.m_82127_("place").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("feature").then(Commands.m_82129_("feature", ID)
                        .executes(context -> placeFeature(context, BlockPos.m_274446_(context.getSource().m_81371_())))
                        .then(xyz(z().executes(context -> placeFeature(context, BlockPos.m_274446_(location(context)))))))));
        // Only the source's own mode is changed, since Minecraft's optional target argument is not
        // offered.
        dispatcher.register(Commands.m_82127_("gamemode").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("gamemode", StringArgumentType.word()).executes(VanillaCommands::gameMode)));
    }

    // The x and y arguments in front of a z argument node.
    private static ArgumentBuilder<CommandSourceStack, ?> xyz(ArgumentBuilder<CommandSourceStack, ?> z) {
        return Commands.m_82129_("x", COORD).then(Commands.m_82129_("y", COORD).then(z));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> z() {
        return Commands.m_82129_("z", COORD);
    }

    private static Vec3 location(CommandContext<CommandSourceStack> context) {
        Vec3 base = context.getSource().m_81371_();
        return new Vec3(context.getArgument("x", Coord.class).resolve(base.f_82479_),
                context.getArgument("y", Coord.class).resolve(base.f_82480_),
                context.getArgument("z", Coord.class).resolve(base.f_82481_));
    }

    private static Entity self(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity entity = context.getSource().m_81373_();
        if (entity == null) {
            throw new CommandSyntaxException("An entity is required to run this command here");
        }
        return entity;
    }

    private static List<Entity> targets(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        List<Entity> found = new ArrayList<>();
        switch (target) {
            case "@s" -> found.add(self(context));
            case "@a" -> found.addAll(players);
            case "@p" -> players.stream().filter(p -> p.m_9236_() == source.m_81372_())
                    .min(Comparator.comparingDouble(p -> p.m_20238_(source.m_81371_()))).ifPresent(found::add);
            default -> {
                ServerPlayer player = source.m_81377_().m_6846_().m_11255_(target);
                if (player != null) {
                    found.add(player);
                }
            }
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException(target.startsWith("@") ? "No player was found" : "No player was found named " + target);
        }
        return found;
    }

    private static Entity single(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = targets(context, name);
        if (found.size() > 1) {
            throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        }
        return found.get(0);
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument("item", ResourceLocation.class);
        if (!ForgeRegistries.ITEMS.containsKey(id)) {
            throw new CommandSyntaxException("Unknown item '" + id + "'");
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        List<Entity> targets = targets(context, "targets");
        for (Entity target : targets) {
            if (!(target instanceof ServerPlayer player)) {
                continue;
            }
            int left = count;
            while (left > 0) {
                ItemStack stack = new ItemStack(item, Math.min(left, item.getMaxStackSize()));
                left -= stack.m_41613_();
                if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
                    player.m_36176_(stack, false);
                }
            }
        }
        Component name = new ItemStack(item).m_41786_();
        context.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + name.getString() + "] to "
                + (targets.size() == 1 ? targets.get(0).m_5446_().getString() : targets.size() + " players")), true);
        return targets.size();
    }

    private static int summon(CommandContext<CommandSourceStack> context, Vec3 pos) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument("entity", ResourceLocation.class);
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            throw new CommandSyntaxException("Unknown entity '" + id + "'");
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        ServerLevel level = context.getSource().m_81372_();
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            throw new CommandSyntaxException("Unable to summon entity");
        }
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (!level.m_7967_(entity)) {
            throw new CommandSyntaxException("Unable to summon entity");
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_5446_().getString()
                + " (entity " + entity.m_19879_() + ")"), true);
        return 1;
    }

    private static int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument("block", ResourceLocation.class);
        if (!ForgeRegistries.BLOCKS.containsKey(id)) {
            throw new CommandSyntaxException("Unknown block type '" + id + "'");
        }
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        BlockPos pos = BlockPos.m_274446_(location(context));
        if (!context.getSource().m_81372_().m_7731_(pos, block.m_49966_(), 3)) {
            throw new CommandSyntaxException("Could not set the block");
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", "
                + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    private static int teleport(CommandContext<CommandSourceStack> context, List<Entity> targets, Vec3 to) {
        ServerLevel level = context.getSource().m_81372_();
        for (Entity target : targets) {
            if (target instanceof ServerPlayer player) {
                player.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
            } else {
                target.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, target.m_146908_(), target.m_146909_());
            }
        }
        String where = String.format(Locale.ROOT, "%f, %f, %f", to.f_82479_, to.f_82480_, to.f_82481_);
        context.getSource().m_288197_(() -> Component.m_237113_("Teleported "
                + (targets.size() == 1 ? targets.get(0).m_5446_().getString() : targets.size() + " entities") + " to " + where), true);
        return targets.size();
    }

    private static int gameMode(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        GameType mode = GameType.byName(StringArgumentType.getString(context, "gamemode"));
        if (mode == null || !(self(context) instanceof ServerPlayer player)) {
            throw new CommandSyntaxException("Unknown game mode or not a player");
        }
        player.m_143403_(mode);
        context.getSource().m_288197_(() -> Component.m_237113_("Set own game mode to " + mode.getName()), true);
        return 1;
    }

    private static int placeFeature(CommandContext<CommandSourceStack> context, BlockPos pos) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument("feature", ResourceLocation.class);
        if (!WorldgenData.hasConfiguredFeature(id)) {
            throw new CommandSyntaxException("There is no configured feature with type \"" + id + "\"");
        }
        ServerLevel level = context.getSource().m_81372_();
        if (!WorldgenData.placeConfigured(id, level, pos, level.m_213780_())) {
            throw new CommandSyntaxException("Failed to place feature");
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Placed feature " + id + " at " + pos.m_123341_() + ", "
                + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }
}
