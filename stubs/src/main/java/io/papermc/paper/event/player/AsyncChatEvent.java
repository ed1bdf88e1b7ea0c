// Part of the stand-in for the Paper server.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A player sends a chat message. Unless cancelled, the server shows each viewer what
 * {@link #renderer()} makes of it; the default gives {@code <name> message}.
 */
public class AsyncChatEvent extends Event implements Cancellable {

    private final Player player;
    /**
     * The message is final here, unlike Paper, where message(Component) lets a listener replace
     * it.
     */
    private final Component message;
    private ChatRenderer renderer = (source, sourceDisplayName, message, viewer) ->
            Component.text("<").append(sourceDisplayName).append(Component.text("> ")).append(message);
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
