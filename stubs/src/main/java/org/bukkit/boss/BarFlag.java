// Part of the stand-in for the Paper server.
package org.bukkit.boss;

/** Extra effects of a boss bar; callers pass none. */
public enum BarFlag {
}
