/*
 * Walks a player through character setup in three menus: era, then race, then class. openEra,
 * openRace and openClass build each menu and store the chosen id on every icon in its persistent
 * data container. onClick reads that id back, keeps the era and race per player UUID in two maps,
 * and opens the next step. The class click finishes setup: it writes era, race and class into the
 * profile and saves it. It then gives a starter kit on first setup, reapplies stats and may
 * teleport the player to the era world. onQuit drops choices still pending.
 */
package org.example.prommo.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.locale.LocaleManager;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.PlayerClass;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Race;
import org.example.prommo.service.ProfileService;
import org.example.prommo.util.TextUtil;

public class SelectionGUI extends AbstractPrommoGuiHandler implements Listener {
    /**
     * Keys under which icons carry the era, race and class ids; onClick reads with the same
     * strings, so the writer and reader must stay in step.
     */
    private static final String PDC_RACE = "sel_race_id";
    private static final String PDC_CLASS = "sel_class_id";
    private static final String PDC_ERA = "sel_era_id";

    private final LocaleManager locales;
    private final ProfileService profiles;
    /**
     * Choices from earlier steps, keyed by player UUID; both maps are cleared when the class step
     * completes or the player quits.
     */
    private final Map<UUID, Race> pendingRace = new HashMap<>();
    private final Map<UUID, GameplayEra> pendingEra = new HashMap<>();

    public SelectionGUI(ProMMOPlugin plugin, LocaleManager locales, ProfileService profiles) {
        super(plugin);
        this.locales = locales;
        this.profiles = profiles;
    }

    /**
     * Creates a new key namespaced to this plugin on each call; keys with the same plugin and
     * string are equal, so set and get match.
     */
    private NamespacedKey key(String s) {
        return new NamespacedKey(plugin, s);
    }

