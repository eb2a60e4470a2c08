// Replacement for brigadier's CommandDispatcher: holds the command tree, runs a typed line
// against it (words separated by single spaces, a greedy argument taking the rest, a node usable
// only if its requirement accepts the source) and offers completions for the word being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true);

    public CommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line (without a leading '/') and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = follow(input, input.length(), source, context);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return node.getCommand().run(context);
    }

    /**
     * Completions for the last word of the line (not the word as already typed in full), from the node the
     * words before it lead to.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        String word = input.substring(start);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        List<String> texts = new ArrayList<>();
        try {
            if (start > 0) {
                node = follow(input, start - 1, source, context);
            }
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    SuggestionProvider<S> provider = argument.getCustomSuggestions();
                    if (provider != null) {
                        texts.addAll(provider.getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
                    }
                } else if (child.getName().startsWith(word) && !child.getName().equals(word)) {
                    texts.add(child.getName());
                }
            }
        } catch (CommandSyntaxException e) {
            // The words before the last one do not parse: nothing to offer.
        }
        return CompletableFuture.completedFuture(new Suggestions(texts));
    }

    /**
     * Walks the words of input[0, end) down from the root, storing parsed arguments in context; a greedy
     * argument takes the rest.
     */
    private CommandNode<S> follow(String input, int end, S source, CommandContext<S> context) throws CommandSyntaxException {
        CommandNode<S> node = root;
        String line = input.substring(0, end);
        for (int cursor = 0; ; ) {
            int space = line.indexOf(' ', cursor);
            String word = line.substring(cursor, space < 0 ? line.length() : space);
            node = step(node, word, line.substring(cursor), source, context, input, cursor);
            if (space < 0 || node instanceof ArgumentCommandNode<S, ?> argument && argument.getType().greedy()) return node;
            cursor = space + 1;
        }
    }

    /**
     * The child of node that word leads to: a literal of that name first, else the first argument that
     * parses it (a greedy one parses the rest of the line).
     */
    private CommandNode<S> step(CommandNode<S> node, String word, String rest, S source, CommandContext<S> context,
                                String input, int cursor) throws CommandSyntaxException {
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode && child.getName().equals(word) && child.canUse(source)) {
                return child;
            }
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                try {
                    context.putArgument(argument.getName(), argument.getType().parse(argument.getType().greedy() ? rest : word));
                    return argument;
                } catch (CommandSyntaxException e) {
                    error = error == null ? e : error;
                }
            }
        }
        String message = error != null ? error.getMessage()
                : node == root ? "Unknown command '" + word + "'" : "Incorrect argument '" + word + "' for command";
        throw new CommandSyntaxException(message, input, cursor);
    }
}
