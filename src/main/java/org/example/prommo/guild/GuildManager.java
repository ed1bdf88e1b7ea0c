/*
 * Keeps guilds, friendships, friend requests, block lists, friend nicknames and per-player
 * switches in in-memory maps, which loadAll fills from plugin storage at construction and again on
 * reloadFromStorage. Guild commands look up the caller's profile guild id in the guilds map,
 * change the Guild object in memory first, then persist it through saveGuild. Storage errors
 * caught here are only logged, and the in-memory change stays. Guild membership lives both in the
 * Guild's member set and in each PlayerProfile's guild id, so join, leave, kick and disband update
 * both. As a listener it tags or reroutes chat, blocks damage between members of the same guild,
 * and counts player kills and deaths per guild.
 */
package org.example.prommo.guild;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.model.Guild;
import org.example.prommo.util.TextUtil;

/**
 * Verwaltet Gilden und Freundeslisten.
 */
public class GuildManager extends AbstractPrommoManager implements Listener {

    /**
     * Guild objects keyed by guild id, and the single in-memory copy that every guild method reads
     * and changes before saveGuild writes it out. A lookup with a null id, from a profile without
     * a guild, returns null because HashMap accepts a null key, so callers only need the one null
     * check on the result.
     */
    private final Map<UUID, Guild> guilds = new HashMap<>();
    /**
     * Friend sets per player. acceptFriendRequest fills both directions, while addFriend writes
     * only the caller's side, so only the accept path guarantees that each player appears in the
     * other's set.
     */
    private final Map<UUID, Set<UUID>> friends = new HashMap<>();
    /**
     * Pending requests keyed by the receiver, each set holding the senders who asked.
     * sendFriendRequest adds one sender, and accept or decline removes exactly that sender again.
     */
    private final Map<UUID, Set<UUID>> friendRequests = new HashMap<>();
    /**
     * Block lists keyed by the blocker. Direction matters: isBlocked(a, b) only says whether a
     * blocked b, and sendFriendRequest checks whether the receiver blocked the sender.
     */
    private final Map<UUID, Set<UUID>> blocked = new HashMap<>();
    /**
     * Nicknames keyed by the string friendId + "_" + ownerId, so one friend can carry a different
     * nickname for each owner. getFriendNickname and setFriendNickname build the key in that same
     * order, and the two must stay in step.
     */
    private final Map<String, String> friendNicknames = new HashMap<>();
    /**
     * Friend-teleport switch per player; a missing entry counts as enabled (true), both in
     * toggleFriendTeleport and in canTeleportToFriend.
     */
    private final Map<UUID, Boolean> allowTeleport = new HashMap<>();
    /**
     * Epoch milliseconds of each player's last friend teleport. Kept in memory only; loadAll does
     * not clear it, so the cooldown survives reloadFromStorage.
     */
    private final Map<UUID, Long> lastFriendTp = new HashMap<>();
    /**
     * Cooldown between friend teleports: 300,000 ms is 300 seconds, five minutes.
     */
    private final long TELEPORT_COOLDOWN_MS = 300_000;
    /**
     * Guild private-chat switch per player. A missing entry means off, which lets onGuildChatTag
     * act on the player's chat instead of onGuildPrivateChat.
     */
    private final Map<UUID, Boolean> guildChatToggled = new HashMap<>();
    /** Letzte erfolgreiche Gilden-Heimteleportation (Spieler). */
    private final Map<UUID, Long> lastGuildHomeTeleportMs = new HashMap<>();

    /**
     * Initialisiert den GuildManager und lädt alle gespeicherten Gilden und Freundschaften.
     * Lädt auch alle Spitznamen, Block-Listen und Preferences in den Speicher.
     *
     * @param plugin das ProMMOPlugin
     */
    public GuildManager(ProMMOPlugin plugin) {
        // Must run first so that plugin, and with it config, storage and locale access, is
        // available to everything below.
        super(plugin);
        // The guild XP multiplier is a static setting on Guild, read from
        // xp_formula.guild.multiplier with a default of 1000. It is set before loadAll so that it
        // is in place when guilds are loaded from storage.
        Guild.setGuildXpMultiplier(plugin.getConfig().getInt("xp_formula.guild.multiplier", 1000));
        // Fills every map immediately, so the manager can answer queries as soon as the
        // constructor returns.
        loadAll();
    }

    /**
     * Sendet eine Freundschaftsanfrage an einen Spieler.
     * Validiert Doppelanfragen, Blockierungen und bereits bestehende Freundschaften.
     *
     * @param sender   der Sender der Anfrage
     * @param receiver der Empfänger der Anfrage
     */
    public void sendFriendRequest(Player sender, Player receiver) {
        // All three checks below run before anything is stored; the first that matches sends its
        // message and ends the call without a new request.
        UUID senderId = sender.getUniqueId();
        UUID receiverId = receiver.getUniqueId();
        // An existing friendship is looked up only in the sender's own set, not in the receiver's.
        if (friends.containsKey(senderId) && friends.get(senderId).contains(receiverId)) {
            sender.sendMessage(plugin.getLocaleManager().get(sender, "msg_friends_already"));
            return;
        }
        // Rejects when the receiver has blocked the sender. A block the sender placed on the
        // receiver is not checked here.
        if (blocked.getOrDefault(receiverId, Collections.emptySet()).contains(senderId)) {
            sender.sendMessage(plugin.getLocaleManager().get(sender, "msg_friends_blocked"));
            return;
        }
        // A second request from the same sender while the first is still pending is refused with
        // its own message instead of being stored again.
        if (friendRequests.getOrDefault(receiverId, Collections.emptySet()).contains(senderId)) {
            sender.sendMessage(plugin.getLocaleManager().get(sender, "msg_friends_request_pending"));
            return;
        }
        // Memory is updated before storage. If the storage write throws, the request still exists
        // in memory until the next reload, and both players are notified anyway.
        friendRequests.computeIfAbsent(receiverId, k -> new HashSet<>()).add(senderId);
        try {
            plugin.getStorage().addFriendRequest(receiverId, senderId);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save friend request: " + e.getMessage());
        }
        // %player% is replaced with the other player's current name in each player's own locale.
        receiver.sendMessage(plugin.getLocaleManager().get(receiver, "msg_friends_request_received").replace("%player%", sender.getName()));
        sender.sendMessage(plugin.getLocaleManager().get(sender, "msg_friends_request_sent").replace("%player%", receiver.getName()));
    }

    /**
     * Akzeptiert eine Freundschaftsanfrage und erstellt damit eine gegenseitige Freundschaft.
     *
     * @param recipient der Empfänger der Anfrage
     * @param sender    der Sender der Anfrage
     */
    public void acceptFriendRequest(Player recipient, Player sender) {
        // The recipient is the player who received the request; the map is keyed by their id, so
        // argument order matters.
        UUID recipientId = recipient.getUniqueId();
        UUID senderId = sender.getUniqueId();
        // Either a missing set or a set without this sender counts as no request, and no
        // friendship is created.
        if (!friendRequests.containsKey(recipientId) || !friendRequests.get(recipientId).contains(senderId)) {
            recipient.sendMessage(plugin.getLocaleManager().get(recipient, "msg_friends_no_request"));
            return;
        }
        // The request is consumed before the friendship is written, so a repeated accept for the
        // same pair finds nothing and gets the no-request message.
        friendRequests.get(recipientId).remove(senderId);
        try {
            plugin.getStorage().removeFriendRequest(recipientId, senderId);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not remove friend request: " + e.getMessage());
        }
        // The friendship goes in both directions, in memory and as two storage rows, so after this
        // path each player is in the other's set.
        friends.computeIfAbsent(senderId, k -> new HashSet<>()).add(recipientId);
        friends.computeIfAbsent(recipientId, k -> new HashSet<>()).add(senderId);
        try {
            // Both rows are in one try block: if the first write throws, the second is skipped and
            // a single error is logged.
            plugin.getStorage().addFriendship(senderId, recipientId);
            plugin.getStorage().addFriendship(recipientId, senderId);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save friendship: " + e.getMessage());
        }
        // Each side gets a different message key: the recipient a confirmation, the sender the
        // now-friends notice.
        recipient.sendMessage(plugin.getLocaleManager().get(recipient, "msg_friends_accepted").replace("%player%", sender.getName()));
        sender.sendMessage(plugin.getLocaleManager().get(sender, "msg_friends_now_friends").replace("%player%", recipient.getName()));
    }

