// Part of the stand-in for the Paper server.
// Stands in for MythicMobs: turns Bukkit locations into its own.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.adapters.AbstractLocation;
import org.bukkit.Location;

/** Converts between Bukkit's types and MythicMobs' own. */
public final class BukkitAPIHelper {

    public AbstractLocation adapt(Location location) {
        return new AbstractLocation(location);
    }
}
