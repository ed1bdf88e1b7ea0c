// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.scoreboard.Score;

/** An entry's score in an objective. */
public class StandInScore implements Score {

    private final StandInObjective objective;
    private final String entry;

    StandInScore(StandInObjective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    @Override
    public boolean isScoreSet() {
        return objective.scores().containsKey(entry);
    }

    @Override
    public void setScore(int score) {
        // No unregistered-objective check here, unlike Bukkit, which throws IllegalStateException.
        objective.scores().put(entry, score);
    }
}
