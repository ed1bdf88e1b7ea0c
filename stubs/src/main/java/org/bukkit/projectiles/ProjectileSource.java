// Part of the stand-in for the Paper server.
package org.bukkit.projectiles;

/**
 * Bukkit adds launchProjectile.
 */
public interface ProjectileSource {
}
