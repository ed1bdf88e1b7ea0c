/*
 * Builds the plugin's admin chest menus and reacts to clicks in them. There is a main hub plus
 * submenus for the world generator, the player list, per-player stats, the item catalog, boss
 * spawning and world events. Each menu is created through PrommoMenuHolder with a menu type, and
 * the two click listeners read that type back from the top inventory to route a click and cancel
 * it. onInventoryClick handles only the hub, while onWorldGenClick switches over the submenu
 * types. Buttons are mostly matched by fixed slot numbers, which must stay in step with the slots
 * that the open methods fill. Most actions write the plugin config or a player profile, save it,
 * and then rebuild the same menu so the shown values refresh; the chosen event duration is the
 * only per-admin state this object holds.
 */
package org.example.prommo.gui;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.world.CityFarmTeleport;

/**
 * Both listener methods receive every inventory click on the server and filter by the menu type
 * stored with the top inventory, so this class must be registered as a Bukkit listener for any
 * menu here to react.
 */
public class AdminGUI extends AbstractPrommoGuiHandler implements Listener {

    public AdminGUI(ProMMOPlugin plugin) {
        super(plugin);
    }

    /**
     * Builds the 54-slot hub anew on every call from the current config and dungeon state, so
     * calling it again after a change is how the hub refreshes. Players without prommo.admin get
     * nothing and no message.
     */
    public void openAdminMain(Player player) {
        if (!player.hasPermission("prommo.admin")) return;
        // The ADMIN_MAIN type given here is what onInventoryClick tests for before it handles any
        // click in this inventory.
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_MAIN, 54, plugin.getLocaleManager().get(player, "gui_admin_title"));

        // 1. Systems (Row 1)
        boolean survival = plugin.getConfig().getBoolean("survival.enabled", true);
        // The icon and status line follow the config flag, which counts as enabled when the key is
        // missing; the toggle in onInventoryClick reads the flag with the same default.
        inv.setItem(10, createItem(survival ? Material.APPLE : Material.ROTTEN_FLESH,
                plugin.getLocaleManager().get(player, "gui_admin_survival_name"),
                List.of("§7Status: " + (survival ? plugin.getLocaleManager().get(player, "msg_enabled") : plugin.getLocaleManager().get(player, "msg_disabled")),
                        plugin.getLocaleManager().get(player, "gui_admin_click_toggle"))));

        boolean invasion = plugin.getConfig().getBoolean("invasion.enabled", true);
        inv.setItem(11, createItem(invasion ? Material.ZOMBIE_HEAD : Material.SKELETON_SKULL,
                plugin.getLocaleManager().get(player, "gui_admin_invasion_name"),
                List.of("§7Status: " + (invasion ? plugin.getLocaleManager().get(player, "msg_enabled") : plugin.getLocaleManager().get(player, "msg_disabled")),
                        plugin.getLocaleManager().get(player, "gui_admin_click_toggle"))));

        // Slot 15 opens the world-generator submenu, and slots 22 to 25 and 31 open the other
        // submenus; all of them are routed by slot number in onInventoryClick.
        inv.setItem(15, createItem(Material.SPAWNER,
                plugin.getLocaleManager().get(player, "gui_admin_worldgen_name"),
                List.of(plugin.getLocaleManager().get(player, "gui_admin_worldgen_desc"),
                        plugin.getLocaleManager().get(player, "gui_admin_click_open"))));

        // 2. Management
        inv.setItem(22, createItem(Material.PLAYER_HEAD,
                plugin.getLocaleManager().get(player, "gui_admin_players_name"),
                List.of(plugin.getLocaleManager().get(player, "gui_admin_players_desc"))));

        inv.setItem(23, createItem(Material.CHEST,
                plugin.getLocaleManager().get(player, "gui_admin_items_name"),
                List.of(plugin.getLocaleManager().get(player, "gui_admin_items_desc"))));

        inv.setItem(31, createItem(Material.GOLD_INGOT,
                plugin.getLocaleManager().get(player, "gui_admin_server_shop_button_name"),
                List.of(plugin.getLocaleManager().get(player, "gui_admin_server_shop_button_desc"))));

        inv.setItem(24, createItem(Material.NETHER_STAR,
                plugin.getLocaleManager().get(player, "gui_admin_bosses_name"),
                List.of(plugin.getLocaleManager().get(player, "gui_admin_bosses_desc"))));
        inv.setItem(25, createItem(Material.CLOCK,
                plugin.getLocaleManager().get(player, "gui_world_events_name"),
                List.of(plugin.getLocaleManager().get(player, "gui_world_events_desc"))));

