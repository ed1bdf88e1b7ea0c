/*
 * Keeps chunk ownership in a map keyed by "world,x,z" that mirrors storage, and cancels block
 * breaking and placing in claimed chunks unless the player owns the chunk or shares a guild with
 * its owner. Claims and unclaims act on a square of chunks around the player's chunk, with the
 * square's side derived from the configured claim size in blocks. tryClaim checks the config,
 * permission, conflicts, the claim limit and the cost before writing, and if a storage write fails
 * it rolls back the map entries, stored rows and charge from that call. tryUnclaim instead reloads
 * the whole map from storage after a failure.
 */
package org.example.prommo.territory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;

// Chunk-bound territory ownership.
public class TerritoryManager extends AbstractPrommoManager implements Listener {

    /**
     * Outcomes of tryClaim; FAILED means a storage write threw after every check had passed and
     * the charge was made.
     */
    public enum ClaimResult {
        SUCCESS,
        DISABLED,
        NO_PERMISSION,
        NO_FUNDS,
        MAX_CLAIMS,
        ALREADY_CLAIMED,
        FAILED
    }

    /**
     * Outcomes of tryUnclaim; FAILED means a storage delete threw partway through.
     */
    public enum UnclaimResult {
        SUCCESS,
        DISABLED,
        NO_PERMISSION,
        NOTHING_TO_UNCLAIM,
        FAILED
    }

    /**
     * Keys come from the two getChunkKey overloads, which must build the same string for a chunk
     * or lookups between them would miss.
     */
    private final Map<String, UUID> claims = new HashMap<>();

    public TerritoryManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * On success the map becomes an exact copy of storage, so in-memory entries with no stored row
     * are dropped.
     */
    public void reloadFromDatabase() {
        try {
            // Claims are loaded before the map is replaced, so a failed load keeps the claims
            // already in memory.
            var loaded = plugin.getStorage().loadAllTerritoryClaims();
            claims.clear();
            claims.putAll(loaded);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load territory data: " + e.getMessage());
        }
    }

