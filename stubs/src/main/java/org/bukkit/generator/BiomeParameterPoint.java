// Part of the stand-in for the Paper server.
package org.bukkit.generator;

/** The server's climate values at a position, passed to {@link BiomeProvider}. */
public interface BiomeParameterPoint {
}
