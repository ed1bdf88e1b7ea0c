/*
 * Runs a city's civic services for players: a mayor, department heads, blocks registered as
 * department sites, site-bound services (healing, putting out fires, police fines, study XP, paid
 * stamps and building applications) and a shared treasury. Each public cmd method first passes
 * checkWorld. It then checks permissions, that the player is near a registered site of the right
 * department (nearSite), and a per-player cooldown, before it charges or pays through the plugin
 * economy and records money in CityCivicStorage. Settings are cached by reloadSettings, which runs
 * from the constructor and can run again later. Cooldowns live only in this object's maps, while
 * the storage is persisted through shutdown.
 */
package org.example.prommo.city;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.example.prommo.AbstractPluginBound;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.economy.PrommoEconomyResponse;

/**
 * Keeps one CityCivicStorage for its whole lifetime. isEnabled reads the config afresh on every
 * check, while every other setting is a cached field that changes only when reloadSettings runs.
 */
public final class CityCivicManager extends AbstractPluginBound {

    /**
     * Built by the constructor and exposed through getStorage. Mayor, department heads, sites and
     * treasury are all read and written through it, never through fields of this class.
     */
    private final CityCivicStorage storage;
    /**
     * Each map links a player UUID to the wall-clock millis of that player's last successful use
     * of one service. Entries are written only by touchCooldown after the action has gone through
     * and are never removed here. They are not written to storage, so they start empty for every
     * new instance.
     */
    private final Map<UUID, Long> cooldownHeal = new ConcurrentHashMap<>();
    private final Map<UUID, Long> cooldownFire = new ConcurrentHashMap<>();
    private final Map<UUID, Long> cooldownStudy = new ConcurrentHashMap<>();
    private final Map<UUID, Long> cooldownStamp = new ConcurrentHashMap<>();
    private final Map<UUID, Long> cooldownBau = new ConcurrentHashMap<>();

    /**
     * An empty list means every world is allowed (see isWorldAllowed). These three defaults only
     * matter until reloadSettings overwrites them from the constructor.
     */
    private List<String> allowedWorlds = List.of();
    private Material siteMaterial = Material.LECTERN;
    private int registerRay = 8;

    /**
     * Every numeric setting below is assigned only in reloadSettings and clamped to a floor, so a
     * missing, zero or negative config value cannot switch a check off. Cooldowns are configured
     * in seconds or minutes but stored here in milliseconds.
     */
    private double hospitalRadius;
    private double hospitalCost;
    private double fireRadius;
    private long fireCooldownMs;
    private double policeMaxFine;
    private int schoolXp;
    private long schoolCooldownMs;
    private double stampFee;
    private long stampCooldownMs;
    private double bauamtFee;
    private long bauamtCooldownMs;
    private boolean mayorCanAppoint;

    public CityCivicManager(ProMMOPlugin plugin) {
        super(plugin);
        this.storage = new CityCivicStorage(plugin);
        // Storage is created first, so the object is complete before the settings are read.
        reloadSettings();
    }

