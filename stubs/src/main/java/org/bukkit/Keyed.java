// Part of the stand-in for the Paper server.
package org.bukkit;

/** Something identified by a namespaced key. */
public interface Keyed {

    NamespacedKey getKey();
}
