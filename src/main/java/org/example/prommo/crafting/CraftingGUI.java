/*
 * Shows a paged chest menu of the workbench recipes a player may craft, and turns clicks in it
 * into page turns or crafts. openCrafting fills a 54-slot inventory: the first 45 slots hold
 * recipe results whose lore lists each required material as held or missing, and the bottom row
 * holds filler, two arrows and a page label. The current page of each player is kept in
 * workbenchPage, which both the open path and the click path read. A click on a tagged arrow
 * reopens the menu one page over. A click on an item with a custom_item id runs handleCrafting,
 * and the menu is reopened after a successful craft so the lore matches the new inventory.
 */
package org.example.prommo.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.example.prommo.era.EraContentRules;
import org.example.prommo.gui.AbstractPrommoGuiHandler;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.util.InventoryUtil;
import org.example.prommo.util.TextUtil;

public class CraftingGUI extends AbstractPrommoGuiHandler implements Listener {

    /**
     * Five rows of nine slots hold recipes, and the sixth row, slots 45 to 53, is kept for
     * navigation.
     */
    private static final int ITEMS_PER_PAGE = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_PAGE_INFO = 49;
    private static final int SLOT_NEXT = 53;

    /**
     * Last shown page per player, keyed by UUID, so reopening returns to the same page.
     */
    private final Map<UUID, Integer> workbenchPage = new ConcurrentHashMap<>();

    public CraftingGUI(ProMMOPlugin plugin) {
        super(plugin);
    }

    private NamespacedKey key(String s) { return new NamespacedKey(plugin, s); }

    /**
     * Page 0 is used on first open, and the overload clamps a stored page that is now past the end
     * of the recipe list.
     */
    public void openCrafting(Player player) {
        openCrafting(player, workbenchPage.getOrDefault(player.getUniqueId(), 0));
    }

    private void openCrafting(Player player, int page) {
        List<String> allIds = plugin.getCustomItemManager().getWorkbenchCraftIdsFor(player);
        // Zero-based last page, for example 46 ids give (46 - 1) / 45 = 1, so two pages; 45 ids
        // give 0, and an empty list also gives 0 so one empty page is shown.
        int maxPage = allIds.isEmpty() ? 0 : (allIds.size() - 1) / ITEMS_PER_PAGE;
        page = Math.max(0, Math.min(page, maxPage));
        // Stored after clamping so arrow clicks start from the page actually shown.
        workbenchPage.put(player.getUniqueId(), page);

        String title = plugin.getLocaleManager().get(player, "gui_workbench_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.CRAFTING, 54, title);
        int start = page * ITEMS_PER_PAGE;
        // Stops at the end of the list, so the last page may leave slots empty, and an id the
        // manager cannot resolve leaves a gap.
        for (int i = 0; i < ITEMS_PER_PAGE && start + i < allIds.size(); i++) {
            String id = allIds.get(start + i);
            ItemStack item = plugin.getCustomItemManager().getItem(id, player);
            if (item != null) {
                inv.setItem(i, addRequirementsToLore(player, item, id));
            }
        }
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            fm.displayName(TextUtil.comp(" "));
            filler.setItemMeta(fm);
        }
        // Fills the bottom row except the three control slots, which are set below.
        for (int s = 45; s <= 53; s++) {
            if (s == SLOT_PREV || s == SLOT_PAGE_INFO || s == SLOT_NEXT) {
                continue;
            }
            inv.setItem(s, filler);
        }
        // With no earlier page this is a gray pane with the same name but no workbench_nav tag, so
        // clicking it does nothing.
        ItemStack prev = new ItemStack(page > 0 ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta pm = prev.getItemMeta();
        if (pm != null) {
            pm.displayName(TextUtil.comp(plugin.getLocaleManager().get(player, "gui_workbench_page_prev")));
            if (page > 0) {
                pm.getPersistentDataContainer().set(key("workbench_nav"), PersistentDataType.STRING, "prev");
            }
            prev.setItemMeta(pm);
        }
        inv.setItem(SLOT_PREV, prev);

        ItemStack next = new ItemStack(page < maxPage ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta nm = next.getItemMeta();
        if (nm != null) {
            nm.displayName(TextUtil.comp(plugin.getLocaleManager().get(player, "gui_workbench_page_next")));
            if (page < maxPage) {
                nm.getPersistentDataContainer().set(key("workbench_nav"), PersistentDataType.STRING, "next");
            }
            next.setItemMeta(nm);
        }
        inv.setItem(SLOT_NEXT, next);

        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            // Pages are shown one-based, for example page index 0 of maxPage 1 reads as 1 of 2.
            im.displayName(TextUtil.comp(plugin.getLocaleManager().get(player, "gui_workbench_page_status")
                    .replace("%current%", String.valueOf(page + 1))
                    .replace("%total%", String.valueOf(maxPage + 1))));
            info.setItemMeta(im);
        }
        inv.setItem(SLOT_PAGE_INFO, info);
        player.openInventory(inv);
    }

    /**
     * Works on a clone of the item, adds a blank line and a header, then one line per requirement:
     * a green check if the inventory holds at least that amount, otherwise a red cross. The marks
     * reflect the inventory at the time the menu is opened.
     */
    private ItemStack addRequirementsToLore(Player player, ItemStack item, String id) {
        ItemStack clone = item.clone();
        ItemMeta meta = clone.getItemMeta();
        if (meta == null) return clone;

        // Safely get existing lore or create a new list
        List<String> lore;
        if (meta.lore() != null && !meta.lore().isEmpty()) {
            lore = new ArrayList<>(TextUtil.legacyLore(meta));
        } else {
            lore = new ArrayList<>();
        }
        
        lore.add("");
        lore.add("§e§lBenötigte Materialien:");

        List<ItemStack> requirements = WorkbenchCraftMaterials.requirements(id);
        for (ItemStack req : requirements) {
            boolean has = player.getInventory().containsAtLeast(req, req.getAmount());
            lore.add((has ? "§a✔ " : "§c✘ ") + "§7" + req.getAmount() + "x " + req.getType().name());
        }

        TextUtil.applyLore(meta, lore);
        clone.setItemMeta(meta);
        return clone;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.CRAFTING)) return;

