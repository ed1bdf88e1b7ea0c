/*
 * Keeps each player's bank contents in a memory cache backed by plugin storage and shows them in a
 * 54-slot bank menu. openBank fills the cache from storage on a miss, closing the bank menu writes
 * its contents to both cache and storage, and quitting removes the cache entry so the next open
 * reads storage again.
 */
package org.example.prommo.bank;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.PrommoMenuHolder;

public class BankManager extends AbstractPrommoManager implements Listener {

    /**
     * Cached contents keyed by player UUID. An entry exists from a successful load or a close of
     * the bank menu until the player quits.
     */
    private final Map<UUID, ItemStack[]> playerBanks = new HashMap<>();

    public BankManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void openBank(Player p) {
        String title;
        title = plugin.getLocaleManager().get(p, "bank_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.BANK, 54, title);
        
        // Storage is read only on a cache miss; a failed load is logged and the bank is not opened.
        if (!playerBanks.containsKey(p.getUniqueId())) {
            try {
                plugin.getStorage().loadBank(p.getUniqueId()).ifPresent(contents -> playerBanks.put(p.getUniqueId(), contents));
            } catch (Exception e) {
                plugin.getLogger().severe("Could not load bank for " + p.getName());
                return;
            }
        }

        // If storage had no bank for the player, the cache stays empty and the menu opens with 54
        // empty slots.
        if (playerBanks.containsKey(p.getUniqueId())) {
            inv.setContents(playerBanks.get(p.getUniqueId()));
        }

        p.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        if (PrommoMenuHolder.isTop(event.getInventory(), PrommoMenuHolder.Type.BANK)) {
            ItemStack[] contents = event.getInventory().getContents();
            // The cache is updated before saving, so when a save fails it is only logged and the
            // contents still show on the next open until the player quits.
            playerBanks.put(player.getUniqueId(), contents);
            try {
                plugin.getStorage().saveBank(player.getUniqueId(), contents);
            } catch (Exception e) {
                plugin.getLogger().severe("Could not save bank for " + player.getName());
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        playerBanks.remove(event.getPlayer().getUniqueId());
    }
}