    /**
     * Lehnt eine Freundschaftsanfrage ab.
     *
     * @param recipient der Empfänger der Anfrage
     * @param sender    der Sender der Anfrage
     */
    public void declineFriendRequest(Player recipient, Player sender) {
        UUID recipientId = recipient.getUniqueId();
        UUID senderId = sender.getUniqueId();
        // Same lookup rule as acceptFriendRequest: no pending request from this sender means
        // nothing changes.
        if (!friendRequests.containsKey(recipientId) || !friendRequests.get(recipientId).contains(senderId)) {
            recipient.sendMessage(plugin.getLocaleManager().get(recipient, "msg_friends_no_request"));
            return;
        }
        // Only the request is dropped. No block is created, so the sender may send a new request
        // right away.
        friendRequests.get(recipientId).remove(senderId);
        try {
            plugin.getStorage().removeFriendRequest(recipientId, senderId);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not remove friend request: " + e.getMessage());
        }
        // Only the recipient is told; the sender gets no message about the decline.
        recipient.sendMessage(plugin.getLocaleManager().get(recipient, "msg_friends_declined").replace("%player%", sender.getName()));
    }

    /**
     * Fügt einen Freund direkt hinzu (ohne Anfrage).
     * Speichert den Freund sowohl im Speicher als auch in der Datenbank.
     *
     * @param p      der Spieler, dessen Freundesliste erweitert wird
     * @param friend der Freund, der hinzugefügt wird
     */
    public void addFriend(Player p, Player friend) {
        // Adds only p → friend; the friend's own set is not changed. No request, block or
        // duplicate checks run, and adding the same friend twice leaves the set as it was.
        friends.computeIfAbsent(p.getUniqueId(), k -> new HashSet<>()).add(friend.getUniqueId());
        try {
            plugin.getStorage().addFriendship(p.getUniqueId(), friend.getUniqueId());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save friend: " + e.getMessage());
        }
    }

    /**
     * Entfernt eine Freundschaft zwischen zwei Spielern.
     * Löscht sie sowohl im Speicher als auch aus der Datenbank.
     */
    public void removeFriend(Player p, UUID friendId) {
        // Works on the UUID alone, so an offline friend can be removed. Missing sets on either
        // side are skipped, and both directions are cleared.
        if (friends.containsKey(p.getUniqueId())) friends.get(p.getUniqueId()).remove(friendId);
        if (friends.containsKey(friendId)) friends.get(friendId).remove(p.getUniqueId());
        try {
            // Both storage rows are deleted in one try block, so a failure on the first leaves the
            // second in place and logs once.
            plugin.getStorage().removeFriendship(p.getUniqueId(), friendId);
            plugin.getStorage().removeFriendship(friendId, p.getUniqueId());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not remove friend: " + e.getMessage());
        }
    }

    /**
     * Blockiert einen Spieler und entfernt ihn aus der Friend-Liste.
     * Speichert die Blockierung im Speicher und in der Datenbank.
     */
    public void blockPlayer(Player blocker, Player target) {
        UUID blockerId = blocker.getUniqueId();
        UUID targetId = target.getUniqueId();
        // Blocking is one-sided: only the blocker's list gains the target. The target can still
        // see and message the blocker through other paths.
        blocked.computeIfAbsent(blockerId, k -> new HashSet<>()).add(targetId);
        // Any friendship between the two is dropped in both directions, whichever side had the
        // other listed.
        if (friends.containsKey(blockerId)) friends.get(blockerId).remove(targetId);
        if (friends.containsKey(targetId)) friends.get(targetId).remove(blockerId);
        // Three separate try blocks keep the steps independent, so a failed friendship delete does
        // not stop the block itself from being stored.
        try {
            plugin.getStorage().removeFriendship(blockerId, targetId);
            plugin.getStorage().removeFriendship(targetId, blockerId);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not remove friend after block: " + e.getMessage());
        }
        try {
            plugin.getStorage().addFriendBlock(blockerId, targetId);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save block list: " + e.getMessage());
        }
        try {
            // Passing null asks storage to drop the blocker's nickname for the target. A failure
            // here is swallowed without logging.
            plugin.getStorage().saveFriendNickname(blockerId, targetId, null);
        } catch (Exception e) {
            // Ignoriere Fehler beim Löschen des Spitznamens
        }
        // The target is not informed; only the blocker gets a confirmation.
        blocker.sendMessage(plugin.getLocaleManager().get(blocker, "msg_friends_blocked_user")
            .replace("%player%", target.getName()));
    }

    /**
     * Deblockiert einen Spieler.
     */
    public void unblockPlayer(Player blocker, UUID targetId) {
        // Takes a UUID so offline players can be unblocked. The confirmation is sent even when the
        // target was not on the list.
        if (blocked.containsKey(blocker.getUniqueId())) {
            blocked.get(blocker.getUniqueId()).remove(targetId);
        }
        try {
            // Storage is asked to delete the block whether or not the in-memory list contained it.
            plugin.getStorage().removeFriendBlock(blocker.getUniqueId(), targetId);
        } catch (Exception e) {
            plugin.getLogger().severe("Blockliste aktualisieren: " + e.getMessage());
        }
        blocker.sendMessage(plugin.getLocaleManager().get(blocker, "msg_friends_unblocked_user"));
    }

    /**
     * Überprüft, ob ein Spieler einen anderen blockiert hat.
     */
    public boolean isBlocked(UUID blockerId, UUID targetId) {
        // True only when blockerId's own list holds targetId. Example: A blocks B gives
        // isBlocked(A, B) true and isBlocked(B, A) false.
        return blocked.getOrDefault(blockerId, Collections.emptySet()).contains(targetId);
    }

    /**
     * Holt alle ausstehenden Freundschaftsanfragen für einen Spieler.
     */
    public Set<UUID> getFriendRequests(UUID uuid) { return friendRequests.getOrDefault(uuid, Collections.emptySet()); }

    /**
     * Holt alle blockierten Spieler eines Spielers.
     */
    public Set<UUID> getBlocked(UUID uuid) { return blocked.getOrDefault(uuid, Collections.emptySet()); }

    /**
     * Holt alle Freunde eines Spielers.
     */
    public Set<UUID> getFriends(UUID uuid) { return friends.getOrDefault(uuid, Collections.emptySet()); }

    /**
     * Holt den Spitznamen für einen Freund.
     */
    public String getFriendNickname(Player owner, UUID friendId) {
        // Returns null when no nickname is set. The key starts with the friend id and ends with
        // the owner id, matching setFriendNickname.
        return friendNicknames.get(friendId.toString() + "_" + owner.getUniqueId());
    }

    /**
     * Setzt oder entfernt den Spitznamen für einen Freund.
     */
    public void setFriendNickname(Player owner, UUID friendId, String nickname) {
        String key = friendId.toString() + "_" + owner.getUniqueId();
        // Null and the empty string both clear the nickname, so one call handles both set and
        // remove.
        if (nickname == null || nickname.isEmpty()) {
            friendNicknames.remove(key);
            // Messages here use fixed German text through TextUtil rather than locale keys.
            TextUtil.sendMessage(owner, "§aSpitzname entfernt.");
        } else {
            friendNicknames.put(key, nickname);
            TextUtil.sendMessage(owner, "§aSpitzname gesetzt: §e" + nickname);
        }
        try {
            // Storage receives null for a cleared nickname and the text otherwise, mirroring the
            // in-memory change.
            plugin.getStorage().saveFriendNickname(owner.getUniqueId(), friendId, nickname == null || nickname.isEmpty() ? null : nickname);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save friend nickname: " + e.getMessage());
        }
    }

    /**
     * Schaltet die Teleportation zwischen Freunden (ein/aus).
     */
    public void toggleFriendTeleport(Player p) {
        UUID pid = p.getUniqueId();
        // Defaults to true, so the first toggle for a player without a stored preference turns
        // teleporting off.
        boolean current = allowTeleport.getOrDefault(pid, true);
        boolean next = !current;
        allowTeleport.put(pid, next);
        try {
            // Persisted so that loadAll restores the switch after a reload or restart.
            plugin.getStorage().saveFriendTeleportPreference(pid, next);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save friend teleport preference: " + e.getMessage());
        }
        TextUtil.sendMessage(p, "§aFreund-Teleport: §e" + (next ? "AN" : "AUS"));
    }

