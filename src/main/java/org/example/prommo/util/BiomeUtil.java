package org.example.prommo.util;

import java.util.Locale;

import org.bukkit.block.Biome;

public final class BiomeUtil {

    private BiomeUtil() {}

    /** Uppercase config map key for a biome (e.g. {@code MEADOW}, {@code MANGROVE_SWAMP}). */
    public static String configKey(Biome biome) {
        // Upper-casing with the root locale keeps keys stable regardless of the server's default
        // locale.
        return biome.name().toUpperCase(Locale.ROOT);
    }
}
