/*
 * Attaches executors and tab completers to the commands declared in plugin.yml. Each command is
 * looked up by name; when getCommand returns null, a console message is logged and that command is
 * skipped, so startup continues. The d2i command is given r.autoPickupManager, so
 * GameplayManagersBootstrap must have built it first.
 */
package org.example.prommo.bootstrap;

import java.util.Collections;

import org.bukkit.command.PluginCommand;
import org.example.prommo.PluginRuntime;
import org.example.prommo.ProMMOCommand;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.autopickup.D2ICommand;
import org.example.prommo.commands.MoneyCommand;
import org.example.prommo.commands.PAdminCommand;
import org.example.prommo.commands.PlayerShortcutCommand;
import org.example.prommo.util.ConsoleLog;

/**
 * Binds plugin commands after managers exist.
 */
public final class CommandsBootstrap {

    private CommandsBootstrap() {
    }

    public static void apply(ProMMOPlugin p) {
        PluginRuntime r = p.getPluginRuntime();
        PluginCommand mainCmd = p.getCommand("pm");
        if (mainCmd != null) {
            ProMMOCommand cmd = new ProMMOCommand(p);
            // The same ProMMOCommand object serves as both executor and tab completer, as do the
            // objects for pma and money.
            mainCmd.setExecutor(cmd);
            mainCmd.setTabCompleter(cmd);
        } else {
            // Only the main command logs at severe level; the other commands log warnings.
            ConsoleLog.severe(p, "Command \"pm\" is missing in plugin.yml. The main command is unavailable.");
        }

        PluginCommand padmin = p.getCommand("pma");
        if (padmin != null) {
            PAdminCommand exec = new PAdminCommand(p);
            padmin.setExecutor(exec);
            padmin.setTabCompleter(exec);
        } else {
            ConsoleLog.warn(p, "Command \"pma\" is missing in plugin.yml.");
        }

        PluginCommand d2i = p.getCommand("d2i");
        if (d2i != null) {
            d2i.setExecutor(new D2ICommand(p, r.autoPickupManager));
            // d2i takes no arguments, so its completer offers nothing instead of Bukkit's default
            // list of player names.
            d2i.setTabCompleter((sender, command, alias, args) -> Collections.emptyList());
        } else {
            ConsoleLog.warn(p, "Command \"d2i\" is missing in plugin.yml.");
        }

        PluginCommand money = p.getCommand("money");
        if (money != null) {
            MoneyCommand exec = new MoneyCommand(p);
            money.setExecutor(exec);
            money.setTabCompleter(exec);
        } else {
            ConsoleLog.warn(p, "Command \"money\" is missing in plugin.yml.");
        }

        registerPlayerShortcuts(p);
    }

    /**
     * One PlayerShortcutCommand instance is shared by all eight shortcut names, and each name gets
     * an empty tab completion list.
     */
    private static void registerPlayerShortcuts(ProMMOPlugin p) {
        PlayerShortcutCommand exec = new PlayerShortcutCommand(p);
        for (String name : new String[]{
                "mmmenu", "mmshop", "mmbank", "mmlevel", "mmreward", "mmstats", "mmarena", "arenajoin"
        }) {
            PluginCommand command = p.getCommand(name);
            if (command != null) {
                command.setExecutor(exec);
                command.setTabCompleter((sender, cmd, alias, args) -> Collections.emptyList());
            } else {
                ConsoleLog.warn(p, "Command \"" + name + "\" is missing in plugin.yml.");
            }
        }
    }
}
