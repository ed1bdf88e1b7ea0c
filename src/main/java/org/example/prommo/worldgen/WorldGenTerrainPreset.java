/*
 * Holds one terrain preset's settings and builds them from a config section. Absent keys take
 * built-in defaults. Some values are clamped into safe ranges, and the rest are passed through as
 * read.
 */
package org.example.prommo.worldgen;

import org.bukkit.configuration.file.FileConfiguration;

public record WorldGenTerrainPreset(
        int baseHeight,
        double heightVariation,
        double heightNoiseScale,
        int waterLevel,
        int minBlocksAboveWater,
        double biomeNoiseScale,
        double biomeWarpStrength,
        double biomeDetailScale,
        double continentalNoiseScale,
        double continentalWeight,
        double riverNoiseScale,
        int riverDepthBlocks,
        double riverMaskThreshold
) {

    public static WorldGenTerrainPreset fromConfig(FileConfiguration c, String prefix) {
        // Accepts a prefix with or without its trailing dot.
        String p = prefix.endsWith(".") ? prefix : prefix + ".";
        int base = c.getInt(p + "base_height", 72);
        double var = c.getDouble(p + "height_variation", 10.0D);
        double hScale = c.getDouble(p + "height_noise_scale", 125.0D);
        int water = c.getInt(p + "water_level", 62);
        int minAbove = c.getInt(p + "min_blocks_above_water", 4);
        double bScale = c.getDouble(p + "biome_noise_scale", 400.0D);
        // Warp strength and river threshold are kept within 0 to 1, and detail within 0.05 to 1.
        double warp = clamp01(c.getDouble(p + "biome_warp_strength", 0.24D));
        double detail = clampDetail(c.getDouble(p + "biome_detail_scale", 0.40D));
        double cScale = c.getDouble(p + "continental_noise_scale", 480.0D);
        // Continental weight, river scale and river depth are floored at 0; base height, variation
        // and the other scales are not clamped.
        double cWeight = Math.max(0.0D, c.getDouble(p + "continental_weight", 0.12D));
        double rScale = Math.max(0.0D, c.getDouble(p + "river_noise_scale", 95.0D));
        int rDepth = Math.max(0, c.getInt(p + "river_depth_blocks", 5));
        double rThresh = clamp01(c.getDouble(p + "river_mask_threshold", 0.74D));
        // A river scale at or near zero turns rivers off by zeroing their depth; for example, -5
        // becomes 0 and sets the depth to 0.
        if (rScale <= 1.0e-6D) {
            rDepth = 0;
        }
        return new WorldGenTerrainPreset(
                base,
                var,
                hScale,
                water,
                minAbove,
                bScale,
                warp,
                detail,
                cScale,
                cWeight,
                rScale,
                rDepth,
                rThresh
        );
    }

    private static double clamp01(double v) {
        return Math.max(0.0D, Math.min(1.0D, v));
    }

    private static double clampDetail(double v) {
        return Math.max(0.05D, Math.min(1.0D, v));
    }
}
