/*
 * Builds and opens a 54-slot friends menu for one player from the friend, pending-request and
 * blocked sets the guild manager returns. Slot 0 shows the friend count. Slots 9 to 43 hold one
 * head per friend, coloured by online state. When requests exist, slot 45 shows their count and
 * slots 46 to 52 hold one head each. Each friend or request head carries that player's UUID as a
 * string tag under friend_uuid or request_uuid, so the player behind a head can be read back from
 * the item. A blocked count goes in slot 52 when present, and the back button in slot 53.
 */
package org.example.prommo.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.guild.GuildManager;
import org.example.prommo.locale.LocaleManager;
import org.example.prommo.util.TextUtil;

/**
 * GUI for the Friends & Social system.
 */
public class FriendsGUI extends AbstractPrommoGuiHandler {

    private final LocaleManager locale;

    public FriendsGUI(ProMMOPlugin plugin) {
        super(plugin);
        this.locale = plugin.getLocaleManager();
    }

    /**
     * Wraps a bare name into a key in this plugin's namespace; anything reading the tags that
     * setPDC writes must use the same name and plugin.
     */
    NamespacedKey key(String k) {
        return new NamespacedKey(plugin, k);
    }

    public void openFriends(Player p) {
        Inventory inv = PrommoMenuHolder.create(
                PrommoMenuHolder.Type.FRIENDS, 54,
                locale.get(p, "gui_friends_title"));

        // All three sets are read once up front, and their sizes fill the %count% placeholders
        // below.
        GuildManager gm = plugin.getGuildManager();
        Set<UUID> fids = gm.getFriends(p.getUniqueId());
        Set<UUID> reqs = gm.getFriendRequests(p.getUniqueId());
        Set<UUID> blk = gm.getBlocked(p.getUniqueId());

        // Header
        String hdesc = locale.get(p, "gui_friends_desc").replace("%count%", String.valueOf(fids.size()));
        // The %count% placeholder becomes the friend total, e.g. three friends give "3" in the
        // header lore.
        inv.setItem(0,
                createItem(Material.PLAYER_HEAD, locale.get(p, "gui_friends_name"), java.util.List.of(hdesc)));

        // Friends list (slots 9-43)
        int slot = 9;
        // Heads follow the set's iteration order; once slot reaches 44 the loop stops, so at most
        // 35 friends appear (9 through 43) and the rest are left out.
        for (UUID fid : fids) {
            if (slot >= 44)
                break;
            Player fp = Bukkit.getPlayer(fid);
            // Bukkit.getPlayer finds only online players, so a null result counts as offline.
            boolean on = (fp != null && fp.isOnline());
            // The offline lookup works for players who are not online, but its name can be null
            // for players the server has never seen, hence the "?" fallback below.
            String n = Bukkit.getOfflinePlayer(fid).getName();
            
            ItemStack item = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Green name for online and red for offline, using legacy section-sign colour
                // codes.
                String dispname = (on ? "§a" : "§c") + (n != null ? n : "?");
                List<String> lore = new java.util.ArrayList<>();
                lore.add(on ? "§a● Online" : "§c○ Offline");
                lore.add(" ");
                // These lore lines are fixed text rather than locale lookups, so every player sees
                // the same wording.
                lore.add("§7Linksklick: §eNachricht");
                lore.add("§7Rechtsklick: §cEntfernen");
                
                TextUtil.applyDisplayName(meta, dispname);
                TextUtil.applyLore(meta, lore);
                item.setItemMeta(meta);
            }
            // Tag before placing: the inventory stores a copy of the item
            setPDC(item, "friend_uuid", fid.toString());
            inv.setItem(slot, item);
            slot++;
        }

        // Requests (slots 45-52)
        if (!reqs.isEmpty()) {
            String rdesc = locale.get(p, "gui_friends_requests_desc")
                    .replace("%count%", String.valueOf(reqs.size()));
            inv.setItem(45,
                    createItem(Material.PAPER, locale.get(p, "gui_friends_requests_name"), java.util.List.of(rdesc)));
            // Reuses slot as the request cursor; 46 up to 52 leaves room for seven requests before
            // the loop breaks at 53.
            slot = 46;
            for (UUID rid : reqs) {
                if (slot >= 53)
                    break;
                String n = Bukkit.getOfflinePlayer(rid).getName();
                ItemStack item = new ItemStack(Material.PLAYER_HEAD);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    String dispname = "§e" + (n != null ? n : "?");
                    List<String> lore = new java.util.ArrayList<>();
                    lore.add("§7Anfrage ausstehend");
                    lore.add(" ");
                    lore.add("§aLinksklick: §eAnnehmen");
                    lore.add("§cRechtsklick: §eAblehnen");
                    
                    TextUtil.applyDisplayName(meta, dispname);
                    TextUtil.applyLore(meta, lore);
                    item.setItemMeta(meta);
                }
                // Same tagging step as for friends, but under request_uuid so the two kinds of
                // head can be told apart.
                setPDC(item, "request_uuid", rid.toString());
                inv.setItem(slot, item);
                slot++;
            }
        }

        // Blocked info (slot 52)
        if (!blk.isEmpty()) {
            String bdesc = locale.get(p, "gui_friends_blocked_desc")
                    .replace("%count%", String.valueOf(blk.size()));
            inv.setItem(52,
                    createItem(Material.BARRIER, locale.get(p, "gui_friends_blocked_name"), java.util.List.of(bdesc)));
        }

        // Back (slot 53)
        inv.setItem(53, createItem(Material.SPRUCE_DOOR, locale.get(p, "gui_back"), new java.util.ArrayList<>()));

        // Opening comes after every slot is filled, so the player sees the complete menu.
        p.openInventory(inv);
    }

    /**
     * Items whose material has no meta come back plain, without name or lore.
     */
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, name);
            TextUtil.applyLore(meta, lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * getItemMeta hands out a copy, so the tag is written into that copy and the meta is set back
     * on the item; without the write-back the tag would be lost. Items without meta stay untagged.
     */
    private void setPDC(ItemStack item, String k, String v) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(key(k), PersistentDataType.STRING, v);
            item.setItemMeta(meta);
        }
    }
}
