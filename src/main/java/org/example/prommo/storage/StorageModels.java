/*
 * Holds the record types that the storage interface passes for auctions, mail, chest shops, server
 * shop items, reactors and pets. The chest-shop record also carries helpers that turn its list of
 * allowed buyers into a single semicolon-separated string and back, so that list fits in one
 * stored text value.
 */
package org.example.prommo.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class StorageModels {
    /**
     * The private constructor prevents instances; the class only groups the nested records.
     */
    private StorageModels() {}

    public record PersistedAuction(long id, UUID sellerUuid, ItemStack item, double price) {}

    public record PersistedMail(long id, UUID toUuid, String fromName, String message, long timestamp, long readAt) {}

    public record PersistedChestShop(
            long id,
            String world,
            int x,
            int y,
            int z,
            UUID ownerUuid,
            double pricePerUnit,
            ItemStack templateItem,
            double sellPrice,
            double bulkDiscountThreshold,
            double bulkDiscountPercent,
            boolean locked,
            String customName,
            int maxStock,
            double revenue,
            int totalSold,
            int totalBought,
            String category,
            boolean infinite,
            double tax,
            long createdAtMs,
            /** Serializowane UUID graczy dozwolonych, oddzielone średnikiem. */
            String allowedBuyersSerialized) {

        /**
         * Null or empty input gives the empty string; otherwise items are joined unchanged, so
         * ["a","b"] becomes "a;b".
         */
        public static String serializeAllowedBuyers(List<String> uuids) {
            if (uuids == null || uuids.isEmpty()) return "";
            return String.join(";", uuids);
        }

        /**
         * Splits on every semicolon, trims each part and drops blanks, so " a ; ;b" yields
         * ["a","b"]; null or blank input gives an empty list. The result is always a new mutable
         * ArrayList.
         */
        public static List<String> deserializeAllowedBuyers(String raw) {
            if (raw == null || raw.isBlank()) return new ArrayList<>();
            List<String> out = new ArrayList<>();
            for (String part : raw.split(";")) {
                String t = part.trim();
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        }
    }

    public record ServerShopEntry(long id, String kind, String material, String customId, String mmoType,
            String mmoId, String displayMaterial, double price, int amount,
            int sortOrder, String category, int stock, int maxPerPlayer) {}

    public record PersistedReactor(long id, UUID ownerUuid, String name, String world, int x, int y, int z,
            String type, String status, double energyStored, double maxEnergyStorage, double energyPerTick,
            int fuelRemaining, double efficiency, long createdAt, long lastTickMs) {}

    public record PlayerPetState(String petType, String displayName, int level, int xp) {}
}
