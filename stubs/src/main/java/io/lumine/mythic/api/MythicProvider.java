// Part of the stand-in for the Paper server.
// Stands in for MythicMobs: the entry point other plugins get its API from.
package io.lumine.mythic.api;

import io.lumine.mythic.bukkit.MythicBukkit;

/** Where other plugins get the MythicMobs API. */
public final class MythicProvider {

    private MythicProvider() {
    }

    /** The enabled MythicMobs plugin, or null while it is not enabled. */
    public static MythicBukkit get() {
        return MythicBukkit.inst();
    }
}
