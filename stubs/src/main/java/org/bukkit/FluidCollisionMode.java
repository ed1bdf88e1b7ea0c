// Part of the stand-in for the Paper server.
package org.bukkit;

/** Whether a ray trace stops at fluids. */
public enum FluidCollisionMode {
    /**
     * Bukkit also has SOURCE_ONLY and ALWAYS.
     */
    NEVER;
}
