// Part of the stand-in for the Paper server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A tree of values addressed by dotted paths ({@code "a.b.c"}). */
public interface ConfigurationSection {

    List<?> getList(String path);

    List<String> getStringList(String path);

    Set<String> getKeys(boolean deep);

    String getString(String path);

    String getString(String path, String def);

    boolean contains(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    ConfigurationSection getConfigurationSection(String path);
}
