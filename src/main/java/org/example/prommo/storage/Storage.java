/*
 * Declares the persistence contract behind per-player data, characters, arenas, guilds, economy,
 * social lists, shops and reactors. Each group pairs load methods with save, insert or delete
 * methods, keyed mostly by player UUID, and inventories travel as ItemStack arrays. Every method
 * except close declares throws Exception, so callers must catch or propagate backend failures.
 * Optional results separate "nothing stored" from a failure, and the bulk loadAll methods return
 * maps covering every player at once.
 */
package org.example.prommo.storage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.arena.ArenaStats;
import org.example.prommo.model.CharacterRecord;
import org.example.prommo.model.Guild;
import org.example.prommo.model.PlayerProfile;

/**
 * init and close bracket the lifecycle; init can fail with a checked exception while close cannot,
 * so shutdown code needs no handler.
 */
public interface Storage {
    void init() throws Exception;
    void close();

    /**
     * An empty Optional means no profile is stored for this player, while a failed read arrives as
     * an exception instead.
     */
    Optional<PlayerProfile> loadProfile(UUID playerId) throws Exception;
    void saveProfile(PlayerProfile profile) throws Exception;

    List<CharacterRecord> listCharacters(UUID playerId) throws Exception;
    /**
     * Takes no player id, so the name lookup is not limited to one player's characters.
     */
    Optional<CharacterRecord> findCharacterByName(String name) throws Exception;
    Optional<UUID> loadActiveCharacterId(UUID playerId) throws Exception;
    void saveActiveCharacterId(UUID playerId, UUID characterId) throws Exception;
    /**
     * Returns the created CharacterRecord instead of accepting one, so the record is built by the
     * storage layer from the slot, name and class id.
     */
    CharacterRecord createCharacter(UUID playerId, int slotIndex, String name, UUID classId) throws Exception;
    void saveCharacterRecord(CharacterRecord record) throws Exception;
    void deleteCharacter(UUID characterId) throws Exception;

    /**
     * Inventories are stored per character, while the bank below is stored per player.
     */
    Optional<ItemStack[]> loadCharacterInventory(UUID characterId) throws Exception;
    void saveCharacterInventory(UUID characterId, ItemStack[] items) throws Exception;

    Optional<ItemStack[]> loadBank(UUID playerId) throws Exception;
    void saveBank(UUID playerId, ItemStack[] items) throws Exception;

    /**
     * The arena snapshot is held per player and has its own delete, unlike the bank and character
     * inventories.
     */
    Optional<ItemStack[]> loadArenaSnapshot(UUID playerId) throws Exception;
    void saveArenaSnapshot(UUID playerId, ItemStack[] items) throws Exception;
    void deleteArenaSnapshot(UUID playerId) throws Exception;

    /**
     * Stats come back directly rather than as an Optional, and win, loss and draw counts change
     * only through the three add methods, one result per call.
     */
    ArenaStats loadArenaStats(UUID playerId) throws Exception;
    void addArenaWin(UUID playerId) throws Exception;
    void addArenaLoss(UUID playerId) throws Exception;
    void addArenaDraw(UUID playerId) throws Exception;
    int loadArenaElo(UUID playerId) throws Exception;
    void saveArenaElo(UUID playerId, int elo) throws Exception;

    /**
     * Rows are untyped Object arrays whose column layout is set by the implementation; limit
     * bounds how many rows are requested.
     */
    List<Object[]> loadArenaLeaderboard(int limit) throws Exception;

    Optional<Set<String>> loadAchievements(UUID playerId) throws Exception;
    void saveAchievement(UUID playerId, String achievementKey) throws Exception;

    Optional<List<String>> loadTitles(UUID playerId) throws Exception;
    /**
     * Unlocking and activating a title can happen in one call through the two flags, while
     * setActiveTitle switches the active title alone.
     */
    void saveTitle(UUID playerId, String titleKey, boolean unlocked, boolean activate) throws Exception;
    void setActiveTitle(UUID playerId, String titleKey) throws Exception;

