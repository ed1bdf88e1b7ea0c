/*
 * Chooses one vanilla biome for a world column from layered noise. The column position is first
 * shifted by warp noise, then temperature, humidity, ridge and variant fields are read at the
 * shifted point. A rarity field and the surface height relative to the preset decide the special
 * cases. pickBiome walks an ordered chain of threshold rules where the first match wins, so
 * reordering rules changes which biome takes overlapping regions.
 */
package org.example.prommo.worldgen;

import java.util.Arrays;
import java.util.List;

import org.bukkit.block.Biome;
import org.example.prommo.worldgen.noise.TerrainNoise;

public final class WorldGenBiomes {
    /**
     * Every biome pickBiome can return is in this list; List.copyOf makes it unmodifiable.
     */
    public static final List<Biome> ALL = List.copyOf(Arrays.asList(
            Biome.PLAINS,
            Biome.SUNFLOWER_PLAINS,
            Biome.MEADOW,
            Biome.CHERRY_GROVE,
            Biome.FOREST,
            Biome.FLOWER_FOREST,
            Biome.BIRCH_FOREST,
            Biome.OLD_GROWTH_BIRCH_FOREST,
            Biome.DARK_FOREST,
            Biome.GROVE,
            Biome.SNOWY_SLOPES,
            Biome.FROZEN_PEAKS,
            Biome.JAGGED_PEAKS,
            Biome.STONY_PEAKS,
            Biome.SAVANNA,
            Biome.WINDSWEPT_SAVANNA,
            Biome.SAVANNA_PLATEAU,
            Biome.DESERT,
            Biome.BADLANDS,
            Biome.ERODED_BADLANDS,
            Biome.WOODED_BADLANDS,
            Biome.TAIGA,
            Biome.SNOWY_TAIGA,
            Biome.OLD_GROWTH_PINE_TAIGA,
            Biome.OLD_GROWTH_SPRUCE_TAIGA,
            Biome.SNOWY_PLAINS,
            Biome.SWAMP,
            Biome.MANGROVE_SWAMP,
            Biome.JUNGLE,
            Biome.BAMBOO_JUNGLE,
            Biome.SPARSE_JUNGLE,
            Biome.WINDSWEPT_FOREST,
            Biome.WINDSWEPT_HILLS,
            Biome.WINDSWEPT_GRAVELLY_HILLS,
            Biome.STONY_SHORE,
            Biome.BEACH,
            Biome.MUSHROOM_FIELDS
    ));

    private WorldGenBiomes() {
    }

    /**
     * Passes baseHeight as the surface height, so with a non-negative heightVariation highness is
     * 0 and the peak rules never fire through this overload.
     */
    public static Biome pickBiome(long seed, int wx, int wz, WorldGenTerrainPreset s) {
        return pickBiome(seed, wx, wz, s, s.baseHeight());
    }

