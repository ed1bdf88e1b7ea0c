// Part of the stand-in for the Paper server.
package org.bukkit.boss;

import org.bukkit.entity.Player;

/** A bar shown at the top of players' screens. */
public interface BossBar {

    void addPlayer(Player player);

    void removeAll();

    /** @param progress from 0.0 (empty) to 1.0 (full) */
    void setProgress(double progress);

    void setTitle(String title);

    void setVisible(boolean visible);
}