    /**
     * Re-reads all cached settings. World names are trimmed and blank entries dropped, so a list
     * holding only blank names ends up empty and opens every world.
     */
    public void reloadSettings() {
        FileConfiguration cfg = plugin.getConfig();
        List<String> w = cfg.getStringList("city_civic.worlds");
        this.allowedWorlds = w == null || w.isEmpty() ? List.of() : w.stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
        // matchMaterial yields null for an unknown name, so an invalid entry falls back to LECTERN
        // on the next line.
        this.siteMaterial = Material.matchMaterial(cfg.getString("city_civic.site_register_material", "LECTERN"));
        if (siteMaterial == null) siteMaterial = Material.LECTERN;
        // Clamped to 2..16 blocks. A configured 20 becomes 16 and a configured 1 becomes 2.
        this.registerRay = Math.max(2, Math.min(16, cfg.getInt("city_civic.register_ray_reach", 8)));

        this.hospitalRadius = Math.max(2.0, cfg.getDouble("city_civic.hospital.service_radius", 10.0));
        this.hospitalCost = Math.max(0.0, cfg.getDouble("city_civic.hospital.heal_cost", 45.0));
        this.fireRadius = Math.max(2.0, cfg.getDouble("city_civic.fire_dept.extinguish_radius", 6.0));
        // Seconds to milliseconds with a one-second floor: the default 90 gives 90,000 ms, and 0
        // gives 1,000 ms.
        this.fireCooldownMs = Math.max(1000L, cfg.getLong("city_civic.fire_dept.cooldown_seconds", 90L) * 1000L);
        this.policeMaxFine = Math.max(1.0, cfg.getDouble("city_civic.police.max_fine", 250.0));
        this.schoolXp = Math.max(1, cfg.getInt("city_civic.school.xp_reward", 4));
        // Minutes to milliseconds with a one-minute floor: the default 30 gives 1,800,000 ms, and
        // 0 gives 60,000 ms.
        this.schoolCooldownMs = Math.max(60_000L, cfg.getLong("city_civic.school.cooldown_minutes", 30L) * 60_000L);
        this.stampFee = Math.max(0.0, cfg.getDouble("city_civic.amt.stamp_fee", 12.0));
        // The default 120 seconds gives 120,000 ms. Anything under 10 seconds is raised to 10,000
        // ms.
        this.stampCooldownMs = Math.max(10_000L, cfg.getLong("city_civic.amt.stamp_cooldown_seconds", 120L) * 1000L);
        this.bauamtFee = Math.max(0.0, cfg.getDouble("city_civic.bauamt.application_fee", 25.0));
        // The default 300 seconds gives 300,000 ms. Anything under 30 seconds is raised to 30,000
        // ms.
        this.bauamtCooldownMs = Math.max(30_000L, cfg.getLong("city_civic.bauamt.cooldown_seconds", 300L) * 1000L);
        this.mayorCanAppoint = cfg.getBoolean("city_civic.mayor_can_appoint", true);
    }

    /**
     * Persists only the storage. The cooldown maps held here are not passed to it and are lost.
     */
    public void shutdown() {
        storage.save();
    }

    public CityCivicStorage getStorage() {
        return storage;
    }

