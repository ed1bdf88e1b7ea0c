package org.example.prommo.auction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.economy.PrommoEconomyResponse;
import org.example.prommo.gui.AbstractPrommoGuiHandler;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.util.TextUtil;

/**
 * Paged auction house: slots 0-44 show listings, and row 45-53 holds previous, page info and next
 * buttons over filler panes.
 */
public class AuctionGUI extends AbstractPrommoGuiHandler implements Listener {

    private static final int ITEMS_PER_PAGE = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_PAGE_INFO = 49;
    private static final int SLOT_NEXT = 53;
    private final AuctionManager auctionManager;
    private final ConcurrentHashMap<UUID, Integer> auctionPage = new ConcurrentHashMap<UUID, Integer>();

    public AuctionGUI(ProMMOPlugin plugin, AuctionManager auctionManager) {
        super(plugin);
        this.auctionManager = auctionManager;
    }

    private NamespacedKey key(String s) {
        return new NamespacedKey(plugin, s);
    }

    public void openAuctionHouse(Player player) {
        this.openAuctionHouse(player, this.auctionPage.getOrDefault(player.getUniqueId(), 0));
    }

    private void openAuctionHouse(Player player, int page) {
        List<AuctionManager.AuctionEntry> entries = this.auctionManager.getEntries();
        // Last zero-based page index; for example, 46 entries give (46-1)/45 = 1, so two pages,
        // and an empty list gives page 0.
        int maxPage = entries.isEmpty() ? 0 : (entries.size() - 1) / 45;
        // Clamps a saved page that no longer exists after listings shrank.
        page = Math.max(0, Math.min(page, maxPage));
        this.auctionPage.put(player.getUniqueId(), page);
        String title = this.plugin.getLocaleManager().get(player, "gui_auction_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.AUCTION, 54, title);
        int start = page * 45;
        for (int i = 0; i < 45 && start + i < entries.size(); ++i) {
            inv.setItem(i, this.createAuctionItem(player, entries.get(start + i)));
        }
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            fm.displayName(TextUtil.comp(" "));
            filler.setItemMeta(fm);
        }
        // Slots 45, 49 and 53 are skipped because the nav and info buttons are placed there below.
        for (int s = 45; s <= 53; ++s) {
            if (s == 45 || s == 49 || s == 53) continue;
            inv.setItem(s, filler);
        }
        ItemStack prev = new ItemStack(page > 0 ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta pm = prev.getItemMeta();
        if (pm != null) {
            pm.displayName(TextUtil.comp(this.plugin.getLocaleManager().get(player, "gui_workbench_page_prev")));
            // The nav tag is only added when moving is possible, so a grey pane at the edge does
            // nothing when clicked.
            if (page > 0) {
                pm.getPersistentDataContainer().set(this.key("auction_nav"), PersistentDataType.STRING, "prev");
            }
            prev.setItemMeta(pm);
        }
        inv.setItem(45, prev);
        ItemStack next = new ItemStack(page < maxPage ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta nm = next.getItemMeta();
        if (nm != null) {
            nm.displayName(TextUtil.comp(this.plugin.getLocaleManager().get(player, "gui_workbench_page_next")));
            if (page < maxPage) {
                nm.getPersistentDataContainer().set(this.key("auction_nav"), PersistentDataType.STRING, "next");
            }
            next.setItemMeta(nm);
        }
        inv.setItem(53, next);
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            im.displayName(TextUtil.comp(this.plugin.getLocaleManager().get(player, "gui_workbench_page_status").replace("%current%", String.valueOf(page + 1)).replace("%total%", String.valueOf(maxPage + 1))));
            info.setItemMeta(im);
        }
        inv.setItem(49, info);
        player.openInventory(inv);
    }

    private ItemStack createAuctionItem(Player player, AuctionManager.AuctionEntry entry) {
        ItemStack item = entry.getItem().clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.hasLore() ? new ArrayList<String>(TextUtil.legacyLore(meta)) : new ArrayList<String>();
            lore.add("");
            lore.add(this.plugin.getLocaleManager().get(player, "gui_auction_price").replace("%price%", String.valueOf(entry.getPrice())));
            String sellerName = this.plugin.getServer().getOfflinePlayer(entry.getSeller()).getName();
            if (sellerName == null) {
                sellerName = "?";
            }
            lore.add(this.plugin.getLocaleManager().get(player, "gui_auction_seller").replace("%seller%", sellerName));
            lore.add("");
            lore.add(this.plugin.getLocaleManager().get(player, "gui_auction_click_buy"));
            TextUtil.applyLore(meta, lore);
            // The listing id is stored on the shown copy, so a click resolves the listing by id
            // rather than by slot position.
            meta.getPersistentDataContainer().set(this.key("auction_listing_id"), PersistentDataType.LONG, entry.getId());
            item.setItemMeta(meta);
        }
        return item;
    }

