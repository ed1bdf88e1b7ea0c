package org.example.prommo.testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import org.example.prommo.ProMMOPlugin;
import org.example.standin.Console;
import org.example.standin.StandInServer;

/**
 * The server stand-in started in-process with ProMMO loaded from the build output
 * ({@code target/classes}, which holds plugin.yml), driven by the console's verbs.
 */
public final class TestServer implements AutoCloseable {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console;
    private boolean stopped;

    private TestServer(Path folder, boolean softDeps) {
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        console = Console.start(folder.toFile(), List.of(new File("target/classes")), out, softDeps);
    }

    /** Starts a server in the folder; a folder used before starts it again with its saved data. */
    public static TestServer start(Path folder) {
        return new TestServer(folder, false);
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
        int from;
        synchronized (output) {
            from = output.size();
        }
        StandInServer server = console.getServer();
        for (String line : lines) {
            server.print("> " + line);
            console.run(line);
        }
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8).substring(prefixLength(from));
        }
    }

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

    public ProMMOPlugin plugin() {
        return (ProMMOPlugin) server().getPluginManager().getPlugin("ProMMO");
    }

    public File dataFolder() {
        return plugin().getDataFolder();
    }

    @Override
    public void close() {
        if (!stopped) {
            stopped = true;
            console.stop();
        }
    }
}
