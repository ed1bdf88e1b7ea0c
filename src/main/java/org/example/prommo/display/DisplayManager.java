/*
 * Keeps a per-player sidebar scoreboard and a short-lived XP boss bar, with every line rendered in
 * the player's own locale. A repeating task, started by the constructor and restarted by
 * reloadSchedule, goes through the online players, rebuilds each sidebar from the stored profile
 * and plays their cosmetic aura. Join creates a player's board. Quit forgets it, detaches the boss
 * bar and cancels that bar's pending hide. The three maps, all keyed by player UUID, are the state
 * these paths share. showXpBar reuses one boss bar per player and restarts its hide timer on each
 * call.
 */
package org.example.prommo.display;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Guild;
import org.example.prommo.model.PlayerClass;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Profession;
import org.example.prommo.model.Race;

/**
 * Sidebar scoreboard + XP boss bars (per-player locale).
 */
public class DisplayManager extends AbstractPrommoManager implements Listener {

    /** Minimum interval between scoreboard refreshes (ticks). */
    private static final long MIN_UPDATE_INTERVAL_TICKS = 20L;

    /**
     * Filled by setupScoreboard, rebuilt by updateScoreboard when the entry is missing, and
     * dropped on quit.
     */
    private final Map<UUID, Scoreboard> scoreboards = new HashMap<>();
    /**
     * Holds one bar per player, created on first use and afterwards only hidden and retitled,
     * never recreated, until the player quits.
     */
    private final Map<UUID, BossBar> xpBars = new HashMap<>();
    /**
     * Scheduler task id of each player's pending bar-hide task; the hide task removes its own
     * entry when it runs.
     */
    private final Map<UUID, Integer> barTasks = new HashMap<>();
    /**
     * Kept so that startUpdateTask can cancel the running timer before it starts a new one.
     */
    private BukkitTask hudUpdateTask;

    public DisplayManager(ProMMOPlugin plugin) {
        super(plugin);
        startUpdateTask();
    }

    public void reloadSchedule() {
        startUpdateTask();
    }

