// Part of the stand-in for the Paper server.
// Stands in for Multiverse-Core: the plugin's main class (name "Multiverse-Core" in its plugin.yml).
package com.onarandombox.MultiverseCore;

import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Multiverse-Core's commands {@code mv create <world> <environment> [-g <generator>]} (creates the world
 * through the server, with the generator a plugin gives for {@code Plugin[:id]}) and
 * {@code mvtp <world>} (a player goes to the world's spawn). A false return shows the usage.
 */
public final class MultiverseCore extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("mvtp")) {
            return teleport(sender, args);
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("create")) {
            return create(sender, args);
        }
        return false;
    }

    /** {@code mv create <world> <environment> [-g <generator>]}; args[0] is "create". */
    private boolean create(CommandSender sender, String[] args) {
        if (!sender.hasPermission("multiverse.core.create")) {
            sender.sendMessage("You do not have permission to create worlds.");
            return true;
        }
        if (args.length < 3) {
            return false;
        }
        String name = args[1];
        World.Environment environment = environment(args[2]);
        if (environment == null) {
            sender.sendMessage("Unknown environment '" + args[2] + "': use normal, nether or end.");
            return true;
        }
        // Only -g is read here; Multiverse-Core's own create also takes flags such as -s for the
        // seed and -t for the world type, which this stub ignores.
        String generator = null;
        for (int i = 3; i + 1 < args.length; i++) {
            if (args[i].equalsIgnoreCase("-g")) {
                generator = args[i + 1];
            }
        }
        if (Bukkit.getWorld(name) != null) {
            sender.sendMessage("A world named '" + name + "' already exists.");
            return true;
        }
        sender.sendMessage("Starting creation of world '" + name + "'...");
        new WorldCreator(name).environment(environment).generator(generator).createWorld();
        sender.sendMessage("Complete!");
        return true;
    }

    private static World.Environment environment(String name) {
        return switch (name.toUpperCase(Locale.ROOT)) {
            case "NORMAL" -> World.Environment.NORMAL;
            case "NETHER" -> World.Environment.NETHER;
            case "END", "THE_END" -> World.Environment.THE_END;
            default -> null;
        };
    }

    /** {@code mvtp <world>}: the player who types it goes to the world's spawn. */
    private boolean teleport(CommandSender sender, String[] args) {
        if (args.length < 1) {
            return false;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only a player can teleport with /mvtp <world>.");
            return true;
        }
        if (!player.hasPermission("multiverse.teleport.self")) {
            player.sendMessage("You do not have permission to teleport yourself.");
            return true;
        }
        World world = Bukkit.getWorld(args[0]);
        if (world == null) {
            player.sendMessage("World '" + args[0] + "' does not exist.");
            return true;
        }
        player.teleport(world.getSpawnLocation());
        return true;
    }
}
