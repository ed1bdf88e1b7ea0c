// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.scoreboard.ScoreboardManager;

/** Hands out scoreboards; the main one is what players see until a plugin sets another. */
public class StandInScoreboardManager implements ScoreboardManager {

    private final StandInScoreboard mainScoreboard = new StandInScoreboard();

    public StandInScoreboard getMainScoreboard() {
        return mainScoreboard;
    }

    @Override
    public StandInScoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
