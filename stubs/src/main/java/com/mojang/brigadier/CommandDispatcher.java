package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher: a tree of literal and word-argument nodes, walked a
 * word at a time. A node whose requirement the source fails is hidden from it.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the command; unknown or incomplete input throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        // Splits on single spaces; Brigadier's reader also handles quotes.
        CommandNode<S> node = walk(input.isEmpty() ? new String[0] : input.split(" "), source, arguments);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The completions for the last (partial) word of the input, as a client asks for them. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        int lastSpace = input.lastIndexOf(' ');
        String partial = input.substring(lastSpace + 1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(lastSpace < 0 ? new String[0] : input.substring(0, lastSpace).split(" "),
                source, arguments);
        SuggestionsBuilder builder = new SuggestionsBuilder(partial);
        if (node == null) return builder.build();
        CommandContext<S> context = new CommandContext<>(source, arguments);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.isLiteral()) builder.suggest(child.getName());
            else if (child.getSuggestions() != null) child.getSuggestions().getSuggestions(context, builder);
        }
        return builder.build();
    }

    /** Follows the words from the root; null when a word matches no visible node. */
    private CommandNode<S> walk(String[] words, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandNode<S> node = root;
        for (String word : words) {
            CommandNode<S> next = null;
            List<CommandNode<S>> candidates = new ArrayList<>();
            for (CommandNode<S> child : node.getChildren()) {
                if (child.canUse(source) && child.isLiteral() && child.getName().equals(word)) next = child;
                else if (child.canUse(source) && !child.isLiteral()) candidates.add(child);
            }
            // Brigadier tries every argument node and keeps the best parse; this stub takes the
            // first, and its parse error propagates.
            if (next == null && !candidates.isEmpty()) {
                next = candidates.get(0);
                arguments.put(next.getName(), next.getType().parse(word));
            }
            if (next == null) return null;
            node = next;
        }
        return node;
    }
}
