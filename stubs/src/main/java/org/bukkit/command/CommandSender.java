// Part of the stand-in for the Paper server.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
