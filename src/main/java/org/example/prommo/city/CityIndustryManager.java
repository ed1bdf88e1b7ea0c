/*
 * Runs city industry machines that are registered per block in a storage object: meters,
 * waterworks and factories, each needing a powered grid cable on one of its six adjacent faces. A
 * repeating scheduler task, started in the constructor and restarted on reload, advances meters
 * and runs waterworks, and on every fifth and tenth run it also flushes pending energy bills and
 * dirty storage. Energy comes from the owner's active reactors in the same world within 96 blocks,
 * taken through EnergyDraw, which can hand back everything already extracted if a later step
 * fails. Each successful waterwork fill or factory run charges a flat gold fee plus a tariff-based
 * bill that builds up in pendingGoldBill, and collected fees may go to the civic treasury. Factory
 * GUI clicks depend on openFactoryMachine, set in openFactory, to know which machine block a
 * player is working.
 */
package org.example.prommo.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitTask;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.gui.PrommoMenuHolder;
import org.example.prommo.model.Reactor;
import org.example.prommo.reactor.ReactorManager;
import org.example.prommo.util.TextUtil;
import org.jetbrains.annotations.Nullable;

/**
 * Mestna industrija: tovarne, vodarne in meterji ob mestnem omrežju, energija iz reaktorjev lastnika.
 */
public final class CityIndustryManager extends AbstractPrommoManager {

    /**
     * Holds the machine registry, meter totals and tariff tiers that every tick and command here
     * reads and writes.
     */
    private final CityIndustryStorage storage;

    /** Igralec → lokacija tovarne, katere GUI ima odprt — za obdelavo klikov. */
    private final Map<UUID, Location> openFactoryMachine = new ConcurrentHashMap<>();

    /**
     * Keyed by the same storage key as the machine registry; the value is the server tick before
     * which a waterwork is skipped, and absent keys count as tick 0, meaning ready.
     */
    private final Map<String, Long> waterCooldownUntilTick = new ConcurrentHashMap<>();

    /** Zaračunano za energijo, a še ni odšlo od igralca (npr. brez denarja). */
    private final Map<UUID, Double> pendingGoldBill = new ConcurrentHashMap<>();

    /**
     * An empty set means every world is allowed, not that none are; see isWorldAllowed.
     */
    private Set<String> allowedWorlds = Set.of();

    /**
     * Kept so startTask and shutdown can cancel the running timer before starting another or
     * stopping.
     */
    private BukkitTask task;
    /**
     * Counts timer runs, not server ticks; the modulo checks in tick use it to space out bill and
     * save flushes.
     */
    private int tickCounter;

    /**
     * Storage is built before startTask because the first timer run reads its machine map.
     */
    public CityIndustryManager(ProMMOPlugin plugin) {
        super(plugin);
        this.storage = new CityIndustryStorage(plugin);
        startTask();
    }

    public CityIndustryStorage getStorage() {
        return storage;
    }

    /**
     * Returns the exact clone stored by setOpenFactoryMachine, or null when the player has no
     * factory GUI recorded.
     */
    @Nullable
    public Location getOpenFactoryMachine(UUID player) {
        return openFactoryMachine.get(player);
    }

    /**
     * Stores a clone so later changes to the caller's Location cannot move the recorded machine.
     */
    public void setOpenFactoryMachine(UUID player, Location loc) {
        openFactoryMachine.put(player, loc.clone());
    }

    public void clearOpenFactoryMachine(UUID player) {
        openFactoryMachine.remove(player);
    }

    /**
     * Pending changes are saved before load so that reloading from disk does not drop them, and
     * startTask then applies the reloaded interval and enabled flag.
     */
    public void reloadSettings() {
        flushStorageSave();
        storage.load();
        reloadWorldFilter();
        startTask();
    }

