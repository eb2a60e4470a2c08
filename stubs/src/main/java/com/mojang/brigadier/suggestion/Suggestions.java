// Replacement for brigadier's Suggestions: the completions offered for the word being typed,
// without duplicates and sorted ignoring case.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class Suggestions {
    private final List<String> list;

    public Suggestions(Collection<String> texts) {
        TreeSet<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        sorted.addAll(texts);
        this.list = List.copyOf(sorted);
    }

    public List<String> getList() {
        return list;
    }
}
