// Part of the stand-in for the Paper server.
package org.bukkit.entity;

public interface Zombie extends Monster {
}
