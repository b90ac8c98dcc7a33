package com.mojang.brigadier.suggestion;

import java.util.List;

/** Stand-in for Brigadier's Suggestions: the completion texts, in the order offered. */
public class Suggestions {
    private final List<String> list;

    Suggestions(List<String> list) {
        this.list = list;
    }

    /**
     * Brigadier's list holds Suggestion objects, not strings.
     */
    public List<String> getList() {
        return list;
    }
}
