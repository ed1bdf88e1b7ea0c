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

    public String getEntry() {
        return entry;
    }

    @Override
    public boolean isScoreSet() {
        return objective.scores().containsKey(entry);
    }

    /** The score, 0 when it is not set. */
    public int getScore() {
        return objective.scores().getOrDefault(entry, 0);
    }

    @Override
    public void setScore(int score) {
        objective.scores().put(entry, score);
    }
}