    public ClaimResult tryClaim(Player player) {
        // Every territory config check defaults to enabled when the key is missing.
        if (!plugin.getConfig().getBoolean("territory.enabled", true)) {
            return ClaimResult.DISABLED;
        }
        // Permission is only enforced when require-permission is true, and the permission node
        // defaults to prommo.claim.
        if (plugin.getConfig().getBoolean("territory.require-permission", true)
                && !player.hasPermission(plugin.getConfig().getString("territory.permission", "prommo.claim"))) {
            return ClaimResult.NO_PERMISSION;
        }

        Chunk origin = player.getLocation().getChunk();
        List<ChunkRef> area = getClaimArea(origin);
        // Counts free chunks in the area, and any chunk owned by another player rejects the whole
        // claim; chunks the player already owns are skipped, so in a 3x3 area with 4 of the
        // player's own chunks, newClaims is 5.
        int newClaims = 0;
        for (ChunkRef ref : area) {
            UUID owner = claims.get(getChunkKey(ref.world, ref.x, ref.z));
            if (owner == null) {
                newClaims++;
            } else if (!owner.equals(player.getUniqueId())) {
                return ClaimResult.ALREADY_CLAIMED;
            }
        }
        // Reached when every chunk in the area already belongs to this player, so there is nothing
        // to add.
        if (newClaims <= 0) {
            return ClaimResult.ALREADY_CLAIMED;
        }

        // A limit of zero or below disables the cap; with the default of 9, a player owning 6
        // chunks who would add 5 gets 11 and is refused.
        int max = plugin.getConfig().getInt("territory.max-claims-per-player", 9);
        if (max > 0 && countClaims(player.getUniqueId()) + newClaims > max) {
            return ClaimResult.MAX_CLAIMS;
        }

        // The cost is charged per new chunk, with a negative config value treated as 0; for
        // example a cost of 2.5 for 5 new chunks gives 12.5, and with no economy the claim is
        // free.
        double cost = Math.max(0.0, plugin.getConfig().getDouble("territory.claim-cost", 0.0)) * newClaims;
        if (cost > 0 && plugin.getEconomy() != null) {
            if (!plugin.getEconomy().has(player, cost)) {
                return ClaimResult.NO_FUNDS;
            }
            plugin.getEconomy().withdrawPlayer(player, cost);
        }

        // persisted records only the chunks added in this call, so a rollback never removes claims
        // that existed before.
        List<ChunkRef> persisted = new ArrayList<>();
        try {
            for (ChunkRef ref : area) {
                String key = getChunkKey(ref.world, ref.x, ref.z);
                if (claims.containsKey(key)) {
                    continue;
                }
                // The map entry is written and recorded before the storage save, so a chunk whose
                // save throws is still rolled back; errors while deleting during the rollback are
                // ignored.
                claims.put(key, player.getUniqueId());
                persisted.add(ref);
                plugin.getStorage().saveTerritoryClaim(ref.world, ref.x, ref.z, player.getUniqueId());
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save territory claim: " + e.getMessage());
            for (ChunkRef ref : persisted) {
                claims.remove(getChunkKey(ref.world, ref.x, ref.z));
                try {
                    plugin.getStorage().deleteTerritoryClaim(ref.world, ref.x, ref.z);
                } catch (Exception ignored) {
                }
            }
            // The refund matches the amount withdrawn above and is skipped under the same
            // conditions.
            if (cost > 0 && plugin.getEconomy() != null) {
                plugin.getEconomy().depositPlayer(player, cost);
            }
            return ClaimResult.FAILED;
        }

        return ClaimResult.SUCCESS;
    }

    public UnclaimResult tryUnclaim(Player player) {
        if (!plugin.getConfig().getBoolean("territory.enabled", true)) {
            return UnclaimResult.DISABLED;
        }
        if (plugin.getConfig().getBoolean("territory.require-permission", true)
                && !player.hasPermission(plugin.getConfig().getString("territory.permission", "prommo.claim"))) {
            return UnclaimResult.NO_PERMISSION;
        }

        Chunk origin = player.getLocation().getChunk();
        List<ChunkRef> area = getClaimArea(origin);
        // Only chunks in the area that belong to this player are removed, and other owners' chunks
        // in the same area are left alone.
        List<ChunkRef> removable = new ArrayList<>();
        for (ChunkRef ref : area) {
            UUID owner = claims.get(getChunkKey(ref.world, ref.x, ref.z));
            if (owner != null && owner.equals(player.getUniqueId())) {
                removable.add(ref);
            }
        }
        if (removable.isEmpty()) {
            return UnclaimResult.NOTHING_TO_UNCLAIM;
        }

        try {
            for (ChunkRef ref : removable) {
                claims.remove(getChunkKey(ref.world, ref.x, ref.z));
                plugin.getStorage().deleteTerritoryClaim(ref.world, ref.x, ref.z);
            }
            return UnclaimResult.SUCCESS;
        } catch (Exception e) {
            plugin.getLogger().severe("Territory unclaim failed: " + e.getMessage());
            // Earlier chunks may already be removed from both the map and storage when one delete
            // throws, so reloading puts the map back in line with storage; if that reload fails
            // too, the map is left as it is.
            reloadFromDatabase();
            return UnclaimResult.FAILED;
        }
    }

    /**
     * Scans every claim on each call, so the cost grows with the total number of claims on the
     * server.
     */
    public int countClaims(UUID owner) {
        int n = 0;
        for (UUID u : claims.values()) {
            if (owner.equals(u)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Claims a single chunk without the config, permission, limit or cost checks; it returns false
     * if the chunk is taken, or removes the map entry again and returns false if the save throws.
     */
    public boolean claim(Chunk chunk, UUID owner) {
        String key = getChunkKey(chunk);
        if (claims.containsKey(key)) return false;
        claims.put(key, owner);
        try {
            plugin.getStorage().saveTerritoryClaim(chunk.getWorld().getName(), chunk.getX(), chunk.getZ(), owner);
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save territory claim: " + e.getMessage());
            claims.remove(key);
            return false;
        }
    }

    public UUID getOwner(Chunk chunk) {
        return claims.get(getChunkKey(chunk));
    }

    public int getClaimSizeBlocks() {
        // Sizes below one chunk are raised to 16 blocks.
        return Math.max(16, plugin.getConfig().getInt("territory.claim-size-blocks", 16));
    }

    public int getClaimAreaChunkCount() {
        int side = getClaimAreaChunkSide();
        return side * side;
    }

    public int getClaimAreaChunkSide() {
        int sizeBlocks = getClaimSizeBlocks();
        // Rounds the block size up to whole chunks: 16 gives 1, 17 gives 2 and 40 gives 3.
        return Math.max(1, (int) Math.ceil(sizeBlocks / 16.0));
    }

    private String getChunkKey(Chunk chunk) {
        return chunk.getWorld().getName() + "," + chunk.getX() + "," + chunk.getZ();
    }

    private String getChunkKey(String world, int x, int z) {
        return world + "," + x + "," + z;
    }

    private List<ChunkRef> getClaimArea(Chunk origin) {
        List<ChunkRef> out = new ArrayList<>();
        World world = origin.getWorld();
        int side = getClaimAreaChunkSide();

        // Integer division centres odd sides on the origin (side 3 covers x-1 to x+1), but with an
        // even side such as 2 the square covers x-1 and x, so the origin sits on the positive
        // edge.
        int startX = origin.getX() - (side / 2);
        int startZ = origin.getZ() - (side / 2);
        for (int dx = 0; dx < side; dx++) {
            for (int dz = 0; dz < side; dz++) {
                out.add(new ChunkRef(world.getName(), startX + dx, startZ + dz));
            }
        }
        return out;
    }

    private record ChunkRef(String world, int x, int z) {
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        if (!plugin.getConfig().getBoolean("territory.enabled", true)) return;
        Player p = e.getPlayer();
        // The break is cancelled with a message whenever canInteract refuses, and nothing is
        // checked when territory is disabled.
        if (!canInteract(p, e.getBlock().getChunk())) {
            e.setCancelled(true);
            p.sendMessage(plugin.getLocaleManager().get(p, "territory_not_owner"));
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent e) {
        if (!plugin.getConfig().getBoolean("territory.enabled", true)) return;
        Player p = e.getPlayer();
        // Uses the same rule as block breaking, judged by the chunk of the placed block.
        if (!canInteract(p, e.getBlock().getChunk())) {
            e.setCancelled(true);
            p.sendMessage(plugin.getLocaleManager().get(p, "territory_not_owner"));
        }
    }

    private boolean canInteract(Player p, Chunk chunk) {
        UUID owner = getOwner(chunk);
        // Unclaimed chunks are open to everyone, and the owner always passes.
        if (owner == null) return true;
        if (owner.equals(p.getUniqueId())) return true;
        
        // Guild check
        PlayerProfile myProfile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        UUID myGuild = myProfile.getGuildId();
        // A player with no guild is refused on anyone else's claim; otherwise both profiles are
        // loaded and their guild ids must match.
        if (myGuild != null) {
            PlayerProfile ownerProfile = plugin.getProfileService().loadOrCreate(owner);
            UUID ownerGuild = ownerProfile.getGuildId();
            if (ownerGuild != null && myGuild.equals(ownerGuild)) {
                return true;
            }
        }
        
        return false;
    }
}
