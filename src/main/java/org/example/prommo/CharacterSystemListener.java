/*
 * Runs the per-account character selection menu: on join it opens a slot grid where each slot
 * shows an existing character or a create button, and clicks are routed by tags stored in each
 * item's persistent data. Creating a character parks the chosen slot in awaitingNameInput until
 * the next chat message supplies a name, which is checked on the main thread. Deleting goes
 * through a confirm menu, or through a shift-right-click that must be repeated within six seconds
 * unless the player holds the bypass permission. Closing an inventory without an active character
 * reopens the menu, and quitting drops all pending state for that player.
 */
package org.example.prommo;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.model.CharacterRecord;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.service.ProfileService;
import org.example.prommo.util.TextUtil;

/**
 * Charakterwahl: mehrere Slots pro Account.
 */
public class CharacterSystemListener implements Listener {

    /**
     * Keys, under the plugin's namespace, that tag menu items so click handling tells item roles
     * apart by data rather than by display name or position.
     */
    private static final String PDC_CHARACTER_ID = "char_select_id";
    private static final String PDC_CREATE_SLOT = "char_create_slot";
    private static final String PDC_DELETE_CONFIRM_ID = "char_delete_confirm_id";
    private static final String PDC_DELETE_CANCEL = "char_delete_cancel";
    /**
     * Holders delete on the first shift-right-click, and that delete is passed force=true.
     */
    private static final String PERM_DELETE_BYPASS = "prommo.admin.character.delete.bypass";
    /**
     * Window for the second shift-right-click on the same character: a first click at t=10 000 ms
     * allows the deleting click up to t=16 000 ms inclusive.
     */
    private static final long DIRECT_DELETE_WINDOW_MS = 6_000L;

    private final ProMMOPlugin plugin;
    private final ProfileService profiles;
    /** UUID → Slot-Index (Namenseingabe im Chat). */
    private final Map<UUID, Integer> awaitingNameInput = new ConcurrentHashMap<>();
    /**
     * One armed quick delete per player; cleared on quit, on any inventory close while no name is
     * awaited, on opening the confirm menu, on picking a create slot, and when it fires.
     */
    private final Map<UUID, PendingDirectDelete> pendingDirectDelete = new ConcurrentHashMap<>();

    public CharacterSystemListener(ProMMOPlugin plugin) {
        this.plugin = plugin;
        // Captured once, so the listener keeps using the service the plugin returned at
        // construction.
        this.profiles = plugin.getProfileService();
    }

