package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Stand-in for Brigadier's CommandNode: a literal (no type) or an argument node. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> suggestions;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions, Command<S> command,
                       Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
        this.requirement = requirement;
    }

    /** Adds a child; a second node of the same name merges its children into the first. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.putIfAbsent(node.name, node);
        // On a name clash, only the grandchildren are merged and the later node's command is
        // dropped; Brigadier's addChild also copies a non-null command across.
        if (existing != null && existing != node) node.children.values().forEach(existing::addChild);
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public boolean isLiteral() { return type == null; }
    public SuggestionProvider<S> getSuggestions() { return suggestions; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
}
