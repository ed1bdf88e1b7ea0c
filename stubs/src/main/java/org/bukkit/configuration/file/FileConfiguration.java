// Part of the stand-in for the Paper server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration that is read from and written to text. */
public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
    }

    /** Writes {@link #saveToString()} to the file (UTF-8), creating its folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Replaces this configuration's values with the file's contents (UTF-8). */
    public void load(File file) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException here, where Bukkit throws
        // FileNotFoundException.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public abstract String saveToString();

    /** Replaces this configuration's values with the parsed text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Values of the given configuration answer reads of paths this one does not set. */
    public void setDefaults(FileConfiguration defaults) {
        setDefaultSection(defaults);
    }
}
