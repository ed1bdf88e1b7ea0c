package org.example.prommo.auction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.storage.StorageModels;

/**
 * Keeps the auction listings in memory, matching the storage rows; every change is written to
 * storage first.
 */
public class AuctionManager extends AbstractPrommoManager {

    private final List<AuctionEntry> entries = new ArrayList<>();

    public AuctionManager(ProMMOPlugin plugin) {
        super(plugin);
        // Listings are loaded once when the manager is built.
        reloadFromStorage();
    }

    public void reloadFromStorage() {
        // The list is cleared before loading, so a failed load leaves it empty rather than stale.
        entries.clear();
        try {
            for (StorageModels.PersistedAuction row : plugin.getStorage().loadAuctionListings())
                entries.add(new AuctionEntry(row.id(), row.sellerUuid(), row.item().clone(), row.price()));
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load auctions: " + e.getMessage());
        }
    }

    public void listItems(UUID seller, ItemStack item, double price) {
        try {
            // The entry is added only once storage returns an id, so a failed insert leaves no
            // listing held only in memory.
            long id = plugin.getStorage().insertAuctionListing(seller, item.clone(), price);
            entries.add(new AuctionEntry(id, seller, item.clone(), price));
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save auction listing: " + e.getMessage());
        }
    }

    public boolean removeListing(AuctionEntry entry) {
        try {
            // The storage delete decides the result; this keeps two buyers from taking the same
            // listing.
            if (!plugin.getStorage().deleteAuctionListing(entry.getId())) {
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Could not delete auction listing: " + e.getMessage());
            return false;
        }
        // Removal uses object identity, since AuctionEntry does not override equals.
        return entries.remove(entry);
    }

    public void restoreListing(UUID seller, ItemStack item, double price) {
        try {
            long id = plugin.getStorage().insertAuctionListing(seller, item.clone(), price);
            entries.add(new AuctionEntry(id, seller, item.clone(), price));
        } catch (Exception e) {
            plugin.getLogger().severe("Could not restore auction listing: " + e.getMessage());
        }
    }

    /**
     * Returns the live list, which the GUI reads for paging and lookups.
     */
    public List<AuctionEntry> getEntries() {
        return entries;
    }

    public static class AuctionEntry {
        private final long id;
        private final UUID seller;
        private final ItemStack item;
        private final double price;

        public AuctionEntry(long id, UUID seller, ItemStack item, double price) {
            this.id = id;
            this.seller = seller;
            this.item = item;
            this.price = price;
        }

        public long getId() {
            return id;
        }

        public UUID getSeller() {
            return seller;
        }

        public ItemStack getItem() {
            return item;
        }

        public double getPrice() {
            return price;
        }
    }
}
