// Part of the stand-in for the Paper server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A configuration section held in memory: nested sections under dotted paths.
 *
 * <p>Reads without an explicit default fall back to the root's defaults (see
 * {@link org.bukkit.configuration.file.FileConfiguration#setDefaults}); reads with an explicit
 * default return that default when this configuration does not set the path.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    /** Only used on the root. */
    private MemorySection defaults;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** Sets the section whose values answer reads of paths this root does not set. */
    protected void setDefaultSection(MemorySection defaults) {
        root.defaults = defaults;
    }

    /** The value at the path, or else the default configuration's value, or null. */
    public Object get(String path) {
        MemorySection rootDefaults = root.defaults;
        Object def = rootDefaults == null ? null
                : rootDefaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
        return get(path, def);
    }

    /** The value this configuration sets at the path, or {@code def}. */
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        String[] keys = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof MemorySection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.map.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    /**
     * Sets the value at the path, creating sections on the way. Null removes the path; a map
     * becomes a section; a location becomes a section {world, x, y, z, yaw, pitch}.
     */
    public void set(String path, Object value) {
        // Bukkit rejects an empty path with IllegalArgumentException; this stub stores the value
        // under an empty key.
        String[] keys = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection(section, keys[i]);
                section.map.put(keys[i], child);
            }
            section = (MemorySection) child;
        }
        String key = keys[keys.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                child.set(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Location location) {
            MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            child.set("world", location.getWorld() == null ? null : location.getWorld().getName());
            child.set("x", location.getX());
            child.set("y", location.getY());
            child.set("z", location.getZ());
            child.set("yaw", (double) location.getYaw());
            child.set("pitch", (double) location.getPitch());
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys("", deep, keys);
        return keys;
    }

    private void collectKeys(String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collectKeys(key + ".", true, keys);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults have a section here, Bukkit creates an empty one in this
        // configuration; this stub returns the defaults' own section.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return asString(get(path), null);
    }

    @Override
    public String getString(String path, String def) {
        return asString(get(path, def), def);
    }

    private static String asString(Object value, String def) {
        // For a section, Bukkit gives its toString here; this stub gives the default.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number value ? value.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number value ? value.doubleValue() : 0.0;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number value ? value.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /** The list's strings, numbers, booleans and characters as strings; empty when unset. */
    @Override
    public List<String> getStringList(String path) {
        return elements(path, element -> element instanceof String || element instanceof Number
                || element instanceof Boolean || element instanceof Character ? String.valueOf(element) : null);
    }

    /** The list's maps; empty when unset. */
    public List<Map<?, ?>> getMapList(String path) {
        return elements(path, element -> element instanceof Map<?, ?> values ? values : null);
    }

    /** The list's elements that {@code convert} turns into non-null values; empty when unset. */
    private <T> List<T> elements(String path, Function<Object, T> convert) {
        List<T> result = new ArrayList<>();
        List<?> list = getList(path);
        for (Object element : list == null ? List.of() : list) {
            T value = convert.apply(element);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Reads a location stored by {@link #set} as a section with x, y, z (yaw and pitch optional);
     * its world is looked up by name and is null when no such world is loaded.
     */
    public Location getLocation(String path) {
        if (!(get(path) instanceof MemorySection section)
                || !section.contains("x") || !section.contains("y") || !section.contains("z")) {
            return null;
        }
        String worldName = section.getString("world");
        return new Location(worldName == null ? null : Bukkit.getWorld(worldName),
                section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    /** Replaces every value of this section with the given map's entries (nested maps become sections). */
    protected void setValues(Map<?, ?> values) {
        map.clear();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** This section's values as nested plain maps, for writing out. */
    protected Map<String, Object> getValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            values.put(entry.getKey(), value instanceof MemorySection child ? child.getValues() : value);
        }
        return values;
    }
}
