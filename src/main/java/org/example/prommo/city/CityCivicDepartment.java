package org.example.prommo.city;

import java.util.Locale;

/**
 * City departments. Persisted by name; STADTWERKE is a valid department but has no head and no
 * registered sites.
 */
public enum CityCivicDepartment {
    AMT,
    POLIZEI,
    FEUERWEHR,
    KRANKENHAUS,
    SCHULE,
    BUERGERBUERO,
    BAUAMT,
    STADTWERKE;

    /**
     * Resolves what a player types after {@code /pm city appoint|register}: a constant name in any
     * case, "rathaus" for the town-hall office AMT, and the umlaut spelling "bürgerbüro". Returns
     * null for null or unknown input.
     */
    public static CityCivicDepartment parse(String raw) {
        if (raw == null) return null;
        // The root locale keeps case folding independent of the server locale, so " Polizei "
        // gives POLIZEI.
        String name = raw.trim().toLowerCase(Locale.ROOT);
        switch (name) {
            case "rathaus":
                return AMT;
            // Matched after lowering, so "Bürgerbüro" in any case also resolves.
            case "bürgerbüro":
                return BUERGERBUERO;
            default:
                break;
        }
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
