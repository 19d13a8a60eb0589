// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a command line against it (skipping
// nodes the source may not use) and executes the command the parse reached.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContext<>(source, command));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContext<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(
                            "Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                continue;
            }
            context.withCommand(child.getCommand());
            // It needs a space and at least one more character before it descends. Brigadier needs
            // only one when the child redirects, and the builders here set no redirect.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            // Prefer a branch that read the whole line, then one without errors.
            potentials.sort(Comparator.comparing((ParseResults<S> p) -> p.getReader().canRead())
                    .thenComparing(p -> !p.getExceptions().isEmpty()));
            return potentials.get(0);
        }
        original.setCursor(cursor);
        return new ParseResults<>(contextSoFar, original, errors);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            } else if (context.getNodes().isEmpty()) {
                throw new CommandSyntaxException("Unknown command", reader);
            } else {
                throw new CommandSyntaxException("Incorrect argument for command", reader);
            }
        }
        if (context.getCommand() == null) {
            throw new CommandSyntaxException("Unknown command", reader);
        }
        // Runs the reached command once and returns its value as is. Brigadier also follows
        // redirects and forks and reports to a result consumer.
        return context.getCommand().run(context);
    }
}
