// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only some members of the server's interface, so code compiled against it cannot call
 * the rest.
 */
public interface Server extends ForwardingAudience {

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    int getCurrentTick();

    OfflinePlayer getOfflinePlayer(UUID uuid);

    World getWorld(String name);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    Player getPlayer(UUID uuid);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ScoreboardManager getScoreboardManager();

    // Members behind Bukkit's static calls and the API classes of this stand-in.
    boolean addRecipe(Recipe recipe);

    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    World getWorld(UUID uid);

    ConsoleCommandSender getConsoleSender();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Inventory createInventory(InventoryHolder owner, int size, Component title) throws IllegalArgumentException;

    World createWorld(WorldCreator creator);

    PluginCommand getPluginCommand(String name);

    ItemFactory getItemFactory();

    UnsafeValues getUnsafe();

    /** Whether the calling thread is the server's main thread (the one that runs ticks and tasks). */
    boolean isPrimaryThread();
}