    private AuctionManager.AuctionEntry findEntryById(long id) {
        for (AuctionManager.AuctionEntry e : auctionManager.getEntries()) {
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        int maxPage;
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.AUCTION)) {
            return;
        }
        // Every click in this menu is cancelled, so items can never be taken out of the display.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }
        int slot = event.getRawSlot();

        ItemMeta clickedMeta = clicked.getItemMeta();
        if (clickedMeta != null) {
            // Nav buttons are checked before the slot range because they sit in slots 45 and 53.
            String nav = clickedMeta.getPersistentDataContainer().get(this.key("auction_nav"), PersistentDataType.STRING);
            if ("prev".equals(nav)) {
                int p = this.auctionPage.getOrDefault(player.getUniqueId(), 0);
                if (p > 0) {
                    this.openAuctionHouse(player, p - 1);
                }
                return;
            }
            if ("next".equals(nav)) {
                List<AuctionManager.AuctionEntry> all = this.auctionManager.getEntries();
                maxPage = all.isEmpty() ? 0 : (all.size() - 1) / 45;
                int p = this.auctionPage.getOrDefault(player.getUniqueId(), 0);
                if (p < maxPage) {
                    this.openAuctionHouse(player, p + 1);
                }
                return;
            }
        }
        if (slot < 0 || slot >= 45) {
            return;
        }
        Long listingId = clickedMeta != null
                ? clickedMeta.getPersistentDataContainer().get(this.key("auction_listing_id"), PersistentDataType.LONG)
                : null;
        if (listingId == null) {
            return;
        }
        AuctionManager.AuctionEntry entry = this.findEntryById(listingId);
        if (entry == null) {
            // The listing is already gone, so the menu is redrawn to show the current entries.
            this.openAuctionHouse(player);
            return;
        }
        if (entry.getSeller().equals(player.getUniqueId())) {
            player.sendMessage(this.plugin.getLocaleManager().get(player, "msg_auction_buy_own"));
            return;
        }
        PrommoEconomy econ = this.plugin.getEconomy();
        if (econ == null) {
            return;
        }
        // The money is taken before the listing is removed, so a failed removal must refund the
        // buyer, as the next block does.
        PrommoEconomyResponse withdraw = econ.withdrawPlayer(player, entry.getPrice());
        if (!withdraw.transactionSuccess()) {
            player.sendMessage(this.plugin.getLocaleManager().get(player, "shop_insufficient_funds"));
            return;
        }
        // A false result means storage no longer had the row or the delete failed, so the buyer's
        // payment is returned.
        if (!this.auctionManager.removeListing(entry)) {
            econ.depositPlayer(player, entry.getPrice());
            player.sendMessage(this.plugin.getLocaleManager().get(player, "msg_auction_listing_gone"));
            this.openAuctionHouse(player);
            return;
        }
        PrommoEconomyResponse deposit = econ.depositPlayer(this.plugin.getServer().getOfflinePlayer(entry.getSeller()), entry.getPrice());
        // Si no se puede pagar al vendedor, se devuelve el dinero al comprador y se restaura el anuncio
        if (!deposit.transactionSuccess()) {
            econ.depositPlayer(player, entry.getPrice());
            // The listing comes back with a new storage id; the old entry has already been
            // removed.
            this.auctionManager.restoreListing(entry.getSeller(), entry.getItem(), entry.getPrice());
            player.sendMessage(this.plugin.getLocaleManager().get(player, "msg_auction_buy_seller_wallet_failed"));
            this.openAuctionHouse(player);
            return;
        }
        // The item is delivered only after both money transfers succeed; anything that does not
        // fit is dropped at the buyer's feet.
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(entry.getItem().clone());
        for (ItemStack left : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        player.sendMessage(this.plugin.getLocaleManager().get(player, "msg_auction_buy_success"));
        Player seller = this.plugin.getServer().getPlayer(entry.getSeller());
        if (seller != null) {
            seller.sendMessage(this.plugin.getLocaleManager().get(seller, "msg_auction_sold").replace("%price%", String.valueOf(entry.getPrice())));
        }
        this.openAuctionHouse(player);
    }
}