        // 3. Dungeons (slots 37-44, a row without fixed buttons)
        int slot = 37;
        // Worlds are matched by name: any name starting with dungeon_, or equal to world_dungeon
        // ignoring case, in the order Bukkit lists the loaded worlds.
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            if (world.getName().startsWith("dungeon_") || world.getName().equalsIgnoreCase("world_dungeon")) {
                // Only slots 37 to 44 are reserved for dungeons, so at most eight worlds are
                // listed; later matches are silently skipped.
                if (slot > 44) break;
                long nextReset = plugin.getDungeonManager().getNextReset(world.getName());
                // The remaining time is shown in whole minutes, rounded down. A reset 150 seconds
                // away gives diff 150 and shows 2m, one 59 seconds away shows 0m, and a reset time
                // at or before now shows SOON.
                long diff = (nextReset - System.currentTimeMillis()) / 1000;
                String timeStr = diff > 0 ? (diff / 60) + "m" : "SOON";
                
                // The display name carries the world name after a fixed colour prefix, and the
                // click handler strips exactly that prefix to find the world again, so the two
                // strings must match.
                inv.setItem(slot++, createItem(Material.CRYING_OBSIDIAN,
                        "§5Dungeon: §f" + world.getName(),
                        List.of("§7Reset in: §e" + timeStr,
                                "§7Players: §a" + world.getPlayers().size(),
                                "§dClick to force reset")));
            }
        }

        // When world teleport is off, slots 30 and 32 to 34 stay empty; clicks there hit no item
        // and are dropped by the air check in onInventoryClick.
        if (plugin.getConfig().getBoolean("world-teleport.enabled", true)) {
            // Missing keys default to an empty string, which the lore below shows as a dash.
            String cityW = plugin.getConfig().getString("world-teleport.city-world", "");
            String farmW = plugin.getConfig().getString("world-teleport.farming-world", "");
            String cityP = plugin.getConfig().getString("world-teleport.city-portal", "");
            String farmP = plugin.getConfig().getString("world-teleport.farming-portal", "");
            boolean useMvp = plugin.getConfig().getBoolean("world-teleport.use-multiverse-portals", true);
            boolean bukkitTp = plugin.getConfig().getBoolean("world-teleport.use-bukkit-teleport", true);
            // The Bukkit-teleport flag takes precedence: when it is true, the Bukkit mode text is
            // shown whatever useMvp says; only when it is false does useMvp choose between the
            // portal text and the mvtp text.
            String mode = bukkitTp
                    ? plugin.getLocaleManager().get(player, "gui_admin_world_tp_mode_bukkit")
                    : (useMvp
                            ? plugin.getLocaleManager().get(player, "gui_admin_world_tp_mode_portal")
                            : plugin.getLocaleManager().get(player, "gui_admin_world_tp_mode_mvtp"));

            inv.setItem(32,
                    createItem(
                            Material.LIME_WOOL,
                            plugin.getLocaleManager().get(player, "gui_admin_world_tp_set_city_name"),
                            List.of(
                                    plugin.getLocaleManager().get(player, "gui_admin_world_tp_set_city_lore"),
                                    "§7" + plugin
                                            .getLocaleManager()
                                            .get(player, "gui_admin_world_tp_current_city")
                                            .replace("%world%", (cityW != null && !cityW.isEmpty()) ? cityW : "—"))));

            inv.setItem(33,
                    createItem(
                            Material.ORANGE_WOOL,
                            plugin.getLocaleManager().get(player, "gui_admin_world_tp_set_farm_name"),
                            List.of(
                                    plugin.getLocaleManager().get(player, "gui_admin_world_tp_set_farm_lore"),
                                    "§7" + plugin
                                            .getLocaleManager()
                                            .get(player, "gui_admin_world_tp_current_farm")
                                            .replace("%world%", (farmW != null && !farmW.isEmpty()) ? farmW : "—"))));

            // portalLabel prefers the portal name and falls back to the world name. With
            // city-portal empty and city-world set to spawn, cityTarget is spawn.
            String cityTarget = portalLabel(cityP, cityW);
            String farmTarget = portalLabel(farmP, farmW);
            String cityCmdPreview;
            String farmCmdPreview;
            // In Bukkit mode the preview uses only the trimmed world name and ignores portal
            // names. In the other modes it shows a command built from the portal label, such as
            // mvp tp spawn when useMvp is true, and mvtp spawn otherwise.
            if (bukkitTp) {
                String cw = cityW == null ? "" : cityW.trim();
                String fw = farmW == null ? "" : farmW.trim();
                cityCmdPreview = cw.isEmpty()
                        ? "—"
                        : plugin
                                .getLocaleManager()
                                .get(player, "gui_admin_world_tp_cmd_bukkit_preview")
                                .replace("%world%", cw);
                farmCmdPreview = fw.isEmpty()
                        ? "—"
                        : plugin
                                .getLocaleManager()
                                .get(player, "gui_admin_world_tp_cmd_bukkit_preview")
                                .replace("%world%", fw);
            } else {
                cityCmdPreview = cityTarget.isEmpty() ? "—" : (useMvp ? "mvp tp " + cityTarget : "mvtp " + cityTarget);
                farmCmdPreview = farmTarget.isEmpty() ? "—" : (useMvp ? "mvp tp " + farmTarget : "mvtp " + farmTarget);
            }
            // The go buttons show only the mode line and the preview; the teleport itself is
            // handed to CityFarmTeleport when slot 30 or 34 is clicked.
            inv.setItem(30,
                    createItem(
                            Material.EMERALD_BLOCK,
                            plugin.getLocaleManager().get(player, "gui_admin_world_tp_go_city_name"),
                            List.of(
                                    mode,
                                    plugin.getLocaleManager().get(player, "gui_admin_world_tp_go_city_lore")
                                            .replace("%cmd%", cityCmdPreview))));

            inv.setItem(34,
                    createItem(
                            Material.HAY_BLOCK,
                            plugin.getLocaleManager().get(player, "gui_admin_world_tp_go_farm_name"),
                            List.of(
                                    mode,
                                    plugin.getLocaleManager().get(player, "gui_admin_world_tp_go_farm_lore")
                                            .replace("%cmd%", farmCmdPreview))));
        }

        // The arena buttons store the admin's current location when clicked; their name and lore
        // are fixed strings, not locale keys.
        inv.setItem(28, createItem(Material.BLAZE_ROD, "§6Set Arena Pos 1", List.of("§7Setzt die Startposition 1 für Duelle")));
        inv.setItem(29, createItem(Material.STICK, "§6Set Arena Pos 2", List.of("§7Setzt die Startposition 2 für Duelle")));

        // Reload Button (Slot 49)
        inv.setItem(49, createItem(Material.REDSTONE_TORCH,
                plugin.getLocaleManager().get(player, "gui_admin_reload_name"),
                List.of("§7Reload all configurations")));

        // Opening a new inventory replaces whatever menu the player has open, which is how the
        // click handlers refresh a menu in place.
        player.openInventory(inv);
    }

    /**
     * Returns the bare stack when the material gives no item meta. A null lore leaves the item
     * without lore lines, and the name is passed through TextUtil.comp into the form that
     * displayName takes.
     */
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack is = new ItemStack(mat);
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            meta.displayName(org.example.prommo.util.TextUtil.comp(name));
            if (lore != null) org.example.prommo.util.TextUtil.applyLore(meta, lore);
            is.setItemMeta(meta);
        }
        return is;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Runs for every click on the server and returns early unless a player clicked while the
        // top inventory is the admin hub.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!PrommoMenuHolder.isTop(event.getView().getTopInventory(), PrommoMenuHolder.Type.ADMIN_MAIN)) return;

        // Cancelling before any other check keeps every hub item in place, even on clicks that end
        // up matching no button.
        event.setCancelled(true);
        ItemStack current = event.getCurrentItem();
        // Clicks on empty slots do nothing; this also covers the slots that stay empty when there
        // is no world teleport or when fewer dungeons exist.
        if (current == null || current.getType() == Material.AIR) return;

        // The raw slot of the view, so clicks in the player's own inventory below match no button.
        int slot = event.getRawSlot();

        // Buttons are matched by raw slot, except the dungeon entries further down, which are
        // matched by material because their slots depend on how many dungeon worlds exist.
        if (slot == 10) {
            // Toggle Survival
            boolean currentVal = plugin.getConfig().getBoolean("survival.enabled", true);
            // The flag is flipped in memory and saved to disk at once. A missing key reads as
            // true, so the first toggle writes false.
            plugin.getConfig().set("survival.enabled", !currentVal);
            plugin.saveConfig();
            // status describes the new value, which is why it tests the negation of the old one.
            String status = !currentVal
                    ? plugin.getLocaleManager().get(player, "msg_enabled")
                    : plugin.getLocaleManager().get(player, "msg_disabled");
            player.sendMessage(
                    plugin.getLocaleManager().get(player, "msg_admin_survival_toggle").replace("%status%", status));
            // Rebuilding the hub makes the icon and status line show the new value.
            openAdminMain(player);
        } else if (slot == 11) {
            // Toggle Invasion
            boolean currentVal = plugin.getConfig().getBoolean("invasion.enabled", true);
            plugin.getConfig().set("invasion.enabled", !currentVal);
            plugin.saveConfig();
            String status = !currentVal
                    ? plugin.getLocaleManager().get(player, "msg_enabled")
                    : plugin.getLocaleManager().get(player, "msg_disabled");
            player.sendMessage(
                    plugin.getLocaleManager().get(player, "msg_admin_invasion_toggle").replace("%status%", status));
            openAdminMain(player);
        } else if (slot == 49) {
            // After the reload the hub is closed instead of being rebuilt.
            plugin.reloadPluginConfig();
            player.sendMessage(plugin.getLocaleManager().get(player, "config_reloaded"));
            player.closeInventory();
        } else if (current.getType() == Material.CRYING_OBSIDIAN) {
            // Reset Dungeon
            String wName = org.example.prommo.util.TextUtil.legacy(current.getItemMeta().displayName()).replace("§5Dungeon: §f", "");
            org.bukkit.World w = Bukkit.getWorld(wName);
            if (w != null) {
                // resetDungeon receives the World itself, and the hub is rebuilt afterwards so the
                // countdown and player count refresh.
                plugin.getDungeonManager().resetDungeon(w);
                org.example.prommo.util.TextUtil.sendMessage(player, "§aDungeon " + wName + " manuell zurückgesetzt!");
                openAdminMain(player);
            }
        } else if (slot == 15) {
            openWorldGeneratorMenu(player);
        } else if (slot == 22) {
            openPlayerList(player);
        } else if (slot == 23) {
            openItemCatalog(player);
        } else if (slot == 31) {
            plugin.getServerShopAdminGUI().openMain(player);
        } else if (slot == 24) {
            openBossSpawnMenu(player);
        } else if (slot == 25) {
            openAdminEventsMenu(player);
        } else if (slot == 28) {
            // The Location object is stored directly under arena.pos1 and saved at once, so it
            // survives a restart; the hub stays open and is not rebuilt.
            plugin.getConfig().set("arena.pos1", player.getLocation());
            plugin.saveConfig();
            org.example.prommo.util.TextUtil.sendMessage(player, "§aArena Position 1 gesetzt!");
        } else if (slot == 29) {
            plugin.getConfig().set("arena.pos2", player.getLocation());
            plugin.saveConfig();
            org.example.prommo.util.TextUtil.sendMessage(player, "§aArena Position 2 gesetzt!");
        } else if (slot == 32) {
            // Slots 32 and 33 record the world the admin is standing in, while slots 30 and 34
            // teleport; the boolean selects the city (true) or the farm (false).
            saveStandingWorldAsCityOrFarm(player, true);
        } else if (slot == 33) {
            saveStandingWorldAsCityOrFarm(player, false);
        } else if (slot == 30) {
            teleportCityOrFarm(player, true);
        } else if (slot == 34) {
            teleportCityOrFarm(player, false);
        }
    }

    /**
     * Returns the portal name if it has any non-whitespace character, else the world name under
     * the same test, else an empty string. The chosen value is returned untrimmed; for a blank
     * portal and the world farm it returns farm.
     */
    private static String portalLabel(String portal, String world) {
        if (portal != null && !portal.isBlank()) {
            return portal;
        }
        if (world != null && !world.isBlank()) {
            return world;
        }
        return "";
    }

    /**
     * Only slot 14 (castle toggle) and slot 26 (back) react in onWorldGenClick; the other items
     * only display information.
     */
    private void openWorldGeneratorMenu(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_WORLDGEN, 27, plugin.getLocaleManager().get(player, "gui_admin_worldgen_title"));
        
        // Castles count as disabled when the key is missing, which is the same default the toggle
        // in onWorldGenClick uses.
        boolean castles = plugin.getConfig().getBoolean("worldgen.castles.enabled", false);
        
        inv.setItem(10, createItem(Material.GRASS_BLOCK,
                plugin.getLocaleManager().get(player, "gui_admin_worldgen_supported_name"),
                List.of(
                        plugin.getLocaleManager().get(player, "gui_admin_worldgen_supported_lore1"),
                        plugin.getLocaleManager().get(player, "gui_admin_worldgen_supported_lore2"),
                        plugin.getLocaleManager().get(player, "gui_admin_worldgen_supported_lore3")
                )));

        // Shows the default preset's values, or the fallback numbers when a key is missing; this
        // menu does not edit them.
        inv.setItem(12, createItem(Material.MAP,
                plugin.getLocaleManager().get(player, "gui_admin_worldgen_values_name"),
                List.of(
                        "§7base_height: §f" + plugin.getConfig().getInt("worldgen.presets.default.base_height", 72),
                        "§7height_variation: §f" + plugin.getConfig().getInt("worldgen.presets.default.height_variation", 10),
                        "§7height_noise_scale: §f" + plugin.getConfig().getDouble("worldgen.presets.default.height_noise_scale", 125.0),
                        "§7water_level: §f" + plugin.getConfig().getInt("worldgen.presets.default.water_level", 62)
                )));

        inv.setItem(14, createItem(castles ? Material.STONE_BRICKS : Material.CRACKED_STONE_BRICKS,
                plugin.getLocaleManager().get(player, "gui_admin_worldgen_castles_name"),
                List.of(
                        "§7Status: " + (castles
                                ? plugin.getLocaleManager().get(player, "msg_enabled")
                                : plugin.getLocaleManager().get(player, "msg_disabled")),
                        plugin.getLocaleManager().get(player, "gui_admin_click_toggle")
                )));

        inv.setItem(16, createItem(Material.COMPASS,
                plugin.getLocaleManager().get(player, "gui_admin_worldgen_create_name"),
                List.of(
                        plugin.getLocaleManager().get(player, "gui_admin_worldgen_create_city"),
                        plugin.getLocaleManager().get(player, "gui_admin_worldgen_create_wild"),
                        plugin.getLocaleManager().get(player, "gui_admin_worldgen_create_vanilla")
                )));
        // The back arrow at slot 26 returns to the hub through onWorldGenClick.
        inv.setItem(26, createItem(Material.ARROW, plugin.getLocaleManager().get(player, "gui_back"), null));

        player.openInventory(inv);
    }

    /** Speichert die aktuelle Welt als Stadt- bzw. Farmwelt, setzt {@code *-portal} auf denselben Namen, falls leer, und speichert die Position als Spawnpunkt. */
    private void saveStandingWorldAsCityOrFarm(Player player, boolean city) {
        // The permission is checked again here because the hub's click handler does not test it
        // itself.
        if (!player.hasPermission("prommo.admin")) {
            return;
        }
        // Refuses with a message when world teleport is off in the config at click time.
        if (!plugin.getConfig().getBoolean("world-teleport.enabled", true)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_world_tp_disabled"));
            return;
        }
        String w = player.getWorld().getName();
        // World names that CityFarmTeleport.isSafeMultiverseToken rejects are refused before any
        // config key is written.
        if (!CityFarmTeleport.isSafeMultiverseToken(w)) {
            player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_world_tp_invalid_name"));
            return;
        }
        String worldKey = city ? "world-teleport.city-world" : "world-teleport.farming-world";
        String portalKey = city ? "world-teleport.city-portal" : "world-teleport.farming-portal";
        // The world key is always overwritten. The portal key is written only when it is empty or
        // blank, so a portal name set by hand is kept; the first save in a world named city sets
        // both keys to city.
        plugin.getConfig().set(worldKey, w);
        String existingPortal = plugin.getConfig().getString(portalKey, "");
        if (existingPortal == null || existingPortal.isBlank()) {
            plugin.getConfig().set(portalKey, w);
        }
        String spawnBase = city ? "world-teleport.city-spawn" : "world-teleport.farming-spawn";
        Location loc = player.getLocation();
        World lw = loc.getWorld();
        // A location without a world ends the method before the spawn keys are written and before
        // saveConfig runs.
        if (lw == null) {
            return;
        }
        // Setting the section to null first removes any old spawn keys, so only the six values
        // written below remain.
        plugin.getConfig().set(spawnBase, null);
        plugin.getConfig().set(spawnBase + ".world", lw.getName());
        plugin.getConfig().set(spawnBase + ".x", loc.getX());
        plugin.getConfig().set(spawnBase + ".y", loc.getY());
        plugin.getConfig().set(spawnBase + ".z", loc.getZ());
        // Yaw and pitch are floats on Location and are widened to double before they are stored.
        plugin.getConfig().set(spawnBase + ".yaw", (double) loc.getYaw());
        plugin.getConfig().set(spawnBase + ".pitch", (double) loc.getPitch());
        plugin.saveConfig();
        String msgKey = city ? "msg_admin_world_tp_city_saved" : "msg_admin_world_tp_farm_saved";
        player.sendMessage(plugin.getLocaleManager().get(player, msgKey).replace("%world%", w));
        // Rebuilding the hub refreshes the current-world lines and the command previews.
        openAdminMain(player);
    }

    /** Teleport zur Stadt- bzw. Farmwelt über {@link CityFarmTeleport}. */
    private void teleportCityOrFarm(Player player, boolean toCity) {
        if (!player.hasPermission("prommo.admin")) {
            return;
        }
        // Only the permission is checked here; the teleport mode and the target are resolved
        // inside CityFarmTeleport.teleport.
        CityFarmTeleport.teleport(plugin, player, toCity, true);
    }

    /**
     * Heads are added with addItem, which fills the first free slots from slot 0 in the order of
     * the online list. A profile is loaded or created for each online player to show level and
     * profession, and the back arrow is placed at 45 afterwards.
     */
    public void openPlayerList(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_PLAYERS, 54, plugin.getLocaleManager().get(player, "gui_admin_players_name"));
        for (Player online : Bukkit.getOnlinePlayers()) {
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                meta.setOwningPlayer(online);
                // The name gets a two-character colour prefix; the ADMIN_PLAYERS click handler
                // cuts exactly two characters off to recover the name.
                meta.displayName(org.example.prommo.util.TextUtil.comp("§e" + online.getName()));
                PlayerProfile profile = plugin.getProfileService().loadOrCreate(online.getUniqueId());
                org.example.prommo.util.TextUtil.applyLore(
                        meta,
                        List.of(
                                "§7Level: §f" + profile.getLevel(),
                                "§7Profession: §f" + profile.getProfession(),
                                "§aClick to manage stats"));
                head.setItemMeta(meta);
            }
            inv.addItem(head);
        }
        inv.setItem(45, createItem(Material.ARROW, plugin.getLocaleManager().get(player, "gui_back"), null));
        player.openInventory(inv);
    }

    /**
     * Each increase button sits one row above its decrease button (10/19 level, 12/21 skill
     * points, 14/23 profession level), and onWorldGenClick relies on these exact slots.
     */
    public void openPlayerStatsEditor(Player player, Player target) {
        String title = plugin.getLocaleManager().get(player, "gui_admin_player_stats_title")
                .replace("%player%", target.getName());
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_PLAYER_STATS, 27, title);
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(target.getUniqueId());

        // Level (Slot 10)
        inv.setItem(10, createItem(Material.EXPERIENCE_BOTTLE, plugin.getLocaleManager().get(player, "gui_admin_player_level_up"), List.of("§7Current: §f" + profile.getLevel())));
        inv.setItem(19, createItem(Material.GLASS_BOTTLE, plugin.getLocaleManager().get(player, "gui_admin_player_level_down"), null));

        // Skill Points (Slot 12)
        inv.setItem(12, createItem(Material.NETHER_STAR, plugin.getLocaleManager().get(player, "gui_admin_player_sp_up"), List.of("§7Current SP: §f" + profile.getSkillPoints())));
        inv.setItem(21, createItem(Material.FIREWORK_STAR, plugin.getLocaleManager().get(player, "gui_admin_player_sp_down"), null));

        // Profession (Slot 14)
        inv.setItem(14, createItem(Material.IRON_PICKAXE, plugin.getLocaleManager().get(player, "gui_admin_player_prof_up"), List.of("§7Current: §f" + profile.getProfessionLevel())));
        inv.setItem(23, createItem(Material.WOODEN_PICKAXE, plugin.getLocaleManager().get(player, "gui_admin_player_prof_down"), null));

        // This head is how the stats click handler finds the target again: it reads the name at
        // slot 16 and cuts off the two-character prefix.
        inv.setItem(16, createItem(Material.PLAYER_HEAD, "§e" + target.getName(), List.of("§7UUID: " + target.getUniqueId())));
        inv.setItem(26, createItem(Material.ARROW, plugin.getLocaleManager().get(player, "gui_back"), null));

        player.openInventory(inv);
    }

    /**
     * Only the fixed ids below are offered. Ids for which getItem returns null are skipped, and
     * because addItem fills from slot 0, later items move up a slot.
     */
    public void openItemCatalog(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_ITEM_CATALOG, 54, plugin.getLocaleManager().get(player, "gui_admin_item_catalog_title"));
        
        // Fixed list of custom item ids
        String[] items = {"prommo_workbench", "magic_wand", "dwarf_axe", "mana_potion", "purified_water", "travel_ration", "energy_bar", "mega_burger"};
        for (String id : items) {
            ItemStack is = plugin.getCustomItemManager().getItem(id, player);
            if (is != null) inv.addItem(is);
        }
        
        inv.setItem(45, createItem(Material.ARROW, plugin.getLocaleManager().get(player, "gui_back"), null));
        player.openInventory(inv);
    }

    /**
     * Boss names come from boss.mythic_bosses, and an empty or missing list falls back to three
     * built-in names. Skulls fill from slot 0, and the back arrow sits at 22.
     */
    public void openBossSpawnMenu(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_BOSS_SPAWN, 27, plugin.getLocaleManager().get(player, "gui_admin_boss_spawn_title"));
        List<String> bosses = plugin.getConfig().getStringList("boss.mythic_bosses");
        if (bosses.isEmpty()) bosses = List.of("DungeonOverlord", "UndeadKing", "AncientShadow");

        for (String boss : bosses) {
            // The name carries a two-character colour prefix, which the spawn click handler cuts
            // off to get the boss name back.
            inv.addItem(createItem(Material.WITHER_SKELETON_SKULL, "§c" + boss, List.of("§7Click to spawn at your location")));
        }
        inv.setItem(22, createItem(Material.ARROW, plugin.getLocaleManager().get(player, "gui_back"), null));
        player.openInventory(inv);
    }

    /**
     * Event duration in minutes chosen by each admin, keyed by UUID, where a missing entry means
     * 30. It is kept in memory only and is never written to config.
     */
    private final java.util.Map<java.util.UUID, Integer> selectedDuration = new java.util.HashMap<>();

    public void openAdminEventsMenu(Player player) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ADMIN_EVENTS, 54, plugin.getLocaleManager().get(player, "gui_admin_events_title"));
        
        int duration = selectedDuration.getOrDefault(player.getUniqueId(), 30);
        
        // Slot 4: Duration Selector
        inv.setItem(4, createItem(Material.CLOCK, 
                plugin.getLocaleManager().get(player, "gui_admin_event_duration").replace("%time%", String.valueOf(duration)),
                List.of("§7Linksklick: -5 Min.", "§7Rechtsklick: +5 Min.")));

        // Event buttons start at slot 9, one per id, in the order getGameplayEventIds returns
        // them. The click handler maps slot minus 9 back onto the same list, so that order must
        // still hold at click time.
        int slot = 9;
        for (String eid : plugin.getWorldEventManager().getGameplayEventIds()) {
            inv.setItem(slot++, createItem(Material.PAPER, plugin.getLocaleManager().get(player, "world_event_" + eid), 
                    List.of(plugin.getLocaleManager().get(player, "gui_admin_event_start"))));
        }

        inv.setItem(45, createItem(Material.ARROW, plugin.getLocaleManager().get(player, "gui_back"), null));
        player.openInventory(inv);
    }

    /**
     * Handles clicks in every admin submenu, routed by the menu type stored with the top
     * inventory. The hub type reaches the empty default branch because onInventoryClick handles
     * it.
     */
    @EventHandler
    public void onWorldGenClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        org.bukkit.inventory.Inventory top = event.getView().getTopInventory();
        // Inventories whose holder is not a PrommoMenuHolder, such as ordinary chests, are left
        // alone and not cancelled.
        if (!(top.getHolder() instanceof PrommoMenuHolder pmh)) {
            return;
        }

        switch (pmh.getMenuType()) {
            case ADMIN_WORLDGEN -> {
                event.setCancelled(true);
                int slot = event.getRawSlot();

                if (slot == 26) {
                    openAdminMain(player);
                } else if (slot == 14) {
                    // The castle flag is toggled with the same false default the menu shows,
                    // saved, and the menu is rebuilt to show the new state.
                    boolean current = plugin.getConfig().getBoolean("worldgen.castles.enabled", false);
                    plugin.getConfig().set("worldgen.castles.enabled", !current);
                    plugin.saveConfig();
                    player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_worldgen_castles_toggled")
                            .replace("%status%", !current
                                    ? plugin.getLocaleManager().get(player, "msg_enabled")
                                    : plugin.getLocaleManager().get(player, "msg_disabled")));
                    openWorldGeneratorMenu(player);
                }
            }
            case ADMIN_EVENTS -> {
                event.setCancelled(true);
                int slot = event.getRawSlot();
                if (slot == 45) {
                    openAdminMain(player);
                } else if (slot == 4) {
                    // A left click lowers the duration by 5 minutes but never below 5; any other
                    // click raises it by 5 with no upper limit. From 30, a left click gives 25;
                    // from 5, a left click stays 5; from 30, a right click gives 35.
                    int duration = selectedDuration.getOrDefault(player.getUniqueId(), 30);
                    if (event.isLeftClick()) {
                        duration = Math.max(5, duration - 5);
                    } else {
                        duration += 5;
                    }
                    selectedDuration.put(player.getUniqueId(), duration);
                    openAdminEventsMenu(player);
                } else if (slot >= 9) {
                    List<String> eventIds = plugin.getWorldEventManager().getGameplayEventIds();
                    int index = slot - 9;
                    if (index >= 0 && index < eventIds.size()) {
                        String eid = eventIds.get(index);
                        int duration = selectedDuration.getOrDefault(player.getUniqueId(), 30);
                        // The event starts with the admin's chosen duration, and the menu then
                        // closes instead of refreshing.
                        plugin.getWorldEventManager().startEvent(eid, duration);
                        player.sendMessage(plugin.getLocaleManager().get(player, "msg_admin_event_started")
                                .replace("%event%", plugin.getLocaleManager().get(player, "world_event_" + eid))
                                .replace("%time%", String.valueOf(duration)));
                        player.closeInventory();
                    }
                }
            }
            case ADMIN_BOSS_SPAWN -> {
                event.setCancelled(true);
                if (event.getRawSlot() == 22) {
                    openAdminMain(player);
                } else {
                    ItemStack cur = event.getCurrentItem();
                    // Only skulls inside the boss menu count; raw slots at or above the top size
                    // belong to the player's own inventory.
                    if (cur != null && event.getRawSlot() < top.getSize() && cur.getType() == Material.WITHER_SKELETON_SKULL && cur.getItemMeta() != null) {
                        // Cutting two characters removes the colour prefix added in
                        // openBossSpawnMenu and leaves the configured boss name.
                        String bName = org.example.prommo.util.TextUtil.legacy(cur.getItemMeta().displayName()).substring(2);
                        // The boss spawns at the admin's own position with ZOMBIE passed as the
                        // entity type; the menu stays open, so further clicks spawn more bosses.
                        plugin.getBossManager().spawnBoss(player.getLocation(), bName, org.bukkit.entity.EntityType.ZOMBIE);
                        player.sendMessage(
                                plugin.getLocaleManager().get(player, "msg_admin_boss_spawned").replace("%boss%", bName));
                    }
                }
            }
            case ADMIN_ITEM_CATALOG -> {
                event.setCancelled(true);
                if (event.getRawSlot() == 45) {
                    openAdminMain(player);
                } else {
                    ItemStack cur = event.getCurrentItem();
                    if (cur != null && event.getRawSlot() < top.getSize()) {
                        // The catalog item is cloned so the menu copy stays in place and the
                        // player receives an independent stack; clicks in the player's own
                        // inventory below grant nothing.
                        player.getInventory().addItem(cur.clone());
                    }
                }
            }
            case ADMIN_PLAYER_STATS -> {
                event.setCancelled(true);
                // Every click on a non-air item is handled, including clicks in the admin's own
                // inventory. Clicks that match none of the slots below still save the profile and
                // reopen the editor.
                ItemStack cur = event.getCurrentItem();
                if (cur != null && cur.getType() != Material.AIR) {
                    // The target is found through the name on the head at slot 16 of the top
                    // inventory, with its two-character prefix cut off; if that player is offline,
                    // the click does nothing.
                    ItemStack head = event.getInventory().getItem(16);
                    if (head != null && head.getItemMeta() != null) {
                        String tName = org.example.prommo.util.TextUtil.legacy(head.getItemMeta().displayName()).substring(2);
                        Player target = Bukkit.getPlayer(tName);
                        if (target == null) {
                            return;
                        }
                        org.example.prommo.model.PlayerProfile profile = plugin.getProfileService().loadOrCreate(target.getUniqueId());
                        int slot = event.getRawSlot();
                        // Level and profession level never drop below 1, and skill points never
                        // below 0: level 1 minus one stays 1, and 0 skill points minus one stay 0.
                        // Increases have no upper limit here.
                        if (slot == 10) {
                            profile.setLevel(profile.getLevel() + 1);
                        } else if (slot == 19) {
                            profile.setLevel(Math.max(1, profile.getLevel() - 1));
                        } else if (slot == 12) {
                            profile.setSkillPoints(profile.getSkillPoints() + 1);
                        } else if (slot == 21) {
                            profile.setSkillPoints(Math.max(0, profile.getSkillPoints() - 1));
                        } else if (slot == 14) {
                            profile.setProfessionLevel(profile.getProfessionLevel() + 1);
                        } else if (slot == 23) {
                            profile.setProfessionLevel(Math.max(1, profile.getProfessionLevel() - 1));
                        } else if (slot == 26) {
                            // The back arrow returns to the player list before anything is saved.
                            openPlayerList(player);
                            return;
                        }
                        // The profile is saved after every change, but combat attributes are
                        // re-applied to the target only when the level changed.
                        plugin.getProfileService().save(profile);
                        if (slot == 10 || slot == 19) {
                            plugin.getCombatManager().applyAttributes(target, profile);
                        }
                        // Rebuilding the editor reloads the profile, so the lore shows the new
                        // values.
                        openPlayerStatsEditor(player, target);
                    }
                }
            }
            case ADMIN_PLAYERS -> {
                event.setCancelled(true);
                ItemStack cur = event.getCurrentItem();
                // Empty slots are ignored before the back check, so slot 45 responds only while
                // the back arrow is actually there.
                if (cur == null || cur.getType() == Material.AIR) {
                    return;
                }
                if (event.getRawSlot() == 45) {
                    openAdminMain(player);
                } else if (event.getRawSlot() < top.getSize() && cur.getType() == Material.PLAYER_HEAD && cur.getItemMeta() != null) {
                    // The name is the head's display name without the two-character prefix set in
                    // openPlayerList; if that player has logged out since the list was built, no
                    // editor opens.
                    String name = org.example.prommo.util.TextUtil.legacy(cur.getItemMeta().displayName()).substring(2);
                    Player target = Bukkit.getPlayer(name);
                    if (target != null) {
                        openPlayerStatsEditor(player, target);
                    }
                }
            }
            default -> {
            }
        }
    }
}
