/*
 * Manages character profiles for player accounts. One account may own several characters, and each
 * character has its own profile, inventory and storage record. In-memory maps tie accounts to
 * their active character and cache profiles by character id. The active character is resolved from
 * memory first, then from storage, migrating a pre-character profile when one exists. Profile
 * writes go through a single daemon I/O thread whose futures are tracked, so awaitPendingSaves can
 * drain them before the executor is shut down. Switching characters stores the old profile and
 * inventory before loading the new ones onto the player.
 */
package org.example.prommo.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.CharacterRecord;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.storage.Storage;

public class ProfileService {
    private final ProMMOPlugin plugin;
    private final Storage storage;

    public enum CharacterDeleteResult { SUCCESS, NOT_FOUND, ACTIVE_CHARACTER, LAST_CHARACTER, ERROR }

    /**
     * Keyed by character id. When an account has no character, the account UUID itself serves as
     * that key.
     */
    private final Map<UUID, PlayerProfile> cache = new ConcurrentHashMap<>(); // characterId -> profile
    /**
     * Filled by loadOrCreate, switchActiveCharacter and the force-delete fallback, and emptied by
     * clearSession. resolveActiveCharacterId only reads it.
     */
    private final Map<UUID, UUID> activeCharacterByAccount = new ConcurrentHashMap<>(); // accountUuid -> activeCharacterId
    private final Map<UUID, UUID> accountByCharacter = new ConcurrentHashMap<>(); // characterId -> accountUuid
    /**
     * Holds only saves that have not completed; each future removes itself when it finishes.
     */
    private final Set<CompletableFuture<Void>> pendingSaves = ConcurrentHashMap.newKeySet();
    /**
     * A single thread runs saves and preloads in the order they were submitted. The daemon flag
     * keeps the thread from holding the JVM open.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "prommo-profile-io");
        t.setDaemon(true);
        return t;
    });

    public ProfileService(ProMMOPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public PlayerProfile loadOrCreate(UUID uuid) {
        // Falls back to the account UUID when no character can be resolved, for example a new
        // player before character setup.
        UUID activeCharacterId = resolveActiveCharacterId(uuid).orElse(uuid);
        activeCharacterByAccount.put(uuid, activeCharacterId);
        accountByCharacter.put(activeCharacterId, uuid);
        // computeIfAbsent cannot throw checked exceptions, so storage failures escape as an
        // unchecked RuntimeException to the caller.
        return cache.computeIfAbsent(activeCharacterId, id -> {
            try {
                Optional<PlayerProfile> loaded = storage.loadProfile(id);
                return loaded.orElseGet(() -> new PlayerProfile(id));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public void preloadProfileAsync(UUID uuid) {
        // Resolution and loading run on the I/O thread. The result is handed to the server thread,
        // where putIfAbsent keeps any profile that loadOrCreate already cached in the meantime. An
        // absent profile caches nothing.
        ioExecutor.execute(() -> {
            try {
                Optional<UUID> activeOpt = resolveActiveCharacterId(uuid);
                UUID profileId = activeOpt.orElse(uuid);
                Optional<PlayerProfile> loaded = storage.loadProfile(profileId);
                if (loaded.isPresent()) {
                    PlayerProfile p = loaded.get();
                    Bukkit.getScheduler().runTask(plugin, () -> cache.putIfAbsent(profileId, p));
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Profile preload failed: " + uuid, e);
            }
        });
    }

    public void save(PlayerProfile profile) {
        cache.put(profile.getUuid(), profile);
        // The snapshot is taken on the calling thread, so changes made after save returns do not
        // alter the queued write.
        PlayerProfile snapshot = profile.snapshot();
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            try {
                storage.saveProfile(snapshot);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Async profile save failed (" + snapshot.getUuid() + ")", e);
            }
        }, ioExecutor);
        pendingSaves.add(future);
        // Removal on completion keeps the set limited to saves that are still outstanding.
        future.whenComplete((ignored, throwable) -> pendingSaves.remove(future));
    }

    public void saveAllSync() {
        // Writes run synchronously on the calling thread and do not use the I/O executor. The
        // values are copied first so that concurrent cache changes do not affect the loop.
        for (PlayerProfile profile : new ArrayList<>(cache.values())) {
            try {
                storage.saveProfile(profile.snapshot());
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Profile save failed: " + profile.getUuid(), e);
            }
        }
    }

    public List<CharacterRecord> getCharacters(UUID accountUuid) {
        try {
            List<CharacterRecord> chars = storage.listCharacters(accountUuid);
            // The repair may move slot indexes in place and persist them, so the list is sorted by
            // the corrected slots.
            repairCharacterSlotsIfNeeded(accountUuid, chars);
            chars.sort(Comparator.comparingInt(CharacterRecord::getSlotIndex));
            return chars;
        }
        catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load character list: " + accountUuid, e);
            // A storage failure looks like an account with no characters.
            return new ArrayList<>();
        }
    }

    public int getMaxCharacterSlots() {
        // Never less than 1 slot, and 5 by default.
        return Math.max(1, plugin.getConfig().getInt("characterSystem.maxSlots", 5));
    }

    public boolean isCharacterNameValid(String name) {
        // Accepts 3 to 16 ASCII letters, digits or underscores.
        return name != null && name.matches("^[A-Za-z0-9_]{3,16}$");
    }

    public boolean isCharacterNameAvailable(String name) {
        try {
            return storage.findCharacterByName(name).isEmpty();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Character name availability check failed.", e);
            // A failed lookup reports the name as unavailable.
            return false;
        }
    }

    public CharacterRecord createCharacter(UUID accountUuid, int slotIndex, String name) {
        try {
            UUID characterId = UUID.randomUUID();
            // The record is written first and the profile second, both synchronously. The new
            // character does not become active.
            CharacterRecord rec = storage.createCharacter(accountUuid, slotIndex, name, characterId);
            PlayerProfile profile = new PlayerProfile(characterId);
            profile.setCharacterSlot(slotIndex);
            storage.saveProfile(profile);
            cache.put(characterId, profile);
            accountByCharacter.put(characterId, accountUuid);
            return rec;
        } catch (Exception e) {
            throw new RuntimeException("Could not create character", e);
        }
    }

    public CharacterDeleteResult deleteCharacter(UUID accountUuid, UUID characterId) {
        return deleteCharacter(accountUuid, characterId, false);
    }

    public CharacterDeleteResult deleteCharacter(UUID accountUuid, UUID characterId, boolean force) {
        try {
            List<CharacterRecord> chars = storage.listCharacters(accountUuid);
            CharacterRecord target = null;
            for (CharacterRecord rec : chars) {
                if (rec.getCharacterId().equals(characterId)) {
                    target = rec;
                    break;
                }
            }
            if (target == null) return CharacterDeleteResult.NOT_FOUND;
            // Without force, an account always keeps at least one character, and its active
            // character cannot be deleted.
            if (!force && chars.size() <= 1) return CharacterDeleteResult.LAST_CHARACTER;

            UUID active = resolveActiveCharacterId(accountUuid).orElse(null);
            if (!force && active != null && active.equals(characterId)) {
                return CharacterDeleteResult.ACTIVE_CHARACTER;
            }

            // The deletion happens before the fallback is chosen, and the fallback comes from the
            // list read before deletion.
            storage.deleteCharacter(characterId);
            cache.remove(characterId);
            accountByCharacter.remove(characterId);

            if (force && active != null && active.equals(characterId)) {
                UUID fallback = null;
                // The first other entry in storage order becomes active, not necessarily the
                // lowest slot.
                for (CharacterRecord rec : chars) {
                    if (!rec.getCharacterId().equals(characterId)) {
                        fallback = rec.getCharacterId();
                        break;
                    }
                }
                if (fallback != null) {
                    storage.saveActiveCharacterId(accountUuid, fallback);
                    activeCharacterByAccount.put(accountUuid, fallback);
                    accountByCharacter.put(fallback, accountUuid);
                } else {
                    // No character is left, so the next lookup goes back to storage.
                    activeCharacterByAccount.remove(accountUuid);
                }
            }

            return CharacterDeleteResult.SUCCESS;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not delete character: " + accountUuid + " / " + characterId, e);
            return CharacterDeleteResult.ERROR;
        }
    }

    public void finalizeCharacterSetup(CharacterRecord rec, GameplayEra era, String raceId, String classId) {
        try {
            rec.setEra(era);
            rec.setRace(raceId);
            rec.setClazz(classId);
            rec.setInitialized(true);
            rec.setLastPlayedAtMs(System.currentTimeMillis());
            // The record is saved synchronously, and the profile below is saved through the
            // asynchronous save path.
            storage.saveCharacterRecord(rec);
            // Loads rec's own character profile, which is not necessarily the account's currently
            // active character.
            PlayerProfile profile = cache.computeIfAbsent(rec.getCharacterId(), id -> {
                try {
                    return storage.loadProfile(id).orElseGet(() -> new PlayerProfile(id));
                } catch (Exception loadException) {
                    throw new RuntimeException(loadException);
                }
            });
            profile.setCharacterSlot(rec.getSlotIndex());
            profile.setGameplayEra(era);
            profile.setRace(raceId);
            profile.setClazz(classId);
            profile.setInitialized(true);
            save(profile);
        } catch (Exception e) {
            throw new RuntimeException("Could not save character setup", e);
        }
    }

    /**
     * The lookup may run a legacy migration and store an active id when none was saved yet.
     */
    public Optional<UUID> getActiveCharacterId(UUID accountUuid) {
        return resolveActiveCharacterId(accountUuid);
    }