    public static Biome pickBiome(long seed, int wx, int wz, WorldGenTerrainPreset s, int surfaceY) {
        double scale = s.biomeNoiseScale();
        double warpAmp = scale * s.biomeWarpStrength();
        // Each field XORs the seed with its own constant to get a separate noise field.
        // Subtracting 0.5 and doubling gives an offset of minus to plus warpAmp for noise spanning
        // 0 to 1, which is 96 blocks at the default scale 400 and strength 0.24.
        double wpx = wx + (TerrainNoise.height01(seed ^ 0x51E42B91L, wx, wz, scale * 2.15D, 4) - 0.5D) * 2.0D * warpAmp;
        double wpz = wz + (TerrainNoise.height01(seed ^ 0x9E3779B9L, wx + 127.1D, wz - 83.7D, scale * 2.15D, 4) - 0.5D) * 2.0D * warpAmp;

        double temp = TerrainNoise.height01(seed ^ 0xA1A1A1A1L, wpx, wpz, scale * 1.42D, 5);
        double hum = TerrainNoise.height01(seed ^ 0xB2B2B2B2L, wpx, wpz, scale * 1.38D, 5);
        double ridge = TerrainNoise.height01(seed ^ 0xC3C3C3C3L, wpx, wpz, scale * 0.92D, 4);
        // Variant and rare have scale floors of 180 and 280, and rare alone reads the unwarped
        // coordinates.
        double variant = TerrainNoise.height01(seed ^ 0xD4D4D4D4L, wpx, wpz, Math.max(180.0D, scale * 0.72D), 3);
        double rare = TerrainNoise.height01(seed ^ 0xE5E5E5E5L, wx, wz, Math.max(280.0D, scale * 1.05D), 3);

        // Measures height above baseHeight plus 35% of heightVariation, in units of
        // heightVariation with a divisor of at least 1. With defaults 72 and 10, surfaceY 85 gives
        // (85 - 75.5) / 10 = 0.95, so peaks need surfaceY above about 82.3.
        double highness = Math.max(0.0D, (surfaceY - (s.baseHeight() + s.heightVariation() * 0.35D))
                / Math.max(1.0D, s.heightVariation()));

        // Tested first, so it overrides every rule, but only where rare exceeds 0.992 inside a
        // middle temperature and humidity window.
        if (rare > 0.992D && temp > 0.30D && temp < 0.70D && hum > 0.25D && hum < 0.72D) {
            return Biome.MUSHROOM_FIELDS;
        }
        // High, ridged ground becomes peaks, split from coldest to hottest, before any lowland
        // rule is tried.
        if (highness > 0.68D && ridge > 0.58D) {
            if (temp < 0.24D) {
                return variant < 0.55D ? Biome.FROZEN_PEAKS : Biome.JAGGED_PEAKS;
            }
            if (temp < 0.40D) {
                return variant < 0.45D ? Biome.SNOWY_SLOPES : Biome.GROVE;
            }
            if (temp > 0.64D && hum < 0.46D) {
                return variant < 0.50D ? Biome.STONY_PEAKS : Biome.WINDSWEPT_SAVANNA;
            }
            return variant < 0.48D ? Biome.STONY_PEAKS : Biome.WINDSWEPT_HILLS;
        }
        if (ridge < 0.27D && hum > 0.50D && temp > 0.36D && temp < 0.80D) {
            if (temp > 0.56D && hum > 0.66D) {
                return variant < 0.48D ? Biome.MANGROVE_SWAMP : Biome.SWAMP;
            }
            return Biome.SWAMP;
        }
        // Shores come from humidity and a middle ridge value only; waterLevel plays no part here.
        if (hum > 0.76D && ridge > 0.36D && ridge < 0.60D && temp > 0.40D && temp < 0.70D) {
            return variant < 0.52D ? Biome.BEACH : Biome.STONY_SHORE;
        }
        if (ridge > 0.73D && temp > 0.22D && temp < 0.70D) {
            if (temp < 0.44D) {
                return variant < 0.50D ? Biome.WINDSWEPT_FOREST : Biome.WINDSWEPT_GRAVELLY_HILLS;
            }
            if (temp < 0.58D) {
                return variant < 0.55D ? Biome.WINDSWEPT_HILLS : Biome.WINDSWEPT_FOREST;
            }
            return variant < 0.50D ? Biome.WINDSWEPT_SAVANNA : Biome.WINDSWEPT_HILLS;
        }
        // From here, temperature bands are tested cold before hot, and variant cut points split
        // each band.
        if (temp < 0.21D) {
            return variant < 0.52D ? Biome.SNOWY_PLAINS : Biome.SNOWY_TAIGA;
        }
        if (temp < 0.36D) {
            if (variant < 0.32D) {
                return Biome.TAIGA;
            }
            if (variant < 0.58D) {
                return Biome.OLD_GROWTH_PINE_TAIGA;
            }
            if (variant < 0.82D) {
                return Biome.GROVE;
            }
            return Biome.WINDSWEPT_FOREST;
        }
        // This band lies inside the savanna rule's range, so testing it first lets desert and
        // badlands win there.
        if (temp > 0.75D && hum < 0.32D) {
            if (variant < 0.38D) {
                return Biome.DESERT;
            }
            if (variant < 0.72D) {
                return Biome.BADLANDS;
            }
            return Biome.ERODED_BADLANDS;
        }
        if (temp > 0.70D && hum < 0.48D) {
            if (variant < 0.34D) {
                return Biome.SAVANNA;
            }
            if (variant < 0.66D) {
                return Biome.WINDSWEPT_SAVANNA;
            }
            return Biome.SAVANNA_PLATEAU;
        }
        if (temp > 0.66D && hum > 0.54D) {
            if (hum > 0.74D && variant > 0.58D) {
                return Biome.BAMBOO_JUNGLE;
            }
            return variant < 0.45D ? Biome.SPARSE_JUNGLE : Biome.JUNGLE;
        }

        if (temp >= 0.36D && temp <= 0.64D) {
            if (hum < 0.38D) {
                if (variant < 0.34D) {
                    return Biome.PLAINS;
                }
                if (variant < 0.67D) {
                    return Biome.SUNFLOWER_PLAINS;
                }
                return Biome.MEADOW;
            }
            if (hum < 0.58D) {
                if (variant < 0.18D) {
                    return Biome.CHERRY_GROVE;
                }
                if (variant < 0.45D) {
                    return Biome.FOREST;
                }
                if (variant < 0.72D) {
                    return Biome.BIRCH_FOREST;
                }
                return Biome.FLOWER_FOREST;
            }
            if (variant < 0.30D) {
                return Biome.DARK_FOREST;
            }
            if (variant < 0.56D) {
                return Biome.OLD_GROWTH_BIRCH_FOREST;
            }
            if (variant < 0.72D) {
                return Biome.OLD_GROWTH_SPRUCE_TAIGA;
            }
            if (variant < 0.86D) {
                return Biome.GROVE;
            }
            return Biome.FLOWER_FOREST;
        }

        // Only temperatures above 0.64 and up to 0.73 reach this band, since the band above took
        // the lower ones.
        if (temp > 0.62D && temp <= 0.73D) {
            if (hum < 0.46D) {
                return variant < 0.52D ? Biome.SAVANNA : Biome.PLAINS;
            }
            return variant < 0.48D ? Biome.FOREST : Biome.SPARSE_JUNGLE;
        }

        // Fallback for gaps between bands. For example, temp 0.74 with hum 0.50 and a middle ridge
        // misses desert, savanna, jungle and both temperate bands.
        return Biome.PLAINS;
    }

}
