// Part of the stand-in for the Paper server.
package org.bukkit;

public enum GameMode {
    /**
     * Bukkit also has ADVENTURE.
     */
    SURVIVAL, CREATIVE, SPECTATOR;
}
