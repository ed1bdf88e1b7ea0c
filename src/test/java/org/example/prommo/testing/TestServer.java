package org.example.prommo.testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.storage.Storage;
import org.example.standin.Console;
import org.example.standin.StandInPlayer;
import org.example.standin.StandInServer;

/**
 * The server stand-in started in-process with ProMMO loaded from the build output
 * ({@code target/classes}, which holds plugin.yml), driven by the console's verbs.
 */
public final class TestServer implements AutoCloseable {

    /**
     * Everything the console prints since startup collects here. Reads lock the buffer so that
     * size and content come from one state.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console;
    private boolean stopped;

    private TestServer(Path folder, boolean softDeps) {
        // Autoflush makes each line visible at once, and UTF-8 must match the charset that
        // prefixLength decodes with.
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        // The path is relative to the working directory, so tests have to run from the project
        // root after the build has filled target/classes.
        console = Console.start(folder.toFile(), List.of(new File("target/classes")), out, softDeps);
    }

    /** Starts a server in the folder; a folder used before starts it again with its saved data. */
    public static TestServer start(Path folder) {
        return new TestServer(folder, false);
    }

    /**
     * As {@link #start}, on a folder whose plugins/ProMMO/config.yml is the bundled config.yml with
     * {@code yaml} appended (keys given again there override the bundled ones).
     */
    public static TestServer startWithExtraConfig(Path folder, String yaml) throws IOException {
        Path config = folder.resolve("plugins/ProMMO/config.yml");
        Files.createDirectories(config.getParent());
        // The extra YAML is appended as it is, so it should begin with a line break unless the
        // bundled file already ends in one. Otherwise its first key joins the last bundled line.
        Files.writeString(config, Files.readString(Path.of("target/classes/config.yml"), StandardCharsets.UTF_8) + yaml,
                StandardCharsets.UTF_8);
        return start(folder);
    }

    /**
     * As {@link #start}, with the stand-ins for MythicLib, MythicMobs, MMOItems and Multiverse-Core
     * loaded too (the console's {@code --soft-deps}).
     */
    public static TestServer startWithSoftDeps(Path folder) {
        return new TestServer(folder, true);
    }

    /** Runs console lines (as typed at the console) and returns what they printed. */
    public String run(String... lines) {
        // This is a byte count, not a char count; it is converted by prefixLength before slicing
        // the decoded text.
        int from;
        synchronized (output) {
            from = output.size();
        }
        StandInServer server = console.getServer();
        for (String line : lines) {
            // Each line is echoed with "> " so the returned text shows which line printed what.
            server.print("> " + line);
            console.run(line);
        }
        synchronized (output) {
            // Only what the given lines printed is returned: the text before the byte offset is
            // cut off.
            return output.toString(StandardCharsets.UTF_8).substring(prefixLength(from));
        }
    }

    /**
     * This turns a byte offset into a char offset. For example, 10 bytes holding one "ü" (2 bytes)
     * decode to 9 chars, so the substring starts at 9.
     */
    private int prefixLength(int bytes) {
        return new String(output.toByteArray(), 0, bytes, StandardCharsets.UTF_8).length();
    }

    /** Everything printed since the start, the startup log included. */
    public String log() {
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    public StandInServer server() {
        return console.getServer();
    }

    /** The online player of that name, or null. */
    public StandInPlayer player(String name) {
        // getPlayerExact gives null for an offline name, and the cast passes null through.
        return (StandInPlayer) server().getPlayerExact(name);
    }

    public ProMMOPlugin plugin() {
        return (ProMMOPlugin) server().getPluginManager().getPlugin("ProMMO");
    }

    public File dataFolder() {
        return plugin().getDataFolder();
    }

    public Storage storage() {
        return plugin().getStorage();
    }

    /** config.yml as saved in the plugin folder (not the configuration the plugin holds in memory). */
    public YamlConfiguration savedConfig() {
        // Values set in memory with getConfig().set are not seen here until the plugin saves them.
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
    }

    /** The rows the query gives on the plugin's SQLite file data.db (see {@link DatabaseRows}). */
    public List<String> storedRows(String sql, String... params) throws SQLException {
        return DatabaseRows.sqlite(dataFolder().toPath().resolve("data.db"), sql, params);
    }

    /** The number in the first column of the query's first row on data.db, or null without a row. */
    public Double storedNumber(String sql, String... params) throws SQLException {
        List<String> rows = storedRows(sql, params);
        // Only the first row's text is parsed, and text that is not a number throws
        // NumberFormatException.
        return rows.isEmpty() ? null : Double.valueOf(rows.get(0));
    }

    /** The type of the block at x y z of the world. */
    public Material blockType(String world, int x, int y, int z) {
        return server().getWorld(world).getBlockAt(x, y, z).getType();
    }

    /** A position as the console prints it, e.g. after "teleported to": "world 1.0 64.0 -3.0". */
    public static String position(Location at) {
        // Coordinates are doubles, so whole numbers print with ".0", as the console does.
        return at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ();
    }

    @Override
    public void close() {
        // The flag makes close idempotent: console.stop runs at most once.
        if (!stopped) {
            stopped = true;
            console.stop();
        }
    }
}
