// Part of the stand-in for the Paper server.
package org.example.standin;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** The server console: has every permission; what it is sent is printed as {@code [Console] text}. */
public final class StandInConsoleSender implements ConsoleCommandSender {

    private final StandInServer server;

    public StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        server.print("[Console] " + StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[Console] " + StandInServer.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public boolean hasPermission(String node) {
        // True even for nodes whose default is false, unlike Bukkit's console.
        return true;
    }
}
