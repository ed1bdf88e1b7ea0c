package org.example.prommo.model;

import java.util.Locale;

/** Era a character plays in; MEDIEVAL is the default everywhere. */
public enum GameplayEra {
    MEDIEVAL,
    MODERN;

    /**
     * Resolves a stored or configured era name. The input is trimmed and matched ignoring case,
     * so " modern " gives MODERN. Null, blank or unknown input returns the fallback, which may be
     * null.
     */
    public static GameplayEra fromString(String raw, GameplayEra fallback) {
        // Only null is checked here. Blank input is empty after trimming, fails valueOf and
        // returns the fallback from the catch.
        if (raw == null) return fallback;
        try {
            // The root locale keeps upper-casing independent of the server's default locale.
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
