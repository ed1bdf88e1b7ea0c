// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar made by Server.createBossBar: its title, progress, visibility and players. */
public class StandInBossBar implements BossBar {

    private String title;
    private double progress = 1.0;
    private boolean visible = true;
    private final Set<Player> players = new LinkedHashSet<>();

    StandInBossBar(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        // Any progress is kept here, unlike Paper, which throws for a value outside 0.0 to 1.0.
        this.progress = progress;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Set<Player> getPlayers() {
        return new LinkedHashSet<>(players);
    }

    @Override
    public void addPlayer(Player player) {
        players.add(player);
    }

    @Override
    public void removeAll() {
        players.clear();
    }
}
