// Part of the stand-in for the Paper server.
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Scoreboard {

    /** Every entry that has a score in some objective. */
    Set<String> getEntries();

    Objective getObjective(String name);

    /** @throws IllegalArgumentException if an objective of that name exists */
    Objective registerNewObjective(String name, Criteria criteria, Component displayName) throws IllegalArgumentException;

    /** Removes the entry's scores from every objective. */
    void resetScores(String entry);
}