    /**
     * Stops the timer before the final save, so no tick can change storage after it has been
     * written.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Saves any dirty changes, then calls save as well.
        flushStorageSave();
        storage.save();
    }

    /**
     * Cancelling first means a reload never leaves two timers running; if industry is disabled the
     * method returns after cancelling, leaving no new timer.
     */
    private void startTask() {
        if (task != null) {
            task.cancel();
        }
        reloadWorldFilter();
        if (!plugin.getConfig().getBoolean("city_industry.enabled", true)) {
            return;
        }
        // The interval is at least one tick; with the default of 20 the bill flush in tick happens
        // every 100 server ticks and the storage save every 200.
        long interval = Math.max(1L, plugin.getConfig().getLong("city_industry.tick_interval_ticks", 20L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
    }

    /**
     * Blank and null names are dropped and the rest trimmed, so a list of only blanks gives the
     * empty set and every world is allowed.
     */
    private void reloadWorldFilter() {
        Set<String> worlds = new HashSet<>();
        for (String world : plugin.getConfig().getStringList("city_industry.worlds")) {
            if (world != null && !world.isBlank()) {
                worlds.add(world.trim());
            }
        }
        this.allowedWorlds = worlds.isEmpty() ? Set.of() : Set.copyOf(worlds);
    }

    /**
     * A location with no world is always rejected, even when the filter is empty.
     */
    private boolean isWorldAllowed(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return allowedWorlds.isEmpty() || allowedWorlds.contains(loc.getWorld().getName());
    }

    /**
     * The enabled flag is checked again on every run, so turning it off in config stops work even
     * before a reload cancels the timer.
     */
    private void tick() {
        if (!plugin.getConfig().getBoolean("city_industry.enabled", true)) {
            return;
        }
        tickCounter++;
        tickMeters();
        tickWaterWorks();
        // With tickCounter counting runs, bills flush on runs 5, 10, 15 and so on, and storage
        // saves on runs 10, 20 and so on.
        if (tickCounter % 5 == 0) {
            flushPendingBills();
        }
        if (tickCounter % 10 == 0) {
            flushStorageSave();
        }
    }

    /** Meterji štejejo tike z napajanim kablom ob sebi (ne vpliva na ekonomijo). */
    private void tickMeters() {
        // Adds a configured increment to the stored total of each registered meter that sits on
        // the configured block type and touches a powered cable; a non-finite or non-positive
        // increment becomes 1.0.
        Material meterMat = parseMaterial(plugin.getConfig().getString("city_industry.meter_block", "DAYLIGHT_DETECTOR"), Material.DAYLIGHT_DETECTOR);
        double inc = plugin.getConfig().getDouble("city_industry.meter_increment_per_powered_tick", 1.0);
        if (!Double.isFinite(inc) || inc <= 0.0) {
            inc = 1.0;
        }
        CityPowerGridManager grid = plugin.getCityPowerGridManager();
        if (grid == null) {
            return;
        }
        for (Map.Entry<String, CityMachineEntry> e : storage.getMachines().entrySet()) {
            if (e.getValue().type() != CityMachineType.METER) {
                continue;
            }
            // Storage keys are turned back into locations by the civic storage's parser; keys it
            // cannot parse give null and are skipped.
            Location loc = parseStorageKey(e.getKey());
            if (loc == null || loc.getWorld() == null) {
                continue;
            }
            // Shifting block coordinates right by 4 gives chunk coordinates, for example x 37
            // gives chunk 2, and checking the chunk first keeps the scan from touching unloaded
            // chunks.
            if (!loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                continue;
            }
            if (!isWorldAllowed(loc)) {
                continue;
            }
            Block b = loc.getBlock();
            // A meter whose block was replaced keeps its entry but stops counting until the right
            // block is back.
            if (b.getType() != meterMat) {
                continue;
            }
            if (!adjacentPoweredCable(b.getLocation(), grid)) {
                continue;
            }
            storage.addMeterTotal(e.getKey(), inc);
        }
    }

    /** Vodarna: iz polnega kotla napolni stekleničko v zalogi pod njim; energija iz lastnikovih reaktorjev. */
    private void tickWaterWorks() {
        // For each ready waterwork, takes reactor energy first, then the flat gold fee, then
        // checks the inventory below; each failure after energy was taken refunds it, and failures
        // after the fee was withdrawn deposit it back. Bad config values fall back to 40 energy
        // and 0 gold, and the cooldown is at least 20 ticks.
        CityPowerGridManager grid = plugin.getCityPowerGridManager();
        if (grid == null) {
            return;
        }
        Material cauldronMat = parseMaterial(plugin.getConfig().getString("city_industry.water_block", "CAULDRON"), Material.CAULDRON);
        double energy = plugin.getConfig().getDouble("city_industry.water_works.energy_per_bottle", 40.0);
        double gold = plugin.getConfig().getDouble("city_industry.water_works.gold_cost", 0.5);
        if (!Double.isFinite(energy) || energy <= 0.0) {
            energy = 40.0;
        }
        if (!Double.isFinite(gold) || gold < 0.0) {
            gold = 0.0;
        }
        int cd = Math.max(20, plugin.getConfig().getInt("city_industry.water_works.cooldown_ticks", 100));
        int now = Bukkit.getCurrentTick();

        for (Map.Entry<String, CityMachineEntry> e : storage.getMachines().entrySet()) {
            if (e.getValue().type() != CityMachineType.WATERWORK) {
                continue;
            }
            String key = e.getKey();
            // Skips a waterwork whose cooldown has not passed yet; for example one filled at tick
            // 1000 with cooldown 100 is skipped until tick 1100.
            if (waterCooldownUntilTick.getOrDefault(key, 0L) > now) {
                continue;
            }
            Location loc = parseStorageKey(key);
            if (loc == null || loc.getWorld() == null) {
                continue;
            }
            if (!loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                continue;
            }
            if (!isWorldAllowed(loc)) {
                continue;
            }
            Block cauldron = loc.getBlock();
            // A filled cauldron has the type WATER_CAULDRON, so it is accepted alongside the
            // configured block.
            if (cauldron.getType() != cauldronMat && cauldron.getType() != Material.WATER_CAULDRON) {
                continue;
            }
            if (!isWaterCauldronFull(cauldron)) {
                continue;
            }
            if (!adjacentPoweredCable(loc, grid)) {
                continue;
            }
            Block below = cauldron.getRelative(BlockFace.DOWN);
            BlockState st = below.getState();
            // Only a block whose state holds an inventory, such as a chest, under the cauldron can
            // receive the water bottle.
            if (!(st instanceof InventoryHolder holder)) {
                continue;
            }

            EnergyDraw energyDraw = tryTakeReactorEnergy(e.getValue().owner(), loc, energy);
            if (energyDraw == null) {
                continue;
            }
            PrommoEconomy econ = plugin.getEconomy();
            // has is checked against the offline player, so the owner need not be online; failing
            // it returns the energy taken above.
            if (econ != null && gold > 0.0 && !econ.has(Bukkit.getOfflinePlayer(e.getValue().owner()), gold)) {
                energyDraw.refund();
                continue;
            }
            if (econ != null && gold > 0.0) {
                if (!econ.withdraw(e.getValue().owner(), gold).transactionSuccess()) {
                    energyDraw.refund();
                    continue;
                }
            }

            // The inventory checks come after payment, so each early exit below must refund both
            // the energy and the fee.
            Inventory inv = holder.getInventory();
            int bottleSlot = firstSlotWith(inv, Material.GLASS_BOTTLE);
            if (bottleSlot < 0) {
                energyDraw.refund();
                if (econ != null && gold > 0.0) {
                    econ.deposit(e.getValue().owner(), gold);
                }
                continue;
            }
            ItemStack bot = inv.getItem(bottleSlot);
            if (bot == null || bot.getAmount() < 1) {
                energyDraw.refund();
                if (econ != null && gold > 0.0) {
                    econ.deposit(e.getValue().owner(), gold);
                }
                continue;
            }
            // A free slot is required before the bottle is consumed so the new potion has
            // somewhere to go.
            if (firstEmpty(inv) < 0) {
                energyDraw.refund();
                if (econ != null && gold > 0.0) {
                    econ.deposit(e.getValue().owner(), gold);
                }
                continue;
            }

            // One glass bottle becomes one water potion; emptying the bottle stack clears its
            // slot.
            bot.setAmount(bot.getAmount() - 1);
            inv.setItem(bottleSlot, bot.getAmount() <= 0 ? null : bot);

            ItemStack water = new ItemStack(Material.POTION, 1);
            PotionMeta pm = (PotionMeta) water.getItemMeta();
            if (pm != null) {
                pm.setBasePotionType(PotionType.WATER);
                water.setItemMeta(pm);
            }
            inv.addItem(water);
            // Costs one cauldron level, so a full cauldron serves one fill per cooldown and then
            // waits until it is full again.
            lowerCauldronWater(cauldron);
            depositIndustryFeeToTreasury(gold);
            // Beside the flat fee, the energy used is billed to the owner by tariff through the
            // pending bill.
            onReactorEnergyUsed(e.getValue().owner(), energy);
            waterCooldownUntilTick.put(key, (long) now + cd);
        }
    }

    /**
     * Linear scan that returns the lowest slot holding the material, or -1 if none does.
     */
    private static int firstSlotWith(Inventory inv, Material m) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null && it.getType() == m) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Treats both null slots and air items as empty and returns -1 when every slot is occupied.
     */
    private static int firstEmpty(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType().isAir()) {
                return i;
            }
        }
        return -1;
    }

    /** Poln kotel = raven vode na maksimumu. */
    private static boolean isWaterCauldronFull(Block b) {
        // A WATER_CAULDRON without level data counts as full, while a plain CAULDRON counts only
        // if its data reports a level at its maximum.
        if (b.getType() == Material.WATER_CAULDRON) {
            BlockData bd = b.getBlockData();
            if (bd instanceof Levelled le) {
                return le.getLevel() >= le.getMaximumLevel();
            }
            return true;
        }
        if (b.getType() == Material.CAULDRON) {
            BlockData bd = b.getBlockData();
            if (bd instanceof Levelled le) {
                return le.getLevel() >= le.getMaximumLevel();
            }
        }
        return false;
    }

    /**
     * Lowers the level by one, for example from 3 to 2; at level 1 or below the block becomes an
     * empty CAULDRON instead of taking level 0.
     */
    private static void lowerCauldronWater(Block b) {
        if (b.getType() == Material.WATER_CAULDRON) {
            BlockData bd = b.getBlockData();
            if (bd instanceof Levelled le) {
                int L = le.getLevel();
                if (L <= 1) {
                    b.setType(Material.CAULDRON);
                } else {
                    le.setLevel(L - 1);
                    b.setBlockData(le, true);
                }
            }
            return;
        }
        if (b.getType() == Material.CAULDRON) {
            BlockData bd = b.getBlockData();
            if (bd instanceof Levelled le) {
                int L = le.getLevel();
                if (L <= 1) {
                    b.setType(Material.CAULDRON);
                } else {
                    le.setLevel(L - 1);
                    b.setBlockData(le, true);
                }
            }
        }
    }

    /**
     * Writes storage only when it reports pending changes, which is why tick can call it often.
     */
    private void flushStorageSave() {
        storage.saveIfDirty();
    }

    /**
     * Povprečni množilec povpraševanja omrežja po tarifah lastnikov danih reaktorjev.
     */
    public double averageGridDemandMultiplier(Set<Long> reactorIds, ReactorManager rm) {
        // Averages the demand multiplier over the owners' tariffs; for example two found reactors
        // with tier multipliers 1.0 and 1.5 give 1.25. Ids with no reactor are skipped, and if
        // none is found, or industry is off, the result is 1.0.
        if (!plugin.getConfig().getBoolean("city_industry.enabled", true)) {
            return 1.0;
        }
        if (reactorIds == null || reactorIds.isEmpty()) {
            return 1.0;
        }
        double sum = 0.0;
        int n = 0;
        for (Long rid : reactorIds) {
            Reactor r = rm.getReactor(rid);
            if (r == null) {
                continue;
            }
            String tier = storage.getTariffTier(r.getOwnerUuid());
            sum += gridDemandMultiplierForTier(tier);
            n++;
        }
        return n == 0 ? 1.0 : sum / n;
    }

    /**
     * Strošek porabljene energije po tarifi lastnika doda v čakajoči račun (omejen z
     * {@code city_industry.max_pending_bill_per_player}); račun se pobere periodično.
     */
    public void onReactorEnergyUsed(UUID owner, double tookEnergy) {
        // Adds energy times the owner's tier rate to the pending bill; for example 40 energy at
        // 0.05 gold per energy adds 2.0. Non-finite or non-positive energy, rate or product adds
        // nothing.
        if (!plugin.getConfig().getBoolean("city_industry.enabled", true)) {
            return;
        }
        if (!Double.isFinite(tookEnergy) || tookEnergy <= 0.0) {
            return;
        }
        double rate = goldPerEnergyForTier(storage.getTariffTier(owner));
        if (!Double.isFinite(rate) || rate <= 0.0) {
            return;
        }
        double add = tookEnergy * rate;
        if (!Double.isFinite(add) || add <= 0.0) {
            return;
        }
        // A non-finite or non-positive cap falls back to 5000.
        double cap = plugin.getConfig().getDouble("city_industry.max_pending_bill_per_player", 5000.0);
        if (!Double.isFinite(cap) || cap <= 0.0) {
            cap = 5000.0;
        }
        double finalCap = cap;
        // When an entry already exists the new sum is clamped to the cap; for example pending 4990
        // plus 40 with cap 5000 becomes 5000.
        pendingGoldBill.merge(owner, add, (oldValue, addValue) -> Math.min(finalCap, oldValue + addValue));
    }

    private void flushPendingBills() {
        // With no economy every pending bill is thrown away instead of kept.
        PrommoEconomy econ = plugin.getEconomy();
        if (econ == null) {
            pendingGoldBill.clear();
            return;
        }
        Iterator<Map.Entry<UUID, Double>> it = pendingGoldBill.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Double> e = it.next();
            double amt = e.getValue();
            // Non-finite or tiny amounts below one millionth are dropped without charging.
            if (!Double.isFinite(amt) || amt < 1.0e-6) {
                it.remove();
                continue;
            }
            // A failed withdrawal keeps the entry, so the full amount is tried again at the next
            // flush.
            if (!econ.withdraw(e.getKey(), amt).transactionSuccess()) {
                continue;
            }
            // Only an amount that was really withdrawn reaches the treasury, and the entry is
            // removed afterwards.
            depositIndustryFeeToTreasury(amt);
            it.remove();
        }
    }

    private void depositIndustryFeeToTreasury(double amount) {
        // The fee is simply not recorded anywhere when deposits are turned off, the amount is not
        // positive, or the civic manager is missing or disabled.
        if (!plugin.getConfig().getBoolean("city_industry.deposit_fees_to_treasury", true)) {
            return;
        }
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return;
        }
        CityCivicManager civic = plugin.getCityCivicManager();
        if (civic == null || !civic.isEnabled()) {
            return;
        }
        civic.getStorage().addTreasury(amount);
    }

    /** Množilec povpraševanja omrežja po tarifni ravni (iz {@code city_industry.tariff_tiers}). */
    public double gridDemandMultiplierForTier(String tier) {
        // A blank or null tier reads as STANDARD, and a tier with no configured multiplier uses
        // the STANDARD value, which defaults to 1.0.
        if (tier == null || tier.isBlank()) {
            tier = "STANDARD";
        }
        String path = "city_industry.tariff_tiers." + tier.toUpperCase(Locale.ROOT) + ".grid_demand_multiplier";
        if (!plugin.getConfig().contains(path)) {
            return plugin.getConfig().getDouble("city_industry.tariff_tiers.STANDARD.grid_demand_multiplier", 1.0);
        }
        return plugin.getConfig().getDouble(path, 1.0);
    }

    /**
     * Same lookup as gridDemandMultiplierForTier but for gold per grid energy, defaulting to 0.0,
     * which makes onReactorEnergyUsed bill nothing.
     */
    private double goldPerEnergyForTier(String tier) {
        if (tier == null || tier.isBlank()) {
            tier = "STANDARD";
        }
        String path = "city_industry.tariff_tiers." + tier.toUpperCase(Locale.ROOT) + ".gold_per_grid_energy";
        if (!plugin.getConfig().contains(path)) {
            return plugin.getConfig().getDouble("city_industry.tariff_tiers.STANDARD.gold_per_grid_energy", 0.0);
        }
        return plugin.getConfig().getDouble(path, 0.0);
    }

    public boolean adjacentPoweredCable(Location center, CityPowerGridManager grid) {
        // Only the six cartesian faces are checked, so diagonal cables do not count; the first
        // powered cable found returns true.
        for (BlockFace face : BlockFace.values()) {
            if (!face.isCartesian()) {
                continue;
            }
            Block n = center.getBlock().getRelative(face);
            if (CityPowerGridManager.isCable(n.getType()) && grid.isCablePoweredThisTick(n.getLocation())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private EnergyDraw tryTakeReactorEnergy(UUID owner, Location near, double amount) {
        // A request of zero or less succeeds at once with an empty draw that takes nothing.
        ReactorManager rm = plugin.getReactorManager();
        if (amount <= 0.0) {
            return new EnergyDraw(List.of());
        }
        double remaining = amount;
        List<EnergyDrawPart> parts = new ArrayList<>();
        // Reactors are drained in the order the manager returns them until the amount is covered,
        // each giving at most what it holds.
        for (Reactor r : rm.getPlayerReactors(owner)) {
            if (remaining <= 0.0) {
                break;
            }
            if (!r.getWorld().equals(near.getWorld().getName()) || !r.isActive() || r.getEnergyStored() <= 0.0) {
                continue;
            }
            double dx = (r.getX() + 0.5) - near.getX();
            double dy = (r.getY() + 0.5) - near.getY();
            double dz = (r.getZ() + 0.5) - near.getZ();
            // The distance is measured from the reactor block's centre to the given location and
            // compared squared, so the limit is 96 blocks, 9216 squared.
            if (dx * dx + dy * dy + dz * dz > 96.0 * 96.0) {
                continue;
            }
            double took = r.extractEnergy(Math.min(remaining, r.getEnergyStored()));
            if (took > 0.0) {
                parts.add(new EnergyDrawPart(r, took));
                remaining -= took;
            }
        }
        // Allows a remainder of up to 0.0001 so rounding in extraction does not fail an otherwise
        // full draw.
        if (remaining <= 0.0001) {
            return new EnergyDraw(parts);
        }
        // Not enough energy in range — give back partial extraction.
        new EnergyDraw(parts).refund();
        return null;
    }

    /**
     * One reactor and the amount taken from it, kept so a refund returns energy to exactly the
     * reactors that gave it.
     */
    private record EnergyDrawPart(Reactor reactor, double amount) {
    }

    /**
     * Records a finished extraction across reactors; refund adds every part back, and the flag
     * makes later calls do nothing, so energy is never returned twice.
     */
    private static final class EnergyDraw {
        private final List<EnergyDrawPart> parts;
        private boolean refunded;

        private EnergyDraw(List<EnergyDrawPart> parts) {
            this.parts = parts;
        }

        private void refund() {
            if (refunded) {
                return;
            }
            refunded = true;
            for (EnergyDrawPart part : parts) {
                part.reactor().addEnergy(part.amount());
            }
        }
    }

    /** shift+klik: prestavi input predmet iz igralčevega invoja v strojno input režo. */
    public void shiftMergeIntoFactoryInput(Player player, Inventory top, Inventory bottom, int bottomSlot) {
        // Moves as much of the clicked stack as fits into the factory input slot, up to the
        // smaller of the item's and its type's maximum stack size; for example 60 in the slot, a
        // maximum of 64 and 10 clicked moves 4 and leaves 6 behind.
        ItemStack stack = bottom.getItem(bottomSlot);
        if (stack == null || stack.getType().isAir()) {
            return;
        }
        ItemStack cur = top.getItem(FACTORY_SLOT_INPUT);
        // A different item already in the input slot blocks the move and the player is told.
        if (cur != null && !cur.getType().isAir() && !cur.isSimilar(stack)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_input_shift_blocked"));
            return;
        }
        int maxStack = Math.min(stack.getMaxStackSize(), stack.getType().getMaxStackSize());
        int inSlot = (cur == null || cur.getType().isAir()) ? 0 : cur.getAmount();
        if (inSlot >= maxStack) {
            return;
        }
        int space = maxStack - inSlot;
        int move = Math.min(space, stack.getAmount());
        if (move <= 0) {
            return;
        }
        // An empty slot gets a clone of the clicked stack with the moved amount, so the player's
        // stack and the slot never share one object.
        if (inSlot == 0) {
            ItemStack put = stack.clone();
            put.setAmount(move);
            top.setItem(FACTORY_SLOT_INPUT, put);
        } else {
            cur.setAmount(inSlot + move);
            top.setItem(FACTORY_SLOT_INPUT, cur);
        }
        stack.setAmount(stack.getAmount() - move);
        bottom.setItem(bottomSlot, stack.getAmount() <= 0 ? null : stack);
    }

    public void openFactory(Player player, Location machineLoc) {
        // Builds a 27-slot menu with filler panes everywhere except the input, output and button
        // slots, then records the machine for this player before opening it.
        String title = plugin.getLocaleManager().get(player, "city_factory_gui_title");
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.CITY_FACTORY, 27, title);
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            TextUtil.applyDisplayName(fm, " ");
            filler.setItemMeta(fm);
        }
        for (int i = 0; i < 27; i++) {
            if (i != FACTORY_SLOT_INPUT && i != FACTORY_SLOT_OUTPUT && i != FACTORY_SLOT_BUTTON) {
                inv.setItem(i, filler.clone());
            }
        }
        ItemStack btn = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta bm = btn.getItemMeta();
        if (bm != null) {
            TextUtil.applyDisplayName(bm, plugin.getLocaleManager().get(player, "city_factory_gui_button"));
            btn.setItemMeta(bm);
        }
        inv.setItem(FACTORY_SLOT_BUTTON, btn);
        setOpenFactoryMachine(player.getUniqueId(), machineLoc);
        player.openInventory(inv);
    }

    /**
     * Slot indexes in the 27-slot factory menu; handleFactoryProcess and
     * shiftMergeIntoFactoryInput read the input slot by this index.
     */
    public static final int FACTORY_SLOT_INPUT = 11;
    public static final int FACTORY_SLOT_OUTPUT = 15;
    public static final int FACTORY_SLOT_BUTTON = 22;

    public void handleFactoryProcess(Player player) {
        // Checks run in order: a recorded machine, a loaded chunk, an allowed world, the right
        // block type, a FACTORY entry, ownership by this player, and a powered cable. A wrong
        // block or missing entry also forgets the recorded machine.
        Location loc = getOpenFactoryMachine(player.getUniqueId());
        if (loc == null || loc.getWorld() == null) {
            return;
        }
        if (!loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_chunk_unloaded"));
            return;
        }
        if (!isWorldAllowed(loc)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_wrong_world"));
            return;
        }
        Material factoryMat = parseMaterial(plugin.getConfig().getString("city_industry.factory_block", "LOOM"), Material.LOOM);
        Block machineBlock = loc.getBlock();
        if (machineBlock.getType() != factoryMat) {
            clearOpenFactoryMachine(player.getUniqueId());
            player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_not_owner"));
            return;
        }
        String key = CityIndustryStorage.blockStorageKey(loc);
        CityMachineEntry ent = storage.getMachine(key);
        if (ent == null || ent.type() != CityMachineType.FACTORY) {
            clearOpenFactoryMachine(player.getUniqueId());
            player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_not_owner"));
            return;
        }
        if (!ent.owner().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_not_owner"));
            return;
        }
        CityPowerGridManager grid = plugin.getCityPowerGridManager();
        if (grid == null || !adjacentPoweredCable(loc, grid)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_no_power"));
            return;
        }
        // Input is read from whatever top inventory the player has open, so the menu must still be
        // open when this runs.
        Inventory top = player.getOpenInventory().getTopInventory();
        ItemStack in = top.getItem(FACTORY_SLOT_INPUT);
        List<FactoryRecipe> recipes = factoryRecipes();
        FactoryRecipe recipe = findFactoryRecipe(in, recipes);
        if (recipe == null) {
            // With no matching recipe the message names the recipe for the item present, or the
            // first recipe; the recipe list is never empty, so a hint always exists.
            FactoryRecipe hint = firstRecipeFor(in, recipes);
            player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_need_input")
                    .replace("%mat%", hint.input().name())
                    .replace("%n%", String.valueOf(hint.inputAmount())));
            return;
        }
        // Energy is taken before gold, so a failed payment must hand the energy back.
        EnergyDraw energyDraw = tryTakeReactorEnergy(ent.owner(), loc, recipe.energy());
        if (energyDraw == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_no_energy"));
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        if (econ != null && recipe.gold() > 0.0) {
            // Unlike the waterworks, the factory fee comes from the clicking player, who at this
            // point is also the owner.
            if (!econ.has(player, recipe.gold()) || !econ.withdrawPlayer(player, recipe.gold()).transactionSuccess()) {
                energyDraw.refund();
                player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_no_gold"));
                return;
            }
        }
        // Input is consumed only after energy and gold are secured; output that does not fit in
        // the player's inventory is dropped at the player's feet.
        in.setAmount(in.getAmount() - recipe.inputAmount());
        top.setItem(FACTORY_SLOT_INPUT, in.getAmount() <= 0 ? null : in);
        ItemStack out = new ItemStack(recipe.output(), recipe.outputAmount());
        HashMap<Integer, ItemStack> spill = player.getInventory().addItem(out);
        for (ItemStack s : spill.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), s);
        }
        depositIndustryFeeToTreasury(recipe.gold());
        onReactorEnergyUsed(ent.owner(), recipe.energy());
        player.sendMessage(plugin.getLocaleManager().get(player, "city_factory_done"));
    }

    private List<FactoryRecipe> factoryRecipes() {
        // Reads each subsection of the recipe list, accepting the keys energy or energy_per_smelt
        // and gold or gold_cost; amounts are at least 1 and bad costs use the defaults 80 and 2.
        List<FactoryRecipe> recipes = new ArrayList<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("city_industry.factory.recipes");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection recipe = section.getConfigurationSection(key);
                if (recipe == null) {
                    continue;
                }
                recipes.add(new FactoryRecipe(
                        parseMaterial(recipe.getString("input_material", "RAW_IRON"), Material.RAW_IRON),
                        Math.max(1, recipe.getInt("input_amount", 1)),
                        parseMaterial(recipe.getString("output_material", "IRON_INGOT"), Material.IRON_INGOT),
                        Math.max(1, recipe.getInt("output_amount", 1)),
                        positiveDouble(recipe.getDouble("energy", recipe.getDouble("energy_per_smelt", 80.0)), 80.0),
                        nonNegativeDouble(recipe.getDouble("gold", recipe.getDouble("gold_cost", 2.0)), 2.0)));
            }
        }
        // When no recipe subsection exists, one recipe is built from the flat factory keys, so the
        // result always holds at least one recipe.
        if (!recipes.isEmpty()) {
            return recipes;
        }
        return List.of(new FactoryRecipe(
                parseMaterial(plugin.getConfig().getString("city_industry.factory.input_material", "RAW_IRON"), Material.RAW_IRON),
                Math.max(1, plugin.getConfig().getInt("city_industry.factory.input_amount", 1)),
                parseMaterial(plugin.getConfig().getString("city_industry.factory.output_material", "IRON_INGOT"), Material.IRON_INGOT),
                Math.max(1, plugin.getConfig().getInt("city_industry.factory.output_amount", 1)),
                positiveDouble(plugin.getConfig().getDouble("city_industry.factory.energy_per_smelt", 80.0), 80.0),
                nonNegativeDouble(plugin.getConfig().getDouble("city_industry.factory.gold_cost", 2.0), 2.0)));
    }

    @Nullable
    private static FactoryRecipe findFactoryRecipe(@Nullable ItemStack input, List<FactoryRecipe> recipes) {
        // Returns the first recipe, in list order, whose input type matches and whose required
        // amount is present; for example 2 items against a recipe needing 3 do not match.
        if (input == null || input.getType().isAir()) {
            return null;
        }
        for (FactoryRecipe recipe : recipes) {
            if (input.getType() == recipe.input() && input.getAmount() >= recipe.inputAmount()) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Falls back to the first recipe when the input is empty or no recipe uses its type.
     */
    private static FactoryRecipe firstRecipeFor(@Nullable ItemStack input, List<FactoryRecipe> recipes) {
        if (input != null && !input.getType().isAir()) {
            for (FactoryRecipe recipe : recipes) {
                if (input.getType() == recipe.input()) {
                    return recipe;
                }
            }
        }
        return recipes.get(0);
    }

    private static double positiveDouble(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    private static double nonNegativeDouble(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    private record FactoryRecipe(Material input, int inputAmount, Material output, int outputAmount,
                                 double energy, double gold) {
    }

    public boolean registerAtTarget(Player player, CityMachineType type) {
        // Ray reach is clamped to between 2 and 16 blocks, and fluids are ignored so the ray
        // passes through water.
        int reach = Math.max(2, Math.min(16, plugin.getConfig().getInt("city_industry.register_ray_reach", 8)));
        Block b = player.getTargetBlockExact(reach, FluidCollisionMode.NEVER);
        if (b == null) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_no_block"));
            return false;
        }
        if (!isWorldAllowed(b.getLocation())) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_civic_wrong_world"));
            return false;
        }
        Material want = switch (type) {
            case FACTORY -> parseMaterial(plugin.getConfig().getString("city_industry.factory_block", "LOOM"), Material.LOOM);
            case WATERWORK -> parseMaterial(plugin.getConfig().getString("city_industry.water_block", "CAULDRON"), Material.CAULDRON);
            case METER -> parseMaterial(plugin.getConfig().getString("city_industry.meter_block", "DAYLIGHT_DETECTOR"), Material.DAYLIGHT_DETECTOR);
        };
        // A filled water cauldron is accepted when registering a waterwork, matching what
        // tickWaterWorks accepts.
        if (b.getType() != want && !(type == CityMachineType.WATERWORK && b.getType() == Material.WATER_CAULDRON)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_wrong_block").replace("%type%", want.name()));
            return false;
        }
        String key = CityIndustryStorage.blockStorageKey(b.getLocation());
        CityMachineEntry existing = storage.getMachine(key);
        // A block registered by someone else can only be taken over with the admin permission; an
        // owner registering again replaces the type.
        if (existing != null && !existing.owner().equals(player.getUniqueId()) && !player.hasPermission("prommo.admin")) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_register_owned_other"));
            return false;
        }
        // putMachine overwrites any entry at this key, and meter totals are kept in storage
        // separately from this entry.
        storage.putMachine(key, new CityMachineEntry(type, player.getUniqueId()));
        player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_registered").replace("%kind%", type.name()));
        return true;
    }

    /**
     * Also drops the waterwork cooldown so a new machine at the same block starts ready.
     */
    public void removeMachineAt(Block b) {
        storage.removeMachine(CityIndustryStorage.blockStorageKey(b.getLocation()));
        waterCooldownUntilTick.remove(CityIndustryStorage.blockStorageKey(b.getLocation()));
    }

    public void removeMeterTotalsAt(Block b) {
        storage.removeMeter(CityIndustryStorage.blockStorageKey(b.getLocation()));
    }

    public void setPlayerTariff(Player player, String tier) {
        // A tier is accepted only if a config section exists under that uppercase name; unknown
        // names change nothing.
        String t = tier.toUpperCase();
        if (!plugin.getConfig().contains("city_industry.tariff_tiers." + t)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_tariff_unknown"));
            return;
        }
        storage.setTariffTier(player.getUniqueId(), t);
        player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_tariff_set").replace("%tier%", t));
    }

    public void sendMeterReadout(Player player, Block b) {
        // Shows the stored total with two decimals even for blocks that are not registered meters,
        // followed by registration, power and world status for diagnosis.
        String key = CityIndustryStorage.blockStorageKey(b.getLocation());
        double v = storage.getMeterTotal(key);
        player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_meter_readout")
                .replace("%kwh%", String.format(Locale.ROOT, "%.2f", v)));
        CityMachineEntry entry = storage.getMachine(key);
        boolean registeredMeter = entry != null && entry.type() == CityMachineType.METER;
        CityPowerGridManager grid = plugin.getCityPowerGridManager();
        boolean powered = grid != null && adjacentPoweredCable(b.getLocation(), grid);
        player.sendMessage(plugin.getLocaleManager().get(player, "city_industry_meter_details")
                .replace("%registered%", yesNo(player, registeredMeter))
                .replace("%powered%", yesNo(player, powered))
                .replace("%world%", yesNo(player, isWorldAllowed(b.getLocation()))));
    }

    private String yesNo(Player player, boolean value) {
        return plugin.getLocaleManager().get(player, value ? "city_industry_yes" : "city_industry_no");
    }

    /**
     * Blank, null or unknown names give the fallback instead of throwing; names are trimmed and
     * uppercased first, so iron_ingot works.
     */
    private static Material parseMaterial(String name, Material fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            return Material.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Returns null for keys that do not parse; every caller here skips such entries.
     */
    @Nullable
    private static Location parseStorageKey(String key) {
        return CityCivicStorage.parseBlockKey(key);
    }
}
