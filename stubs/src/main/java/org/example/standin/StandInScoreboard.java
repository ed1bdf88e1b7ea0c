// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Objectives by name, and the one shown in each display slot; an entry is any text that has a score
 * in one of them.
 */
public class StandInScoreboard implements Scoreboard {

    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, StandInObjective> displayed = new EnumMap<>(DisplaySlot.class);

    /** @throws IllegalArgumentException when an objective of that name exists */
    @Override
    public StandInObjective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        StandInObjective objective = new StandInObjective(this, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public StandInObjective getObjective(String name) {
        return objectives.get(name);
    }

    /** The objective shown in the slot, or null. */
    public StandInObjective getObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }

    /** Shows the objective in the slot (none for null), in place of the one shown there before. */
    void display(DisplaySlot slot, StandInObjective objective) {
        displayed.values().remove(objective);
        if (slot != null) {
            displayed.put(slot, objective);
        }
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
