// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/** An objective of a scoreboard: its display name and a score per entry. */
public class StandInObjective implements Objective {

    private final StandInScoreboard scoreboard;
    private final Component displayName;
    private final Map<String, Integer> scores = new LinkedHashMap<>();

    StandInObjective(StandInScoreboard scoreboard, Component displayName) {
        this.scoreboard = scoreboard;
        this.displayName = displayName;
    }

    public Component displayName() {
        return displayName;
    }

    /** Shows this objective in the slot (none for null), in place of the one shown there before. */
    @Override
    public void setDisplaySlot(DisplaySlot slot) {
        scoreboard.display(slot, this);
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
