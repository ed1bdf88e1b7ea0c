// Part of the stand-in for the Paper server.
// Stands in for MythicLib: where a modifier comes from.
package io.lumine.mythic.lib.player.modifier;

/** Where a modifier comes from; only OTHER is modelled. */
public enum ModifierSource {
    OTHER
}
