/*
 * Keeps per-player title state in two in-memory maps backed by the plugin's storage: a lazily
 * loaded list of unlocked titles and the currently active title. grantTitle and setTitle first
 * change the map, then message the player through the locale manager, then persist, logging
 * storage failures instead of throwing. The active title is loaded from storage when a player
 * joins. It is read during async chat to put a localized prefix before each rendered message.
 */
package org.example.prommo.title;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.util.TextUtil;

public class TitleManager extends AbstractPrommoManager implements Listener {
    /**
     * Filled on first access per UUID by getUnlockedTitlesList; the cached lists are changed in
     * place when titles are granted.
     */
    private final Map<UUID, List<String>> unlockedTitles = new HashMap<>();
    /**
     * Holds only players whose active title was loaded at join or set through setTitle; a missing
     * entry reads as an empty string.
     */
    private final Map<UUID, String> activeTitle = new HashMap<>();

    public TitleManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void grantTitle(Player p, String title) {
        // Duplicate grants are ignored: the title is added, announced and saved only when the list
        // lacks an exact string match. If saving fails, the title stays unlocked in memory for
        // this session.
        List<String> unlocked = getUnlockedTitlesList(p.getUniqueId());
        if (!unlocked.contains(title)) {
            unlocked.add(title);
            p.sendMessage(plugin.getLocaleManager().get(p, "title_granted").replace("%title%", title));
            try {
                plugin.getStorage().saveTitle(p.getUniqueId(), title, true, false);
            } catch (Exception e) {
                plugin.getLogger().severe("Could not save title for " + p.getName());
            }
        }
    }

    public void setTitle(Player p, String title) {
        // A title can become active only once it is in the unlocked list; otherwise nothing
        // changes and no message is sent.
        if (getUnlockedTitlesList(p.getUniqueId()).contains(title)) {
            activeTitle.put(p.getUniqueId(), title);
            p.sendMessage(plugin.getLocaleManager().get(p, "title_set").replace("%title%", title));
            try {
                plugin.getStorage().setActiveTitle(p.getUniqueId(), title);
            } catch (Exception e) {
                plugin.getLogger().severe("Could not set active title for " + p.getName());
            }
        }
    }

    private List<String> getUnlockedTitlesList(UUID uuid) {
        // Storage is queried once per UUID; a failed load or an empty result caches an empty
        // mutable list, so later grants append to it rather than retrying the load.
        return unlockedTitles.computeIfAbsent(uuid, id -> {
            try {
                return plugin.getStorage().loadTitles(id).orElse(new ArrayList<>());
            } catch (Exception e) {
                return new ArrayList<>();
            }
        });
    }

    public String getActiveTitle(UUID uuid) {
        // The empty string is the "no title" marker that onAsyncChat checks.
        return activeTitle.getOrDefault(uuid, "");
    }

    /**
     * Only a present stored value is put, so a player with none stored keeps any entry already in
     * the map.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoinLoadActiveTitle(PlayerJoinEvent event) {
        UUID u = event.getPlayer().getUniqueId();
        try {
            plugin.getStorage().loadActiveTitle(u).ifPresent(t -> activeTitle.put(u, t));
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load active title: " + e.getMessage());
        }
    }

    /**
     * Pridá prefix aktívneho titulu pred výstup aktuálneho vykresľovača chatu.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        String title = getActiveTitle(player.getUniqueId());
        // Players without an active title leave the chat renderer untouched.
        if (title.isEmpty()) {
            return;
        }
        String raw = plugin.getLocaleManager().get(player, "msg_title_chat_prefix").replace("%title%", title);
        Component prefix = TextUtil.comp(raw);
        // The current renderer is captured before being replaced so the wrapper can delegate to
        // it; the prefix component is built once per message and reused for every viewer.
        ChatRenderer base = event.renderer();
        event.renderer((player1, sourceDisplayName, message, viewer) -> {
            Component inner = base.render(player1, sourceDisplayName, message, viewer);
            return Component.empty().append(prefix).append(inner);
        });
    }
}