    Optional<Map<String, Integer>> loadReputation(UUID playerId) throws Exception;
    void saveReputation(UUID playerId, String faction, int value) throws Exception;

    Map<String, Location> loadWaypoints(UUID playerId) throws Exception;
    void saveWaypoint(UUID playerId, String name, Location location) throws Exception;
    void deleteWaypoint(UUID playerId, String name) throws Exception;

    Optional<Set<String>> loadTalents(UUID playerId) throws Exception;
    void saveTalent(UUID playerId, String talentKey) throws Exception;

    /**
     * Points and claimed milestones are kept separately for each season number.
     */
    Optional<Integer> loadSeasonPoints(UUID playerId, int season) throws Exception;
    void saveSeasonPoints(UUID playerId, int season, int points) throws Exception;
    Set<String> loadSeasonClaims(UUID playerId, int season) throws Exception;
    void saveSeasonClaim(UUID playerId, int season, String milestoneKey) throws Exception;

    Optional<Guild> loadGuild(UUID guildId) throws Exception;
    void saveGuild(Guild guild) throws Exception;
    void deleteGuild(UUID guildId) throws Exception;
    List<Guild> loadAllGuilds() throws Exception;
    /**
     * Claims load as a map from a String key to the owning guild, while saves and deletes take
     * world name and chunk coordinates as separate values.
     */
    Map<String, UUID> loadAllTerritoryClaims() throws Exception;
    void saveTerritoryClaim(String worldName, int chunkX, int chunkZ, UUID guildId) throws Exception;
    void deleteTerritoryClaim(String worldName, int chunkX, int chunkZ) throws Exception;

    List<StorageModels.PersistedAuction> loadAuctionListings() throws Exception;
    /**
     * Returns the generated listing id, which deleteAuctionListing later takes.
     */
    long insertAuctionListing(UUID sellerUuid, ItemStack item, double price) throws Exception;
    boolean deleteAuctionListing(long listingId) throws Exception;

    List<StorageModels.PersistedMail> loadAllMailEntries() throws Exception;
    long insertMailEntry(UUID toUuid, String message, String fromName) throws Exception;
    /**
     * Marking and deleting single mail needs both the mail id and the recipient UUID; the two bulk
     * deletes return an int count, and maxAgeMs is an age in milliseconds.
     */
    boolean markMailRead(long mailId, UUID toUuid, long readAtMs) throws Exception;
    boolean deleteMailEntry(long mailId, UUID toUuid) throws Exception;
    int deleteAllMailEntries(UUID toUuid) throws Exception;
    int deleteOldMailEntries(long maxAgeMs) throws Exception;

    Map<String, Map<UUID, Integer>> loadLeaderboards() throws Exception;
    void upsertLeaderboard(String board, UUID playerId, int score) throws Exception;

    List<StorageModels.ServerShopEntry> loadServerShopItems() throws Exception;
    /**
     * Replaces the whole item list in one call, whereas insert, delete and updateServerShopLimits
     * change single rows by id.
     */
    void replaceServerShopItems(List<StorageModels.ServerShopEntry> entries) throws Exception;
    void deleteServerShopItem(long id) throws Exception;
    long insertServerShopItem(StorageModels.ServerShopEntry entry) throws Exception;
    void updateServerShopLimits(long id, int stock, int maxPerPlayer) throws Exception;

    Map<UUID, Set<UUID>> loadAllFriendships() throws Exception;
    void addFriendship(UUID playerId, UUID friendId) throws Exception;
    void removeFriendship(UUID playerId, UUID friendId) throws Exception;

    Optional<String> loadActiveTitle(UUID playerId) throws Exception;

    Map<UUID, Double> loadAllBounties() throws Exception;
    void upsertBounty(UUID targetId, double amount) throws Exception;
    void deleteBounty(UUID targetId) throws Exception;