    /**
     * Überprüft, ob ein Spieler sich zu einem Freund teleportieren kann.
     * Beachtet die Preference und Cooldowns.
     */
    public boolean canTeleportToFriend(Player p, UUID friendId) {
        // Checks run in order: friendship, the player's own teleport switch, then the cooldown.
        // The first failure sends its message and returns false. Only p's own switch is read, not
        // the friend's.
        if (!getFriends(p.getUniqueId()).contains(friendId)) {
            TextUtil.sendMessage(p, "§cDieser Spieler ist nicht dein Freund.");
            return false;
        }
        if (!allowTeleport.getOrDefault(p.getUniqueId(), true)) {
            TextUtil.sendMessage(p, "§cDu hast Freund-Teleport deaktiviert.");
            return false;
        }
        Long lastTp = lastFriendTp.get(p.getUniqueId());
        // Example: last teleport 120,500 ms ago gives 300,000 − 120,500 = 179,500, and integer
        // division shows 179 s. Anything under one second left shows 0.
        if (lastTp != null && System.currentTimeMillis() - lastTp < TELEPORT_COOLDOWN_MS) {
            long remaining = (TELEPORT_COOLDOWN_MS - (System.currentTimeMillis() - lastTp)) / 1000;
            TextUtil.sendMessage(p, "§cCooldown: §e" + remaining + "s");
            return false;
        }
        // True means every check passed; the caller still has to handle online status and world.
        return true;
    }

    /**
     * Teleportiert einen Spieler zu einem Freund.
     * Überprüft Berechtigung, Cooldown und Online-Status.
     */
    public void teleportToFriend(Player p, UUID friendId) {
        // The friendship, switch and cooldown checks come before the online check, so a player on
        // cooldown sees the cooldown message even if the friend is offline.
        if (!canTeleportToFriend(p, friendId)) return;
        Player friend = Bukkit.getPlayer(friendId);
        // Bukkit.getPlayer returns null for offline players; isOnline is checked as well.
        if (friend == null || !friend.isOnline()) {
            TextUtil.sendMessage(p, "§cFreund ist offline.");
            return;
        }
        // Teleports only within the same world; a friend in another world is refused.
        if (!friend.getWorld().equals(p.getWorld())) {
            TextUtil.sendMessage(p, "§cFreund ist in einer anderen Welt.");
            return;
        }
        // kleiner Offset neben den Freund
        org.bukkit.Location loc = friend.getLocation().add(1, 0, 0);
        // getLocation returns a fresh Location, so add(1, 0, 0) moves only the destination one
        // block along X, not the friend.
        p.teleport(loc);
        // The cooldown stamp is written only after the teleport call, so refused attempts above
        // never start a cooldown.
        lastFriendTp.put(p.getUniqueId(), System.currentTimeMillis());
        TextUtil.sendMessage(p, "§aZu §e" + friend.getName() + " §ageteleportiert!");
        TextUtil.sendMessage(friend, "§a§e" + p.getName() + " §ahat sich zu dir teleportiert.");
    }

    /**
     * Überprüft, ob ein Freund online ist.
     */
    public boolean isFriendOnline(UUID playerId, UUID friendId) {
        // The result depends only on friendId: Bukkit.getPlayer is null for offline players, and
        // isOnline is checked as well.
        Player friend = Bukkit.getPlayer(friendId);
        return friend != null && friend.isOnline();
    }

    /**
     * Zählt die Anzahl der online befindlichen Freunde eines Spielers.
     */
    public int getOnlineFriendCount(UUID playerId) {
        // Counts friend ids from getFriends that resolve to an online player; zero when the player
        // has no friend set.
        int count = 0;
        for (UUID fid : getFriends(playerId)) {
            if (isFriendOnline(playerId, fid)) count++;
        }
        return count;
    }

    /**
     * Sendet eine Freundchat-Nachricht an alle online'en Freunde.
     */
    public void sendMessageToAllFriends(Player p, String message) {
        // Goes only to the sender's own friend set; offline friends are skipped, and the message
        // text is appended after the prefix as given.
        for (UUID fid : getFriends(p.getUniqueId())) {
            Player friend = Bukkit.getPlayer(fid);
            if (friend != null && friend.isOnline()) {
                TextUtil.sendMessage(friend, "§d[§5Freund§d] §e" + p.getName() + "§7: " + message);
            }
        }
    }

    /**
     * Zeigt die detaillierte Freundesliste an mit Online-Status und Spitzname.
     */
    public void showFriendsDetailed(Player p) {
        Set<UUID> friendList = getFriends(p.getUniqueId());
        int online = getOnlineFriendCount(p.getUniqueId());
        // The header prints the total first and then the online count: five friends with two
        // online show "(5/2 online)".
        TextUtil.sendMessage(p, "§6=== §eFreunde (" + friendList.size() + "/" + online + " online) §6===");
        if (friendList.isEmpty()) {
            TextUtil.sendMessage(p, "§7Noch keine Freunde. Nutze §e/pm friends add <Spieler>");
            return;
        }
        for (UUID fid : friendList) {
            boolean onlineNow = isFriendOnline(p.getUniqueId(), fid);
            String status = onlineNow ? "§a●" : "§c○";
            // getOfflinePlayer may give a null name for a player the server has never seen; the
            // "?" fallback is used only in the no-nickname branch.
            String name = Bukkit.getOfflinePlayer(fid).getName();
            String nickname = getFriendNickname(p, fid);
            if (nickname != null) {
                p.sendMessage(status + " §e" + nickname + " §7(" + name + ")");
            } else {
                p.sendMessage(status + " §e" + (name != null ? name : "?"));
            }
            // The world line is added only for friends who are online, looked up again through
            // Bukkit.getPlayer.
            if (onlineNow) {
                Player f = Bukkit.getPlayer(fid);
                if (f != null) {
                    TextUtil.sendMessage(p, "   §7Welt: §e" + f.getWorld().getName());
                }
            }
        }
    }

    /**
     * Toggled den Gilden-Privatchat an/aus.
     */
    public void toggleGuildChat(Player p) {
        // Defaults to false, so the first toggle turns private guild chat on.
        boolean current = guildChatToggled.getOrDefault(p.getUniqueId(), false);
        boolean next = !current;
        guildChatToggled.put(p.getUniqueId(), next);
        try {
            // Persisted so loadAll restores the switch; a storage error still leaves the new value
            // active in memory.
            plugin.getStorage().saveGuildPrivateChatPreference(p.getUniqueId(), next);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save guild chat preference: " + e.getMessage());
        }
        // The confirmation uses the locale key for the new state, not the old one.
        String msg = next ? plugin.getLocaleManager().get(p, "msg_guild_chat_enabled")
            : plugin.getLocaleManager().get(p, "msg_guild_chat_disabled");
        p.sendMessage(msg);
    }

    /**
     * Prüft ob Guild-Chat für Spieler aktiv ist.
     */
    public boolean isGuildChatToggled(UUID uuid) {
        // Read by both chat handlers to decide which one acts on a message.
        return guildChatToggled.getOrDefault(uuid, false);
    }

