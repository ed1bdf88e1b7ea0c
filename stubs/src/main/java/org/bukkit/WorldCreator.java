// Part of the stand-in for the Paper server.
package org.bukkit;

/** The settings of a world to create or load; {@link #createWorld()} hands them to the server. */
public class WorldCreator {

    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private Long seed;
    private String generatorName;

    public WorldCreator(String name) {
        if (name == null) {
            throw new IllegalArgumentException("World name cannot be null");
        }
        this.name = name;
    }

    public String name() {
        return name;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    /** The seed set with {@link #seed(long)}, or null when the server should choose one. */
    public Long seedOrNull() {
        return seed;
    }

    /** Names the world's generator as {@code Plugin} or {@code Plugin:id}, e.g. {@code MyPlugin:caves}. */
    public WorldCreator generator(String generatorName) {
        // Bukkit resolves the plugin's ChunkGenerator here; this stub only keeps the name.
        this.generatorName = generatorName;
        return this;
    }

    /** The generator as given to {@link #generator(String)}, or null for the default (flat) world. */
    public String generatorName() {
        return generatorName;
    }

    /** Structures are not generated here, so this changes nothing. */
    public WorldCreator generateStructures(boolean generate) {
        return this;
    }

    /** Creates the world, or returns it when a world of this name is already loaded. */
    public World createWorld() {
        return Bukkit.getServer().createWorld(this);
    }
}
