/*
 * Keeps player-owned redstone networks that link senders (repeaters, target blocks) to receivers
 * (comparators, hoppers) and power the receivers from a reactor's energy. createNetwork registers
 * a core location. onBlockPlace attaches a new sender or receiver to a network that already has a
 * registered block within two blocks, and onBlockBreak detaches it. A repeating task ticks every
 * network: if a sender is powered and the linked reactor yields one energy unit, a redstone block
 * goes above each receiver; otherwise such blocks are cleared.
 */
package org.example.prommo.redstone;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Comparator;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Reactor;

/**
 * Redstone-Netzwerk-System
 */
public class RedstoneNetwork implements Listener {
    private final ProMMOPlugin plugin;
    /**
     * Networks are stored by id. removeNetwork deletes only from this map, so blockLocations can
     * still point at a removed id.
     */
    private final Map<String, Network> networks = new ConcurrentHashMap<>();
    /**
     * Indexes every registered block, including each core. It is used both to find a network near
     * a newly placed block and to find which network owns a broken block.
     */
    private final Map<Location, String> blockLocations = new ConcurrentHashMap<>();  // Block -> Network ID
    private BukkitTask tickTask;

    private static final int MAX_RANGE = 100;
    private static final int MAX_RECEIVERS = 50;

    public RedstoneNetwork(ProMMOPlugin plugin) {
        this.plugin = plugin;
        // Each instance schedules its own timer when it is constructed, and shutdown must be
        // called to cancel it.
        startTickTask();
    }