    /**
     * Only slots 11 and 15 of the 27-slot menu hold icons, one per era; clicks on the empty slots
     * stop at onClick's AIR check.
     */
    public void openEra(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ERA_SELECT, 27,
                locales.get(player, "gui_select_era_title"));
        inv.setItem(11, eraItem(Material.IRON_SWORD, locales.get(player, "gui_era_medieval_name"),
                locales.getStringList(player, "gui_era_medieval_desc"), GameplayEra.MEDIEVAL));
        inv.setItem(15, eraItem(Material.IRON_BLOCK, locales.get(player, "gui_era_modern_name"),
                locales.getStringList(player, "gui_era_modern_desc"), GameplayEra.MODERN));
        player.openInventory(inv);
    }

    /**
     * Stores era.name() as the tag that onClick passes to GameplayEra.fromString; if the stack has
     * no meta the icon carries no tag.
     */
    private ItemStack eraItem(Material icon, String title, List<String> lore, GameplayEra era) {
        ItemStack is = item(icon, title, lore);
        ItemMeta m = is.getItemMeta();
        if (m != null) {
            m.getPersistentDataContainer().set(key(PDC_ERA), PersistentDataType.STRING, era.name());
            is.setItemMeta(m);
        }
        return is;
    }

    public void openRace(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.RACE_SELECT, 54,
                locales.get(player, "gui_select_race_title"));

        int i = 0;
        // Falls back to MEDIEVAL when no era is stored, for example when openRace is called
        // without going through the era menu.
        GameplayEra era = pendingEra.getOrDefault(player.getUniqueId(), GameplayEra.MEDIEVAL);
        // Icons fill slots 0, 1, 2 and onward in the order getRacesForEra returns the races.
        for (Race r : plugin.getDataManager().getRacesForEra(era)) {
            List<String> lore = new ArrayList<>();
            lore.add("§7" + r.getDescription(player, plugin));
            lore.add("");
            lore.add(locales.get(player, "gui_race_health").replace("%value%", String.valueOf(r.getBaseHealth())));
            lore.add(locales.get(player, "gui_race_damage").replace("%value%", String.valueOf(r.getDamageMultiplier())));
            lore.add(locales.get(player, "gui_race_speed").replace("%value%", String.valueOf(r.getSpeed())));

            // itemFromRpgStack renames a clone, so the stack from createIconStack itself stays as
            // it was.
            ItemStack it = itemFromRpgStack(r.createIconStack(), r.getDisplayName(player, plugin), lore);
            ItemMeta m = it.getItemMeta();
            if (m != null) {
                m.getPersistentDataContainer().set(key(PDC_RACE), PersistentDataType.STRING, r.getId());
                it.setItemMeta(m);
            }
            inv.setItem(i++, it);
        }
        player.openInventory(inv);
    }

    public void openClass(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.CLASS_SELECT, 54,
                locales.get(player, "gui_select_class_title"));

        int i = 0;
        GameplayEra era = pendingEra.getOrDefault(player.getUniqueId(), GameplayEra.MEDIEVAL);
        for (PlayerClass c : plugin.getDataManager().getClassesForEra(era)) {
            List<String> lore = new ArrayList<>();
            lore.add("§7" + c.getDescription(player, plugin));
            lore.add("");
            lore.add(locales.get(player, "gui_class_health").replace("%value%", String.valueOf(c.getHealthBonus())));
            // The damage bonus is shown as a whole percent: 0.15 gives 15, and the int cast
            // truncates, so 0.159 also gives 15.
            lore.add(locales.get(player, "gui_class_damage").replace("%value%", String.valueOf((int) (c.getDamageBonus() * 100))));
            lore.add(locales.get(player, "gui_class_mana").replace("%value%", String.valueOf(c.getManaBonus())));

            ItemStack it = itemFromRpgStack(c.createIconStack(), c.getDisplayName(player, plugin), lore);
            ItemMeta m = it.getItemMeta();
            if (m != null) {
                m.getPersistentDataContainer().set(key(PDC_CLASS), PersistentDataType.STRING, c.getId());
                it.setItemMeta(m);
            }
            inv.setItem(i++, it);
        }
        player.openInventory(inv);
    }

    /**
     * When the material yields no meta, the stack is returned without a name or lore.
     */
    private ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack is = new ItemStack(mat);
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.comp(name));
            TextUtil.applyLore(meta, lore);
            is.setItemMeta(meta);
        }
        return is;
    }

    /**
     * Keeps the base stack's type and other meta but replaces its display name and lore on the
     * copy.
     */
    private ItemStack itemFromRpgStack(ItemStack base, String name, List<String> lore) {
        ItemStack is = base.clone();
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.comp(name));
            TextUtil.applyLore(meta, lore);
            is.setItemMeta(meta);
        }
        return is;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // Clicks in any other menu are left to their own listeners.
        if (!PrommoMenuHolder.isTop(e.getView().getTopInventory(), PrommoMenuHolder.Type.ERA_SELECT)
                && !PrommoMenuHolder.isTop(e.getView().getTopInventory(), PrommoMenuHolder.Type.RACE_SELECT)
                && !PrommoMenuHolder.isTop(e.getView().getTopInventory(), PrommoMenuHolder.Type.CLASS_SELECT)) return;

        ItemStack current = e.getCurrentItem();
        // Empty-slot clicks return before any cancel, so this handler leaves them uncancelled.
        if (current == null || current.getType() == Material.AIR) return;

        if (PrommoMenuHolder.isTop(e.getView().getTopInventory(), PrommoMenuHolder.Type.ERA_SELECT)) {
            // Only the top inventory is checked, so while a selection menu is open this also
            // cancels clicks on items in the player's own inventory.
            e.setCancelled(true);
            ItemMeta meta = current.getItemMeta();
            if (meta == null) {
                return;
            }
            String eraRaw = meta.getPersistentDataContainer().get(key(PDC_ERA), PersistentDataType.STRING);
            // The raw tag, which may be null, goes to fromString with MEDIEVAL as the fallback.
            GameplayEra era = GameplayEra.fromString(eraRaw, GameplayEra.MEDIEVAL);
            pendingEra.put(player.getUniqueId(), era);
            openRace(player);
            return;
        }

        if (PrommoMenuHolder.isTop(e.getView().getTopInventory(), PrommoMenuHolder.Type.RACE_SELECT)) {
            e.setCancelled(true);
            ItemMeta meta = current.getItemMeta();
            if (meta == null) return;
            String rid = meta.getPersistentDataContainer().get(key(PDC_RACE), PersistentDataType.STRING);
            // An id the data manager does not resolve leaves the menu open with nothing recorded.
            Race r = rid != null ? plugin.getDataManager().getRace(rid) : null;
            if (r == null) return;
            pendingRace.put(player.getUniqueId(), r);
            openClass(player);
            return;
        }

        if (PrommoMenuHolder.isTop(e.getView().getTopInventory(), PrommoMenuHolder.Type.CLASS_SELECT)) {
            e.setCancelled(true);
            ItemMeta meta = current.getItemMeta();
            if (meta == null) return;
            String cid = meta.getPersistentDataContainer().get(key(PDC_CLASS), PersistentDataType.STRING);
            PlayerClass c = cid != null ? plugin.getDataManager().getClass(cid) : null;
            if (c == null) return;

            Race r = pendingRace.get(player.getUniqueId());
            // Without a stored race the player is sent back to the race step rather than a partly
            // filled profile being saved.
            if (r == null) {
                openRace(player);
                return;
            }

            PlayerProfile p = profiles.loadOrCreate(player.getUniqueId());
            // Read before setInitialized(true) so the starter kit is given only on the first
            // completed setup, not when an initialized profile picks again.
            boolean wasInitialized = p.isInitialized();
            GameplayEra era = pendingEra.getOrDefault(player.getUniqueId(), GameplayEra.MEDIEVAL);
            p.setGameplayEra(era);
            p.setRace(r.getId());
            p.setClazz(c.getId());
            p.setInitialized(true);

            // Saved before items are given and before the pending maps are cleared.
            profiles.saveAndSyncActiveCharacterMetadata(player.getUniqueId(), p);
            if (!wasInitialized) {
                giveStarterSet(player, era);
            }
            player.closeInventory();
            pendingRace.remove(player.getUniqueId());
            pendingEra.remove(player.getUniqueId());

            player.sendMessage(locales.get(player, "selected_race").replace("%race%", r.getDisplayName(player, plugin)));
            player.sendMessage(locales.get(player, "selected_class").replace("%class%", c.getDisplayName(player, plugin)));
            // The era name key comes from the lowercased enum name: MODERN gives era_modern_name.
            player.sendMessage(locales.get(player, "selected_era").replace("%era%", locales.get(player, "era_" + era.name().toLowerCase() + "_name")));

            // Stats are reapplied right after saving so the new race and class take effect at
            // once; the teleport is skipped when no era world manager is present.
            plugin.getCombatManager().applyAttributes(player, p);
            plugin.getMythicIntegrationManager().syncStats(player, p);
            if (plugin.getEraWorldManager() != null) {
                plugin.getEraWorldManager().teleportToEraWorld(player, p, "selection");
            }
        }
    }

    /**
     * MODERN receives the modern tutorial book; every other era receives the medieval one.
     */
    private void giveStarterSet(Player player, GameplayEra era) {
        addCustomStarterItem(player, "prommo_workbench", 1);

        addVanillaStarterItem(player, Material.WOODEN_SWORD, 1);
        addVanillaStarterItem(player, Material.WOODEN_PICKAXE, 1);
        addVanillaStarterItem(player, Material.WOODEN_AXE, 1);
        addVanillaStarterItem(player, Material.WOODEN_SHOVEL, 1);
        addVanillaStarterItem(player, Material.WOODEN_HOE, 1);

        addVanillaStarterItem(player, Material.LEATHER_HELMET, 1);
        addVanillaStarterItem(player, Material.LEATHER_CHESTPLATE, 1);
        addVanillaStarterItem(player, Material.LEATHER_LEGGINGS, 1);
        addVanillaStarterItem(player, Material.LEATHER_BOOTS, 1);

        addCustomStarterItem(player, "travel_ration", 4);
        addCustomStarterItem(player, "purified_water", 3);
        addCustomStarterItem(player, era == GameplayEra.MODERN ? "modern_tutorial_book" : "medieval_tutorial_book", 1);
    }

    private void addVanillaStarterItem(Player player, Material material, int amount) {
        // The leftover map returned by addItem is not used, so an item that does not fit is not
        // given.
        player.getInventory().addItem(new ItemStack(material, amount));
    }

    /**
     * Fetches a fresh stack once per unit, so amount 4 means four lookups, each adding one stack;
     * ids for which the manager returns null are skipped.
     */
    private void addCustomStarterItem(Player player, String id, int amount) {
        for (int i = 0; i < amount; i++) {
            var item = plugin.getCustomItemManager().getItem(id, player);
            if (item != null) player.getInventory().addItem(item);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pendingRace.remove(event.getPlayer().getUniqueId());
        pendingEra.remove(event.getPlayer().getUniqueId());
    }
}
