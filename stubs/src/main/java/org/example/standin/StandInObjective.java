// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/** An objective of a scoreboard: a score per entry and the slot it is shown in. */
public class StandInObjective implements Objective {

    private final StandInScoreboard scoreboard;
    private final String name;
    private final Criteria criteria;
    private final Component displayName;
    private DisplaySlot displaySlot;
    private final Map<String, Integer> scores = new LinkedHashMap<>();

    StandInObjective(StandInScoreboard scoreboard, String name, Criteria criteria, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public Component displayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    /** Shows the objective in the slot; another objective shown there leaves it. */
    @Override
    public void setDisplaySlot(DisplaySlot slot) {
        if (slot != null) {
            for (StandInObjective other : scoreboard.getObjectives()) {
                if (other.displaySlot == slot) {
                    other.displaySlot = null;
                }
            }
        }
        displaySlot = slot;
    }

    @Override
    public Score getScore(String entry) {
        return new StandInScore(this, entry);
    }

    /** The scores by entry, in the order they were first set. */
    Map<String, Integer> scores() {
        return scores;
    }
}
