// Part of the stand-in for the Paper server.
package org.bukkit;

public interface Chunk {

    boolean isLoaded();

    boolean load();

    int getX();

    int getZ();

    World getWorld();
}
