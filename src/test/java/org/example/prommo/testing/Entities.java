package org.example.prommo.testing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Entities through the console's verbs: spawned, found by what {@code entities} lists, killed. */
public final class Entities {

    /**
     * The console number follows "#"; the required space after it keeps the digits from running
     * into anything else.
     */
    private static final Pattern SPAWNED = Pattern.compile("Spawned #(\\d+) ");

    private Entities() {
    }

    /** Spawns with the console's spawn verb ("medieval ZOMBIE 3 73 3"); returns the console number. */
    public static String spawn(TestServer server, String worldTypeAndPosition) {
        String out = server.run("spawn " + worldTypeAndPosition);
        Matcher m = SPAWNED.matcher(out);
        if (!m.find()) {
            throw new IllegalStateException("Nothing spawned:\n" + out);
        }
        return m.group(1);
    }

    /** Spawns a mob of the type in "medieval" at 2 73 2 and lets the player kill it; returns the output. */
    public static String spawnAndKill(TestServer server, String type, String killer) {
        // Every mob is spawned at the same fixed spot in world "medieval".
        return server.run("kill " + spawn(server, "medieval " + type + " 2 73 2") + " by " + killer);
    }

    /**
     * The console number of the last entity the {@code entities} verb lists as {@code description}
     * (e.g. "ZOMBIE at world 40.0 65.0 40.0", or "FOX at " for the newest fox).
     */
    public static String numberOf(TestServer server, String description) {
        String listed = server.run("entities");
        // The description is quoted, so dots and other characters in it match literally.
        Matcher m = Pattern.compile("#(\\d+) " + Pattern.quote(description)).matcher(listed);
        String found = null;
        // Every match overwrites the last one, so the one listed last is returned.
        while (m.find()) {
            found = m.group(1);
        }
        if (found == null) {
            throw new IllegalStateException("No " + description + " in:\n" + listed);
        }
        return found;
    }
}
