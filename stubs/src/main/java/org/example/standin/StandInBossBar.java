// Part of the stand-in for the Paper server.
package org.example.standin;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar made by Server.createBossBar. It is drawn by the client, so its changes are not kept. */
public class StandInBossBar implements BossBar {

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setProgress(double progress) {
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void addPlayer(Player player) {
    }

    @Override
    public void removeAll() {
    }
}
