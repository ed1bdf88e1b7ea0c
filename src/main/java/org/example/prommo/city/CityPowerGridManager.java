/*
 * Runs a repeating scheduler task that treats connected copper blocks and lightning rods as power
 * cables. Each run floods outward from every cable touching a loaded, active reactor's structure.
 * It totals the demand of adjacent furnaces, lamps and iron blocks and draws that energy from the
 * network's reactors, so supplied furnaces cook faster, lamps light and iron blocks emit flames.
 * Powered cables and lit lamps are stored with an expiry tick, and each run first purges lapsed
 * entries, turning lamps dark. The describe methods read the same cable and expiry state for
 * inspection text without changing anything.
 */
package org.example.prommo.city;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Furnace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.Reactor;
import org.example.prommo.reactor.ReactorManager;
import org.jetbrains.annotations.Nullable;

public final class CityPowerGridManager extends AbstractPrommoManager {

    /**
     * Current repeating timer, or null after shutdown; startTask cancels the previous one first so
     * at most one timer from this manager runs.
     */
    private BukkitTask task;
    /**
     * Cable block key in world:x:y:z form mapped to the last server tick, inclusive, at which the
     * cable still counts as powered.
     */
    private final Map<String, Integer> poweredCableUntilTick = new ConcurrentHashMap<>();
    /** Key of a lamp the grid lit mapped to the last server tick at which it stays lit. */
    private final Map<String, Integer> litLampUntilTick = new ConcurrentHashMap<>();

    /**
     * The timer starts at construction, so config values are read on the first run after one
     * interval.
     */
    public CityPowerGridManager(ProMMOPlugin plugin) {
        super(plugin);
        startTask();
    }

