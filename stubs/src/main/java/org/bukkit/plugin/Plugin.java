// Part of the stand-in for the Paper server.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.ChunkGenerator;

public interface Plugin extends TabCompleter, CommandExecutor {

    FileConfiguration getConfig();

    /** The generator for a world created with the generator id {@code "<plugin>:<id>"}, or null. */
    ChunkGenerator getDefaultWorldGenerator(String worldName, String id);

    void onDisable();

    void onEnable();

    // Members the server and the API classes of this stand-in use.
    String getName();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    /** A resource from the plugin's jar, or null when it has none of that name. */
    InputStream getResource(String filename);

    void onLoad();
}
