// Part of the stand-in for the Paper server.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

/**
 * A plugin's main class. The server creates it with the no-argument constructor, then calls
 * {@link #init}, {@link #onLoad()} and {@link #onEnable()}.
 */
public abstract class JavaPlugin implements Plugin {

    private static final Map<Class<?>, JavaPlugin> INSTANCES = new ConcurrentHashMap<>();

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    /**
     * Bukkit throws here unless a plugin class loader loaded the class; this stub accepts any.
     */
    public JavaPlugin() {
    }

    /** Called by the server once, right after construction. */
    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new PluginLogger(meta.getName());
        INSTANCES.put(getClass(), this);
    }

    /** The instance of the given plugin main class that the server has initialised. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        JavaPlugin plugin = INSTANCES.get(type);
        if (plugin == null) {
            // Bukkit throws IllegalStateException for a plugin not yet initialised; this stub
            // throws IllegalArgumentException.
            throw new IllegalArgumentException(type.getName() + " is not a loaded plugin");
        }
        return type.cast(plugin);
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    /** The command of that name (or alias) from plugin.yml if it belongs to this plugin, else null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name.toLowerCase(Locale.ROOT));
        // Unlike Bukkit, there is no second lookup under "plugin:name" when another plugin owns
        // the name.
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** config.yml from the data folder, with the jar's config.yml as defaults; loaded on first use. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        FileConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (Reader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not read the default config.yml", e);
            }
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless a config.yml is there already. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies a resource of the jar to the same path in the data folder. An existing file is only
     * replaced when {@code replace} is true.
     *
     * @throws IllegalArgumentException if the jar has no such resource
     */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        }
        File outFile = new File(dataFolder, path);
        try (in) {
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        URL url = getClass().getClassLoader().getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            // The jar may be replaced while the server runs, so it is not kept open in a cache.
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        return null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    /** A logger named after the plugin that puts "[Name] " before every message. */
    private static final class PluginLogger extends Logger {

        private final String prefix;

        PluginLogger(String pluginName) {
            super(pluginName, null);
            this.prefix = "[" + pluginName + "] ";
            setParent(Logger.getLogger(""));
        }

        @Override
        public void log(LogRecord logRecord) {
            logRecord.setMessage(prefix + logRecord.getMessage());
            super.log(logRecord);
        }
    }
}
