// Stand-in for Brigadier's CommandContext: the source, the input, the parsed arguments by name, the matched
// nodes and the command to run. The dispatcher fills a copy of it per parse branch.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public CommandContext<S> copy() {
        CommandContext<S> copy = new CommandContext<>(source, input);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void withCommand(Command<S> command) {
        this.command = command;
    }

    public void withNode(CommandNode<S> node) {
        nodes.add(node);
    }

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        // isInstance is false for primitive classes, so int.class never matches here. Brigadier
        // maps primitives to their wrappers first and accepts it.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }
}
