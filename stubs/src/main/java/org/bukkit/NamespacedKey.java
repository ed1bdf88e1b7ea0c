// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

/** A key made of a namespace and a path, written as {@code namespace:key}. */
public final class NamespacedKey {

    /** The namespace of everything the game itself defines. */
    private static final String MINECRAFT = "minecraft";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /** @throws IllegalArgumentException when either part is empty or holds characters a key may not hold */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plugin's namespace, which is the plugin's name in lower case. */
    public NamespacedKey(Plugin plugin, String key) {
        // Bukkit also lower-cases the key here; this stub throws on an upper-case key.
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /**
     * Parses {@code namespace:key}, or a bare {@code key} in the minecraft namespace.
     *
     * @return the key, or null when the text is not a valid key
     */
    public static NamespacedKey fromString(String text) {
        // Null or empty text gives null here; Bukkit throws IllegalArgumentException.
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] parts = text.split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        String namespace = parts.length == 2 ? parts[0] : MINECRAFT;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (namespace.isEmpty()) {
            namespace = MINECRAFT;
        }
        if (!VALID_NAMESPACE.matcher(namespace).matches() || !VALID_KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