    /**
     * Fügt Guild-Tag an normale Chat-Nachrichten an, wenn Guild-Chat deaktiviert ist.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onGuildChatTag(AsyncChatEvent event) {
        // Runs at LOW, before onGuildPrivateChat at HIGHEST. The two handlers test opposite values
        // of the toggle, so at most one of them acts on any message.
        Player player = event.getPlayer();

        if (isGuildChatToggled(player.getUniqueId())) {
            return;
        }

        // loadOrCreate runs for every chat message from a player whose private chat is off.
        org.example.prommo.model.PlayerProfile profile =
            plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            return;
        }

        // A profile guild id with no loaded guild produces no tag and leaves the message as it
        // was.
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) {
            return;
        }

        // A null tag becomes the empty string, so the prefix is still rendered with %tag% replaced
        // by nothing.
        String tag = guild.getTag() != null ? guild.getTag() : "";
        String raw = plugin.getLocaleManager().get(player, "msg_guild_tag_prefix")
            .replace("%tag%", tag);
        // The prefix is resolved once, in the sender's locale, and reused for every viewer.
        Component prefix = TextUtil.comp(raw);
        // The current renderer is captured before being replaced so the new one can delegate to
        // it. Calling event.renderer() inside the lambda would return the new renderer itself and
        // recurse.
        io.papermc.paper.chat.ChatRenderer base = event.renderer();
        event.renderer((source, sourceDisplayName, message, viewer) -> {
            Component inner = base.render(source, sourceDisplayName, message, viewer);
            // The guild prefix is placed in front of whatever the earlier renderer produced for
            // each viewer.
            return net.kyori.adventure.text.Component.empty().append(prefix).append(inner);
        });
    }

    /**
     * Verarbeitet Guild-Chat asynchron.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGuildPrivateChat(AsyncChatEvent event) {
        // Only players with private chat switched on are handled here; all others keep public
        // chat.
        if (!isGuildChatToggled(event.getPlayer().getUniqueId())) {
            return;
        }

        Player player = event.getPlayer();
        org.example.prommo.model.PlayerProfile profile =
            plugin.getProfileService().loadOrCreate(player.getUniqueId());

        // Without a guild id or a loaded guild the event is left alone, so the message still goes
        // to public chat even with the toggle on.
        if (profile.getGuildId() == null) {
            return;
        }

        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) {
            return;
        }

        // Cancelling removes the message from public chat; guild members then get it only through
        // the task below.
        event.setCancelled(true);

        // The line is built once, in the sender's locale, and sent as plain text; TextUtil.plain
        // flattens the chat component.
        String prefixRaw = plugin.getLocaleManager().get(player, "msg_guild_chat_line")
            .replace("%player%", player.getName());
        String line = prefixRaw + TextUtil.plain(event.message());

        // Delivery is scheduled on the server's main thread with runTask, so member lookups and
        // sending happen there rather than on the chat event's thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Members are read when the task runs. The sender is a member, so they also receive
            // their own line while online.
            for (UUID memberId : guild.getMembers()) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    member.sendMessage(line);
                }
            }
        });
    }

    /**
     * Lädt alle Gilden, Freundschaften, Blockierungen und Preferences aus der Datenbank.
     */
    private void loadAll() {
        // guilds and friends are cleared before any try block; the other maps are cleared inside
        // their own try just before loading. A load that throws therefore leaves that map empty
        // rather than stale. Each source has its own try so one failure does not stop the rest,
        // and the two cooldown maps are never touched.
        guilds.clear();
        friends.clear();
        try {
            List<Guild> loaded = plugin.getStorage().loadAllGuilds();
            // Guilds are keyed by their own id; if storage returns the same id twice, the later
            // one wins.
            for (Guild g : loaded) guilds.put(g.getId(), g);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load guilds: " + e.getMessage());
        }
        try {
            Map<UUID, Set<UUID>> loadedFriends = plugin.getStorage().loadAllFriendships();
            // putAll stores the sets as storage returned them; nothing is copied here.
            friends.putAll(loadedFriends);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load friends: " + e.getMessage());
        }
        try {
            // Each clear sits right before its load, so the old contents are gone even when the
            // load then throws.
            friendNicknames.clear();
            friendNicknames.putAll(plugin.getStorage().loadAllFriendNicknames());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load friend nicknames: " + e.getMessage());
        }
        try {
            blocked.clear();
            blocked.putAll(plugin.getStorage().loadAllFriendBlocks());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load friend block list: " + e.getMessage());
        }
        try {
            allowTeleport.clear();
            allowTeleport.putAll(plugin.getStorage().loadFriendTeleportPreferences());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load friend teleport preferences: " + e.getMessage());
        }
        try {
            friendRequests.clear();
            friendRequests.putAll(plugin.getStorage().loadAllFriendRequests());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load friend requests: " + e.getMessage());
        }
        try {
            guildChatToggled.clear();
            guildChatToggled.putAll(plugin.getStorage().loadGuildPrivateChatPreferences());
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load guild private chat preferences: " + e.getMessage());
        }
    }

    /**
     * Lädt alle Gilden-Daten neu aus der Datenbank.
     */
    public void reloadFromStorage() {
        // Replaces all persisted state held in the maps with what storage returns now; anything
        // only in memory is lost, while the cooldown maps keep their values.
        loadAll();
    }

    /**
     * Base member cap from guild.max_members, default 50, never below 2; a configured 1 becomes 2.
     */
    private int baseMaxMembers() {
        return Math.max(2, plugin.getConfig().getInt("guild.max_members", 50));
    }

    /**
     * Extra member slots per guild level from config, default 0; negative values are clamped to 0.
     */
    private int extraMaxMembersPerLevel() {
        return Math.max(0, plugin.getConfig().getInt("guild.extra_max_members_per_level", 0));
    }

    /**
     * Effektive Mitgliedsgrenze: Basis + optional Stufe − 1 Zusatzplätze pro Gildenlevel.
     */
    public int getEffectiveMaxMembers(Guild guild) {
        // A null guild just gets the base cap.
        if (guild == null) {
            return baseMaxMembers();
        }
        // Example: base 50, 2 extra per level, guild level 4 gives 2 × (4 − 1) = 6, so the cap is
        // 56. Level 1 adds nothing, and levels of 0 or below are clamped by Math.max.
        int extra = extraMaxMembersPerLevel() * Math.max(0, guild.getLevel() - 1);
        // The outer Math.max keeps the floor of 2 members.
        return Math.max(2, baseMaxMembers() + extra);
    }

    private long guildHomeCooldownMs() {
        // Seconds turned into milliseconds; negatives become 0. The default 0 disables the
        // cooldown, and 30 gives 30,000 ms.
        return Math.max(0L, plugin.getConfig().getLong("guild.home_cooldown_seconds", 0L)) * 1000L;
    }

    private long inviteDurationMs() {
        // Minutes from config, at least 1. The default 5 gives 300,000 ms, while 0 or a negative
        // value gives 60,000 ms.
        long min = Math.max(1L, plugin.getConfig().getLong("guild.invite_expire_minutes", 5L));
        return min * 60_000L;
    }

    private boolean officerCanInvite() {
        // Read from config on every call, default true; nothing is cached in this class.
        return plugin.getConfig().getBoolean("guild.officer_can_invite", true);
    }

    private boolean officerCanKick() {
        // Same pattern as officerCanInvite: read on each call, default true.
        return plugin.getConfig().getBoolean("guild.officer_can_kick", true);
    }

    /**
     * Erstellt eine neue Gilde.
     * Generiert eine neue UUID, setzt den Besitzer als Leader und speichert in der Datenbank.
     *
     * @return die neue Gilde, oder null, wenn der Besitzer bereits in einer Gilde ist
     */
    public Guild createGuild(Player owner, String name, String tag) {
        // loadOrCreate makes a profile if none exists, so a first-time player can found a guild.
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(owner.getUniqueId());
        // Returns null without a message when the owner is already in a guild; the caller has to
        // report it. Name and tag are not validated here.
        if (profile.getGuildId() != null) return null;
        // The new guild gets a random id, with the owner passed as the owner/leader argument.
        Guild guild = new Guild(UUID.randomUUID(), name, owner.getUniqueId(), tag);
        // Order: register in memory, point the profile at the guild, persist the guild, then
        // persist the profile.
        guilds.put(guild.getId(), guild);
        profile.setGuildId(guild.getId());
        saveGuild(guild);
        plugin.getProfileService().save(profile);
        return guild;
    }

    /** Leader und (falls erlaubt) Officer dürfen einladen. */
    public boolean canInvite(Player player, Guild guild) {
        // The leader may always invite; officers only when guild.officer_can_invite is true.
        UUID id = player.getUniqueId();
        if (guild.isLeader(id)) return true;
        return officerCanInvite() && guild.isOfficer(id);
    }

    /**
     * Leader und (falls erlaubt) Officer dürfen Mitglieder mit Rang MEMBER kicken.
     * Niemand kickt sich selbst; Leader kann nicht gekickt werden.
     */
    public boolean canKick(Player moderator, Guild guild, UUID targetId) {
        // Order matters: the moderator must be a member, cannot kick themselves, and nobody may
        // kick the leader. Only then does the leader get a free pass.
        UUID modId = moderator.getUniqueId();
        if (!guild.getMembers().contains(modId)) return false;
        if (modId.equals(targetId)) return false;
        if (guild.isLeader(targetId)) return false;
        if (guild.isLeader(modId)) return true;
        // An officer may kick only targets whose rank is exactly "MEMBER". Example: an officer
        // kicking another officer gets false; the same officer kicking a member gets true.
        if (officerCanKick() && guild.isOfficer(modId)) {
            return "MEMBER".equals(guild.getRank(targetId));
        }
        return false;
    }

