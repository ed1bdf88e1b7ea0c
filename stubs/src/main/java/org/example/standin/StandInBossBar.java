// Part of the stand-in for the Paper server.
package org.example.standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar made by Server.createBossBar: title, progress, the players it is shown to. */
public class StandInBossBar implements BossBar {

    private String title;
    private final BarColor color;
    private final BarStyle style;
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public StandInBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
        this.flags.addAll(List.of(flags));
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public BarColor getColor() {
        return color;
    }

    public BarStyle getStyle() {
        return style;
    }

    public boolean hasFlag(BarFlag flag) {
        return flags.contains(flag);
    }

    public double getProgress() {
        return progress;
    }

    /** @throws IllegalArgumentException unless 0 &lt;= progress &lt;= 1 */
    @Override
    public void setProgress(double value) {
        if (value < 0 || value > 1) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + value + ")");
        }
        progress = value;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean flag) {
        visible = flag;
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public void removeAll() {
        players.clear();
    }
}
