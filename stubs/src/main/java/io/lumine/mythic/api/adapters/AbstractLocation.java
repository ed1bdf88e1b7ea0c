// Part of the stand-in for the Paper server.
// Stands in for MythicMobs: its platform-neutral location.
package io.lumine.mythic.api.adapters;

import org.bukkit.Location;

/** A location as MythicMobs keeps it (a copy of the Bukkit location it was made from). */
public final class AbstractLocation {

    private final Location location;

    public AbstractLocation(Location location) {
        this.location = location.clone();
    }

    /** The Bukkit location back (a copy). */
    public Location toBukkit() {
        return location.clone();
    }
}
