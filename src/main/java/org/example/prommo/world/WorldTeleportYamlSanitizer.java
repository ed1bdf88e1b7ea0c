/*
 * Rewrites a config file line by line, dropping city-spawn and farming-spawn entries under a
 * top-level world-teleport section whenever they contain an org.bukkit.Location tag. It works on
 * raw text instead of a YAML parser. It relies on no indentation for top-level keys, two spaces
 * for section children and four or more for their contents. Unchanged lines are copied as they
 * are, so comments survive, and the file is written only when something was removed.
 */
package org.example.prommo.world;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Removes legacy {@code city-spawn} / {@code farming-spawn} blocks that were written as Bukkit
 * YAML objects and can no longer deserialize (e.g. unloaded world).
 */
public final class WorldTeleportYamlSanitizer {

    /**
     * Private constructor: the class offers only static methods.
     */
    private WorldTeleportYamlSanitizer() {
    }

    /**
     * @return true if the file was rewritten with legacy Location blocks stripped out.
     */
    public static boolean stripLegacyBukkitSpawnBlocks(Path configYaml, Logger log) throws IOException {
        // A missing path or one that is not a regular file is left alone and reported as
        // unmodified.
        if (!Files.isRegularFile(configYaml)) {
            return false;
        }
        List<String> lines = Files.readAllLines(configYaml, StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>(lines.size());
        boolean inWorldTeleport = false;
        boolean modified = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            // The section starts at an unindented world-teleport: line. It stays open through
            // blank lines, comments and indented lines.
            if (trimmed.startsWith("world-teleport:") && !line.startsWith(" ") && !line.startsWith("\t")) {
                inWorldTeleport = true;
                out.add(line);
                continue;
            }
            // The first unindented, non-comment line containing a colon closes the section.
            if (inWorldTeleport && !line.isBlank() && !line.startsWith(" ") && !line.startsWith("\t")
                    && !trimmed.startsWith("#") && trimmed.contains(":")) {
                inWorldTeleport = false;
            }
            if (!inWorldTeleport) {
                out.add(line);
                continue;
            }
            if (isTwoSpaceSpawnKeyLine(line)) {
                boolean hasBukkitLocation = false;
                // The look-ahead checks at most the 23 lines after the key, so a key at index 10
                // scans indices 11 through 33. It stops early at the next two-space sibling key.
                for (int j = i + 1; j < lines.size() && j < i + 24; j++) {
                    String l = lines.get(j);
                    if (l.contains("org.bukkit.Location")) {
                        hasBukkitLocation = true;
                        break;
                    }
                    // The regex requires exactly two leading spaces and a key followed by a colon,
                    // and the startsWith checks rule out deeper lines.
                    if (l.startsWith("  ") && !l.startsWith("    ") && l.matches("^  [A-Za-z0-9_.-]+:.*")) {
                        break;
                    }
                }
                if (hasBukkitLocation) {
                    modified = true;
                    if (log != null) {
                        log.warning("[ProMMO] Removing legacy Bukkit Location block from config.yml ("
                                + trimmed + ") — world was missing at load. Re-set spawn via Admin menu after worlds exist.");
                    }
                    // i is set one before the block's end because the loop's i++ then lands on the
                    // first line to keep.
                    i = skipSpawnBlockEndExclusive(lines, i) - 1;
                    continue;
                }
            }
            out.add(line);
        }
        if (modified) {
            Files.write(configYaml, out, StandardCharsets.UTF_8);
        }
        return modified;
    }

    private static boolean isTwoSpaceSpawnKeyLine(String line) {
        return line.startsWith("  city-spawn:") || line.startsWith("  farming-spawn:");
    }

    /** @return first line index after this spawn mapping (exclusive). */
    private static int skipSpawnBlockEndExclusive(List<String> lines, int spawnKeyLineIndex) {
        // Lines with four or more spaces belong to the block. The longer prefix checks are already
        // covered by the four-space one. A two-space key or an unindented non-blank line ends the
        // block, and blank or otherwise indented lines are consumed.
        int i = spawnKeyLineIndex + 1;
        while (i < lines.size()) {
            String l = lines.get(i);
            if (l.startsWith("    ") || l.startsWith("      ") || l.startsWith("        ")) {
                i++;
                continue;
            }
            if (l.matches("^  [A-Za-z0-9_.-]+:.*") || (!l.isBlank() && !l.startsWith(" ") && !l.startsWith("\t"))) {
                break;
            }
            if (l.isBlank()) {
                i++;
                continue;
            }
            i++;
        }
        // Returns lines.size() when the block runs to the end of the file.
        return i;
    }
}
