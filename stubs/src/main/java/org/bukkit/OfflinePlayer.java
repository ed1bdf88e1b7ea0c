// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {

    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();

    Location getLocation();
}