    public boolean switchActiveCharacter(Player player, UUID characterId) {
        UUID accountUuid = player.getUniqueId();
        try {
            UUID previous = resolveActiveCharacterId(accountUuid).orElse(null);
            if (isCharacterDebugEnabled()) {
                plugin.getLogger().info("[CharacterDebug] Switch start account=" + accountUuid + " old=" + previous + " new=" + characterId);
            }

            CharacterRecord activeRecord = null;
            // Only characters listed under this account can be selected, which rejects ids owned
            // by other accounts.
            for (CharacterRecord rec : storage.listCharacters(accountUuid)) {
                if (rec.getCharacterId().equals(characterId)) {
                    activeRecord = rec;
                    break;
                }
            }
            if (activeRecord == null) {
                plugin.getLogger().warning("[CharacterSystem] Character does not belong to account or does not exist: account="
                        + accountUuid + " character=" + characterId);
                return false;
            }

            if (previous != null) {
                // The old profile is saved only if it is cached. Its inventory is saved before
                // anything is loaded, because applyInventory below overwrites the player's current
                // items.
                cache.computeIfPresent(previous, (id, cachedProfile) ->{
                    save(cachedProfile);
                    return cachedProfile;
                });
                storage.saveCharacterInventory(previous, snapshotInventory(player));
                if (isCharacterDebugEnabled()) {
                    plugin.getLogger().info("[CharacterDebug] Saved inventory for old character=" + previous);
                }
            }

            storage.saveActiveCharacterId(accountUuid, characterId);
            activeCharacterByAccount.put(accountUuid, characterId);
            accountByCharacter.put(characterId, accountUuid);

            activeRecord.setLastPlayedAtMs(System.currentTimeMillis());
            storage.saveCharacterRecord(activeRecord);

            PlayerProfile profile = cache.computeIfAbsent(characterId, id -> {
                try {
                    return storage.loadProfile(id).orElseGet(() -> new PlayerProfile(id));
                } catch (Exception loadException) {
                    throw new RuntimeException(loadException);
                }
            });
            if (activeRecord != null) {
                profile.setCharacterSlot(activeRecord.getSlotIndex());
            }

            // A character with no stored inventory starts with an empty 41-slot layout.
            ItemStack[] loadedInv = storage.loadCharacterInventory(characterId).orElse(new ItemStack[41]);
            applyInventory(player, loadedInv);
            player.updateInventory();
            if (isCharacterDebugEnabled()) {
                plugin.getLogger().info("[CharacterDebug] Loaded inventory for new character=" + characterId + " slots=" + loadedInv.length);
            }

            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Character switch failed: " + accountUuid + " -> " + characterId, e);
            // A failure partway through returns false without undoing the steps already stored.
            return false;
        }
    }