    /**
     * JoinListener handles the same event at LOWEST priority, so its async profile preload has
     * started before this handler schedules its work 20 ticks later.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("characterSystem.enabled", true)) {
            return;
        }
        Player p = event.getPlayer();
        // The player object is captured; if the player quits during the delay, openCharacterSelect
        // returns early because it checks isOnline.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            PlayerProfile profile = profiles.loadOrCreate(p.getUniqueId());
            if (profile.isInitialized() && plugin.getConfig().getBoolean("era_worlds.teleport_on_join", true)
                    && plugin.getEraWorldManager() != null) {
                plugin.getEraWorldManager().teleportToEraWorld(p, profile, "join");
            }
            // The era teleport runs a tick later and closes open inventories, so the menu opens after it.
            Bukkit.getScheduler().runTask(plugin, () -> openCharacterSelect(p));
        }, 20L);
    }

    /**
     * Pending name input and quick delete are dropped first so later tasks find nothing for this
     * UUID; the active character's state is persisted and only then is the session cleared.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        awaitingNameInput.remove(id);
        pendingDirectDelete.remove(id);
        profiles.persistActiveCharacterState(event.getPlayer());
        profiles.clearSession(id);
    }

    /**
     * Acts only while a create slot is pending for this player; the chat message is cancelled so
     * the typed name never appears in chat. The event is asynchronous, so only the text is
     * extracted here and all profile and inventory work is handed to the main thread.
     */
    @EventHandler
    public void onChatNameInput(AsyncChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Integer requestedSlot = awaitingNameInput.get(uuid);
        if (requestedSlot == null) {
            return;
        }
        event.setCancelled(true);
        String name = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Re-checked on the main thread: if the prompt was cancelled, the player quit, or a
            // different create slot was picked in the meantime, this message is ignored.
            Integer currentSlot = awaitingNameInput.get(uuid);
            if (currentSlot == null || !currentSlot.equals(requestedSlot)) {
                return;
            }
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                return;
            }
            // Typing "abbrechen" or "cancel", in any letter case, leaves the prompt and reopens
            // the menu.
            if (name.equalsIgnoreCase("abbrechen") || name.equalsIgnoreCase("cancel")) {
                awaitingNameInput.remove(uuid);
                player.sendMessage(msg(player, "character_name_input_cancelled"));
                openCharacterSelect(player);
                return;
            }
            // Invalid or taken names leave the slot pending, so the player can simply type another
            // name.
            if (!profiles.isCharacterNameValid(name)) {
                player.sendMessage(msg(player, "character_name_invalid"));
                return;
            }
            if (!profiles.isCharacterNameAvailable(name)) {
                player.sendMessage(msg(player, "character_name_taken"));
                return;
            }
            // Removed before creating, so a second chat line already queued fails the re-check
            // above and cannot create a second character for the same slot.
            awaitingNameInput.remove(uuid);
            CharacterRecord created = profiles.createCharacter(uuid, currentSlot, name);
            // On a failed switch the new character still exists but is not active; the player only
            // gets an error message.
            if (!profiles.switchActiveCharacter(player, created.getCharacterId())) {
                player.sendMessage(msg(player, "character_activate_failed"));
                return;
            }
            player.sendMessage(msg(player, "character_created").replace("%name%", name));
            // A fresh character goes straight on to era selection.
            plugin.getSelectionGUI().openEra(player);
        });
    }

    /**
     * Acts only when the top inventory is the select or delete-confirm menu, and cancels every
     * such click, including clicks in the player's own inventory, so nothing can be moved.
     */
    @EventHandler
    public void onCharacterSelectClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        boolean isSelectMenu = PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.CHARACTER_SELECT);
        boolean isDeleteConfirm = PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.CHARACTER_DELETE_CONFIRM);
        if (!isSelectMenu && !isDeleteConfirm) {
            return;
        }
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType().isAir()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        if (isDeleteConfirm) {
            // The confirm tag is written from a UUID by openDeleteConfirm; UUID.fromString would
            // throw IllegalArgumentException on a malformed value.
            String confirmRaw = meta.getPersistentDataContainer().get(key(PDC_DELETE_CONFIRM_ID), PersistentDataType.STRING);
            if (confirmRaw != null) {
                UUID charId = UUID.fromString(confirmRaw);
                applyCharacterDelete(player, charId);
                // The select menu is rebuilt after every delete attempt, whatever the result.
                openCharacterSelect(player);
                return;
            }
            Byte cancel = meta.getPersistentDataContainer().get(key(PDC_DELETE_CANCEL), PersistentDataType.BYTE);
            // Only the cancel item carries byte 1; clicks on any other item in the confirm menu do
            // nothing.
            if (cancel != null && cancel == 1) {
                openCharacterSelect(player);
            }
            return;
        }

        String charIdRaw = meta.getPersistentDataContainer().get(key(PDC_CHARACTER_ID), PersistentDataType.STRING);
        if (charIdRaw != null) {
            UUID charId = UUID.fromString(charIdRaw);
            // Right-click opens the confirm menu and shift-right-click uses the two-step quick
            // delete; every other click type switches to this character.
            if (event.isRightClick()) {
                if (event.isShiftClick()) {
                    handleShiftRightDelete(player, charId);
                } else {
                    openDeleteConfirm(player, charId);
                }
                return;
            }
            boolean switched = profiles.switchActiveCharacter(player, charId);
            if (!switched) {
                player.sendMessage(msg(player, "character_load_failed"));
                return;
            }
            // Closing fires onCharacterSelectClose, which reopens the menu only when no active
            // character is found.
            player.closeInventory();
            PlayerProfile active = profiles.loadOrCreate(player.getUniqueId());
            // An uninitialized character resumes setup at era selection; an initialized one gets
            // attributes and mythic stats applied and is teleported when an era world manager
            // exists.
            if (!active.isInitialized()) {
                plugin.getSelectionGUI().openEra(player);
            } else {
                player.sendMessage(msg(player, "character_loaded"));
                plugin.getCombatManager().applyAttributes(player, active);
                plugin.getMythicIntegrationManager().syncStats(player, active);
                if (plugin.getEraWorldManager() != null) {
                    plugin.getEraWorldManager().teleportToEraWorld(player, active, "character");
                }
            }
            return;
        }

        Integer slot = meta.getPersistentDataContainer().get(key(PDC_CREATE_SLOT), PersistentDataType.INTEGER);
        if (slot != null) {
            pendingDirectDelete.remove(player.getUniqueId());
            // The slot is recorded before the inventory closes, so the close handler sees a
            // pending name and leaves the menu shut while the player types.
            awaitingNameInput.put(player.getUniqueId(), slot);
            player.closeInventory();
            player.sendMessage(msg(player, "character_name_prompt"));
        }
    }

    /**
     * Fires for every inventory close, not only this menu's, so any closed inventory can trigger
     * the reopen.
     */
    @EventHandler
    public void onCharacterSelectClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("characterSystem.enabled", true)) {
            return;
        }
        // While a name is awaited the menu stays closed so the player can type in chat.
        if (awaitingNameInput.containsKey(player.getUniqueId())) {
            return;
        }
        pendingDirectDelete.remove(player.getUniqueId());
        // Without an active character the menu reopens 2 ticks later, so the player cannot leave
        // character selection by closing it. The account's own UUID, the profile id without a
        // character, counts only if a (legacy) character carries it.
        Optional<UUID> active = profiles.getActiveCharacterId(player.getUniqueId()).filter(id -> !id.equals(player.getUniqueId())
                || profiles.getCharacters(player.getUniqueId()).stream().anyMatch(c -> c.getCharacterId().equals(id)));
        if (active.isPresent()) {
            return;
        }
        // Opening the menu closes what is open and so comes back here; it is skipped while the menu
        // is open again, so the reopening cannot loop.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!PrommoMenuHolder.isTop(player.getOpenInventory().getTopInventory(), PrommoMenuHolder.Type.CHARACTER_SELECT)) {
                openCharacterSelect(player);
            }
        }, 2L);
    }

    private void openCharacterSelect(Player player) {
        // Offline players are skipped, which also covers delayed calls that run after a quit.
        if (!player.isOnline()) {
            return;
        }
        int maxSlots = profiles.getMaxCharacterSlots();
        // Rows follow the slot count, clamped to 1..6: 9 slots give (9-1)/9+1 = 1 row, 10 slots
        // give 2, and 0 slots give 1 because Java integer division truncates -1/9 to 0.
        int rows = Math.max(1, Math.min(6, (maxSlots - 1) / 9 + 1));
        Inventory inv = PrommoMenuHolder.create(
                PrommoMenuHolder.Type.CHARACTER_SELECT,
                rows * 9,
                msg(player, "character_select_title"));

        List<CharacterRecord> chars = profiles.getCharacters(player.getUniqueId());
        Map<Integer, CharacterRecord> bySlot = new HashMap<>();
        // If two records share a slot index the later one in the list wins; records whose index is
        // maxSlots or above are never shown.
        for (CharacterRecord rec : chars) {
            bySlot.put(rec.getSlotIndex(), rec);
        }

        for (int slot = 0; slot < maxSlots; slot++) {
            CharacterRecord rec = bySlot.get(slot);
            if (rec != null) {
                inv.setItem(slot, existingCharacterItem(player, rec));
            } else {
                inv.setItem(slot, createCharacterItem(player, slot));
            }
        }
        player.openInventory(inv);
    }

    /**
     * Public entry point for other menus, so the private builder stays the single place the grid
     * is built.
     */
    public void openCharacterSelectFromMenu(Player player) {
        openCharacterSelect(player);
    }

    private static final String SECTION_SIGN = "\u00A7";

    private ItemStack existingCharacterItem(Player player, CharacterRecord rec) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The name is prefixed with the legacy formatting code for green.
            meta.displayName(TextUtil.comp(SECTION_SIGN + "a" + rec.getName()));
            List<String> lore = new ArrayList<>();
            // Slots are shown one-based: index 0 appears as 1.
            lore.add(msg(player, "character_lore_slot").replace("%slot%", String.valueOf(rec.getSlotIndex() + 1)));
            // A missing race or class is shown as "-".
            lore.add(msg(player, "character_lore_race").replace("%race%", Optional.ofNullable(rec.getRace()).orElse("-")));
            lore.add(msg(player, "character_lore_class").replace("%class%", Optional.ofNullable(rec.getClazz()).orElse("-")));
            lore.add(msg(player, "character_lore_status").replace("%status%", rec.isInitialized() ? msg(player, "character_status_ready") : msg(player, "character_status_incomplete")));
            lore.add(msg(player, "character_lore_play"));
            lore.add(msg(player, "character_lore_delete"));
            lore.add(msg(player, "character_lore_quick_delete"));
            TextUtil.applyLore(meta, lore);
            // The character id tag is what onCharacterSelectClick reads back to pick this
            // character.
            meta.getPersistentDataContainer().set(key(PDC_CHARACTER_ID), PersistentDataType.STRING, rec.getCharacterId().toString());
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createCharacterItem(Player player, int slot) {
        ItemStack item = new ItemStack(Material.LIME_WOOL);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.comp(msg(player, "character_create_name")));
            TextUtil.applyLore(meta, List.of(
                    msg(player, "character_lore_slot").replace("%slot%", String.valueOf(slot + 1)),
                    msg(player, "character_create_hint")
            ));
            // Stores the zero-based slot index, the same value later kept in awaitingNameInput and
            // passed to createCharacter.
            meta.getPersistentDataContainer().set(key(PDC_CREATE_SLOT), PersistentDataType.INTEGER, slot);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A new key per call is enough: NamespacedKey compares by namespace and key, so keys built at
     * write and at read time match.
     */
    private NamespacedKey key(String k) {
        return new NamespacedKey(plugin, k);
    }

    /**
     * Looks the character up among this player's own characters and sends not-found otherwise;
     * builds a 27-slot menu with confirm at index 11 and cancel at index 15, both in the middle
     * row.
     */
    private void openDeleteConfirm(Player player, UUID characterId) {
        // Opening the confirm menu disarms any quick delete.
        pendingDirectDelete.remove(player.getUniqueId());
        CharacterRecord rec = null;
        for (CharacterRecord c : profiles.getCharacters(player.getUniqueId())) {
            if (c.getCharacterId().equals(characterId)) {
                rec = c;
                break;
            }
        }
        if (rec == null) {
            player.sendMessage(msg(player, "character_not_found"));
            return;
        }
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.CHARACTER_DELETE_CONFIRM, 27, msg(player, "character_delete_title"));

        ItemStack yes = new ItemStack(Material.RED_WOOL);
        ItemMeta yesMeta = yes.getItemMeta();
        if (yesMeta != null) {
            yesMeta.displayName(TextUtil.comp(msg(player, "character_delete_confirm")));
            TextUtil.applyLore(yesMeta, List.of(
                    msg(player, "character_delete_lore_name").replace("%name%", rec.getName()),
                    msg(player, "character_delete_lore_irreversible")
            ));
            yesMeta.getPersistentDataContainer().set(key(PDC_DELETE_CONFIRM_ID), PersistentDataType.STRING, characterId.toString());
            yes.setItemMeta(yesMeta);
        }
        inv.setItem(11, yes);

        ItemStack cancel = new ItemStack(Material.LIME_WOOL);
        ItemMeta cMeta = cancel.getItemMeta();
        if (cMeta != null) {
            cMeta.displayName(TextUtil.comp(msg(player, "character_delete_cancel")));
            TextUtil.applyLore(cMeta, List.of(msg(player, "character_delete_cancel_lore")));
            cMeta.getPersistentDataContainer().set(key(PDC_DELETE_CANCEL), PersistentDataType.BYTE, (byte) 1);
            cancel.setItemMeta(cMeta);
        }
        inv.setItem(15, cancel);

        player.openInventory(inv);
    }

    /**
     * With the bypass permission the character is deleted at once with force; otherwise the first
     * click arms and a second click on the same character within the window deletes it.
     */
    private void handleShiftRightDelete(Player player, UUID characterId) {
        UUID playerId = player.getUniqueId();
        if (player.hasPermission(PERM_DELETE_BYPASS)) {
            applyCharacterDelete(player, characterId, true);
            openCharacterSelect(player);
            return;
        }
        long now = System.currentTimeMillis();
        PendingDirectDelete pending = pendingDirectDelete.get(playerId);
        // A click on another character, or after the window has run out, arms anew for that
        // character instead of deleting: a click at t=0 followed by one at t=7 000 only re-arms
        // until t=13 000.
        if (pending != null && pending.characterId().equals(characterId) && now <= pending.expiresAtMs()) {
            pendingDirectDelete.remove(playerId);
            applyCharacterDelete(player, characterId, false);
            openCharacterSelect(player);
            return;
        }
        pendingDirectDelete.put(playerId, new PendingDirectDelete(characterId, now + DIRECT_DELETE_WINDOW_MS));
        player.sendMessage(msg(player, "character_quick_delete_prepared"));
    }

    private void applyCharacterDelete(Player player, UUID charId) {
        applyCharacterDelete(player, charId, false);
    }

    /**
     * force is true only for bypass quick deletes; every result is mapped to a message, and any
     * result without its own case gets the generic failure message.
     */
    private void applyCharacterDelete(Player player, UUID charId, boolean force) {
        ProfileService.CharacterDeleteResult result = profiles.deleteCharacter(player.getUniqueId(), charId, force);
        switch (result) {
            case SUCCESS -> player.sendMessage(msg(player, "character_delete_success"));
            case ACTIVE_CHARACTER -> player.sendMessage(msg(player, "character_delete_active"));
            case LAST_CHARACTER -> player.sendMessage(msg(player, "character_delete_last"));
            case NOT_FOUND -> player.sendMessage(msg(player, "character_not_found"));
            default -> player.sendMessage(msg(player, "character_delete_failed"));
        }
    }

    private String msg(Player player, String key) {
        // Looks the message up in the player's locale.
        return plugin.getLocaleManager().get(player, key);
    }

    /**
     * Which character is armed for quick delete and the epoch millisecond at which the arm lapses.
     */
    private record PendingDirectDelete(UUID characterId, long expiresAtMs) {
    }
}
