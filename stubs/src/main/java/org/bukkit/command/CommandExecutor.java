// Part of the stand-in for the Paper server.
package org.bukkit.command;

public interface CommandExecutor {

    /** Runs the command typed as {@code label} with its arguments; false when it was used wrongly. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
