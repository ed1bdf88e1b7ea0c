// Part of the stand-in for the Paper server.
package org.bukkit.boss;

public enum BarStyle {
    /**
     * Bukkit also has the segmented styles; this stub has only SOLID.
     */
    SOLID;
}