        // Cancelled before any other check, so clicks in the player's own inventory are blocked
        // too while this menu is open.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        // Only clicks in the menu itself are acted on.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        var clickedMeta = clicked.getItemMeta();
        if (clickedMeta != null) {
            String nav = clickedMeta.getPersistentDataContainer().get(key("workbench_nav"), PersistentDataType.STRING);
            if ("prev".equals(nav)) {
                int p = workbenchPage.getOrDefault(player.getUniqueId(), 0);
                // Rechecked here so a stale prev tag cannot move below page 0.
                if (p > 0) {
                    openCrafting(player, p - 1);
                }
                return;
            }
            if ("next".equals(nav)) {
                // The recipe list is fetched again because it may have changed since the menu was
                // drawn.
                List<String> all = plugin.getCustomItemManager().getWorkbenchCraftIdsFor(player);
                int maxPage = all.isEmpty() ? 0 : (all.size() - 1) / ITEMS_PER_PAGE;
                int p = workbenchPage.getOrDefault(player.getUniqueId(), 0);
                if (p < maxPage) {
                    openCrafting(player, p + 1);
                }
                return;
            }
        }

        // Filler, the page label and untagged panes have no custom_item id and are ignored.
        NamespacedKey customKey = new NamespacedKey(plugin, "custom_item");
        String id = (clickedMeta != null)
                ? clickedMeta.getPersistentDataContainer().get(customKey, PersistentDataType.STRING)
                : null;
        // Reopened only after a successful craft, which refreshes the check marks in the lore.
        if (id != null && handleCrafting(player, id)) {
            openCrafting(player);
        }
    }

    /**
     * @return true if the craft succeeded
     */
    private boolean handleCrafting(Player player, String id) {
        // Checks run in order (era, recipe, result item, free space, materials), and nothing is
        // removed from the inventory until all of them pass.
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
        if (!EraContentRules.isItemAllowed(id, profile.getGameplayEra())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_era_item_blocked"));
            return false;
        }

        String prof = profile.getProfession();
        int profLevel = profile.getProfessionLevel();

        List<ItemStack> requirements = WorkbenchCraftMaterials.requirements(id);
        // An id with no material list is treated as not craftable and returns without a message.
        if (requirements.isEmpty()) {
            return false;
        }

        ItemStack result = plugin.getCustomItemManager().getItem(id, player);
        if (result == null) {
            plugin.getLogger().warning("[workbench] Unknown recipe id from GUI (PDC): " + id
                    + " - update the plugin jar or recreate the old GUI item.");
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_workbench_unknown_recipe"));
            return false;
        }

        // Space is checked before materials are taken, so a full inventory does not cost
        // materials.
        if (!InventoryUtil.canFitMainStorage(player, result)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_workbench_inventory_full"));
            return false;
        }

        // Bonus chance is profLevel * 0.02: level 10 gives 20 %, and level 50 or higher always
        // succeeds. Item type is matched by substring of the id, so an id containing "pickaxe"
        // also matches "axe".
        boolean hasBonus = false;
        if (("BLACKSMITH".equals(prof) && (id.contains("sword") || id.contains("pickaxe") || id.contains("axe") || id.contains("helmet") 
                || id.contains("chestplate") || id.contains("leggings") || id.contains("boots"))
                || "ALCHEMIST".equals(prof) && (id.contains("potion") || id.contains("elixir") || id.contains("water") || id.startsWith("brew_")))
                && profLevel > 0 && Math.random() < profLevel * 0.02) {
            hasBonus = true;
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_workbench_bonus"));
        }

        // Every requirement is checked at its full amount, even when the bonus will take only
        // half.
        for (ItemStack req : requirements) {
            if (!player.getInventory().containsAtLeast(req, req.getAmount())) {
                player.sendMessage(plugin.getLocaleManager().get(player, "msg_workbench_missing")
                        .replace("%amount%", String.valueOf(req.getAmount()))
                        .replace("%item%", req.getType().name()));
                return false;
            }
        }

        if (!hasBonus) {
            for (ItemStack req : requirements) {
                player.getInventory().removeItem(req.clone());
            }
        } else {
            for (ItemStack req : requirements) {
                int originalAmount = req.getAmount();
                // Integer halving: 5 becomes 2, and 1 becomes 0, which is then raised to 1 so each
                // material costs at least one.
                int newAmount = originalAmount / 2;
                if (newAmount == 0 && originalAmount > 0) newAmount = 1;
                
                ItemStack toRemove = req.clone();
                toRemove.setAmount(newAmount);
                player.getInventory().removeItem(toRemove);
            }
        }

        // addItem returns whatever did not fit, and that is dropped at the player's feet.
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(result);
        if (!overflow.isEmpty()) {
            for (ItemStack left : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
        player.sendMessage(plugin.getLocaleManager().get(player, "msg_workbench_crafted"));
        return true;
    }
}
