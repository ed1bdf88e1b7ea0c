// Part of the stand-in for the Paper server.
// Stands in for MythicLib: how a modifier changes a stat.
package io.lumine.mythic.lib.player.modifier;

/** How a modifier changes a stat; only FLAT (the value is added) is modelled. */
public enum ModifierType {
    FLAT
}
