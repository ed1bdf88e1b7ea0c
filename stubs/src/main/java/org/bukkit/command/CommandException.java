// Part of the stand-in for the Paper server.
package org.bukkit.command;

/** Thrown when a command's executor fails. */
public class CommandException extends RuntimeException {

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
