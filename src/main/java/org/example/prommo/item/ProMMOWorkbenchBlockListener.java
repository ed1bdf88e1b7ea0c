/*
 * Remembers which crafting tables in the world were placed from the ProMMO workbench item, and
 * opens the plugin's crafting menu in place of the vanilla table when one is right-clicked. Each
 * location is held as a string key in an in-memory set. The whole set is written back to plugin
 * storage after every place or break, and it is reloaded when the listener is built and again on
 * server load. Breaking a tracked table drops a fresh workbench item, not a vanilla one.
 * Right-clicks are always denied on tracked tables, and a per-player timestamp stops the menu from
 * opening twice in quick succession.
 */
package org.example.prommo.item;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPluginBound;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.util.ConsoleLog;

/**
 * Tracks placed ProMMO workbench blocks and opens the crafting menu on interact.
 * <p>
 * Locations are persisted through the plugin storage and migrated once from legacy
 * {@code prommo_workbench_blocks.yml} if the storage is empty but the file still exists.
 */
public final class ProMMOWorkbenchBlockListener extends AbstractPluginBound implements Listener {

    private static final String YAML_KEY = "blocks";

    /**
     * Location keys in the form worldUUID:x:y:z. The set is synchronized for single calls, but
     * iteration and bulk changes must hold its lock, as save and loadKeysFromDatabase do.
     */
    private final Set<String> locationKeys = Collections.synchronizedSet(new HashSet<>());
    /**
     * Time of each player's last menu open, used for debouncing and cleared when the player quits.
     */
    private final ConcurrentHashMap<UUID, Long> lastWorkbenchOpenMs = new ConcurrentHashMap<>();
    private final File legacyYamlFile;

    public ProMMOWorkbenchBlockListener(ProMMOPlugin plugin) {
        super(plugin);
        this.legacyYamlFile = new File(plugin.getDataFolder(), "prommo_workbench_blocks.yml");
        // Migration runs first so that the load which follows picks up any keys that were just
        // moved into storage.
        migrateYamlToDatabaseIfNeeded();
        loadKeysFromDatabase();
    }

    /**
     * Example key: "<world uuid>:12:64:-30". The block coordinates are integers, so negative
     * values keep their minus sign.
     */
    private static String blockKey(Block b) {
        return b.getWorld().getUID() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
    }

    /**
     * Replaces all stored keys with a snapshot of the current set. Storage errors are logged as
     * warnings and never reach the event that caused the save.
     */
    public void save() {
        try {
            synchronized (locationKeys) {
                // The copy is made under the set's lock because copying iterates the set.
                plugin.getStorage().replaceWorkbenchBlockKeys(new ArrayList<>(locationKeys));
            }
        } catch (Exception e) {
            logWarning("Could not save workbench block locations to the database", e);
        }
    }

    private void migrateYamlToDatabaseIfNeeded() {
        try {
            if (!legacyYamlFile.isFile()) {
                return;
            }
            // Migration happens only when the YAML file exists and storage is empty or null, so
            // keys that are already stored are never overwritten by the file.
            List<String> existing = plugin.getStorage().loadWorkbenchBlockKeys();
            if (existing != null && !existing.isEmpty()) {
                return;
            }
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(legacyYamlFile);
            List<String> list = cfg.getStringList(YAML_KEY);
            List<String> migrated = new ArrayList<>();
            // Blank entries are dropped and the rest are trimmed. Keys are not validated here;
            // loadKeysFromDatabase filters them later.
            for (String line : list) {
                if (line == null || line.isBlank()) {
                    continue;
                }
                migrated.add(line.trim());
            }
            plugin.getStorage().replaceWorkbenchBlockKeys(migrated);
            // The file is renamed only after the write to storage succeeds. If the write throws,
            // the file stays in place and migration is tried again on the next start.
            Files.move(
                    legacyYamlFile.toPath(),
                    legacyYamlFile.toPath().resolveSibling("prommo_workbench_blocks.yml.migrated"),
                    StandardCopyOption.REPLACE_EXISTING);
            ConsoleLog.success(plugin, "Workbench block locations migrated from YAML to database (backup: prommo_workbench_blocks.yml.migrated).");
        } catch (Exception e) {
            ConsoleLog.warn(plugin, "Workbench YAML migration failed: " + e.getMessage());
        }
    }

    private void loadKeysFromDatabase() {
        try {
            // On failure the set keeps whatever it held before, because clear runs only after the
            // load returns.
            List<String> keys = plugin.getStorage().loadWorkbenchBlockKeys();
            synchronized (locationKeys) {
                locationKeys.clear();
                for (String k : keys) {
                    if (k == null || k.isBlank()) {
                        continue;
                    }
                    String t = k.trim();
                    if (isValidWorkbenchLocationKey(t)) {
                        locationKeys.add(t);
                    }
                }
            }
        } catch (Exception e) {
            logWarning("Could not load workbench block locations from the database", e);
        }
    }

