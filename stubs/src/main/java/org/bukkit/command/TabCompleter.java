// Part of the stand-in for the Paper server.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** Completions for the last argument, or null for the default (online player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
