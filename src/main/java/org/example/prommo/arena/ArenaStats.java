package org.example.prommo.arena;

public record ArenaStats(int wins, int losses, int draws) {

    /**
     * Starting stats for a player with no recorded matches.
     */
    public static final ArenaStats ZERO = new ArenaStats(0, 0, 0);
}