    /**
     * A key is valid only if it has exactly four colon-separated parts: a UUID followed by three
     * integers. Example: "abc:1:2" has three parts and is rejected. A bad UUID or number throws
     * IllegalArgumentException, which NumberFormatException extends, and that also gives false.
     */
    private static boolean isValidWorkbenchLocationKey(String k) {
        try {
            String[] p = k.split(":");
            if (p.length != 4) {
                return false;
            }
            UUID.fromString(p[0]);
            Integer.parseInt(p[1]);
            Integer.parseInt(p[2]);
            Integer.parseInt(p[3]);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerLoad(ServerLoadEvent event) {
        loadKeysFromDatabase();
    }

    /**
     * MONITOR with ignoreCancelled records only placements that actually went through.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlace(BlockPlaceEvent event) {
        Block b = event.getBlockPlaced();
        if (b.getType() != Material.CRAFTING_TABLE) {
            return;
        }
        // Vanilla crafting tables return null here and stay untracked.
        ItemStack inHand = resolvePlacedWorkbenchStack(event);
        if (inHand == null) {
            return;
        }
        locationKeys.add(blockKey(b));
        save();
    }

    /** Finds the placed ProMMO workbench stack, checking the event item and the placing hand. */
    private ItemStack resolvePlacedWorkbenchStack(BlockPlaceEvent event) {
        CustomItemManager mgr = plugin.getCustomItemManager();
        Player p = event.getPlayer();
        List<ItemStack> candidates = new ArrayList<>(3);
        candidates.add(event.getItemInHand());
        candidates.add(event.getHand() == EquipmentSlot.OFF_HAND
                ? p.getInventory().getItemInOffHand()
                : p.getInventory().getItemInMainHand());
        for (ItemStack s : candidates) {
            // The event's item is tried first and then the item in the hand that placed. The first
            // one that is a crafting table recognised as a ProMMO workbench wins.
            if (s != null && s.getType() == Material.CRAFTING_TABLE && mgr.isProMMOWorkbench(s)) {
                return s;
            }
        }
        return null;
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent event) {
        Block b = event.getBlock();
        if (b.getType() != Material.CRAFTING_TABLE) {
            return;
        }
        String k = blockKey(b);
        // remove returns false for untracked tables, which leaves their vanilla break and drop
        // unchanged.
        if (!locationKeys.remove(k)) {
            return;
        }
        // Turns off the vanilla drop so that the tracked table gives back only the ProMMO
        // workbench item created below, in the breaking player's locale.
        event.setDropItems(false);
        save();
        String locale = event.getPlayer() != null
                ? plugin.getLocaleManager().getPlayerLocale(event.getPlayer())
                : plugin.getLocaleManager().getDefaultLocaleCode();
        ItemStack drop = plugin.getCustomItemManager().createProMMOWorkbench(locale);
        // The 0.5 offsets drop the item from the centre of the block.
        b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), drop);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastWorkbenchOpenMs.remove(event.getPlayer().getUniqueId());
    }

    private static final long OPEN_DEBOUNCE_MS = 200L;

    /**
     * All three flags are set so that neither the vanilla crafting table nor an item use in the
     * hand takes effect.
     */
    private static void denyInteraction(PlayerInteractEvent event) {
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
    }

    /** An off-hand click counts as a duplicate when the main hand holds an item. */
    private static boolean isDuplicateOffHandWorkbenchClick(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.OFF_HAND) {
            return false;
        }
        ItemStack main = event.getPlayer().getInventory().getItemInMainHand();
        return main != null && main.getType() != Material.AIR;
    }

    /**
     * The time is stored only when an open goes ahead. Example: a previous open at 1000 and a
     * click at 1150 gives 150, which is under 200, so the click is skipped and 1000 stays as the
     * reference time.
     */
    private boolean shouldSkipDuplicateOpen(Player player) {
        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        Long prev = lastWorkbenchOpenMs.get(id);
        if (prev != null && (now - prev) < OPEN_DEBOUNCE_MS) {
            return true;
        }
        lastWorkbenchOpenMs.put(id, now);
        return false;
    }

    /**
     * HIGHEST with ignoreCancelled runs after lower-priority handlers and does nothing if one of
     * them has already cancelled the click.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block clicked = event.getClickedBlock();
        if (clicked == null || clicked.getType() != Material.CRAFTING_TABLE) {
            return;
        }
        if (!locationKeys.contains(blockKey(clicked))) {
            return;
        }
        Player player = event.getPlayer();
        if (isDuplicateOffHandWorkbenchClick(event)) {
            denyInteraction(event);
            return;
        }
        // If the plugin's crafting menu is already the player's top inventory, the click is denied
        // and the menu is not reopened.
        if (PrommoMenuHolder.isTop(player.getOpenInventory().getTopInventory(),
                PrommoMenuHolder.Type.CRAFTING)) {
            denyInteraction(event);
            return;
        }
        // The click is denied before the debounce check, so even a debounced click never opens the
        // vanilla crafting table.
        denyInteraction(event);
        if (shouldSkipDuplicateOpen(player)) {
            return;
        }
        plugin.getCraftingGUI().openCrafting(player);
    }
}
