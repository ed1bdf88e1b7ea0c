// Part of the stand-in for the Paper server.
package org.bukkit.scoreboard;

/** Where an objective is shown. */
public enum DisplaySlot {
    /**
     * Bukkit has more slots.
     */
    SIDEBAR;
}
