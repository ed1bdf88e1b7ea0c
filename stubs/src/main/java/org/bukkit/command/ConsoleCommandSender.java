// Part of the stand-in for the Paper server.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
