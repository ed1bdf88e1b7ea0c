package org.example.prommo.city;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.example.prommo.ProMMOPlugin;

/**
 * Persistence for the civic state (mayor, department heads, treasury and registered department
 * sites), stored in city_civic.yml. Everything is kept in memory and written by save, which the
 * civic manager calls on shutdown.
 */
public final class CityCivicStorage {

    private final ProMMOPlugin plugin;
    private final File file;
    private UUID mayor;
    /**
     * An EnumMap iterates in declaration order, so save writes heads in that order.
     */
    private final Map<CityCivicDepartment, UUID> heads = new EnumMap<>(CityCivicDepartment.class);
    private double treasury;
    /**
     * Block key to the department name it was registered for.
     */
    private final Map<String, String> sites = new ConcurrentHashMap<>();

    public CityCivicStorage(ProMMOPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "city_civic.yml");
        load();
    }

    /**
     * Same format as {@link CityIndustryStorage#blockStorageKey}: world "city", block (10, 64, -3)
     * gives "city_10_64_-3".
     */
    public static String blockKey(Location loc) {
        return CityIndustryStorage.blockStorageKey(loc);
    }

    /**
     * Reads a key made by blockKey or CityIndustryStorage.blockStorageKey. The coordinates are
     * taken from the right, so a world name may itself contain "_". Returns null for a malformed
     * key; the location's world is null when that world is not loaded.
     */
    public static Location parseBlockKey(String key) {
        if (key == null) return null;
        // Separators are found from the right. For "my_world_10_64_-3", z is "-3", y "64", x "10"
        // and the world is "my_world".
        int zSep = key.lastIndexOf('_');
        int ySep = zSep > 0 ? key.lastIndexOf('_', zSep - 1) : -1;
        int xSep = ySep > 0 ? key.lastIndexOf('_', ySep - 1) : -1;
        // This rejects keys with fewer than three separators and keys with an empty world name.
        if (xSep <= 0) return null;
        int x;
        int y;
        int z;
        try {
            x = Integer.parseInt(key.substring(xSep + 1, ySep));
            y = Integer.parseInt(key.substring(ySep + 1, zSep));
            z = Integer.parseInt(key.substring(zSep + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        return new Location(Bukkit.getWorld(key.substring(0, xSep)), x, y, z);
    }

    /**
     * Replaces all in-memory state; when the file is absent everything starts empty.
     */
    private synchronized void load() {
        // All state is reset before the file check, so a missing file gives a clean, empty state
        // and not the previous one.
        mayor = null;
        heads.clear();
        treasury = 0.0;
        sites.clear();
        if (!file.exists()) {
            return;
        }
        FileConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        mayor = parseUuid(yaml.getString("mayor"), "mayor");
        treasury = yaml.getDouble("treasury", 0.0);

        ConfigurationSection h = yaml.getConfigurationSection("heads");
        if (h != null) {
            for (String key : h.getKeys(false)) {
                // parse accepts aliases, so "rathaus" loads as AMT. save writes name(), so it
                // comes back as "AMT".
                CityCivicDepartment dept = CityCivicDepartment.parse(key);
                // The UUID is read before the department check, so an invalid UUID under an
                // unknown key is logged too.
                UUID head = parseUuid(h.getString(key), "head " + key);
                if (dept == null) {
                    plugin.getLogger().warning("[CityCivic] Unknown department: " + key);
                } else if (head != null) {
                    heads.put(dept, head);
                }
            }
        }

        ConfigurationSection s = yaml.getConfigurationSection("sites");
        if (s != null) {
            for (String key : s.getKeys(false)) {
                // Site values are kept as the stored strings and are not checked against the enum.
                String dept = s.getString(key);
                if (dept != null) {
                    sites.put(key, dept);
                }
            }
        }
    }

    private UUID parseUuid(String raw, String what) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[CityCivic] Invalid UUID for " + what + ": " + raw);
            return null;
        }
    }

    /**
     * Writes a fresh document, so anything removed from memory disappears from the file.
     */
    public synchronized void save() {
        FileConfiguration yaml = new YamlConfiguration();
        if (mayor != null) {
            yaml.set("mayor", mayor.toString());
        }
        // The treasury is always written, even when it is 0. The mayor key is omitted when there
        // is none.
        yaml.set("treasury", treasury);
        for (Map.Entry<CityCivicDepartment, UUID> e : heads.entrySet()) {
            yaml.set("heads." + e.getKey().name(), e.getValue().toString());
        }
        for (Map.Entry<String, String> e : sites.entrySet()) {
            yaml.set("sites." + e.getKey(), e.getValue());
        }
        try {
            // A failed save is only logged. The in-memory state is unchanged.
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("[CityCivic] Save failed: " + ex.getMessage());
        }
    }

    public synchronized UUID getMayor() {
        return mayor;
    }

    /** Null clears the office. */
    public synchronized void setMayor(UUID mayor) {
        this.mayor = mayor;
    }

    public synchronized UUID getHead(CityCivicDepartment dept) {
        return heads.get(dept);
    }

    /** Null clears the department's head. */
    public synchronized void setHead(CityCivicDepartment dept, UUID head) {
        if (head == null) {
            heads.remove(dept);
        } else {
            heads.put(dept, head);
        }
    }

    public synchronized double getTreasury() {
        return treasury;
    }

    /** A negative amount withdraws; callers check the balance first. */
    public synchronized void addTreasury(double amount) {
        treasury += amount;
    }

    /**
     * Returns the live map of block key to department name.
     */
    public Map<String, String> getSitesRaw() {
        // Changes made through this map are what the next save writes.
        return sites;
    }

    /** Registers the block for the department, replacing an earlier registration of that block. */
    public void putSite(String key, CityCivicDepartment dept) {
        sites.put(key, dept.name());
    }

    /** The department name stored for the block key, or null when the block is no site. */
    public String getSiteDepartment(String key) {
        return sites.get(key);
    }

    public void removeSite(String key) {
        sites.remove(key);
    }
}
