// Part of the stand-in for the Paper server.
package org.bukkit.scoreboard;

/** What an objective's scores count. */
public interface Criteria {

    /** Scores only change when a plugin sets them. */
    Criteria DUMMY = new Criteria() {
    };
}
