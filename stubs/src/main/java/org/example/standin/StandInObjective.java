// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/** An objective of a scoreboard: a score per entry. */
public class StandInObjective implements Objective {

    private final Map<String, Integer> scores = new LinkedHashMap<>();

    /** The sidebar is drawn by the client, so this changes nothing. */
    @Override
    public void setDisplaySlot(DisplaySlot slot) {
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
