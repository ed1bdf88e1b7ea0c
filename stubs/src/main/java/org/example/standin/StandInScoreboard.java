// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Scoreboard;

/** Objectives by name; an entry is any text that has a score in one of them. */
public class StandInScoreboard implements Scoreboard {

    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();

    /** @throws IllegalArgumentException when an objective of that name exists */
    @Override
    public StandInObjective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        StandInObjective objective = new StandInObjective();
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public StandInObjective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (StandInObjective objective : objectives.values()) {
            entries.addAll(objective.scores().keySet());
        }
        return entries;
    }

    /** Removes the entry's scores from every objective. */
    @Override
    public void resetScores(String entry) {
        for (StandInObjective objective : objectives.values()) {
            objective.scores().remove(entry);
        }
    }
}