    public void saveAndSyncActiveCharacterMetadata(UUID accountUuid, PlayerProfile profile) {
        try {
            cache.put(profile.getUuid(), profile);
            // Both writes are synchronous, so storage is current when this returns.
            storage.saveProfile(profile);
            syncActiveCharacterMetadata(accountUuid, profile);
        } catch (Exception e) {
            throw new RuntimeException("Could not save active character", e);
        }
    }

    public void persistActiveCharacterState(Player player) {
        UUID accountUuid = player.getUniqueId();
        UUID characterId = resolveActiveCharacterId(accountUuid).orElse(null);
        // Nothing is saved when the account has no character to resolve.
        if (characterId == null) return;
        try {
            storage.saveCharacterInventory(characterId, snapshotInventory(player));
            PlayerProfile profile = cache.get(characterId);
            if (profile != null) {
                // A profile that is not cached is skipped, and only the inventory is written.
                storage.saveProfile(profile.snapshot());
            }
            if (isCharacterDebugEnabled()) {
                plugin.getLogger().info("[CharacterDebug] Persisted active character account=" + accountUuid + " character=" + characterId);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not save active character state.", e);
        }
    }

    public void syncActiveCharacterMetadata(UUID accountUuid, PlayerProfile profile) {
        try {
            Optional<UUID> activeOpt = resolveActiveCharacterId(accountUuid);
            if (activeOpt.isEmpty()) return;
            UUID activeId = activeOpt.get();
            List<CharacterRecord> all = storage.listCharacters(accountUuid);
            for (CharacterRecord rec : all) {
                // Only the record of the account's active character is updated, whichever profile
                // was passed in. If that id is not listed, nothing is written.
                if (!rec.getCharacterId().equals(activeId)) continue;
                rec.setRace(profile.getRace());
                rec.setClazz(profile.getClazz());
                rec.setEra(profile.getGameplayEra());
                rec.setInitialized(profile.isInitialized());
                rec.setLastPlayedAtMs(System.currentTimeMillis());
                storage.saveCharacterRecord(rec);
                return;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not synchronize character metadata.", e);
        }
    }

    private void repairCharacterSlotsIfNeeded(UUID accountUuid, List<CharacterRecord> chars) {
        if (chars == null || chars.isEmpty()) return;
        int maxSlots = getMaxCharacterSlots();
        if (maxSlots <= 0) return;

        boolean[] used = new boolean[maxSlots];
        boolean changedAny = false;

        // Ties on slot go to the earlier-created record, then to the lower id, so the oldest
        // character keeps a contested slot.
        chars.sort(Comparator
                .comparingInt(CharacterRecord::getSlotIndex)
                .thenComparingLong(CharacterRecord::getCreatedAtMs)
                .thenComparing(CharacterRecord::getCharacterId));

        for (CharacterRecord rec : chars) {
            int oldSlot = rec.getSlotIndex();
            int target = oldSlot;

            boolean invalid = target < 0 || target >= maxSlots;
            boolean taken = !invalid && used[target];
            // With maxSlots 3 and slots [0, 0, 5], the second 0 moves to 1 and the 5 moves to 2.
            if (invalid || taken) {
                int firstFree = -1;
                for (int i = 0; i < maxSlots; i++) {
                    if (!used[i]) {
                        firstFree = i;
                        break;
                    }
                }
                // With no free slot, the record keeps its out-of-range or duplicate slot.
                if (firstFree == -1) continue;
                target = firstFree;

                rec.setSlotIndex(target);
                try {
                    storage.saveCharacterRecord(rec);
                    changedAny = true;
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING,
                            "Could not repair character slot account=" + accountUuid + " char=" + rec.getCharacterId() +
                                    " old=" + oldSlot + " new=" + target, e);
                }

            }

            // Blocks the slot even if saving the moved record failed, because the in-memory list
            // already uses it.
            if (target >= 0 && target < maxSlots) {
                used[target] = true;
            }
        }

        if (changedAny) {
            plugin.getLogger().info("[CharacterSystem] Repaired character slots for " + accountUuid);
        }
    }

    public void clearSession(UUID accountUuid) {
        // The profile cache is left untouched, so a later lookup can reuse the loaded profile.
        UUID active = activeCharacterByAccount.remove(accountUuid);
        if (active != null) accountByCharacter.remove(active);
    }

    private Optional<UUID> resolveActiveCharacterId(UUID accountUuid) {
        UUID cached = activeCharacterByAccount.get(accountUuid);
        // Results from storage are not stored in the map here. The callers that need that do it
        // themselves.
        if (cached != null) return Optional.of(cached);
        try {
            // Migration runs before the stored lookup, so a migrated account finds its new active
            // id right away.
            migrateLegacyIfNeeded(accountUuid);
            Optional<UUID> active = storage.loadActiveCharacterId(accountUuid);
            if (active.isPresent()) return active;

            List<CharacterRecord> chars = storage.listCharacters(accountUuid);
            if (!chars.isEmpty()) {
                // When no active id is stored, the character in the lowest slot is chosen and
                // persisted for the next lookup.
                UUID characterId = chars.stream()
                        .min(Comparator.comparingInt(CharacterRecord::getSlotIndex))
                        .orElse(chars.get(0))
                        .getCharacterId();
                storage.saveActiveCharacterId(accountUuid, characterId);
                return Optional.of(characterId);
            }
            return Optional.empty();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load active character.", e);
            // On failure, callers such as loadOrCreate fall back to the account UUID.
            return Optional.empty();
        }
    }

    private void migrateLegacyIfNeeded(UUID accountUuid) throws Exception {
        List<CharacterRecord> existing = storage.listCharacters(accountUuid);
        // Migration runs only for accounts with no characters but with an initialized profile
        // stored under the account UUID (an uninitialized one is the fallback of a new player).
        if (!existing.isEmpty()) return;
        Optional<PlayerProfile> legacyProfile = storage.loadProfile(accountUuid);
        if (legacyProfile.isEmpty() || !legacyProfile.get().isInitialized()) return;

        String baseName = "Char_" + accountUuid.toString().substring(0, 8);
        String name = reserveLegacyName(baseName);
        // The character id equals the account UUID, so the profile already stored under that UUID
        // becomes this character's profile without being copied.
        CharacterRecord rec = storage.createCharacter(accountUuid, 0, name, accountUuid);
        PlayerProfile profile = legacyProfile.get();
        rec.setRace(profile.getRace());
        rec.setClazz(profile.getClazz());
        rec.setEra(profile.getGameplayEra());
        rec.setInitialized(profile.isInitialized());
        rec.setLastPlayedAtMs(System.currentTimeMillis());
        storage.saveCharacterRecord(rec);
        storage.saveActiveCharacterId(accountUuid, rec.getCharacterId());
    }

    private String reserveLegacyName(String baseName) throws Exception {
        // Characters outside the name pattern become underscores, and the result is then forced
        // into the 3 to 16 length range.
        String candidate = baseName.replaceAll("[^A-Za-z0-9_]", "_");
        if (candidate.length() < 3) candidate = "Hero";
        if (candidate.length() > 16) candidate = candidate.substring(0, 16);
        int suffix = 1;
        while (storage.findCharacterByName(candidate).isPresent()) {
            String num = String.valueOf(suffix++);
            int maxBase = Math.max(1, 16 - num.length());
            // The current candidate is truncated and a suffix appended on each try. A 13-character
            // name becomes 14 characters with "1", then 15 with "2" added to that.
            candidate = candidate.substring(0, Math.min(candidate.length(), maxBase)) + num;
        }
        return candidate;
    }

    private boolean isCharacterDebugEnabled() {
        return plugin.getConfig().getBoolean("characterSystem.debug", false);
    }

    private ItemStack[] snapshotInventory(Player player) {
        // The layout is fixed: 0-35 storage, 36-39 armor, 40 off hand. applyInventory reads the
        // same layout.
        ItemStack[] out = new ItemStack[41];
        PlayerInventory inv = player.getInventory();
        ItemStack[] storageContents = inv.getStorageContents();
        ItemStack[] armorContents = inv.getArmorContents();
        for (int i = 0; i < Math.min(36, storageContents.length); i++) {
            out[i] = storageContents[i];
        }
        for (int i = 0; i < Math.min(4, armorContents.length); i++) {
            out[36 + i] = armorContents[i];
        }
        out[40] = inv.getItemInOffHand();
        return out;
    }

    private void applyInventory(Player player, ItemStack[] raw) {
        PlayerInventory inv = player.getInventory();
        // Missing or shorter arrays fill the remaining slots with null, which empties them.
        ItemStack[] source = raw != null ? raw : new ItemStack[41];

        ItemStack[] storageContents = new ItemStack[36];
        ItemStack[] armorContents = new ItemStack[4];
        for (int i = 0; i < 36; i++) {
            storageContents[i] = i < source.length ? source[i] : null;
        }
        for (int i = 0; i < 4; i++) {
            int idx = 36 + i;
            armorContents[i] = idx < source.length ? source[idx] : null;
        }
        ItemStack offHand = source.length > 40 ? source[40] : null;

        inv.setStorageContents(storageContents);
        inv.setArmorContents(armorContents);
        inv.setItemInOffHand(offHand);
    }

    public void awaitPendingSaves(long timeoutMs) {
        // One deadline is shared by all pending saves, not applied per save.
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        // The set is copied because finishing saves remove themselves during the loop.
        for (CompletableFuture<Void> future : new ArrayList<>(pendingSaves)) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) break;
            try {
                future.get(remaining, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Waiting for pending profile saves timed out or failed.", e);
            }
        }
        // After shutdown the executor accepts no new tasks, so this belongs at the end of the
        // plugin's life.
        ioExecutor.shutdown();
        try {
            // Waits at least one second for queued work, then interrupts whatever is still
            // running.
            if (!ioExecutor.awaitTermination(Math.max(1000L, timeoutMs), TimeUnit.MILLISECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            ioExecutor.shutdownNow();
        }
    }
}