    /**
     * Not cached, so this follows the current config object without waiting for reloadSettings.
     */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("city_civic.enabled", true);
    }

    /**
     * A null world is always refused. Otherwise an empty allow-list admits any world, and a
     * non-empty one needs an exact, case-sensitive name match.
     */
    public boolean isWorldAllowed(World world) {
        if (world == null) return false;
        if (allowedWorlds.isEmpty()) return true;
        return allowedWorlds.contains(world.getName());
    }

    /**
     * Gate called at the start of every cmd method. It tells the player why it refused and returns
     * false, so callers just return.
     */
    private boolean checkWorld(Player p) {
        if (!isEnabled()) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_disabled"));
            return false;
        }
        if (!isWorldAllowed(p.getWorld())) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_wrong_world"));
            return false;
        }
        return true;
    }

    /**
     * False whenever no mayor is stored.
     */
    public boolean isMayor(Player p) {
        UUID m = storage.getMayor();
        return m != null && m.equals(p.getUniqueId());
    }

    public boolean isDepartmentHead(Player p, CityCivicDepartment d) {
        UUID h = storage.getHead(d);
        return h != null && h.equals(p.getUniqueId());
    }

    /**
     * Admins can always appoint. The mayor can appoint only while mayor_can_appoint is true in
     * config.
     */
    private boolean canAppoint(Player p) {
        if (p.hasPermission("prommo.admin")) return true;
        return mayorCanAppoint && isMayor(p);
    }

    /**
     * Any one of these is enough: admin or police permission, being mayor, or heading POLIZEI.
     */
    private boolean canPoliceFine(Player p) {
        if (p.hasPermission("prommo.admin") || p.hasPermission("prommo.city.police")) return true;
        if (isMayor(p)) return true;
        return isDepartmentHead(p, CityCivicDepartment.POLIZEI);
    }

    /**
     * Same pattern as canPoliceFine, with the FEUERWEHR head in place of POLIZEI.
     */
    private boolean canUseFireDept(Player p) {
        if (p.hasPermission("prommo.admin") || p.hasPermission("prommo.city.fire")) return true;
        if (isMayor(p)) return true;
        return isDepartmentHead(p, CityCivicDepartment.FEUERWEHR);
    }

    private Location parseSiteKey(String key) {
        return CityCivicStorage.parseBlockKey(key);
    }

    /**
     * Walks every stored site and returns true at the first one whose department equals need, that
     * sits in the player's world, and lies within radius. Sites whose key or world cannot be
     * resolved are skipped. Squared distances avoid a square root: with radius 10, r2 is 100, and
     * a site offset by 8 and 6 counts because 64 + 36 = 100.
     */
    private boolean nearSite(Player p, CityCivicDepartment need, double radius) {
        Location pl = p.getLocation();
        if (pl.getWorld() == null) return false;
        double r2 = radius * radius;
        for (Map.Entry<String, String> e : storage.getSitesRaw().entrySet()) {
            CityCivicDepartment d = parseStoredDept(e.getValue());
            if (d != need) continue;
            Location loc = parseSiteKey(e.getKey());
            if (loc == null || loc.getWorld() == null) continue;
            if (!loc.getWorld().equals(pl.getWorld())) continue;
            if (pl.distanceSquared(loc) <= r2) return true;
        }
        return false;
    }

    /**
     * Stored values are first tried as exact enum constant names. valueOf throws
     * IllegalArgumentException for anything else, and those values are then passed to
     * CityCivicDepartment.parse. A null value gives null, which never equals a requested
     * department.
     */
    private CityCivicDepartment parseStoredDept(String v) {
        if (v == null) return null;
        try {
            return CityCivicDepartment.valueOf(v);
        } catch (IllegalArgumentException e) {
            return CityCivicDepartment.parse(v);
        }
    }

    /**
     * A player with no entry is never on cooldown. For example, with cdMs 90,000 and a last use
     * 60,000 ms ago, 60,000 < 90,000 and the call returns true.
     */
    private boolean onCooldown(Map<UUID, Long> map, UUID id, long cdMs) {
        long now = System.currentTimeMillis();
        Long last = map.get(id);
        return last != null && (now - last) < cdMs;
    }

    /**
     * Called only after a service has fully succeeded, so a refused or unpaid attempt does not
     * start the cooldown.
     */
    private void touchCooldown(Map<UUID, Long> map, UUID id) {
        map.put(id, System.currentTimeMillis());
    }

    public void sendUsage(Player p) {
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_usage"));
    }

    /**
     * Lists mayor, treasury, each filled department head and the site count. STADTWERKE and vacant
     * departments are skipped. Names the server no longer knows appear as the first 8 characters
     * of the UUID plus an ellipsis.
     */
    public void cmdInfo(Player p) {
        if (!checkWorld(p)) return;
        UUID mayor = storage.getMayor();
        String mayorName = mayor == null ? "—" : Bukkit.getOfflinePlayer(mayor).getName();
        // If mayorName is null here, mayor cannot be null, because the no-mayor branch sets the
        // non-null placeholder "—".
        if (mayorName == null) mayorName = mayor.toString().substring(0, 8) + "…";
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_info_header"));
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_info_mayor").replace("%name%", mayorName));
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_info_treasury").replace("%bal%", formatMoney(p, storage.getTreasury())));
        for (CityCivicDepartment d : CityCivicDepartment.values()) {
            if (d == CityCivicDepartment.STADTWERKE) continue;
            UUID h = storage.getHead(d);
            if (h == null) continue;
            String hn = Bukkit.getOfflinePlayer(h).getName();
            if (hn == null) hn = h.toString().substring(0, 8) + "…";
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_info_head")
                    .replace("%dept%", d.name()).replace("%name%", hn));
        }
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_info_sites")
                .replace("%n%", String.valueOf(storage.getSitesRaw().size())));
    }

    /**
     * Without an economy, amounts are printed with two decimals and Locale.US, so the decimal
     * point is always a dot: 12.5 becomes "12.50".
     */
    private String formatMoney(Player viewer, double amt) {
        PrommoEconomy econ = plugin.getEconomy();
        if (econ == null) return String.format(Locale.US, "%.2f", amt);
        return econ.format(amt);
    }

    /**
     * Unlike cmdInfo, an unknown name falls back to the full UUID rather than a shortened one.
     */
    public void cmdMayorGet(Player p) {
        if (!checkWorld(p)) return;
        UUID mayor = storage.getMayor();
        if (mayor == null) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_mayor_none"));
            return;
        }
        String name = Bukkit.getOfflinePlayer(mayor).getName();
        if (name == null) name = mayor.toString();
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_mayor_is").replace("%name%", name));
    }

    /**
     * Admin only. The target simply replaces any existing mayor, and both players are told.
     */
    public void cmdMayorSet(Player p, Player target) {
        if (!checkWorld(p)) return;
        if (!p.hasPermission("prommo.admin")) {
            p.sendMessage(plugin.getLocaleManager().get(p, "msg_admin_no_permission"));
            return;
        }
        storage.setMayor(target.getUniqueId());
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_mayor_set").replace("%name%", target.getName()));
        target.sendMessage(plugin.getLocaleManager().get(target, "city_civic_mayor_you"));
    }

    /**
     * Admin only. Clearing also ends the mayor's rights in canAppoint, canPoliceFine,
     * canUseFireDept and the treasury commands.
     */
    public void cmdMayorClear(Player p) {
        if (!checkWorld(p)) return;
        if (!p.hasPermission("prommo.admin")) {
            p.sendMessage(plugin.getLocaleManager().get(p, "msg_admin_no_permission"));
            return;
        }
        storage.setMayor(null);
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_mayor_cleared"));
    }

    /**
     * Shows every department except STADTWERKE, with vacant ones on their own line.
     */
    public void cmdAppointList(Player p) {
        if (!checkWorld(p)) return;
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_appoint_list_header"));
        for (CityCivicDepartment d : CityCivicDepartment.values()) {
            if (d == CityCivicDepartment.STADTWERKE) continue;
            UUID h = storage.getHead(d);
            String line = h == null
                    ? plugin.getLocaleManager().get(p, "city_civic_appoint_vacant").replace("%dept%", d.name())
                    : plugin.getLocaleManager().get(p, "city_civic_appoint_line")
                    .replace("%dept%", d.name())
                    .replace("%name%", Optional.ofNullable(Bukkit.getOfflinePlayer(h).getName()).orElse(h.toString()));
            p.sendMessage(line);
        }
    }

    /**
     * STADTWERKE is refused before any permission check. A null target clears the department head;
     * otherwise the target replaces the current head and is notified.
     */
    public void cmdAppoint(Player p, CityCivicDepartment dept, Player targetOrNull) {
        if (!checkWorld(p)) return;
        if (dept == CityCivicDepartment.STADTWERKE) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_no_appoint_stadtwerke"));
            return;
        }
        if (!canAppoint(p)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_appoint_no_perm"));
            return;
        }
        if (targetOrNull == null) {
            storage.setHead(dept, null);
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_appoint_cleared").replace("%dept%", dept.name()));
            return;
        }
        storage.setHead(dept, targetOrNull.getUniqueId());
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_appoint_done")
                .replace("%dept%", dept.name()).replace("%name%", targetOrNull.getName()));
        targetOrNull.sendMessage(plugin.getLocaleManager().get(targetOrNull, "city_civic_appoint_you")
                .replace("%dept%", dept.name()));
    }

    /**
     * Only admins or the mayor may register. The block in sight is found within registerRay
     * blocks, looking through fluids (FluidCollisionMode.NEVER), and must be of siteMaterial. It
     * is then stored under its block-location key with the chosen department.
     */
    public void cmdRegister(Player p, CityCivicDepartment dept) {
        if (!checkWorld(p)) return;
        if (dept == CityCivicDepartment.STADTWERKE) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_register_no_stadtwerke"));
            return;
        }
        if (!p.hasPermission("prommo.admin") && !isMayor(p)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_register_no_perm"));
            return;
        }
        Block b = p.getTargetBlockExact(registerRay, FluidCollisionMode.NEVER);
        if (b == null) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_no_block"));
            return;
        }
        if (b.getType() != siteMaterial) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_wrong_block").replace("%mat%", siteMaterial.name()));
            return;
        }
        String key = CityCivicStorage.blockKey(b.getLocation());
        storage.putSite(key, dept);
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_registered")
                .replace("%dept%", dept.name()).replace("%mat%", siteMaterial.name()));
    }

    /**
     * Has the same permission rule and ray as cmdRegister but no material check, so a site whose
     * block has since changed can still be removed, as long as its key is registered.
     */
    public void cmdSiteRemove(Player p) {
        if (!checkWorld(p)) return;
        if (!p.hasPermission("prommo.admin") && !isMayor(p)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_register_no_perm"));
            return;
        }
        Block b = p.getTargetBlockExact(registerRay, FluidCollisionMode.NEVER);
        if (b == null) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_no_block"));
            return;
        }
        String key = CityCivicStorage.blockKey(b.getLocation());
        if (storage.getSiteDepartment(key) == null) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_site_not_registered"));
            return;
        }
        storage.removeSite(key);
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_site_removed"));
    }

    /**
     * Checks run in order: site distance, a fixed 30-second cooldown, then payment. Health, food,
     * effects and fire are reset only after all of them pass, and the cooldown starts last. With
     * no economy or a zero cost, healing is free.
     */
    public void cmdHeal(Player p) {
        if (!checkWorld(p)) return;
        if (!nearSite(p, CityCivicDepartment.KRANKENHAUS, hospitalRadius)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_hospital_too_far"));
            return;
        }
        if (onCooldown(cooldownHeal, p.getUniqueId(), 30_000L)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_cooldown"));
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        if (econ != null && hospitalCost > 0) {
            // With the default cost of 45, the player pays 45 and the treasury receives 45 * 0.15
            // = 6.75.
            PrommoEconomyResponse r = econ.withdrawPlayer(p, hospitalCost);
            if (!r.transactionSuccess()) {
                p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_hospital_no_money")
                        .replace("%cost%", econ.format(hospitalCost)));
                return;
            }
            // Only a share of the heal cost goes into the city treasury
            storage.addTreasury(hospitalCost * 0.15);
        }
        // Restores to the player's current max-health attribute value, so a raised maximum is
        // filled completely. 20.0 is used only when the attribute is missing.
        AttributeInstance maxHp = p.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHp != null) {
            p.setHealth(maxHp.getValue());
        } else {
            p.setHealth(20.0);
        }
        p.setFoodLevel(20);
        p.setSaturation(5f);
        // Removes a fixed set of harmful effects. Other effects the player has are kept.
        for (PotionEffectType t : List.of(
                PotionEffectType.POISON,
                PotionEffectType.WITHER,
                PotionEffectType.HUNGER,
                PotionEffectType.WEAKNESS,
                PotionEffectType.SLOWNESS,
                PotionEffectType.NAUSEA,
                PotionEffectType.BLINDNESS,
                PotionEffectType.DARKNESS
        )) {
            if (t != null) p.removePotionEffect(t);
        }
        p.setFireTicks(0);
        touchCooldown(cooldownHeal, p.getUniqueId());
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_healed"));
    }

    /**
     * Requires fire-department rights, nearness to a FEUERWEHR site and the configured cooldown.
     * It then clears fire blocks and puts out campfires in a sphere centred on the player's block
     * position, and reports how many blocks it changed.
     */
    public void cmdExtinguish(Player p) {
        if (!checkWorld(p)) return;
        if (!canUseFireDept(p)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_fire_no_perm"));
            return;
        }
        if (!nearSite(p, CityCivicDepartment.FEUERWEHR, hospitalRadius)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_fire_too_far"));
            return;
        }
        if (onCooldown(cooldownFire, p.getUniqueId(), fireCooldownMs)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_fire_cooldown"));
            return;
        }
        Location c = p.getLocation();
        World w = c.getWorld();
        if (w == null) return;
        // The loop bound is rounded up so the cube covers the whole sphere. With fireRadius 6.0, r
        // is 6 and 13 × 13 × 13 = 2,197 positions are tested, of which only those with dx² + dy² +
        // dz² ≤ 36 are touched.
        int r = (int) Math.ceil(fireRadius);
        int count = 0;
        // Remove fire and douse campfires within a sphere around the player
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > fireRadius * fireRadius) continue;
                    Block b = w.getBlockAt(c.getBlockX() + dx, c.getBlockY() + dy, c.getBlockZ() + dz);
                    Material m = b.getType();
                    if (m == Material.FIRE || m == Material.SOUL_FIRE) {
                        b.setType(Material.AIR);
                        count++;
                    } else if (m == Material.CAMPFIRE || m == Material.SOUL_CAMPFIRE) {
                        // Only the lit flag is switched off. The campfire block and its other
                        // state stay in place, and the data must be written back with setBlockData
                        // to take effect.
                        if (b.getBlockData() instanceof Campfire cf) {
                            cf.setLit(false);
                            b.setBlockData(cf);
                            count++;
                        }
                    }
                }
            }
        }
        // Also puts out the player who ran the command, even when no blocks were changed.
        p.setFireTicks(0);
        touchCooldown(cooldownFire, p.getUniqueId());
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_fire_done").replace("%n%", String.valueOf(count)));
    }

    /**
     * Checks the officer's rights and nearness to a POLIZEI site; the victim's location is not
     * checked. The amount is withdrawn from the victim and the full sum goes to the treasury.
     */
    public void cmdFine(Player officer, Player victim, double amount) {
        if (!checkWorld(officer)) return;
        if (!canPoliceFine(officer)) {
            officer.sendMessage(plugin.getLocaleManager().get(officer, "city_civic_police_no_perm"));
            return;
        }
        if (!nearSite(officer, CityCivicDepartment.POLIZEI, hospitalRadius)) {
            officer.sendMessage(plugin.getLocaleManager().get(officer, "city_civic_police_too_far"));
            return;
        }
        // Rejects NaN, infinities, zero and negatives, and anything above the cap. With the
        // default cap of 250, 250 passes and 250.01 is refused.
        if (!Double.isFinite(amount) || amount <= 0 || amount > policeMaxFine) {
            officer.sendMessage(plugin.getLocaleManager().get(officer, "city_civic_police_bad_amount")
                    .replace("%max%", formatMoney(officer, policeMaxFine)));
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        // Unlike heal, stamp and bauamt, a fine cannot go ahead without an economy, because it has
        // nothing else to do.
        if (econ == null) {
            officer.sendMessage(plugin.getLocaleManager().get(officer, "city_civic_no_economy"));
            return;
        }
        PrommoEconomyResponse r = econ.withdrawPlayer(victim, amount);
        if (!r.transactionSuccess()) {
            officer.sendMessage(plugin.getLocaleManager().get(officer, "city_civic_police_target_broke"));
            return;
        }
        storage.addTreasury(amount);
        officer.sendMessage(plugin.getLocaleManager().get(officer, "city_civic_police_ok")
                .replace("%victim%", victim.getName())
                .replace("%amt%", econ.format(amount)));
        victim.sendMessage(plugin.getLocaleManager().get(victim, "city_civic_police_fined")
                .replace("%amt%", econ.format(amount)));
    }

    /**
     * Grants schoolXp through the level manager at most once per schoolCooldownMs per player.
     * There is no fee and no treasury effect.
     */
    public void cmdStudy(Player p) {
        if (!checkWorld(p)) return;
        if (!nearSite(p, CityCivicDepartment.SCHULE, hospitalRadius)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_school_too_far"));
            return;
        }
        if (onCooldown(cooldownStudy, p.getUniqueId(), schoolCooldownMs)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_school_cooldown"));
            return;
        }
        plugin.getLevelManager().addXP(p, schoolXp);
        touchCooldown(cooldownStudy, p.getUniqueId());
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_school_ok").replace("%xp%", String.valueOf(schoolXp)));
    }

    /**
     * With an economy and a positive fee, the whole fee goes to the treasury. Without one, or with
     * a fee of 0, the stamp is free but still starts the cooldown.
     */
    public void cmdStamp(Player p) {
        if (!checkWorld(p)) return;
        if (!nearSite(p, CityCivicDepartment.AMT, hospitalRadius)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_amt_too_far"));
            return;
        }
        if (onCooldown(cooldownStamp, p.getUniqueId(), stampCooldownMs)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_amt_cooldown"));
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        if (econ != null && stampFee > 0) {
            PrommoEconomyResponse r = econ.withdrawPlayer(p, stampFee);
            if (!r.transactionSuccess()) {
                p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_amt_no_money")
                        .replace("%fee%", econ.format(stampFee)));
                return;
            }
            storage.addTreasury(stampFee);
        }
        touchCooldown(cooldownStamp, p.getUniqueId());
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_amt_ok"));
    }

    /**
     * Reports how many players are in the caller's current world. It has no cooldown, fee or
     * permission check beyond checkWorld and nearness to a BUERGERBUERO site.
     */
    public void cmdBuergerbuero(Player p) {
        if (!checkWorld(p)) return;
        if (!nearSite(p, CityCivicDepartment.BUERGERBUERO, hospitalRadius)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_bb_too_far"));
            return;
        }
        World w = p.getWorld();
        long n = w.getPlayers().size();
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_bb_ok")
                .replace("%n%", String.valueOf(n))
                .replace("%world%", w.getName()));
    }

    /**
     * Follows the same steps as cmdStamp, using the BAUAMT site, bauamtFee and bauamtCooldownMs.
     * The whole fee goes to the treasury when it is charged.
     */
    public void cmdBauamt(Player p) {
        if (!checkWorld(p)) return;
        if (!nearSite(p, CityCivicDepartment.BAUAMT, hospitalRadius)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_bau_too_far"));
            return;
        }
        if (onCooldown(cooldownBau, p.getUniqueId(), bauamtCooldownMs)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_bau_cooldown"));
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        if (econ != null && bauamtFee > 0) {
            PrommoEconomyResponse r = econ.withdrawPlayer(p, bauamtFee);
            if (!r.transactionSuccess()) {
                p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_bau_no_money")
                        .replace("%fee%", econ.format(bauamtFee)));
                return;
            }
            storage.addTreasury(bauamtFee);
        }
        touchCooldown(cooldownBau, p.getUniqueId());
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_bau_ok"));
    }

    /**
     * Sends only a fixed message. It needs no site, permission or cooldown.
     */
    public void cmdStadtwerke(Player p) {
        if (!checkWorld(p)) return;
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_stadtwerke"));
    }

    /**
     * Only admins and the current mayor may see the balance.
     */
    public void cmdTreasuryBalance(Player p) {
        if (!checkWorld(p)) return;
        if (!p.hasPermission("prommo.admin") && !isMayor(p)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_treasury_no_perm"));
            return;
        }
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_treasury_bal")
                .replace("%bal%", formatMoney(p, storage.getTreasury())));
    }

    /**
     * Only admins and the mayor may pay out. The amount must be finite and positive, an economy
     * must exist, and the treasury must cover it before anything is moved.
     */
    public void cmdTreasuryPay(Player p, Player target, double amount) {
        if (!checkWorld(p)) return;
        if (!p.hasPermission("prommo.admin") && !isMayor(p)) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_treasury_no_perm"));
            return;
        }
        if (!Double.isFinite(amount) || amount <= 0) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_treasury_bad"));
            return;
        }
        PrommoEconomy econ = plugin.getEconomy();
        if (econ == null) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_no_economy"));
            return;
        }
        // Small tolerance against floating-point rounding of the balance
        if (storage.getTreasury() + 1e-9 < amount) {
            p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_treasury_short"));
            return;
        }
        // The treasury is debited before the target is credited through the economy.
        storage.addTreasury(-amount);
        econ.depositPlayer(target, amount);
        p.sendMessage(plugin.getLocaleManager().get(p, "city_civic_treasury_paid")
                .replace("%name%", target.getName())
                .replace("%amt%", econ.format(amount)));
        target.sendMessage(plugin.getLocaleManager().get(target, "city_civic_treasury_received").replace("%amt%", econ.format(amount)));
    }
}
