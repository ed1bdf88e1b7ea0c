// Part of the stand-in for the Paper server.
package org.bukkit.scoreboard;

public interface Score {

    boolean isScoreSet();

    void setScore(int score);
}
