/*
 * Turns generator ids and config entries into terrain presets. Ids are mapped to preset keys, and
 * missing keys fall back to the default preset. The nether and end can name their own preset or
 * reuse the overworld one.
 */
package org.example.prommo.worldgen;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.example.prommo.ProMMOPlugin;

public final class WorldGenConfig {
    private WorldGenConfig() {}

    public static boolean isVersion2(FileConfiguration c) {
        // A missing key counts as 2, so this returns true unless a value below 2 is set.
        return c.getInt("worldgen.version", 2) >= 2;
    }

    public static String presetKeyForGeneratorId(String generatorId) {
        // Null maps to "default", and input is trimmed and lowercased, so " CityBuild " becomes
        // "city"; unknown ids also map to "default".
        String id = generatorId == null ? "default" : generatorId.trim().toLowerCase(Locale.ROOT);
        return switch (id) {
            case "default", "prommo", "v2", "prommo_v2" -> "default";
            case "city", "citybuild" -> "city";
            case "wilderness" -> "wilderness";
            default -> "default";
        };
    }

    public static WorldGenTerrainPreset loadPreset(ProMMOPlugin plugin, String presetKey) {
        FileConfiguration c = plugin.getConfig();
        String key = presetKey == null || presetKey.isBlank() ? "default" : presetKey.trim().toLowerCase(Locale.ROOT);
        String path = "worldgen.presets." + key + ".";
        // Checks the section path without its trailing dot. If the default section is missing too,
        // fromConfig falls back to built-in values.
        if (!c.contains("worldgen.presets." + key)) {
            path = "worldgen.presets.default.";
        }
        return WorldGenTerrainPreset.fromConfig(c, path);
    }

    public static WorldGenTerrainPreset loadNetherPreset(ProMMOPlugin plugin, String overworldPresetKey) {
        FileConfiguration c = plugin.getConfig();
        // An absent or blank setting reuses the overworld preset key.
        String use = c.getString("worldgen.nether.use_preset", overworldPresetKey);
        return loadPreset(plugin, use == null || use.isBlank() ? overworldPresetKey : use);
    }

    public static WorldGenTerrainPreset loadEndPreset(ProMMOPlugin plugin, String overworldPresetKey) {
        FileConfiguration c = plugin.getConfig();
        String use = c.getString("worldgen.end.use_preset", overworldPresetKey);
        return loadPreset(plugin, use == null || use.isBlank() ? overworldPresetKey : use);
    }
}