    /**
     * Restarts the timer so a changed city_power.tick_interval_ticks takes effect; every other
     * setting is read fresh on each run anyway.
     */
    public void reloadSettings() {
        startTask();
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void startTask() {
        if (task != null) {
            task.cancel();
        }
        // Values below 1 are clamped to 1, so a zero or negative setting still yields a timer that
        // runs every tick.
        long interval = Math.max(1L, plugin.getConfig().getLong("city_power.tick_interval_ticks", 10L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickGrids, interval, interval);
    }

    private void tickGrids() {
        int nowTick = Bukkit.getCurrentTick();
        // Expiry runs before the enabled checks and before the return when no reactor seeds a
        // network, so powered states lapse instead of freezing them and lamps the grid lit go dark.
        expirePoweredCableStates(nowTick);

        // Default: city power on (cables light furnaces/lamps when reactor energy supplies them).
        if (!plugin.getConfig().getBoolean("city_power.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("reactor.enabled", true)) {
            return;
        }
        ReactorManager rm = plugin.getReactorManager();
        // Floods of any size are capped; a configured cap under 32 is raised to 32.
        int maxCables = Math.max(32, plugin.getConfig().getInt("city_power.max_cables_per_network", 2048));
        int stateTtl = poweredStateTtlTicks();
        double minEnergy = plugin.getConfig().getDouble("city_power.min_reactor_energy_to_supply", 1.0);
        double furnaceDrain = plugin.getConfig().getDouble("city_power.furnace_energy_per_tick", 0.35);
        double lampDrain = plugin.getConfig().getDouble("city_power.lamp_energy_per_tick", 0.12);
        double industrialDrain = plugin.getConfig().getDouble("city_power.industrial_block_energy_per_tick", 0.2);
        int cookBoost = Math.max(0, plugin.getConfig().getInt("city_power.furnace_cook_progress_per_tick", 5));
        boolean lamps = plugin.getConfig().getBoolean("city_power.control_redstone_lamps", true);
        boolean industrialFx = plugin.getConfig().getBoolean("city_power.industrial_particles", true);
        int fxEvery = Math.max(1, plugin.getConfig().getInt("city_power.industrial_particle_every_n_ticks", 20));

        // An empty or missing list means every world is allowed; blank entries are dropped and the
        // rest are trimmed before matching a reactor's world name.
        List<String> worldFilter = plugin.getConfig().getStringList("city_power.worlds");
        boolean filterWorlds = worldFilter != null && !worldFilter.isEmpty();
        Set<String> allowedWorlds = new HashSet<>();
        if (filterWorlds) {
            for (String w : worldFilter) {
                if (w != null && !w.isBlank()) {
                    allowedWorlds.add(w.trim());
                }
            }
        }

        // Index cables that touch any reactor structure block.
        Map<String, Set<Long>> seedReactors = new HashMap<>();
        for (Reactor r : rm.getAllReactors()) {
            // Only reactors that could supply power seed a network, so a cable that touches only
            // an inactive or drained reactor starts no flood.
            if (!r.isActive() || r.getEnergyStored() < minEnergy) {
                continue;
            }
            if (filterWorlds && !allowedWorlds.contains(r.getWorld())) {
                continue;
            }
            World w = Bukkit.getWorld(r.getWorld());
            // Reactor coordinates are shifted by 4 to get the chunk, and an unloaded chunk skips
            // the reactor so no chunk is loaded just to test neighbours.
            if (w == null || !w.isChunkLoaded(r.getX() >> 4, r.getZ() >> 4)) {
                continue;
            }
            for (Location cell : rm.listReactorStructureBlocks(r)) {
                for (BlockFace face : BlockFace.values()) {
                    if (!face.isCartesian()) {
                        continue;
                    }
                    Block n = cell.getBlock().getRelative(face);
                    if (!isCable(n.getType())) {
                        continue;
                    }
                    seedReactors.computeIfAbsent(blockKey(n.getLocation()), k -> new HashSet<>()).add(r.getId());
                }
            }
        }
        if (seedReactors.isEmpty()) {
            return;
        }

        // Every cable reached by a flood is recorded, so another seed inside an already processed
        // network is skipped and each network is charged once per run; a seed left outside a
        // capped flood still starts its own pass.
        Set<String> consumedSeeds = new HashSet<>();
        for (Map.Entry<String, Set<Long>> e : seedReactors.entrySet()) {
            String key = e.getKey();
            if (consumedSeeds.contains(key)) {
                continue;
            }
            Location start = parseKey(key);
            if (start == null || start.getWorld() == null
                    || !start.getWorld().isChunkLoaded(start.getBlockX() >> 4, start.getBlockZ() >> 4)) {
                continue;
            }
            Set<String> cables = new HashSet<>();
            Deque<Location> q = new ArrayDeque<>();
            q.add(start.getBlock().getLocation());
            // Breadth-first flood over the six face neighbours; it stops once the set reaches
            // maxCables, so a larger network is handled only partly.
            while (!q.isEmpty() && cables.size() < maxCables) {
                Location cur = q.poll();
                String ck = blockKey(cur);
                // A location can be queued twice before it is visited; the failed add drops the
                // duplicate.
                if (!cables.add(ck)) {
                    continue;
                }
                for (BlockFace face : BlockFace.values()) {
                    if (!face.isCartesian()) {
                        continue;
                    }
                    Block nb = cur.getBlock().getRelative(face);
                    if (!isCable(nb.getType())) {
                        continue;
                    }
                    Location nloc = nb.getLocation();
                    String nk = blockKey(nloc);
                    if (!cables.contains(nk)) {
                        q.add(nloc);
                    }
                }
            }
            consumedSeeds.addAll(cables);

            // Only reactors whose seed cables ended up inside this possibly capped flood count for
            // the network.
            Set<Long> reactorsInNet = new HashSet<>();
            for (String ck : cables) {
                Set<Long> ids = seedReactors.get(ck);
                if (ids != null) {
                    reactorsInNet.addAll(ids);
                }
            }

            // A consumer touching several cables of the network is counted once. For example, one
            // furnace between two cables still adds only one furnaceDrain. A reactor's own structure
            // blocks are not consumers.
            Set<String> seenConsumer = new HashSet<>();
            List<Block> furnaceBlocks = new ArrayList<>();
            List<Block> lampBlocks = new ArrayList<>();
            List<Block> industrialBlocks = new ArrayList<>();

            for (String ck : cables) {
                Location cl = parseKey(ck);
                if (cl == null || cl.getWorld() == null) {
                    continue;
                }
                for (BlockFace face : BlockFace.values()) {
                    if (!face.isCartesian()) {
                        continue;
                    }
                    Block nb = cl.getBlock().getRelative(face);
                    Material m = nb.getType();
                    // A cable is never a consumer, and with lamp control off a lamp matches no
                    // branch and is ignored entirely.
                    if (isCable(m)) {
                        continue;
                    }
                    String cKey = blockKey(nb.getLocation());
                    if (m == Material.FURNACE || m == Material.BLAST_FURNACE || m == Material.SMOKER) {
                        if (seenConsumer.add(cKey) && !rm.isReactorStructureBlock(nb.getLocation())) {
                            furnaceBlocks.add(nb);
                        }
                    } else if (m == Material.REDSTONE_LAMP && lamps) {
                        if (seenConsumer.add(cKey) && !rm.isReactorStructureBlock(nb.getLocation())) {
                            lampBlocks.add(nb);
                        }
                    } else if (m == Material.IRON_BLOCK) {
                        if (seenConsumer.add(cKey) && !rm.isReactorStructureBlock(nb.getLocation())) {
                            industrialBlocks.add(nb);
                        }
                    }
                }
            }

            int furnaces = furnaceBlocks.size();
            int lampsCount = lampBlocks.size();
            int industrial = industrialBlocks.size();
            // With defaults, two furnaces, three lamps and one iron block give 2*0.35 + 3*0.12 +
            // 1*0.2 = 1.26 per run before the industry multiplier is applied.
            double demand = furnaces * furnaceDrain
                    + lampsCount * lampDrain
                    + industrial * industrialDrain;
            if (plugin.getCityIndustryManager() != null) {
                demand *= plugin.getCityIndustryManager().averageGridDemandMultiplier(reactorsInNet, rm);
            }

            // A network with nothing to feed draws no energy and its cables are not marked
            // powered.
            if (demand <= 0.0) {
                continue;
            }

            // Checked again because a reactor shared with a network processed earlier in this run
            // may have dropped below the minimum in the meantime.
            boolean anyActive = false;
            for (Long rid : reactorsInNet) {
                Reactor rr = rm.getReactor(rid);
                if (rr != null && rr.isActive() && rr.getEnergyStored() >= minEnergy) {
                    anyActive = true;
                    break;
                }
            }
            if (!anyActive) {
                if (lamps) {
                    for (Block b : lampBlocks) {
                        setLampLit(b, false);
                    }
                }
                continue;
            }

            double remaining = demand;
            List<Reactor> suppliers = new ArrayList<>();
            for (Long rid : reactorsInNet) {
                Reactor rr = rm.getReactor(rid);
                // Once any reactor meets the minimum, every active reactor in the network with
                // energy above zero helps supply, even below the minimum.
                if (rr != null && rr.isActive() && rr.getEnergyStored() > 0) {
                    suppliers.add(rr);
                }
            }
            if (suppliers.isEmpty()) {
                continue;
            }

            // Repeated passes split the remaining demand across suppliers, limited to 256 passes
            // and stopping early when a whole pass draws nothing.
            int guard = 0;
            while (remaining > 1e-6 && guard++ < 256) {
                boolean progressed = false;
                for (Reactor rr : suppliers) {
                    if (remaining <= 1e-6) {
                        break;
                    }
                    if (rr.getEnergyStored() <= 0) {
                        continue;
                    }
                    // Each reactor offers its stored energy divided by the supplier count, at
                    // least 0.01 and never more than what is still needed. For demand 1.0 and
                    // stores 0.3 and 5.0, if each extraction yields the full request, the first
                    // takes 0.15 and the second 0.85.
                    double chunk = Math.min(remaining, Math.max(0.01, rr.getEnergyStored() / Math.max(1, suppliers.size())));
                    double took = rr.extractEnergy(Math.min(chunk, remaining));
                    if (took > 0) {
                        remaining -= took;
                        progressed = true;
                        if (plugin.getCityIndustryManager() != null) {
                            // Each successful draw is reported with the reactor's owner so the
                            // industry manager can account for that owner's usage.
                            plugin.getCityIndustryManager().onReactorEnergyUsed(rr.getOwnerUuid(), took);
                        }
                    }
                }
                if (!progressed) {
                    break;
                }
            }

            // Any draw beyond the tolerance counts as supplied, not only full demand; drawing 0.01
            // of 1.26 leaves 1.25, and 1.25 + 0.0001 is below 1.26, so consumers still run.
            if (remaining + 1e-4 < demand) {
                markCablesPowered(cables, nowTick + stateTtl);
                for (Block b : furnaceBlocks) {
                    boostFurnace(b.getState(), cookBoost);
                }
                if (lamps) {
                    for (Block b : lampBlocks) {
                        setLampLit(b, true);
                        // The expiry is refreshed on every supplied run, so the lamp stays lit as
                        // long as supply continues and expirePoweredCableStates darkens it once
                        // runs stop.
                        litLampUntilTick.put(blockKey(b.getLocation()), nowTick + stateTtl);
                    }
                }
                // Uses the absolute server tick, so particles appear only on runs whose tick is a
                // multiple of fxEvery; with interval 10 and the default 20, that is every second
                // run if the timer's ticks fall on multiples of 10.
                if (industrialFx && (plugin.getServer().getCurrentTick() % fxEvery == 0)) {
                    for (Block b : industrialBlocks) {
                        Location L = b.getLocation().add(0.5, 0.6, 0.5);
                        b.getWorld().spawnParticle(Particle.SMALL_FLAME, L, 2, 0.15, 0.2, 0.15, 0.01);
                    }
                }
            } else if (lamps) {
                for (Block b : lampBlocks) {
                    setLampLit(b, false);
                }
            }
        }
    }

    /**
     * A positive configured value is used as is; otherwise the TTL covers the longer of the power
     * and industry intervals plus two ticks, so defaults 10 and 20 give 22.
     */
    private int poweredStateTtlTicks() {
        int configured = plugin.getConfig().getInt("city_power.powered_state_ttl_ticks", -1);
        if (configured > 0) {
            return configured;
        }
        int powerInterval = Math.max(1, plugin.getConfig().getInt("city_power.tick_interval_ticks", 10));
        int industryInterval = Math.max(1,
                plugin.getConfig().getInt("city_industry.tick_interval_ticks", 20));
        // Keep state alive across both managers with tick misalignment.
        return Math.max(powerInterval, industryInterval) + 2;
    }

    private void markCablesPowered(Set<String> cables, int untilTick) {
        for (String cable : cables) {
            poweredCableUntilTick.put(cable, untilTick);
        }
    }

    private void expirePoweredCableStates(int nowTick) {
        // An entry stays while its tick is at or after now, so a cable marked until tick 100 still
        // counts as powered at tick 100.
        poweredCableUntilTick.entrySet().removeIf(entry -> entry.getValue() < nowTick);
        litLampUntilTick.entrySet().removeIf(entry -> {
            if (entry.getValue() >= nowTick) {
                return false;
            }
            // A key whose world is gone or whose text does not parse is dropped without touching
            // any block.
            Location lamp = parseKey(entry.getKey());
            if (lamp != null) {
                setLampLit(lamp.getBlock(), false);
            }
            return true;
        });
    }

    /**
     * Advances the cook time by cookBoost but never to or past total - 1, so the boost alone never
     * finishes an item. With total 200, cur 196 and boost 5, next is min(199, 201) = 199.
     */
    private static void boostFurnace(BlockState state, int cookBoost) {
        if (!(state instanceof Furnace furnace)) {
            return;
        }
        int total = furnace.getCookTimeTotal();
        if (total <= 0 || cookBoost <= 0) {
            return;
        }
        int cur = furnace.getCookTime();
        if (cur >= total - 1) {
            return;
        }
        int next = Math.min(total - 1, cur + cookBoost);
        furnace.setCookTime((short) Math.max(0, Math.min(next, Short.MAX_VALUE)));
        // Forced update writes the state even if the block changed, with physics off.
        furnace.update(true, false);
    }

    /**
     * Skips blocks whose data has no lit property and avoids rewriting a lamp already in the
     * wanted state.
     */
    private static void setLampLit(Block block, boolean lit) {
        BlockData bd = block.getBlockData();
        if (!(bd instanceof Lightable lamp)) {
            return;
        }
        if (lamp.isLit() == lit) {
            return;
        }
        lamp.setLit(lit);
        // Written with physics off, so neighbouring blocks get no update from this change.
        block.setBlockData(lamp, false);
    }

    /**
     * Builds the same world:x:y:z key as blockKey and treats the stored tick as inclusive, so an
     * expired but not yet purged entry reads as unpowered.
     */
    public boolean isCablePoweredThisTick(Location loc) {
        if (loc.getWorld() == null) {
            return false;
        }
        String key = loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
        Integer untilTick = poweredCableUntilTick.get(key);
        return untilTick != null && untilTick >= Bukkit.getCurrentTick();
    }

    /**
     * Returns colour-coded German lines for an inspected block: full network details for a cable,
     * a supplied flag for a consumer, status and energy for a reactor, or an empty list otherwise.
     */
    public List<String> describeDetailsAt(Location loc) {
        if (loc.getWorld() == null) {
            return List.of();
        }
        Block block = loc.getBlock();
        if (isCable(block.getType())) {
            return describeCableNetwork(loc);
        }
        if (block.getType() == Material.FURNACE
                || block.getType() == Material.BLAST_FURNACE
                || block.getType() == Material.SMOKER
                || block.getType() == Material.REDSTONE_LAMP
                || block.getType() == Material.IRON_BLOCK) {
            // A consumer is shown as supplied when any of its six face neighbours is a cable that
            // is currently powered.
            return List.of("§7Power-State: §f" + (hasAdjacentPoweredCable(loc) ? "versorgt" : "nicht versorgt"));
        }
        ReactorManager rm = plugin.getReactorManager();
        Reactor reactor = rm.getReactorAt(loc);
        // getReactorAt is tried first, and the full scan of all reactors runs only for blocks that
        // belong to some reactor structure.
        if (reactor == null && rm.isReactorStructureBlock(loc)) {
            reactor = findReactorByStructureBlock(loc);
        }
        if (reactor != null) {
            return List.of(
                    "§7Status: §f" + (reactor.isActive() ? "aktiv" : "inaktiv"),
                    "§7Energie: §f" + String.format(Locale.ROOT, "%.1f / %.1f", reactor.getEnergyStored(), reactor.getMaxEnergyStorage())
            );
        }
        return List.of();
    }

    /**
     * Repeats the tick's flood and demand sum for display only. Unlike the tick, it counts lamps
     * even with lamp control off, includes reactors regardless of state or energy, and changes no
     * energy or block.
     */
    private List<String> describeCableNetwork(Location start) {
        int maxCables = Math.max(32, plugin.getConfig().getInt("city_power.max_cables_per_network", 2048));
        Set<String> cables = collectCableNetwork(start, maxCables);
        int furnaces = 0;
        int lamps = 0;
        int industrial = 0;
        Set<String> seenConsumer = new HashSet<>();
        Set<Long> reactors = new HashSet<>();
        ReactorManager rm = plugin.getReactorManager();

        for (String ck : cables) {
            Location cable = parseKey(ck);
            if (cable == null || cable.getWorld() == null) {
                continue;
            }
            for (BlockFace face : BlockFace.values()) {
                if (!face.isCartesian()) {
                    continue;
                }
                Block neighbor = cable.getBlock().getRelative(face);
                Material material = neighbor.getType();
                String key = blockKey(neighbor.getLocation());
                if (material == Material.FURNACE || material == Material.BLAST_FURNACE || material == Material.SMOKER) {
                    if (seenConsumer.add(key) && !rm.isReactorStructureBlock(neighbor.getLocation())) {
                        furnaces++;
                    }
                } else if (material == Material.REDSTONE_LAMP) {
                    if (seenConsumer.add(key) && !rm.isReactorStructureBlock(neighbor.getLocation())) {
                        lamps++;
                    }
                } else if (material == Material.IRON_BLOCK) {
                    if (seenConsumer.add(key) && !rm.isReactorStructureBlock(neighbor.getLocation())) {
                        industrial++;
                    }
                }
                // Every reactor touching any cable of the network is collected here, not only
                // those touching seed cables found by the tick.
                Reactor reactor = rm.getReactorAt(neighbor.getLocation());
                if (reactor == null && rm.isReactorStructureBlock(neighbor.getLocation())) {
                    reactor = findReactorByStructureBlock(neighbor.getLocation());
                }
                if (reactor != null) {
                    reactors.add(reactor.getId());
                }
            }
        }

        double furnaceDrain = plugin.getConfig().getDouble("city_power.furnace_energy_per_tick", 0.35);
        double lampDrain = plugin.getConfig().getDouble("city_power.lamp_energy_per_tick", 0.12);
        double industrialDrain = plugin.getConfig().getDouble("city_power.industrial_block_energy_per_tick", 0.2);
        double demand = furnaces * furnaceDrain + lamps * lampDrain + industrial * industrialDrain;
        if (plugin.getCityIndustryManager() != null) {
            demand *= plugin.getCityIndustryManager().averageGridDemandMultiplier(reactors, rm);
        }
        double available = 0.0;
        int activeReactors = 0;
        // Available energy sums the stored energy of active reactors only, clamped at zero each;
        // inactive ones count toward found but not active.
        for (Long id : reactors) {
            Reactor reactor = rm.getReactor(id);
            if (reactor != null && reactor.isActive()) {
                activeReactors++;
                available += Math.max(0.0, reactor.getEnergyStored());
            }
        }

        // Remaining powered ticks are read for the inspected cable alone, which matches the whole
        // network when the last run marked it in one flood.
        int ttl = poweredTicksRemaining(start);
        // Reaching the cap exactly is reported as the limit, since the flood stops at that size.
        boolean limitReached = cables.size() >= maxCables;
        List<String> lines = new ArrayList<>();
        lines.add("§7Power-State: §f" + (ttl > 0 ? "versorgt (" + ttl + " Ticks)" : "nicht versorgt"));
        lines.add("§7Netz: §f" + cables.size() + "§7/§f" + maxCables + " Kabel" + (limitReached ? " §c(Limit erreicht)" : ""));
        lines.add("§7Verbraucher: §f" + furnaces + " Öfen§7, §f" + lamps + " Lampen§7, §f" + industrial + " Industrieblöcke");
        lines.add("§7Reaktoren: §f" + activeReactors + " aktiv§7/§f" + reactors.size() + " gefunden, Energie §f"
                + String.format(Locale.ROOT, "%.1f", available));
        lines.add("§7Bedarf pro Power-Tick: §f" + String.format(Locale.ROOT, "%.2f", demand));
        return lines;
    }

    /**
     * Returns 0 for an unknown cable and clamps a lapsed entry that is not yet purged to 0 instead
     * of a negative count.
     */
    private int poweredTicksRemaining(Location loc) {
        if (loc.getWorld() == null) {
            return 0;
        }
        Integer untilTick = poweredCableUntilTick.get(blockKey(loc));
        if (untilTick == null) {
            return 0;
        }
        return Math.max(0, untilTick - Bukkit.getCurrentTick());
    }

    private boolean hasAdjacentPoweredCable(Location loc) {
        for (BlockFace face : BlockFace.values()) {
            if (!face.isCartesian()) {
                continue;
            }
            Block neighbor = loc.getBlock().getRelative(face);
            if (isCable(neighbor.getType()) && isCablePoweredThisTick(neighbor.getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same capped breadth-first flood as in tickGrids, but it returns an empty set when the start
     * block is not a cable.
     */
    private Set<String> collectCableNetwork(Location start, int maxCables) {
        Set<String> cables = new HashSet<>();
        if (start.getWorld() == null || !isCable(start.getBlock().getType())) {
            return cables;
        }
        Deque<Location> q = new ArrayDeque<>();
        q.add(start.getBlock().getLocation());
        while (!q.isEmpty() && cables.size() < maxCables) {
            Location cur = q.poll();
            String ck = blockKey(cur);
            if (!cables.add(ck)) {
                continue;
            }
            for (BlockFace face : BlockFace.values()) {
                if (!face.isCartesian()) {
                    continue;
                }
                Block neighbor = cur.getBlock().getRelative(face);
                if (!isCable(neighbor.getType())) {
                    continue;
                }
                String nk = blockKey(neighbor.getLocation());
                if (!cables.contains(nk)) {
                    q.add(neighbor.getLocation());
                }
            }
        }
        return cables;
    }

    /**
     * Linear search over every structure block of every reactor; the first reactor listing a block
     * with the same world and block coordinates wins.
     */
    @Nullable
    private Reactor findReactorByStructureBlock(Location loc) {
        ReactorManager rm = plugin.getReactorManager();
        for (Reactor reactor : rm.getAllReactors()) {
            for (Location cell : rm.listReactorStructureBlocks(reactor)) {
                if (cell.getWorld() != null && loc.getWorld() != null && cell.getWorld().equals(loc.getWorld())
                        && cell.getBlockX() == loc.getBlockX()
                        && cell.getBlockY() == loc.getBlockY()
                        && cell.getBlockZ() == loc.getBlockZ()) {
                    return reactor;
                }
            }
        }
        return null;
    }

    /** Cut copper blocks, (waxed) copper block, or lightning rod as conductors. */
    public static boolean isCable(Material m) {
        if (m == Material.LIGHTNING_ROD) {
            return true;
        }
        if (m == Material.COPPER_BLOCK || m == Material.WAXED_COPPER_BLOCK) {
            return true;
        }
        String n = m.name();
        return n.contains("CUT_COPPER") && n.contains("COPPER");
    }

    /**
     * Short type tag for a location; cables and consumer types are checked before reactors, so a
     * block that is both yields the earlier tag.
     */
    public String describeAt(Location loc) {
        if (loc.getWorld() == null) {
            return "";
        }
        Block b = loc.getBlock();
        Material m = b.getType();
        if (isCable(m)) {
            return "cable";
        }
        if (m == Material.FURNACE || m == Material.BLAST_FURNACE || m == Material.SMOKER) {
            return "furnace";
        }
        if (m == Material.REDSTONE_LAMP) {
            return "lamp";
        }
        if (m == Material.IRON_BLOCK) {
            return "industrial";
        }
        ReactorManager rm = plugin.getReactorManager();
        if (rm.getReactorAt(loc) != null || rm.isReactorStructureBlock(loc)) {
            return "reactor";
        }
        return "other";
    }

    /**
     * The location must have a world; keys use block coordinates, so all points inside one block
     * share a key.
     */
    private static String blockKey(Location loc) {
        return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    /**
     * Reverses blockKey; a world name containing a colon splits into more than four parts and
     * yields null, as do an unloaded world and non-numeric coordinates.
     */
    @Nullable
    private static Location parseKey(String key) {
        String[] p = key.split(":");
        if (p.length != 4) {
            return null;
        }
        World w = Bukkit.getWorld(p[0]);
        if (w == null) {
            return null;
        }
        try {
            int x = Integer.parseInt(p[1]);
            int y = Integer.parseInt(p[2]);
            int z = Integer.parseInt(p[3]);
            return new Location(w, x, y, z);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