    /**
     * Nicknames load keyed by one String but are saved with the two UUIDs separately.
     */
    Map<String, String> loadAllFriendNicknames() throws Exception;
    void saveFriendNickname(UUID playerId, UUID friendId, String nickname) throws Exception;

    Map<UUID, Set<UUID>> loadAllFriendBlocks() throws Exception;
    void addFriendBlock(UUID playerId, UUID blockedId) throws Exception;
    void removeFriendBlock(UUID playerId, UUID blockedId) throws Exception;

    Map<UUID, Boolean> loadFriendTeleportPreferences() throws Exception;
    void saveFriendTeleportPreference(UUID playerId, boolean allowTeleport) throws Exception;

    Map<UUID, Set<UUID>> loadAllFriendRequests() throws Exception;
    void addFriendRequest(UUID fromId, UUID toId) throws Exception;
    void removeFriendRequest(UUID fromId, UUID toId) throws Exception;

    Map<UUID, Boolean> loadGuildPrivateChatPreferences() throws Exception;
    void saveGuildPrivateChatPreference(UUID playerId, boolean disallow) throws Exception;

    Map<UUID, List<Long>> loadAllShopWishlists() throws Exception;
    /**
     * Wishlist entries refer to server shop rows by their long id.
     */
    void addShopWishlistEntry(UUID playerId, long serverShopItemId) throws Exception;
    void removeShopWishlistEntry(UUID playerId, long serverShopItemId) throws Exception;

    Map<UUID, Set<String>> loadMountUnlockNames() throws Exception;
    void addMountUnlock(UUID playerId, String mountTypeName) throws Exception;

    Map<UUID, String> loadMountSelectedTypes() throws Exception;
    void saveMountSelected(UUID playerId, String mountTypeName) throws Exception;

    Map<UUID, Set<String>> loadCosmeticUnlocks() throws Exception;
    void addCosmeticUnlock(UUID playerId, String cosmeticKey) throws Exception;

    Map<UUID, String> loadCosmeticSelected() throws Exception;
    void saveCosmeticSelected(UUID playerId, String cosmeticKeyOrEmpty) throws Exception;

    Optional<StorageModels.PlayerPetState> loadPlayerPet(UUID ownerId) throws Exception;
    void savePlayerPet(UUID ownerId, StorageModels.PlayerPetState state) throws Exception;
    void deletePlayerPet(UUID ownerId) throws Exception;

    List<StorageModels.PersistedChestShop> loadChestShops() throws Exception;
    /**
     * Takes only the fields known at creation and returns the new id; persistChestShopFull writes
     * every column of an existing row.
     */
    long insertChestShop(String world, int x, int y, int z, UUID ownerUuid, double pricePerUnit,
                         ItemStack templateItem, long createdAtMs) throws Exception;
    void deleteChestShop(long shopId) throws Exception;
    void persistChestShopFull(StorageModels.PersistedChestShop row) throws Exception;

    double loadWalletBalance(UUID playerId) throws Exception;
    void depositWallet(UUID playerId, double amount) throws Exception;
    /** Odejmuje kwotę, jeśli starczy; zwraca true, gdy operacja się powiodła. */
    boolean tryWithdrawWallet(UUID playerId, double amount) throws Exception;
    /**
     * Balances and amounts are doubles; transferWallet reports its outcome as a boolean.
     */
    boolean transferWallet(UUID fromId, UUID toId, double amount) throws Exception;

    List<String> loadWorkbenchBlockKeys() throws Exception;
    /**
     * Replaces the whole stored key list with the one given.
     */
    void replaceWorkbenchBlockKeys(List<String> keysWorldAtXYZ) throws Exception;

    /**
     * The reactor id counter is read on its own but written together with all rows through
     * replaceReactorData.
     */
    long loadReactorNextId() throws Exception;
    List<StorageModels.PersistedReactor> loadReactors() throws Exception;
    void replaceReactorData(long nextId, List<StorageModels.PersistedReactor> rows) throws Exception;
}
