package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for Minecraft's PlayerManager (class_3324): the players online. */
public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    /** getPlayerList (the host adds and removes players in it) */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getPlayer by uuid */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    /** getPlayer by name, ignoring case */
    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.method_5477().getString().equalsIgnoreCase(name)) return p;
        return null;
    }
}