    private void startTickTask() {
        // Initial delay and period are 10 ticks, which is every half second at the normal 20 ticks
        // per second, on the main server thread.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Network net : networks.values()) {
                net.tick();
            }
        }, 10L, 10L);
    }

    /**
     * Erstellt ein neues Redstone-Netzwerk
     */
    public Network createNetwork(Player player, Location core) {
        // The id combines the owner's UUID with the creation time in milliseconds.
        String id = "net_" + player.getUniqueId() + "_" + System.currentTimeMillis();
        Network network = new Network(id, player.getUniqueId());
        networks.put(id, network);
        // Registering the core lets the first sender or receiver placed within two blocks of it
        // join the network.
        blockLocations.put(core, id);
        return network;
    }

    /**
     * Entfernt ein Netzwerk
     */
    public void removeNetwork(String id) {
        networks.remove(id);
    }

    /**
     * Holt ein Netzwerk
     */
    public Network getNetwork(String id) {
        return networks.get(id);
    }

    /**
     * Platziert Block im Netzwerk
     */
    public void onBlockPlace(Block block, Player player) {
        Material mat = block.getType();

        if (mat == Material.REPEATER || mat.name().contains("TARGET")) {
            // Sender: Repeater oder Target-Block
            String netId = findNetworkAt(block.getLocation());
            if (netId != null) {
                Network net = networks.get(netId);
                // The null check covers index entries left behind by removeNetwork. Blocks placed
                // by anyone other than the owner are ignored.
                if (net != null && net.getOwner().equals(player.getUniqueId())) {
                    net.addSender(block.getLocation(), mat);
                    blockLocations.put(block.getLocation(), netId);
                }
            }
        } else if (mat == Material.COMPARATOR || mat.name().contains("HOPPER")) {
            // Empfänger: Comparator oder Hopper
            String netId = findNetworkAt(block.getLocation());
            if (netId != null) {
                Network net = networks.get(netId);
                if (net != null && net.getOwner().equals(player.getUniqueId())) {
                    net.addReceiver(block.getLocation());
                    blockLocations.put(block.getLocation(), netId);
                }
            }
        }
    }

    /**
     * Entfernt Block vom Netzwerk
     */
    public void onBlockBreak(Block block) {
        Location loc = block.getLocation();
        // The index entry is removed first, so a block that was never registered needs no further
        // lookup. Breaking the core only drops its entry; the network itself stays in networks.
        String netId = blockLocations.remove(loc);
        if (netId != null) {
            Network net = networks.get(netId);
            if (net != null) {
                net.removeBlock(loc);
            }
        }
    }

    /**
     * Scans the index linearly and returns the first entry within distance 2 in map iteration
     * order. An offset of (1,1,1) is about 1.73 and matches; an offset of (2,1,0) is about 2.24
     * and does not.
     */
    private String findNetworkAt(Location loc) {
        for (Map.Entry<Location, String> entry : blockLocations.entrySet()) {
            // Worlds are compared first because Location.distance throws for locations in
            // different worlds.
            if (entry.getKey().getWorld().equals(loc.getWorld())) {
                Location keyLoc = entry.getKey();
                if (keyLoc.distance(loc) <= 2) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Verbindet Reaktor mit Netzwerk
     */
    public void connectToReactor(Network network, Reactor reactor) {
        network.setReactor(reactor);
    }

    @EventHandler
    public void onRedstoneChange(BlockRedstoneEvent event) {
    }

    /**
     * Schaltet Netzwerk ab
     */
    public void shutdown() {
        // Cancelling the task stops all network ticks, but the networks and the index stay in
        // memory.
        if (tickTask != null) {
            tickTask.cancel();
        }
    }

    /**
     * Klasse für ein Redstone-Netzwerk
     */
    public class Network {
        private final String id;
        private final UUID owner;
        private org.example.prommo.model.Reactor reactor;
        /**
         * Maps each sender location to whether it had block power on the last tick. New senders
         * start inactive.
         */
        private final Map<Location, Boolean> senders = new ConcurrentHashMap<>();
        private final Set<Location> receivers = new HashSet<>();
        /**
         * These two fields are all-or-nothing: either true with strength 15, or false with 0.
         */
        private boolean powered = false;
        private int signalStrength = 0;

        public Network(String id, UUID owner) {
            this.id = id;
            this.owner = owner;
        }

        public UUID getOwner() { return owner; }
        public String getId() { return id; }

        public void setReactor(org.example.prommo.model.Reactor reactor) {
            this.reactor = reactor;
        }

        public org.example.prommo.model.Reactor getReactor() {
            return reactor;
        }

        public void tick() {
            // With no reactor the network is forced off every tick, and receivers get a redstone
            // block above them set back to air.
            if (reactor == null) {
                powered = false;
                signalStrength = 0;
                updateReceivers();
                return;
            }

            // Überprüfe Sender
            boolean anyActive = false;
            for (Location sender : senders.keySet()) {
                Block block = sender.getWorld().getBlockAt(sender);

                // Überprüfe auf aktive Signale
                if (block.getBlockPower() > 0) {
                    senders.put(sender, true);
                    anyActive = true;
                } else {
                    senders.put(sender, false);
                }
            }

            // Bestimme Zustand anhand der Reaktor-Energie
            if (anyActive && reactor.extractEnergy(1.0) >= 1.0) {
                powered = true;
                signalStrength = 15;
            } else {
                powered = false;
                signalStrength = 0;
            }

            // Update Empfänger
            updateReceivers();
        }

        private void updateReceivers() {
            for (Location receiver : receivers) {
                Block block = receiver.getWorld().getBlockAt(receiver);

                if (block.getType() == Material.COMPARATOR) {
                    BlockState state = block.getState();
                    if (state instanceof Comparator) {
                    }
                }

                // Setze Redstone-Block über den Empfänger
                Block above = block.getRelative(BlockFace.UP);
                // When powered, the block above each receiver is overwritten on every tick,
                // whatever it was. When switching off, only a redstone block is removed, and any
                // other block there is left alone.
                if (powered) {
                    above.setType(Material.REDSTONE_BLOCK);
                } else if (above.getType() == Material.REDSTONE_BLOCK) {
                    above.setType(Material.AIR);
                }
            }
        }

        public void addSender(Location loc, Material type) {
            // Adding a location that is already a sender resets it to inactive until the next
            // tick.
            senders.put(loc, false);
        }

        public void addReceiver(Location loc) {
            receivers.add(loc);
        }

        public void removeBlock(Location loc) {
            // Each location is removed from both collections, so the caller needs no type check.
            senders.remove(loc);
            receivers.remove(loc);
        }

        public boolean isPowered() { return powered; }
        public int getSignalStrength() { return signalStrength; }
        public int getSenderCount() { return senders.size(); }
        public int getReceiverCount() { return receivers.size(); }
    }
}
