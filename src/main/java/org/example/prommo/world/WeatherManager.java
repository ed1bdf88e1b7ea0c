/*
 * Keeps a four-season cycle worked out from world time and shows season-dependent particles to
 * players who stand under open sky. The constructor starts a repeating task that runs every 20
 * ticks after a 20-tick first delay. Each run first recomputes the season, broadcasting a message
 * when it changes, and then checks every online player. The season field is shared by that task,
 * the public getter and setter, and the config-driven temperature modifier. A value from setSeason
 * holds only until the next run recomputes it from world time, unless no worlds are loaded.
 */
package org.example.prommo.world;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.BiomeUtil;
import org.example.prommo.util.PrommoCompat;

public class WeatherManager extends AbstractPrommoManager {
    private final Random random = new Random();

    public enum Season {
        SPRING, SUMMER, AUTUMN, WINTER
    }

    private Season currentSeason = Season.SPRING;
    /**
     * One full year is four seasons, 168000 × 4 = 672000 ticks, so seasons repeat on that period
     * of world time.
     */
    private static final long SEASON_DURATION_TICKS = 168000L; // 7 Minecraft days per season

    public WeatherManager(ProMMOPlugin plugin) {
        super(plugin);
        startWeatherTask();
    }

    private void startWeatherTask() {
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            updateSeason();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                handleWeatherEffects(player);
            }
        }, 20L, 20L);
    }

    private void updateSeason() {
        List<World> worlds = plugin.getServer().getWorlds();
        if (worlds.isEmpty()) return;

        // First normal world, or the first world otherwise
        World timeWorld = worlds.stream()
                .filter(w -> w.getEnvironment() == World.Environment.NORMAL)
                .findFirst()
                .orElse(worlds.get(0));

        // The old value is kept so the message goes out only on a transition. Because the field
        // starts as SPRING, the first run after startup also broadcasts if world time already
        // falls in another season.
        Season prev = currentSeason;
        // For example, a full time of 400000 gives 400000 % 672000 = 400000. That is at least
        // 336000 and below 504000, so the season becomes AUTUMN.
        long time = timeWorld.getFullTime() % (SEASON_DURATION_TICKS * 4);

        if (time < SEASON_DURATION_TICKS)
            currentSeason = Season.SPRING;
        else if (time < SEASON_DURATION_TICKS * 2)
            currentSeason = Season.SUMMER;
        else if (time < SEASON_DURATION_TICKS * 3)
            currentSeason = Season.AUTUMN;
        else
            currentSeason = Season.WINTER;

        if (prev != currentSeason) {
            broadcastSeasonChange();
        }
    }

    private void handleWeatherEffects(Player player) {
        World world = player.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) return;

        // Check if player is exposed to sky
        Location loc = player.getLocation();
        Biome biome = loc.getBlock().getBiome();
        // A player standing on the top block has a Y of at least the highest block Y, so they
        // count as outside. Anyone under a roof or in a cave gets no effects.
        boolean isOutside = loc.getY() >= world.getHighestBlockYAt(loc);

        if (!isOutside)
            return;

        // Winter snow shows in cold biomes at any time, and in every biome during a storm. Autumn
        // leaves and storm effects are checked separately, so both can appear in the same run.
        if (currentSeason == Season.WINTER) {
            if (isColdBiome(biome)
                    || world.hasStorm()) {
                spawnSnowParticles(player);
            }
        } else if (currentSeason == Season.AUTUMN) {
            if (isForestBiome(biome))
                spawnLeafParticles(player);
            if (world.hasStorm())
                spawnStormParticles(player);
        } else if (currentSeason == Season.SUMMER) {
            if (isHotBiome(biome))
                spawnHeatParticles(player);
        } else if (currentSeason == Season.SPRING) {
            if (isPlainBiome(biome))
                spawnPollenParticles(player);
        }
    }

    private void spawnSnowParticles(Player player) {
        Location loc = player.getLocation().add(0, 5, 0);
        // Player.spawnParticle shows the particles only to this player. Here 60 CLOUD particles
        // are spread over ±8 blocks horizontally and ±4 vertically, five blocks above the player.
        player.spawnParticle(Particle.CLOUD, loc, 60, 8, 4, 8, 0.02);
    }

    private void spawnLeafParticles(Player player) {
        if (random.nextDouble() < 0.2) { // 20% chance per run to reduce spam
            // The horizontal offset falls in [-10, 10) on each axis, six blocks up.
            Location loc = player.getLocation().add(random.nextDouble() * 20 - 10, 6,
                    random.nextDouble() * 20 - 10);
            player.spawnParticle(Particle.CLOUD, loc, 8, 4, 3, 4, 0.01);
        }
    }

    private void spawnStormParticles(Player player) {
        Location loc = player.getLocation().add(0, 10, 0);
        player.spawnParticle(Particle.CLOUD, loc, 120, 15, 10, 15, 0.02);
        // At one run per second, a 1% chance gives roughly one visual-only lightning effect per
        // 100 seconds spent outside in an autumn storm. strikeLightningEffect causes no damage or
        // fire.
        if (random.nextDouble() < 0.01) { // Lightning chance
            player.getWorld().strikeLightningEffect(player.getLocation());
        }
    }

    private void spawnHeatParticles(Player player) {
        // The 10% chance per run means heat shimmer appears about every ten seconds on average.
        if (random.nextDouble() < 0.1) {
            Location loc = player.getLocation().add(random.nextDouble() * 10 - 5, 0, random.nextDouble() * 10 - 5);
            player.spawnParticle(Particle.SMALL_FLAME, loc, 2, 5, 2, 5, 0.01);
        }
    }

    private void spawnPollenParticles(Player player) {
        // At 5% per run, pollen appears about once every twenty seconds on average.
        if (random.nextDouble() < 0.05) {
            Location loc = player.getLocation().add(random.nextDouble() * 10 - 5, 2, random.nextDouble() * 10 - 5);
            player.spawnParticle(PrommoCompat.PARTICLE_HAPPY_VILLAGER, loc, 8, 3, 2, 3, 0.01);
        }
    }

    /**
     * These checks test for substrings in the key from BiomeUtil.configKey. String.contains is
     * case-sensitive, so only upper-case occurrences match. TAIGA biomes count as cold here.
     */
    private boolean isColdBiome(Biome b) {
        String name = BiomeUtil.configKey(b);
        return name.contains("SNOW")
                || name.contains("FROZEN")
                || name.contains("ICE")
                || name.contains("TAIGA");
    }

    private boolean isHotBiome(Biome b) {
        String name = BiomeUtil.configKey(b);
        return name.contains("DESERT")
                || name.contains("BADLANDS")
                || name.contains("SAVANNA");
    }

    private boolean isForestBiome(Biome b) {
        String name = BiomeUtil.configKey(b);
        return name.contains("FOREST")
                || name.contains("JUNGLE")
                ||
                name.contains("WOODS");
    }

    private boolean isPlainBiome(Biome b) {
        String name = BiomeUtil.configKey(b);
        return name.contains("PLAINS")
                ||
                name.contains("MEADOW")
                || name.contains("FLOWER");
    }

    public Season getCurrentSeason() {
        return currentSeason;
    }

    public void setSeason(Season season) {
        this.currentSeason = season;
    }

    /**
     * Reads survival.temperature.season_bonus.<season> from config. The defaults are 1.0, 2.0,
     * -1.0 and -2.0 for spring through winter.
     */
    public double getSeasonTemperatureModifier() {
        return switch (currentSeason) {
            case SPRING -> plugin.getConfig().getDouble("survival.temperature.season_bonus.spring", 1.0);
            case SUMMER -> plugin.getConfig().getDouble("survival.temperature.season_bonus.summer", 2.0);
            case AUTUMN -> plugin.getConfig().getDouble("survival.temperature.season_bonus.autumn", -1.0);
            case WINTER -> plugin.getConfig().getDouble("survival.temperature.season_bonus.winter", -2.0);
        };
    }

    private void broadcastSeasonChange() {
        String key = switch (currentSeason) {
            case SPRING -> "season_spring";
            case SUMMER -> "season_summer";
            case AUTUMN -> "season_autumn";
            case WINTER -> "season_winter";
        };
        // Both the season name and the message template come from the locale manager's default
        // locale, so every player gets the same text. The %season% placeholder is filled with the
        // season name.
        String seasonName = plugin.getLocaleManager().getDefault(key);
        String msg = plugin.getLocaleManager().getDefault("msg_season_changed")
                .replace("%season%", seasonName);

        // Broadcast to everyone (Global)
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // The message goes to every online player in every world, including those outside the
            // overworld.
            p.sendMessage(msg);
        }
    }
}
