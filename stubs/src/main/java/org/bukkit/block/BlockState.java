// Part of the stand-in for the Paper server.
package org.bukkit.block;

public interface BlockState {

    boolean update(boolean force, boolean applyPhysics);
}
