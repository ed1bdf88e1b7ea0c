// Part of the stand-in for the Paper server.
package org.bukkit.generator;

import java.util.UUID;
import org.bukkit.World;

/** What a generator knows about the world it fills. */
public interface WorldInfo {

    String getName();

    UUID getUID();

    /** One above the highest block y. */
    int getMaxHeight();

    /** The lowest block y. */
    int getMinHeight();

    long getSeed();

    World.Environment getEnvironment();
}
