/*
 * Writes plugin log lines wrapped in ANSI color escapes. Each public method routes through color,
 * which prefixes a colored "[ProMMO] " tag, renders the message in gray and then resets. banner
 * prints a startup summary built from plugin metadata and config values, using enabled to turn
 * boolean flags into words.
 */
package org.example.prommo.util;

import java.util.logging.Level;

import org.example.prommo.ProMMOPlugin;

public final class ConsoleLog {

    private static final String RESET = "\u001B[0m";
    private static final String GRAY = "\u001B[90m";
    private static final String RED = "\u001B[31m";
    private static final String GREEN = "\u001B[32m";
    private static final String YELLOW = "\u001B[33m";
    private static final String CYAN = "\u001B[36m";
    private static final String BOLD = "\u001B[1m";

    private ConsoleLog() {
    }

    public static void banner(ProMMOPlugin plugin) {
        info(plugin, "==================================================");
        // The RESET inside the message cancels the gray that color inserts, and the CYAN after it
        // makes the rest of this line cyan instead of gray.
        info(plugin, BOLD + "ProMMO " + plugin.getPluginMeta().getVersion() + RESET + CYAN
                + " is starting on Paper API " + plugin.getPluginMeta().getAPIVersion()
                + " / Java " + Runtime.version().feature());
        info(plugin, "Storage: " + plugin.getConfig().getString("storage.type", "sqlite")
                + " | Economy: " + enabled(plugin, "economy.enabled")
                + " | Survival: " + enabled(plugin, "survival.enabled")
                + " | World generator: ProMMO, ProMMO:city, ProMMO:wilderness, ProMMO:none");
        info(plugin, "==================================================");
    }

    public static void info(ProMMOPlugin plugin, String message) {
        plugin.getLogger().info(color(CYAN, message));
    }

    public static void success(ProMMOPlugin plugin, String message) {
        plugin.getLogger().info(color(GREEN, message));
    }

    public static void warn(ProMMOPlugin plugin, String message) {
        plugin.getLogger().warning(color(YELLOW, message));
    }

    public static void severe(ProMMOPlugin plugin, String message) {
        plugin.getLogger().severe(color(RED, message));
    }

    public static void log(ProMMOPlugin plugin, Level level, String message, Throwable throwable) {
        // Levels at or above SEVERE get red and every lower level gets yellow, so passing
        // Level.INFO here still colors the tag like a warning.
        String colored = color(level.intValue() >= Level.SEVERE.intValue() ? RED : YELLOW, message);
        // A null throwable uses the logger overload without a Throwable argument.
        if (throwable == null) {
            plugin.getLogger().log(level, colored);
        } else {
            plugin.getLogger().log(level, colored, throwable);
        }
    }

    private static String color(String color, String message) {
        // Only the tag carries the level color and the message text is gray. For example, warn
        // gives a yellow "[ProMMO] " followed by gray text.
        return color + "[ProMMO] " + GRAY + message + RESET;
    }

    private static String enabled(ProMMOPlugin plugin, String path) {
        // Missing keys count as enabled because the default is true.
        return plugin.getConfig().getBoolean(path, true) ? "enabled" : "disabled";
    }
}
