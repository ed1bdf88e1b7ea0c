/*
 * Builds a three-row chest menu where a player picks the server shop, the player market, or a way
 * back to the main menu, and it reacts to clicks in that menu. open fills three labelled buttons
 * from locale keys, pads every other slot with gray glass panes and shows the inventory. onClick
 * recognises the menu through PrommoMenuHolder with the SHOP_HUB type. It then passes the player
 * to the shop, auction or main GUI held by the plugin. Both paths use the slot constants, so
 * moving a button only means changing its constant.
 */
package org.example.prommo.shop;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.AbstractPrommoGuiHandler;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.util.TextUtil;

/**
 * Hauptmenü: Server-Shop vs. Spieler-Markt (Auktionshaus / Chest-Market).
 */
public class ShopHubGUI extends AbstractPrommoGuiHandler implements Listener {

    /**
     * Slot indexes in the 27-slot grid of nine per row. 11 and 15 sit in the middle row at columns
     * three and seven, and 22 is the centre of the bottom row.
     */
    private static final int SLOT_SERVER = 11;
    private static final int SLOT_PLAYER_MARKET = 15;
    private static final int SLOT_BACK = 22;

    public ShopHubGUI(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void open(Player player) {
        String title = plugin.getLocaleManager().get(player, "gui_shop_hub_title");
        // onClick checks the holder type set here later, and the size of 27 must match the loop
        // bound below.
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.SHOP_HUB, 27, title);
        inv.setItem(SLOT_SERVER, labeled(Material.GOLD_INGOT,
                plugin.getLocaleManager().get(player, "gui_shop_hub_server_name"),
                List.of(
                        plugin.getLocaleManager().get(player, "gui_shop_hub_server_desc"),
                        "",
                        plugin.getLocaleManager().get(player, "gui_shop_hub_click_open"))));
        inv.setItem(SLOT_PLAYER_MARKET, labeled(Material.CHEST,
                plugin.getLocaleManager().get(player, "gui_shop_hub_player_name"),
                List.of(
                        plugin.getLocaleManager().get(player, "gui_shop_hub_player_desc"),
                        "",
                        plugin.getLocaleManager().get(player, "gui_shop_hub_sell_hint"),
                        plugin.getLocaleManager().get(player, "gui_shop_hub_chest_hint"),
                        "",
                        plugin.getLocaleManager().get(player, "gui_shop_hub_click_open"))));
        inv.setItem(SLOT_BACK, labeled(Material.ARROW,
                plugin.getLocaleManager().get(player, "gui_shop_hub_back"),
                List.of(plugin.getLocaleManager().get(player, "gui_shop_hub_back_desc"))));
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta pm = pane.getItemMeta();
        // The single-space name replaces the pane's own item name in its tooltip.
        if (pm != null) {
            TextUtil.applyDisplayName(pm, " ");
            pane.setItemMeta(pm);
        }
        // Every slot that is not a button and is still empty gets the pane, so only the three
        // buttons show as distinct items.
        for (int s = 0; s < 27; s++) {
            if (s != SLOT_SERVER && s != SLOT_PLAYER_MARKET && s != SLOT_BACK && inv.getItem(s) == null) {
                inv.setItem(s, pane);
            }
        }
        player.openInventory(inv);
    }

    /**
     * Builds a button item. When the stack has no item meta, it is returned without a name or
     * lore.
     */
    private ItemStack labeled(Material mat, String name, List<String> lore) {
        ItemStack is = new ItemStack(mat);
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, name);
            TextUtil.applyLore(meta, lore);
            is.setItemMeta(meta);
        }
        return is;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.SHOP_HUB)) {
            return;
        }
        // The click is cancelled before any slot check, so no click moves an item while this menu
        // is on top, including clicks in the player's own inventory.
        event.setCancelled(true);
        ItemStack cur = event.getCurrentItem();
        // Clicks on empty slots end here. Clicks on panes pass this check but match no button
        // below.
        if (cur == null || cur.getType() == Material.AIR) {
            return;
        }
        // The raw slot of the view, so a click in the player's inventory below triggers no button.
        int slot = event.getRawSlot();
        if (slot == SLOT_SERVER) {
            plugin.getShopGUI().openServerShop(player);
        } else if (slot == SLOT_PLAYER_MARKET) {
            plugin.getAuctionGUI().openAuctionHouse(player);
        } else if (slot == SLOT_BACK) {
            plugin.getMainGUI().openMain(player);
        }
    }
}