    private void startUpdateTask() {
        // Cancelling first means a reload replaces the timer; without it two timers would each
        // refresh every player.
        if (hudUpdateTask != null) {
            hudUpdateTask.cancel();
            hudUpdateTask = null;
        }
        long interval = plugin.getConfig().getLong("display.update_interval_ticks", MIN_UPDATE_INTERVAL_TICKS);
        // The configured interval is floored at 20 ticks, and a missing key also gives 20: a value
        // of 5 becomes 20, while 40 stays 40.
        if (interval < MIN_UPDATE_INTERVAL_TICKS) {
            interval = MIN_UPDATE_INTERVAL_TICKS;
        }
        // The first run comes 10 ticks after scheduling, then one run every interval ticks.
        hudUpdateTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                updateScoreboard(player);
                plugin.getCosmeticManager().playAura(player);
            }
        }, 10L, interval);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        setupScoreboard(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        scoreboards.remove(uuid);
        if (xpBars.containsKey(uuid)) {
            // removeAll takes the bar off every viewer's screen before the map entry is dropped.
            xpBars.get(uuid).removeAll();
            xpBars.remove(uuid);
        }
        if (barTasks.containsKey(uuid)) {
            // Stops the hide task from running later for a bar that has already been discarded.
            plugin.getServer().getScheduler().cancelTask(barTasks.get(uuid));
            barTasks.remove(uuid);
        }
    }

    /**
     * Creates the base sidebar objective for a player (title only). Lines are filled by
     * {@link #updateScoreboard(Player)}.
     */
    private void setupScoreboard(Player player) {
        ScoreboardManager sbm = plugin.getServer().getScoreboardManager();
        // Each player gets a new board, so the lines they see are their own; any board they had
        // before is replaced.
        Scoreboard board = sbm.getNewScoreboard();
        String title = plugin.getLocaleManager().get(player, "scoreboard_title");
        // updateScoreboard looks the objective up by the name "prommo". The title is localized
        // only here, when the board is created.
        Objective obj = board.registerNewObjective("prommo", Criteria.DUMMY, Component.text(title));
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        player.setScoreboard(board);
        scoreboards.put(player.getUniqueId(), board);
    }

    /**
     * Unicode bar for profession XP toward next level (sidebar line).
     */
    private static String professionXpBarVisual(double progress, int segments) {
        // Example: progress 0.5 with 12 segments gives 6 filled blocks; the clamp keeps the count
        // within 0..segments even when progress is out of range.
        int filled = (int) Math.floor(progress * segments);
        filled = Math.min(segments, Math.max(0, filled));
        StringBuilder sb = new StringBuilder();
        // These are Minecraft legacy colour codes: green for the filled part, gray for the rest.
        sb.append("\u00a7a");
        for (int i = 0; i < filled; i++) {
            sb.append('\u2588');
        }
        sb.append("\u00a77");
        for (int i = filled; i < segments; i++) {
            sb.append('\u2588');
        }
        return sb.toString();
    }

    /**
     * Rebuilds sidebar entries from {@link PlayerProfile} (main objective + profession block).
     *
     * @param player audience + per-player locale for every line
     */
    private void updateScoreboard(Player player) {
        Scoreboard board = scoreboards.get(player.getUniqueId());
        // If no board is stored for the player, one is created here so the refresh can still go
        // ahead.
        if (board == null) {
            setupScoreboard(player);
            board = scoreboards.get(player.getUniqueId());
        }
        Objective obj = board.getObjective("prommo");
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());

        // Sidebar entries are keyed by their text, so a changed value makes a new entry. Clearing
        // every scored entry first keeps stale lines from piling up.
        for (String entry : board.getEntries()) {
            Score s = obj.getScore(entry);
            if (s.isScoreSet()) {
                board.resetScores(entry);
            }
        }

        // The sidebar sorts by score in descending order, so counting down from 15 shows the lines
        // in the order they are written here. With the XP bar shown there are 16 lines, and the
        // last one gets score 0. Lines whose localized text is identical would merge into one
        // entry, which is why the three blank lines use separate keys.
        int score = 15;

        obj.getScore(plugin.getLocaleManager().get(player, "sb_sep_top")).setScore(score--);

        obj.getScore(plugin.getLocaleManager().get(player, "sb_player")
                .replace("%name%", player.getName())).setScore(score--);

        obj.getScore(plugin.getLocaleManager().get(player, "sb_level")
                .replace("%level%", String.valueOf(profile.getLevel()))).setScore(score--);

        // The name falls back to the localized "none" text. A failed lookup is logged at FINE
        // level only and leaves that fallback in place.
        String raceName = plugin.getLocaleManager().get(player, "sb_none");
        if (profile.getRace() != null) {
            try {
                Race race = plugin.getDataManager().getRace(profile.getRace());
                if (race != null) {
                    raceName = race.getDisplayName(player, plugin);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.FINE, "Scoreboard race: " + profile.getRace(), e);
            }
        }
        obj.getScore(plugin.getLocaleManager().get(player, "sb_race")
                .replace("%race%", raceName)).setScore(score--);

        String className = plugin.getLocaleManager().get(player, "sb_none");
        if (profile.getClazz() != null) {
            try {
                PlayerClass clazz = plugin.getDataManager().getClass(profile.getClazz());
                if (clazz != null) {
                    className = clazz.getDisplayName(player, plugin);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.FINE, "Scoreboard class: " + profile.getClazz(), e);
            }
        }
        obj.getScore(plugin.getLocaleManager().get(player, "sb_class")
                .replace("%class%", className)).setScore(score--);

        obj.getScore(plugin.getLocaleManager().get(player, "sb_blank1")).setScore(score--);

        String profName = plugin.getLocaleManager().get(player, "sb_none");
        if (profile.getProfession() != null) {
            try {
                Profession prof = plugin.getDataManager().getProfession(profile.getProfession());
                if (prof != null) {
                    profName = prof.getDisplayName(player, plugin);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.FINE, "Scoreboard profession: " + profile.getProfession(), e);
            }
        }
        obj.getScore(plugin.getLocaleManager().get(player, "sb_profession")
                .replace("%profession%", profName)).setScore(score--);

        obj.getScore(plugin.getLocaleManager().get(player, "sb_profession_lvl")
                .replace("%level%", String.valueOf(profile.getProfessionLevel()))).setScore(score--);

        // The XP block appears only when the config flag is on (it defaults to true) and the
        // player has a profession.
        if (plugin.getConfig().getBoolean("display.show_profession_xp_bar", true)
                && profile.getProfession() != null) {
            int profLevel = profile.getProfessionLevel();
            int profMax = plugin.getProfessionManager().getProfessionMaxLevel();
            // At or above the maximum level, a single "max" line replaces the bar and the numbers
            // line, so the line count drops by one.
            if (profLevel >= profMax) {
                obj.getScore(plugin.getLocaleManager().get(player, "sb_profession_xp_max")).setScore(score--);
            } else {
                int nextLevelXp = plugin.getProfessionManager().getProfessionXpToNextLevel(profLevel);
                int cxp = profile.getProfessionXP();
                // Example: 30 of 120 XP gives 0.25, which becomes 25 percent after rounding.
                double prog = Math.min(1.0, Math.max(0.0, (double) cxp / nextLevelXp));
                int pct = (int) Math.round(prog * 100.0);
                // The segment count comes from the sidebar key, then from the general bar key,
                // then defaults to 12, and is clamped to 4..20: 30 becomes 20, and 2 becomes 4.
                int segments = Math.max(
                        4,
                        Math.min(
                                20,
                                plugin.getConfig().getInt("display.profession_xp_sidebar_segments",
                                        plugin.getConfig().getInt("display.profession_xp_bar_segments", 12))));
                String barLine = professionXpBarVisual(prog, segments);
                String nums = plugin.getLocaleManager().get(player, "sb_profession_xp_nums")
                        .replace("%xp%", String.valueOf(cxp))
                        .replace("%next%", String.valueOf(nextLevelXp))
                        .replace("%percent%", String.valueOf(pct));
                obj.getScore(barLine).setScore(score--);
                obj.getScore(nums).setScore(score--);
            }
        }

        obj.getScore(plugin.getLocaleManager().get(player, "sb_blank2")).setScore(score--);

        obj.getScore(plugin.getLocaleManager().get(player, "sb_skill_points")
                .replace("%sp%", String.valueOf(profile.getSkillPoints()))).setScore(score--);

        Guild guild = null;
        if (profile.getGuildId() != null) {
            // A guild id with no matching guild shows the same "none" text as having no guild.
            guild = plugin.getGuildManager().getGuild(profile.getGuildId());
        }
        obj.getScore(plugin.getLocaleManager().get(player, "sb_guild")
                .replace("%guild%", guild != null ? guild.getName() : plugin.getLocaleManager().get(player, "sb_none")))
                .setScore(score--);

        obj.getScore(plugin.getLocaleManager().get(player, "sb_blank3")).setScore(score--);

        obj.getScore(plugin.getLocaleManager().get(player, "sb_menu")).setScore(score--);

        obj.getScore(plugin.getLocaleManager().get(player, "sb_sep_bottom")).setScore(score--);
    }

    /**
     * Shows a transient boss bar for XP / profession progress (auto-hides after ~5s).
     *
     * @param player      reader for the title (placeholders use their locale)
     * @param type        server-side key; display name comes from {@code xp_bar_<type>} locale entries
     * @param currentXp   progress toward next step shown in title
     * @param nextLevelXp span for the progress bar
     * @param level       level/rank number shown in {@code %level%}
     */
    public void showXpBar(Player player, String type, int currentXp, int nextLevelXp, int level) {
        UUID uuid = player.getUniqueId();
        // Cancelling the previous hide gives each new update a full 100-tick display, about 5 s at
        // 20 ticks per second.
        if (barTasks.containsKey(uuid)) {
            plugin.getServer().getScheduler().cancelTask(barTasks.get(uuid));
        }

        BossBar bar = xpBars.computeIfAbsent(uuid, k -> {
            BossBar b = plugin.getServer().createBossBar("", BarColor.GREEN, BarStyle.SOLID);
            // The bar is created with an empty title and shown to this player only; the title is
            // filled in just below.
            b.addPlayer(player);
            return b;
        });

        // Example: 45 of 60 XP gives 0.75 and 75 percent. Unlike the sidebar, the percentage here
        // is truncated, not rounded. The progress is clamped to 0..1, the range the boss bar
        // accepts.
        double progress = Math.min(1.0, Math.max(0.0, (double) currentXp / nextLevelXp));
        int percent = (int) (progress * 100);

        // Lowercasing the type makes the locale key the same whatever the case of the type passed
        // in.
        String titleKey = "xp_bar_" + type.toLowerCase();
        String title = plugin.getLocaleManager().get(player, titleKey)
                .replace("%level%", String.valueOf(level))
                .replace("%xp%", String.valueOf(currentXp))
                .replace("%next%", String.valueOf(nextLevelXp))
                .replace("%percent%", String.valueOf(percent));

        bar.setTitle(title);
        bar.setProgress(progress);
        bar.setVisible(true);

        // The hide task only makes the bar invisible, so the bar object stays available for reuse,
        // and the task then removes its own id.
        int taskId = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            bar.setVisible(false);
            barTasks.remove(uuid);
        }, 100L).getTaskId();
        barTasks.put(uuid, taskId);
    }
}
