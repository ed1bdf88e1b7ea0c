// Part of the stand-in for the Paper server.
package org.bukkit.entity;

public interface WitherSkeleton extends Monster {
}
