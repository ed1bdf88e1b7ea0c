// Part of the stand-in for the Paper server.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player writes a sign; the server writes {@link #lines()} to the sign afterwards. */
public class SignChangeEvent extends Event {

    private final Block block;
    private final Player player;
    private final List<Component> lines;

    public SignChangeEvent(Block block, Player player, List<Component> lines) {
        this.block = block;
        this.player = player;
        this.lines = new ArrayList<>(lines);
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    /** The lines as they are now (handlers may have changed them). */
    public List<Component> lines() {
        return lines;
    }

    public Component line(int index) throws IndexOutOfBoundsException {
        return lines.get(index);
    }

    public void line(int index, Component line) throws IndexOutOfBoundsException {
        lines.set(index, line);
    }
}
