// Part of the stand-in for the Paper server.
package org.bukkit.scoreboard;

public interface Objective {

    /** The score of the entry (a player name or any text) in this objective. */
    Score getScore(String entry);

    void setDisplaySlot(DisplaySlot slot);
}