    /**
     * Lädt einen Spieler in die Gilde ein.
     * Prüft Berechtigung, Mitgliederkapazität und ob Ziel bereits einer Gilde angehört.
     */
    public void invitePlayer(Player inviter, Player target) {
        org.example.prommo.model.PlayerProfile inviterProfile = plugin.getProfileService().loadOrCreate(inviter.getUniqueId());
        // The inviter's profile must name a guild, and that guild must be loaded; both cases share
        // the no-guild message.
        if (inviterProfile.getGuildId() == null) {
            inviter.sendMessage(plugin.getLocaleManager().get(inviter, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(inviterProfile.getGuildId());
        if (guild == null) {
            inviter.sendMessage(plugin.getLocaleManager().get(inviter, "msg_guild_no_guild"));
            return;
        }
        // Permission goes through canInvite, so officer invites follow the config switch.
        if (!canInvite(inviter, guild)) {
            inviter.sendMessage(plugin.getLocaleManager().get(inviter, "msg_guild_no_permission_invite"));
            return;
        }
        // The cap is checked against current members only; pending invites are not counted, and
        // joinGuild checks the cap again.
        if (guild.getMembers().size() >= getEffectiveMaxMembers(guild)) {
            inviter.sendMessage(plugin.getLocaleManager().get(inviter, "msg_guild_full"));
            return;
        }
        org.example.prommo.model.PlayerProfile targetProfile = plugin.getProfileService().loadOrCreate(target.getUniqueId());
        // A target already in any guild cannot be invited.
        if (targetProfile.getGuildId() != null) {
            inviter.sendMessage(plugin.getLocaleManager().get(inviter, "msg_guild_target_has_guild"));
            return;
        }
        if (guild.getMembers().contains(target.getUniqueId())) {
            inviter.sendMessage(plugin.getLocaleManager().get(inviter, "msg_guild_target_already_member"));
            return;
        }
        // Example with the default five minutes: the deadline is now + 300,000 ms.
        long expires = System.currentTimeMillis() + inviteDurationMs();
        guild.invite(target.getUniqueId(), expires);
        // The invite is saved with the guild, so it survives a reload until it expires.
        saveGuild(guild);
        target.sendMessage(plugin.getLocaleManager().get(target, "msg_guild_invited_target")
            .replace("%guild%", guild.getName()));
        target.sendMessage(plugin.getLocaleManager().get(target, "msg_guild_invited_hint")
            .replace("%guild%", guild.getName()));
        inviter.sendMessage(plugin.getLocaleManager().get(inviter, "msg_guild_invited_leader")
            .replace("%player%", target.getName()));
    }

    /**
     * Lässt einen Spieler eine Einladung annehmen und der Gilde beitreten.
     * Löscht die Einladung nach dem Beitritt.
     */
    public boolean joinGuild(Player player, UUID guildId) {
        // The guild id comes from the caller, for example a pick from getGuildsWithValidInviteFor.
        Guild guild = guilds.get(guildId);
        if (guild == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_missing"));
            return false;
        }
        // The invite check, including its deadline, is left to Guild.hasValidInvite.
        if (!guild.hasValidInvite(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "guild_no_invite"));
            return false;
        }
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // Re-checked here because the player may have joined or founded another guild since being
        // invited.
        if (profile.getGuildId() != null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_join_already"));
            return false;
        }
        // A guild that filled up meanwhile consumes the invite and saves the guild, so the player
        // must be invited again.
        if (guild.getMembers().size() >= getEffectiveMaxMembers(guild)) {
            guild.removeInvitation(player.getUniqueId());
            saveGuild(guild);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_full"));
            return false;
        }
        // The invite is removed before the member is added; both guild and profile are then saved.
        guild.removeInvitation(player.getUniqueId());
        guild.addMember(player.getUniqueId());
        profile.setGuildId(guildId);
        saveGuild(guild);
        plugin.getProfileService().save(profile);
        // True only on success; every failure path above sends a message and returns false.
        return true;
    }

    /**
     * Nachfolger-Wahl bei Leader-Verlust: erster Officer der Liste, sonst erstes Mitglied.
     */
    private UUID pickSuccessorLeader(Guild guild) {
        // Sorting works on a copy so the guild's own member collection is left untouched.
        List<UUID> members = new ArrayList<>(guild.getMembers());
        // Sorting by UUID string makes the choice repeatable whatever the set order: an officer
        // whose id starts "1a" beats one starting "9c", and without officers the lowest id wins.
        members.sort(Comparator.comparing(UUID::toString));
        for (UUID m : members) {
            if ("OFFICER".equals(guild.getRank(m))) {
                return m;
            }
        }
        // Null only for an empty guild; leaveGuild deletes empty guilds before calling this.
        return members.isEmpty() ? null : members.get(0);
    }

    /**
     * Lässt einen Spieler die Gilde verlassen.
     * Verlässt der Leader die Gilde, wird ein Nachfolger bestimmt; ist sie leer, wird sie gelöscht.
     */
    public void leaveGuild(Player player) {
        // The player's profile is the source of truth for which guild they leave.
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild != null) {
            // Leader status is read before the player is removed, while they still belong to the
            // guild.
            boolean wasLeader = guild.isLeader(player.getUniqueId());
            guild.removeMember(player.getUniqueId());
            // Any pending invitation for the player is dropped as well.
            guild.removeInvitation(player.getUniqueId());
            if (wasLeader) {
                // A leader who was the last member deletes the guild instead of saving it.
                if (guild.getMembers().isEmpty()) {
                    deleteGuild(guild.getId());
                } else {
                    UUID next = pickSuccessorLeader(guild);
                    if (next != null) {
                        // The successor gets both the leader field and the LEADER rank, and the
                        // guild is saved with them.
                        guild.setLeader(next);
                        guild.setRank(next, "LEADER");
                    }
                    saveGuild(guild);
                }
            } else {
                saveGuild(guild);
            }
            // The profile is cleared only when the guild was found in memory.
            profile.setGuildId(null);
            plugin.getProfileService().save(profile);
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_left"));
        }
    }

    /**
     * Löst eine Gilde auf.
     * Nur der Leader kann die Gilde auflösen. Alle Mitglieder verlieren ihre Gilden-Zugehörigkeit.
     */
    public void disbandGuild(Player player) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // Returns silently, without any message, when the caller has no guild or is not its
        // leader.
        if (profile.getGuildId() == null) return;
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null || !guild.isLeader(player.getUniqueId())) return;
        // Iterates over a copy of the members, taken before the guild is deleted.
        for (UUID memberId : new ArrayList<>(guild.getMembers())) {
            // loadOrCreate also reaches offline members, so every member's profile loses the guild
            // id, not just online ones.
            org.example.prommo.model.PlayerProfile memberProfile = plugin.getProfileService().loadOrCreate(memberId);
            memberProfile.setGuildId(null);
            plugin.getProfileService().save(memberProfile);
            Player m = Bukkit.getPlayer(memberId);
            if (m != null && m.isOnline()) {
                m.sendMessage(plugin.getLocaleManager().get(m, "msg_guild_disbanded"));
            }
        }
        // The guild is deleted only after all member profiles are cleared.
        deleteGuild(guild.getId());
        // The leader's own profile is cleared and saved again here, as well as in the loop if they
        // are in the member set.
        profile.setGuildId(null);
        plugin.getProfileService().save(profile);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_disband_by_leader"));
    }

    /**
     * Wirft ein Mitglied aus der Gilde.
     * Prüft Berechtigung und benachrichtigt Spieler beider Seiten.
     */
    public void kickMember(Player moderator, UUID targetId) {
        org.example.prommo.model.PlayerProfile modProfile = plugin.getProfileService().loadOrCreate(moderator.getUniqueId());
        if (modProfile.getGuildId() == null) {
            moderator.sendMessage(plugin.getLocaleManager().get(moderator, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(modProfile.getGuildId());
        // A guild id with no loaded guild ends the call without a message.
        if (guild == null) return;
        // canKick also rejects targets outside the guild, kicks of oneself and kicks of the
        // leader.
        if (!canKick(moderator, guild, targetId)) {
            moderator.sendMessage(plugin.getLocaleManager().get(moderator, "msg_guild_no_permission_kick"));
            return;
        }
        // Member entry and any pending invite for the target are both removed.
        guild.removeMember(targetId);
        guild.removeInvitation(targetId);
        org.example.prommo.model.PlayerProfile targetProfile = plugin.getProfileService().loadOrCreate(targetId);
        // The target's profile is cleared only if it still points at this guild, so a membership
        // in another guild is not erased.
        if (targetProfile.getGuildId() != null && targetProfile.getGuildId().equals(guild.getId())) {
            targetProfile.setGuildId(null);
            plugin.getProfileService().save(targetProfile);
        }
        saveGuild(guild);
        // Bukkit.getPlayer finds only online players; offline targets get no message.
        Player target = Bukkit.getPlayer(targetId);
        if (target != null) {
            target.sendMessage(plugin.getLocaleManager().get(target, "msg_guild_kicked_target")
                .replace("%guild%", guild.getName()));
        }
        // Name fallback: online name, then the last known offline name, then "?".
        String name = target != null ? target.getName() : Bukkit.getOfflinePlayer(targetId).getName();
        if (name == null) name = "?";
        moderator.sendMessage(plugin.getLocaleManager().get(moderator, "msg_guild_kicked_mod").replace("%player%", name));
    }

    /** Nur Leader darf Officer ernennen. */
    public void promoteOfficer(Player leader, UUID targetId) {
        org.example.prommo.model.PlayerProfile lp = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        if (lp.getGuildId() == null) return;
        Guild guild = guilds.get(lp.getGuildId());
        // Only the leader may promote; a missing guild gets the same not-leader message.
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        // Targets outside the guild, or the leader, end the call silently.
        if (!guild.getMembers().contains(targetId) || guild.isLeader(targetId)) return;
        // Only the exact rank "MEMBER" can be promoted; any other rank gets the already-promoted
        // message.
        if (!"MEMBER".equals(guild.getRank(targetId))) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_promote_already"));
            return;
        }
        guild.setRank(targetId, "OFFICER");
        saveGuild(guild);
        // nameOf also names offline targets.
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_promoted").replace("%player%", nameOf(targetId)));
        Player t = Bukkit.getPlayer(targetId);
        if (t != null) {
            t.sendMessage(plugin.getLocaleManager().get(t, "msg_guild_promoted_target"));
        }
    }

    /**
     * Mirror of promoteOfficer. Only the leader may demote, and only a target whose rank is
     * exactly "OFFICER"; the rank test is the only check on the target, and the new rank is
     * "MEMBER".
     */
    public void demoteOfficer(Player leader, UUID targetId) {
        org.example.prommo.model.PlayerProfile lp = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        if (lp.getGuildId() == null) return;
        Guild guild = guilds.get(lp.getGuildId());
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        if (!"OFFICER".equals(guild.getRank(targetId))) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_demote_not_officer"));
            return;
        }
        guild.setRank(targetId, "MEMBER");
        saveGuild(guild);
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_demoted").replace("%player%", nameOf(targetId)));
        Player t = Bukkit.getPlayer(targetId);
        if (t != null) {
            t.sendMessage(plugin.getLocaleManager().get(t, "msg_guild_demoted_target"));
        }
    }

    private static String nameOf(UUID id) {
        String n = Bukkit.getOfflinePlayer(id).getName();
        // Falls back to the first 8 characters of the UUID string, which is its first hex group,
        // when no name is known.
        return n != null ? n : id.toString().substring(0, 8);
    }

    /** Einzahlen in die Gildenbank (Geld vom Spieler). */
    public void deposit(Player player, double amount) {
        // Rejects zero, negatives, NaN and infinities; NaN slips past amount <= 0, so the isFinite
        // test is what catches it.
        if (amount <= 0 || !Double.isFinite(amount)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_deposit_invalid"));
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        // Without an economy provider no money moves.
        if (econ == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_economy"));
            return;
        }
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild g = guilds.get(profile.getGuildId());
        if (g == null) return;
        // The player's funds are checked before anything is withdrawn.
        if (!econ.has(player, amount)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "shop_insufficient_funds"));
            return;
        }
        // Order: take the money from the player, credit the guild, then persist the guild.
        econ.withdrawPlayer(player, amount);
        g.addBalance(amount);
        saveGuild(g);
        // String.valueOf on a double prints 100 as "100.0".
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_deposited").replace("%amount%", String.valueOf(amount)));
    }

    /** Nur Leader hebt ab; Betrag auf den Spieler. */
    public void withdraw(Player player, double amount) {
        // Same validation and message key as deposit.
        if (amount <= 0 || !Double.isFinite(amount)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_deposit_invalid"));
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        if (econ == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_economy"));
            return;
        }
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild g = guilds.get(profile.getGuildId());
        if (g == null) return;
        // Only the leader may withdraw; there is no officer switch for this.
        if (!g.isLeader(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_withdraw_not_leader"));
            return;
        }
        // Example: balance 250 and amount 300 is refused, while amount 250 empties the bank.
        if (g.getBalance() < amount) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_withdraw_insufficient"));
            return;
        }
        // The guild balance is reduced before the player is paid, then the guild is saved.
        g.removeBalance(amount);
        econ.depositPlayer(player, amount);
        saveGuild(g);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_withdrawn").replace("%amount%", String.valueOf(amount)));
    }

    /**
     * Überträgt die Gilden-Führung an ein anderes Mitglied.
     * Nur der Gilden-Leader kann dies tun. Der alte Leader wird zum Officer.
     */
    public void transferLeadership(Player leader, UUID newLeaderId) {
        org.example.prommo.model.PlayerProfile lp = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        if (lp.getGuildId() == null) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(lp.getGuildId());
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        // The new leader must be a current member and not already the leader.
        if (!guild.getMembers().contains(newLeaderId) || guild.isLeader(newLeaderId)) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_transfer_invalid_target"));
            return;
        }
        UUID oldLeaderId = leader.getUniqueId();
        // The new leader gets the leader field and the LEADER rank, and the old leader drops to
        // OFFICER.
        guild.setLeader(newLeaderId);
        guild.setRank(newLeaderId, "LEADER");
        guild.setRank(oldLeaderId, "OFFICER");
        // The guild log records the old leader's current name and the new leader's name from
        // nameOf.
        guild.log("Leadership transferred from " + leader.getName() + " to " + nameOf(newLeaderId));
        saveGuild(guild);
        String newName = nameOf(newLeaderId);
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_transfer_old_leader").replace("%player%", newName));
        Player newLeaderOnline = Bukkit.getPlayer(newLeaderId);
        if (newLeaderOnline != null) {
            newLeaderOnline.sendMessage(plugin.getLocaleManager().get(newLeaderOnline, "msg_guild_transfer_new_leader"));
        }
        // Members other than the two leaders are told, but only those online.
        for (UUID memberId : guild.getMembers()) {
            if (!memberId.equals(oldLeaderId) && !memberId.equals(newLeaderId)) {
                Player m = Bukkit.getPlayer(memberId);
                if (m != null) {
                    m.sendMessage(plugin.getLocaleManager().get(m, "msg_guild_transfer_broadcast")
                        .replace("%old%", leader.getName())
                        .replace("%new%", newName));
                }
            }
        }
    }

    /** Gilden, die diesen Spieler noch einladen (gültige Deadline). */
    public List<Guild> getGuildsWithValidInviteFor(UUID playerId) {
        // Scans every loaded guild; an empty list means no live invite anywhere.
        List<Guild> list = new ArrayList<>();
        for (Guild g : guilds.values()) {
            if (g.hasValidInvite(playerId)) {
                list.add(g);
            }
        }
        // Sorted by guild name, ignoring case.
        list.sort(Comparator.comparing(Guild::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Benennt die Gilde um (nur Leader). Farbcodes im Namen werden entfernt.
     */
    public boolean renameGuild(Player player, String newNameRaw) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return false;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) {
            return false;
        }
        if (!guild.isLeader(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_rename_not_leader"));
            return false;
        }
        // Null becomes "" and then fails the length test. The regex strips & or § followed by a
        // colour or format code. Example: "  &6Iron§lWolves " trims to "&6Iron§lWolves" and
        // becomes "IronWolves", 10 characters.
        String newName = newNameRaw == null ? "" : newNameRaw.trim().replaceAll("(?i)[&§][0-9a-fk-orx]", "");
        // Length 2 to 32 is measured after the codes are stripped.
        if (newName.length() < 2 || newName.length() > 32) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_rename_invalid"));
            return false;
        }
        // Names must be unique ignoring case among other guilds; the guild's own entry is skipped,
        // so changing only the case of its own name works.
        for (Guild other : guilds.values()) {
            if (!other.getId().equals(guild.getId()) && other.getName().equalsIgnoreCase(newName)) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_rename_duplicate"));
                return false;
            }
        }
        String oldName = guild.getName();
        guild.setName(newName);
        // The old and new names and the leader's name go into the guild log before saving.
        guild.log("Renamed from " + oldName + " to " + newName + " by " + player.getName());
        saveGuild(guild);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_renamed").replace("%name%", newName));
        // Online members other than the leader get the rename notice.
        for (UUID memberId : guild.getMembers()) {
            Player m = Bukkit.getPlayer(memberId);
            if (m != null && !m.getUniqueId().equals(player.getUniqueId())) {
                m.sendMessage(plugin.getLocaleManager().get(m, "msg_guild_rename_broadcast")
                    .replace("%name%", newName)
                    .replace("%leader%", player.getName()));
            }
        }
        return true;
    }

    /**
     * Setzt das Gilden-Zuhause an die Leader-Position.
     */
    public void setGuildHome(Player player) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        // Returns silently when the player has no guild.
        if (profile.getGuildId() == null) {
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null || !guild.isLeader(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_leader"));
            return;
        }
        // Stores the world by name, plus position and facing (yaw and pitch), taken from the
        // leader's current location.
        guild.setHomeWorld(player.getWorld().getName());
        guild.setHomeX(player.getLocation().getX());
        guild.setHomeY(player.getLocation().getY());
        guild.setHomeZ(player.getLocation().getZ());
        guild.setHomeYaw(player.getLocation().getYaw());
        guild.setHomePitch(player.getLocation().getPitch());
        saveGuild(guild);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_sethome"));
    }

    /**
     * Teleportiert den Spieler zum Gilden-Zuhause.
     * Beachtet den konfigurierten Cooldown.
     */
    public void teleportGuildHome(Player player) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        // A missing guild and a guild without a home share the no-home message.
        if (guild == null || !guild.hasHome()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_home"));
            return;
        }
        long cdMs = guildHomeCooldownMs();
        // A cooldown of 0 skips the check entirely.
        if (cdMs > 0) {
            Long last = lastGuildHomeTeleportMs.get(player.getUniqueId());
            long now = System.currentTimeMillis();
            if (last != null) {
                // Example: a 30 s cooldown and a last teleport 12,400 ms ago leave 17,600 ms;
                // Math.ceil turns 17.6 into 18 s, so the count never shows 0 while the player is
                // still waiting.
                long remain = cdMs - (now - last);
                if (remain > 0) {
                    int sec = (int) Math.ceil(remain / 1000.0);
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_home_cooldown")
                        .replace("%seconds%", String.valueOf(sec)));
                    return;
                }
            }
        }
        // The world is looked up by its stored name; null means it is not loaded under that name.
        World world = Bukkit.getWorld(guild.getHomeWorld());
        if (world == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_world_not_loaded"));
            return;
        }
        Location loc = new Location(world, guild.getHomeX(), guild.getHomeY(), guild.getHomeZ(),
            guild.getHomeYaw(), guild.getHomePitch());
        player.teleport(loc);
        // The stamp is written only after the teleport; it lives in memory only and loadAll does
        // not clear it.
        lastGuildHomeTeleportMs.put(player.getUniqueId(), System.currentTimeMillis());
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_home_teleport"));
    }

    /**
     * Fügt Gilden-Erfahrung hinzu und prüft auf Level-Up.
     * Wenn die Gilde eine höhere Stufe erreicht, werden alle Online-Mitglieder benachrichtigt.
     */
    public void addExperience(UUID guildId, int amount) {
        Guild guild = guilds.get(guildId);
        if (guild == null) return;
        // The level before adding is kept so a level-up can be detected afterwards.
        int oldLevel = guild.getLevel();
        guild.addExperience(amount);
        saveGuild(guild);
        // Several levels gained at once still send one message per member, showing the final
        // level.
        if (guild.getLevel() > oldLevel) {
            for (UUID memberId : guild.getMembers()) {
                Player p = Bukkit.getPlayer(memberId);
                if (p != null) {
                    String msg = plugin.getLocaleManager().get(p, "msg_guild_levelup").replace("%level%", String.valueOf(guild.getLevel()));
                    p.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Holt eine Gilde anhand ihrer UUID.
     */
    public Guild getGuild(UUID id) { return guilds.get(id); }

    /**
     * Holt alle registrierten Gilden.
     */
    public Collection<Guild> getAllGuilds() { return guilds.values(); }

    /**
     * Speichert eine Gilde in der Datenbank.
     */
    private void saveGuild(Guild guild) {
        // Every guild change ends here; exceptions are logged only, and the in-memory guild keeps
        // its new state.
        try { plugin.getStorage().saveGuild(guild); } catch (Exception e) {
            plugin.getLogger().severe("Could not save guild: " + e.getMessage());
        }
    }

    /**
     * Löscht eine Gilde aus der Datenbank und dem Speicher.
     */
    private void deleteGuild(UUID guildId) {
        // Removed from memory first, so the guild is gone for this session even if the storage
        // delete fails; a later reload would load it again.
        guilds.remove(guildId);
        try { plugin.getStorage().deleteGuild(guildId); } catch (Exception e) {
            plugin.getLogger().severe("Could not delete guild: " + e.getMessage());
        }
    }

    /**
     * Setzt die MOTD (Message of the Day) für die Gilde.
     */
    public void setMotd(Player leader, String motd) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        // Leader-only change; non-leaders and players without a guild each get their own message.
        if (profile.getGuildId() == null) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        guild.setMotd(motd);
        // The new MOTD text goes into the guild log before saving.
        guild.log("MOTD set to: " + motd);
        saveGuild(guild);
        // The update notice is rendered in the leader's locale and sent unchanged to every other
        // online member; the leader is left out because they already got the confirmation.
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_motd_set"));
        // Broadcast to online members
        broadcastToGuild(guild, plugin.getLocaleManager().get(leader, "msg_guild_motd_updated").replace("%motd%", motd), leader.getUniqueId());
    }

    /**
     * Setzt die Beschreibung für die Gilde.
     */
    public void setDescription(Player leader, String desc) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        if (profile.getGuildId() == null) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        // The description is stored as given; there is no length or content check here.
        guild.setDescription(desc);
        saveGuild(guild);
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_desc_set"));
    }

    /**
     * Setzt den Tag (kurzes Erkennungszeichen) für die Gilde.
     */
    public void setTag(Player leader, String tag) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        if (profile.getGuildId() == null) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        // A tag needs 1 to 5 characters; unlike renameGuild, colour codes are not stripped and
        // count toward the length.
        if (tag == null || tag.length() <= 0 || tag.length() > 5) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_tag_invalid"));
            return;
        }
        guild.setTag(tag);
        saveGuild(guild);
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_tag_set").replace("%tag%", tag));
    }

    /**
     * Fügt eine Ally-Gilde (verbündete Gilde) hinzu.
     */
    public void addAlly(Player player, String targetGuildName) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) return;
        if (!guild.isLeader(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_leader"));
            return;
        }
        // The target guild is found by exact name, ignoring case and surrounding spaces.
        Guild target = findGuildByName(targetGuildName);
        if (target == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "guild_not_exist").replace("%guild%", targetGuildName));
            return;
        }
        // A guild cannot ally itself.
        if (target.getId().equals(guild.getId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_ally_self"));
            return;
        }
        // The alliance is written on both sides and both guilds are saved; the other guild's
        // leader is not asked.
        guild.addAlly(target.getId());
        target.addAlly(guild.getId());
        saveGuild(guild);
        saveGuild(target);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_ally_added").replace("%guild%", target.getName()));
    }

    /**
     * Entfernt eine Ally-Gilde.
     */
    public void removeAlly(Player player, String targetGuildName) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) return;
        if (!guild.isLeader(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_leader"));
            return;
        }
        Guild target = findGuildByName(targetGuildName);
        if (target == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "guild_not_exist").replace("%guild%", targetGuildName));
            return;
        }
        // Removed from both sides and both saved, whether or not the two guilds were allied.
        guild.removeAlly(target.getId());
        target.removeAlly(guild.getId());
        saveGuild(guild);
        saveGuild(target);
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_ally_removed").replace("%guild%", target.getName()));
    }

    /**
     * Schaltet PvP innerhalb der Gilde an/aus.
     */
    public void togglePvp(Player leader) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        if (profile.getGuildId() == null) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        // Flips the stored flag and saves it; onGuildMemberDamage reads it for every hit between
        // members.
        guild.setPvpEnabled(!guild.isPvpEnabled());
        saveGuild(guild);
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_pvp_toggled")
            .replace("%status%", guild.isPvpEnabled() ? "ON" : "OFF"));
    }

    /**
     * Schaltet Friendly Fire in der Gilde an/aus.
     */
    public void toggleFriendlyFire(Player leader) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        if (profile.getGuildId() == null) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        // Flips the friendly-fire flag, which onGuildMemberDamage also reads.
        guild.setFriendlyFire(!guild.isFriendlyFire());
        saveGuild(guild);
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_friendly_fire_toggled")
            .replace("%status%", guild.isFriendlyFire() ? "ON" : "OFF"));
    }

    /**
     * Registriert einen Gildenkill.
     */
    public void addGuildKill(UUID guildId) {
        // A null or unknown id leaves everything unchanged, so callers may pass a profile's guild
        // id directly.
        Guild guild = guilds.get(guildId);
        if (guild != null) {
            guild.addKill();
            saveGuild(guild);
        }
    }

    /**
     * Registriert einen Gildentod.
     */
    public void addGuildDeath(UUID guildId) {
        // Same null handling as addGuildKill.
        Guild guild = guilds.get(guildId);
        if (guild != null) {
            guild.addDeath();
            saveGuild(guild);
        }
    }

    /**
     * Tötet ein Spieler einen Spieler, erhält die Gilde des Killers einen Kill, die des Opfers einen Tod.
     */
    @EventHandler
    public void onPlayerKilled(EntityDeathEvent event) {
        // Only a player victim with a player killer counts; deaths to mobs or the environment are
        // ignored.
        if (!(event.getEntity() instanceof Player victim) || victim.getKiller() == null) return;
        // Either guild id may be null for players without a guild; addGuildKill and addGuildDeath
        // then do nothing.
        addGuildKill(plugin.getProfileService().loadOrCreate(victim.getKiller().getUniqueId()).getGuildId());
        addGuildDeath(plugin.getProfileService().loadOrCreate(victim.getUniqueId()).getGuildId());
    }

    /**
     * Ist PvP oder Friendly Fire der Gilde aus, wird Schaden eines Mitglieds an einem anderen
     * Mitglied derselben Gilde (direkt oder per Projektil) abgebrochen.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onGuildMemberDamage(EntityDamageByEntityEvent event) {
        // For a projectile the shooter counts as the damager; a non-player shooter fails the
        // player check on the next line.
        Object damager = event.getDamager() instanceof Projectile pr ? pr.getShooter() : event.getDamager();
        // Self-damage, such as a player hitting themselves with their own arrow, is ignored.
        if (!(damager instanceof Player attacker) || !(event.getEntity() instanceof Player victim) || attacker.equals(victim)) return;
        // Only the attacker's guild is consulted, and the victim must be one of its members.
        Guild guild = guilds.get(plugin.getProfileService().loadOrCreate(attacker.getUniqueId()).getGuildId());
        // Damage between members passes only when both PvP and friendly fire are on. Example: PvP
        // on with friendly fire off is cancelled, and PvP off with friendly fire on is cancelled
        // too.
        if (guild != null && guild.getMembers().contains(victim.getUniqueId()) && (!guild.isPvpEnabled() || !guild.isFriendlyFire())) {
            event.setCancelled(true);
        }
    }

    /**
     * Berechnet den XP-Bonus basierend auf Gildenstufe und Skills.
     */
    public double getXpBonus(UUID guildId) {
        Guild guild = guilds.get(guildId);
        if (guild == null) {
            return 0.0;
        }
        // One percent per guild level plus half a percent per skill level. Example: level 10 with
        // skills at 3 and 4 gives 0.10 + 0.035 = 0.135.
        double bonus = guild.getLevel() * 0.01;
        for (int level : guild.getSkills().values()) {
            bonus += level * 0.005;
        }
        // Capped at 0.5; level 60 alone would give 0.6 and is cut to 0.5.
        return Math.min(bonus, 0.5);
    }

    /**
     * Zeigt detaillierte Statistiken der Gilde an.
     */
    public void showStats(Player player) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) return;

        // Each stat line is a separate locale message with its placeholders filled in.
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_stats_header").replace("%name%", guild.getName()));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_stats_level").replace("%level%", String.valueOf(guild.getLevel())));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_stats_xp")
            .replace("%xp%", String.valueOf(guild.getExperience()))
            .replace("%next%", String.valueOf(guild.getNextLevelXP())));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_stats_members").replace("%count%", String.valueOf(guild.getMembers().size())));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_stats_kills")
            .replace("%kills%", String.valueOf(guild.getTotalKills()))
            .replace("%deaths%", String.valueOf(guild.getTotalDeaths()))
            .replace("%kdr%", String.valueOf(guild.getKDRatio())));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_stats_weekly")
            .replace("%kills%", String.valueOf(guild.getWeeklyKills()))
            .replace("%deaths%", String.valueOf(guild.getWeeklyDeaths())));
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_stats_pvp").replace("%status%", guild.isPvpEnabled() ? "ON" : "OFF"));
    }

    /**
     * A null exclude sends to every online member.
     */
    private void broadcastToGuild(Guild guild, String message, UUID exclude) {
        for (UUID memberId : guild.getMembers()) {
            if (exclude != null && memberId.equals(exclude)) continue;
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                member.sendMessage(message);
            }
        }
    }

    /**
     * Demotiert alle Mitglieder auf den Member-Rang (außer Leader).
     */
    public void demoteAllMembers(Player leader) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(leader.getUniqueId());
        if (profile.getGuildId() == null) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null || !guild.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_no_leader"));
            return;
        }
        // The count includes only former officers, while every non-leader is set to MEMBER
        // whatever their rank was.
        int demoted = 0;
        for (UUID memberId : guild.getMembers()) {
            if (!guild.isLeader(memberId)) {
                if ("OFFICER".equals(guild.getRank(memberId))) demoted++;
                guild.setRank(memberId, "MEMBER");
            }
        }
        // One save after the loop covers all rank changes.
        saveGuild(guild);
        leader.sendMessage(plugin.getLocaleManager().get(leader, "msg_guild_all_demoted").replace("%count%", String.valueOf(demoted)));
    }

    /** Gilde per Name (exakt, case-insensitive). */
    public Guild findGuildByName(String raw) {
        // Null or blank input gives null without scanning.
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String q = raw.trim();
        // HashMap order is unspecified; the first guild whose name matches, ignoring case, is
        // returned.
        for (Guild g : guilds.values()) {
            if (g.getName().equalsIgnoreCase(q)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Kauft ein Upgrade für die Gilde (nur Leader).
     */
    public void buyUpgrade(Player player, String upgradeId) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) return;
        if (!guild.isLeader(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_withdraw_not_leader"));
            return;
        }
        // Only ids listed in Guild.MAX_UPGRADE_LEVELS are accepted.
        Integer maxLevel = Guild.MAX_UPGRADE_LEVELS.get(upgradeId);
        if (maxLevel == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_upgrade_invalid"));
            return;
        }
        int currentLevel = guild.getUpgradeLevel(upgradeId);
        // Stops at the listed maximum level.
        if (currentLevel >= maxLevel) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_upgrade_max"));
            return;
        }
        // The cost is for moving up from the current level.
        int cost = Guild.getUpgradeCost(upgradeId, currentLevel);
        if (guild.getBalance() < cost) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_withdraw_insufficient"));
            return;
        }
        // Order: pay from the guild bank, raise the level, log it, then save.
        guild.removeBalance(cost);
        guild.upgrade(upgradeId);
        guild.log("Upgrade purchased: " + upgradeId + " level " + (currentLevel + 1));
        saveGuild(guild);
        // The message shows the level just reached, currentLevel + 1.
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_upgrade_success")
            .replace("%upgrade%", upgradeId)
            .replace("%level%", String.valueOf(currentLevel + 1))
            .replace("%cost%", String.valueOf(cost)));
    }

    /**
     * Zeigt alle verfügbaren Upgrades für die Gilde an.
     */
    public void showUpgrades(Player player) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) return;
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_upgrades_header").replace("%guild%", guild.getName()));
        StringBuilder sb = new StringBuilder();
        // One line per upgrade in the map's iteration order, in the form "id: current/max (cost)",
        // with MAX in place of the cost when the upgrade is complete.
        for (Map.Entry<String, Integer> entry : Guild.MAX_UPGRADE_LEVELS.entrySet()) {
            String id = entry.getKey();
            int max = entry.getValue();
            int current = guild.getUpgradeLevel(id);
            int cost = Guild.getUpgradeCost(id, current);
            String status = current >= max ? "MAX" : String.valueOf(cost);
            sb.append(id).append(": ").append(current).append("/").append(max).append(" (").append(status).append(")\n");
        }
        // All lines go out as one message, with a trailing newline.
        player.sendMessage(sb.toString());
    }

    /**
     * Setzt eine Ankündigungsnachricht für die Gilde.
     */
    public void setAnnouncement(Player player, String message) {
        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (profile.getGuildId() == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_guild"));
            return;
        }
        Guild guild = guilds.get(profile.getGuildId());
        if (guild == null) return;
        // Announcements must be unlocked on the guild first.
        if (!guild.hasAnnouncements()) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_announcement_not_unlocked"));
            return;
        }
        // The leader and officers may post; the officer config switches are not consulted here.
        if (!guild.isLeader(player.getUniqueId()) && !guild.isOfficer(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_guild_no_permission"));
            return;
        }
        // The announcement is kept only in the guild log; the broadcast below also reaches the
        // sender.
        guild.log("Announcement set: " + message);
        saveGuild(guild);
        for (UUID memberId : guild.getMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                member.sendMessage(plugin.getLocaleManager().get(member, "msg_guild_announcement_broadcast")
                    .replace("%player%", player.getName())
                    .replace("%message%", message));
            }
        }
    }

    /**
     * Gibt den Gilden-EXP-Bonus zurück (boost-basiert).
     */
    public double getGuildExpBonus(UUID guildId) {
        Guild guild = guilds.get(guildId);
        if (guild == null) return 0;
        // Turns a boost multiplier into a percentage: 1.25 gives 25.0, and 1.0 gives 0.
        return (guild.getExpBoost() - 1.0) * 100.0;
    }

    /**
     * Gibt den Gilden-Drop-Bonus zurück (boost-basiert).
     */
    public double getGuildDropBonus(UUID guildId) {
        Guild guild = guilds.get(guildId);
        if (guild == null) return 0;
        // Same conversion for drops: a drop boost of 1.1 gives roughly 10 percent.
        return (guild.getDropBoost() - 1.0) * 100.0;
    }
}
