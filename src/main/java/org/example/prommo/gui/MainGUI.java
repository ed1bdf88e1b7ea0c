/*
 * Builds the plugin's chest menus (the main hub, world teleport, quests, professions, skills,
 * achievements and a set of guild screens) and handles clicks in them. Each open method creates an
 * inventory through PrommoMenuHolder.create with a menu type, fills slots with items whose names
 * and lore come from the player's locale, and then opens it. onClick reads that type back from the
 * top inventory's holder and hands the click to a per-menu handler. Handlers recognise the clicked
 * item mostly by its Material, and sometimes by a value stored in the item's persistent data under
 * a plugin-scoped key. Because of this, the materials and tags placed by each open method must
 * stay in step with its handler. Player and guild state comes from the profile service and guild
 * manager on each call, so menus show data as of the moment they open.
 */
package org.example.prommo.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.locale.LocaleManager;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.Guild;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Profession;
import org.example.prommo.model.Quest;
import org.example.prommo.model.Skill;
import org.example.prommo.territory.TerritoryManager;
import org.example.prommo.util.TextUtil;
import org.example.prommo.world.CityFarmTeleport;

public class MainGUI extends AbstractPrommoGuiHandler {

    /**
     * Taken from the plugin once at construction; every title, name and lore line is resolved
     * through it for the viewing player.
     */
    private final LocaleManager locale;

    public MainGUI(ProMMOPlugin plugin) {
        super(plugin);
        this.locale = plugin.getLocaleManager();
    }

    /**
     * Exposes the plugin reference held by the base handler.
     */
    public ProMMOPlugin getPlugin() { return plugin; }

    /**
     * Six-row (54-slot) hub. Separators go in first, while the inventory is still empty, so they
     * fill their whole list. Buttons then occupy the slots the separator list leaves free.
     * handleMainClick maps each button back to an action by its Material, so no two buttons here
     * may share a material unless they should do the same thing.
     */
    public void openMain(Player p) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.MAIN, 54, locale.get(p, "gui_main_title"));
        applyMainMenuSeparators(inv);

        // The profile supplies the race, class, profession, level and XP shown on the head item in
        // slot 4.
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());

        // Player Profile Head (Slot 4)
        org.example.prommo.model.Profession prof = profile.getProfession() != null
                ? plugin.getDataManager().getProfession(profile.getProfession()) : null;
        // Falls back to the localized "none" text both when the profile has no profession id and
        // when the data manager returns no profession for it.
        String professionName = prof != null
                ? prof.getDisplayName(p, plugin)
                : locale.get(p, "none");
        // Each lore line is a locale template whose %placeholder% is replaced. The XP line pairs
        // current profession XP with the requirement for the next level. For example, level 3 with
        // 40 XP shows 40 against getProfessionXpToNextLevel(3).
        ItemStack profileItem = createItem(Material.PLAYER_HEAD, locale.get(p, "gui_profile_name"),
                List.of(
                        locale.get(p, "gui_profile_race").replace("%race%",
                                profile.getRace() != null ? plugin.getDataManager().getRace(profile.getRace()).getDisplayName(p, plugin) : locale.get(p, "none")),
                        locale.get(p, "gui_profile_class").replace("%class%",
                                profile.getClazz() != null ? plugin.getDataManager().getClass(profile.getClazz()).getDisplayName(p, plugin) : locale.get(p, "none")),
                        locale.get(p, "gui_profile_profession").replace("%profession%", professionName),
                        locale.get(p, "gui_profile_profession_level").replace("%level%", String.valueOf(profile.getProfessionLevel())),
                        locale.get(p, "gui_profile_profession_xp").replace("%xp%", String.valueOf(profile.getProfessionXP()))
                                .replace("%next%", String.valueOf(plugin.getProfessionManager().getProfessionXpToNextLevel(profile.getProfessionLevel())))
                ));
        // Slot 4 is the one gap in the top separator row (0–3 and 5–8), so the head sits centred
        // above the buttons.
        inv.setItem(4, profileItem);

        // characterSystem.enabled defaults to true. Both branches use a totem, and handleMainClick
        // sends any totem to openSelection, so only the label differs between the two modes.
        boolean useCharManager = plugin.getConfig().getBoolean("characterSystem.enabled", true);
        if (useCharManager) {
            inv.setItem(10, createItem(Material.TOTEM_OF_UNDYING, locale.get(p, "gui_characters_name"), List.of(locale.get(p, "gui_characters_desc"))));
        } else {
            inv.setItem(10, createItem(Material.TOTEM_OF_UNDYING, locale.get(p, "gui_select_race_class_name"), List.of(locale.get(p, "gui_select_race_class_desc"))));
        }
        // Row two runs from slot 10 to 16, between separators 9 and 17. Pickaxe, enchanted book,
        // amethyst shard, blaze rod, book and diamond each have a matching branch in
        // handleMainClick.
        inv.setItem(11, createItem(Material.IRON_PICKAXE, locale.get(p, "gui_professions_name"), List.of(locale.get(p, "gui_professions_description"))));
        inv.setItem(12, createItem(Material.ENCHANTED_BOOK, locale.get(p, "gui_skills_name"), List.of(locale.get(p, "gui_skills_description"))));
        inv.setItem(13, createItem(Material.AMETHYST_SHARD, locale.get(p, "gui_talents_name"), List.of(locale.get(p, "gui_talents_desc"))));
        inv.setItem(14, createItem(Material.BLAZE_ROD, locale.get(p, "gui_magic_name"), List.of(locale.get(p, "gui_magic_desc"))));
        inv.setItem(15, createItem(Material.BOOK, locale.get(p, "gui_quests_name"), List.of(locale.get(p, "gui_quests_description"))));
        inv.setItem(16, createItem(Material.DIAMOND, locale.get(p, "gui_achievements_name"), List.of(locale.get(p, "gui_achievements_desc"))));

        // Wirtschaft & Sozial
        inv.setItem(19, createItem(Material.GOLD_INGOT, locale.get(p, "gui_shop_name"), List.of(locale.get(p, "gui_shop_desc"))));
        // Economy and social buttons fill 19–25, between separators 18 and 26. Chest opens the
        // auction house, ender chest the bank, writable book runs the mail list command, banner
        // opens the guild screens, paper opens friends and cake runs the party command.
        inv.setItem(20, createItem(Material.CHEST, locale.get(p, "gui_auction_name"), List.of(locale.get(p, "gui_auction_desc"))));
        inv.setItem(21, createItem(Material.ENDER_CHEST, locale.get(p, "gui_bank_name"), List.of(locale.get(p, "gui_bank_desc"))));
        inv.setItem(22, createItem(Material.WRITABLE_BOOK, locale.get(p, "gui_mail_name"), List.of(locale.get(p, "gui_mail_desc"))));
        inv.setItem(23, createItem(Material.WHITE_BANNER, locale.get(p, "gui_guild_name"), List.of(locale.get(p, "gui_guild_description"))));
        inv.setItem(24, createItem(Material.PAPER, locale.get(p, "gui_friends_name"), List.of(locale.get(p, "gui_friends_desc"))));
        inv.setItem(25, createItem(Material.CAKE, locale.get(p, "gui_party_name"), List.of(locale.get(p, "gui_party_desc"))));

        // Weltverkehr/Spähen
        inv.setItem(28, createItem(Material.COMPASS, locale.get(p, "gui_waypoints_name"), List.of(locale.get(p, "gui_waypoints_desc"))));
        // Clicking the map does not open a menu; it tries a territory claim immediately through
        // handleTerritoryClaim.
        inv.setItem(29, createItem(Material.MAP, locale.get(p, "gui_territories_name"), List.of(locale.get(p, "gui_territories_desc"))));
        inv.setItem(30, createItem(Material.SADDLE, locale.get(p, "gui_mounts_name"), List.of(locale.get(p, "gui_mounts_desc"))));
        inv.setItem(31, createItem(Material.BONE, locale.get(p, "gui_pets_name"), List.of(locale.get(p, "gui_pets_desc"))));

        // Kampf & Content
        inv.setItem(32, createItem(Material.IRON_SWORD, locale.get(p, "gui_arena_name"), List.of(locale.get(p, "gui_arena_desc"))));
        inv.setItem(33, createItem(Material.END_PORTAL_FRAME, locale.get(p, "gui_dungeon_name"), List.of(locale.get(p, "gui_dungeon_desc"))));
        inv.setItem(34, createItem(Material.DRAGON_HEAD, locale.get(p, "gui_bosses_name"), List.of(locale.get(p, "gui_bosses_desc"))));

        // Progress & Global
        inv.setItem(37, createItem(Material.EMERALD, locale.get(p, "gui_reputation_name"), List.of(locale.get(p, "gui_reputation_desc"))));
        // Golden sword, nether star and dragon head only send chat hints. The firework joins the
        // matchmaking queue under the fixed name "Dungeon 1", and the name tag runs the title
        // command.
        inv.setItem(38, createItem(Material.GOLDEN_SWORD, locale.get(p, "gui_bounties_name"), List.of(locale.get(p, "gui_bounties_desc"))));
        inv.setItem(39, createItem(Material.NETHER_STAR, locale.get(p, "gui_world_events_name"), List.of(locale.get(p, "gui_world_events_desc"))));
        inv.setItem(40, createItem(Material.EXPERIENCE_BOTTLE, locale.get(p, "gui_seasons_name"), List.of(locale.get(p, "gui_seasons_desc"))));
        inv.setItem(41, createItem(Material.FIREWORK_ROCKET, locale.get(p, "gui_matchmaking_name"), List.of(locale.get(p, "gui_matchmaking_desc"))));
        inv.setItem(42, createItem(Material.NAME_TAG, locale.get(p, "gui_titles_name"), List.of(locale.get(p, "gui_titles_desc"))));

        // world-teleport.enabled defaults to true. When it is off, slot 43 is left empty.
        if (plugin.getConfig().getBoolean("world-teleport.enabled", true)) {
            ItemStack worldsBtn = createItem(Material.RECOVERY_COMPASS,
                    locale.get(p, "gui_main_worlds_button_name"),
                    List.of(locale.get(p, "gui_main_worlds_button_desc")));
            ItemMeta wm = worldsBtn.getItemMeta();
            if (wm != null) {
                // Only the presence of this flag is checked later, so the byte value itself
                // carries no meaning. handleMainClick tests for the flag before any material
                // branch.
                wm.getPersistentDataContainer().set(key("gui_main_worlds"), PersistentDataType.BYTE, (byte) 1);
                worldsBtn.setItemMeta(wm);
            }
            inv.setItem(43, worldsBtn);
        }

        // Slot 45 is kept out of the separator list for this item, which is built in the player's
        // locale. A click on it is handled by whichever handleMainClick branch matches its
        // material.
        inv.setItem(45, plugin.getCustomItemManager().createProMMOWorkbench(locale.getPlayerLocale(p)));

        // Admin (nur mit Berechtigung)
        if (p.hasPermission("prommo.admin")) {
            inv.setItem(53, createItem(Material.BARRIER, locale.get(p, "gui_admin_name"), List.of(locale.get(p, "gui_admin_desc"))));
        }
        p.openInventory(inv);
    }

    /** Stadt-/Farmwelt-Zugang aus dem Hauptmenü. */
    public void openWorldTeleport(Player p) {
        // Checks the flag again because this method is public and can be reached without going
        // through the main menu button.
        if (!plugin.getConfig().getBoolean("world-teleport.enabled", true)) {
            p.sendMessage(locale.get(p, "msg_world_tp_disabled"));
            return;
        }
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.WORLD_TELEPORT, 27,
                locale.get(p, "gui_main_worlds_title"));

        // Null config values become empty strings, so the later isEmpty and isBlank checks never
        // meet null.
        String cityW = trimOrEmpty(plugin.getConfig().getString("world-teleport.city-world"));
        String farmW = trimOrEmpty(plugin.getConfig().getString("world-teleport.farming-world"));
        String cityP = trimOrEmpty(plugin.getConfig().getString("world-teleport.city-portal"));
        String farmP = trimOrEmpty(plugin.getConfig().getString("world-teleport.farming-portal"));
        // Both flags default to true. The mode label prefers the direct teleport: with
        // use-bukkit-teleport on, the "bukkit" label is shown whatever use-multiverse-portals
        // says. With it off, useMvp picks the "portal" label over the "mvtp" label.
        boolean bukkitTp = plugin.getConfig().getBoolean("world-teleport.use-bukkit-teleport", true);
        boolean useMvp = plugin.getConfig().getBoolean("world-teleport.use-multiverse-portals", true);

        String mode = bukkitTp
                ? locale.get(p, "gui_admin_world_tp_mode_bukkit")
                : (useMvp
                ? locale.get(p, "gui_admin_world_tp_mode_portal")
                : locale.get(p, "gui_admin_world_tp_mode_mvtp"));

        // City is placed in slot 11 and farm in slot 15, with the back arrow in 22. The click
        // handler checks arrow first, then barrier, then the stored target tag.
        inv.setItem(11, buildWorldTeleportSlot(p, true, cityW, farmW, cityP, farmP, bukkitTp, useMvp, mode));
        inv.setItem(15, buildWorldTeleportSlot(p, false, cityW, farmW, cityP, farmP, bukkitTp, useMvp, mode));
        inv.setItem(22, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /**
     * Builds one destination button. In direct-teleport mode it counts as configured only when the
     * world name is set. Otherwise the portal name is used, falling back to the world name. For
     * example, with bukkitTp false, an empty farm portal and farm world "farm", target becomes
     * "farm" and the button is configured.
     */
    private ItemStack buildWorldTeleportSlot(Player p, boolean toCity,
            String cityW, String farmW, String cityP, String farmP,
            boolean bukkitTp, boolean useMvp, String mode) {
        String world = toCity ? cityW : farmW;
        String portal = toCity ? cityP : farmP;
        String target = portalWorldLabel(portal, world);
        boolean configured = bukkitTp ? !world.isEmpty() : !target.isEmpty();

        // An unconfigured destination becomes a barrier with no target tag, so a click only shows
        // the "not set" message.
        if (!configured) {
            return createItem(Material.BARRIER,
                    locale.get(p, toCity ? "gui_admin_world_tp_go_city_name" : "gui_admin_world_tp_go_farm_name"),
                    List.of(locale.get(p, "gui_main_worlds_not_set")));
        }
        String cmdPreview;
        if (bukkitTp) {
            String w = world;
            // The direct-teleport preview is a locale template with the world name filled in for
            // %world%.
            cmdPreview = w.isEmpty() ? "—"
                    : locale.get(p, "gui_admin_world_tp_cmd_bukkit_preview").replace("%world%", w);
        } else {
            // Builds preview text only. With useMvp and target "farm" the lore shows "mvp tp
            // farm", otherwise "mvtp farm". The actual move is done by CityFarmTeleport on click.
            cmdPreview = target.isEmpty() ? "—" : (useMvp ? "mvp tp " + target : "mvtp " + target);
        }
        // Emerald block marks the city and hay block the farm. Both are told apart on click by the
        // tag, not by material.
        Material mat = toCity ? Material.EMERALD_BLOCK : Material.HAY_BLOCK;
        List<String> lore = new ArrayList<>();
        lore.add(mode);
        lore.add(locale.get(p, toCity ? "gui_admin_world_tp_go_city_lore" : "gui_admin_world_tp_go_farm_lore")
                .replace("%cmd%", cmdPreview));
        ItemStack stack = createItem(mat,
                locale.get(p, toCity ? "gui_admin_world_tp_go_city_name" : "gui_admin_world_tp_go_farm_name"),
                lore);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // The handler reads this "city"/"farm" string to choose the teleport direction.
            meta.getPersistentDataContainer().set(key("gui_world_tp_target"), PersistentDataType.STRING, toCity ? "city" : "farm");
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Prefers a non-blank portal name over the world name, trimming whichever wins. It returns an
     * empty string when both are null or blank.
     */
    private static String portalWorldLabel(String portal, String world) {
        if (portal != null && !portal.isBlank()) return portal.trim();
        if (world != null && !world.isBlank()) return world.trim();
        return "";
    }

    /**
     * Turns null into an empty string and otherwise strips surrounding whitespace.
     */
    private static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Only fills slots that are still empty, so buttons placed earlier would never be covered. The
     * list frames the menu: the top row except 4, both side columns of rows two to five, and the
     * bottom row except 45 and 53.
     */
    private void applyMainMenuSeparators(Inventory inv) {
        // A single-space name keeps the pane from showing a visible label. The same stack instance
        // is passed to every separator slot.
        ItemStack sep = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        int[] separatorSlots = new int[] {0, 1, 2, 3, 5, 6, 7, 8, 9, 17, 18, 26, 27, 35, 36, 44, 46, 47, 48, 49, 50, 51, 52};
        for (int slot : separatorSlots) {
            if (inv.getItem(slot) == null) {
                inv.setItem(slot, sep);
            }
        }
    }

    /**
     * Places one item per quest from slot 0 upward, in the order getAllQuests returns them, with
     * the back arrow at 49.
     */
    public void openQuests(Player p) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.QUESTS, 54, locale.get(p, "gui_quests_title"));
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        int i = 0;
        for (Quest q : plugin.getQuestManager().getAllQuests()) {
            List<String> lore = new ArrayList<>();
            lore.add("§7" + q.getDescription(p, plugin));
            lore.add("");
            // allDone starts true and is cleared by any objective whose target the progress has
            // not reached, so the name template switches to "completed" only when every objective
            // is met.
            boolean allDone = true;
            // A daily finished today has no progress left and counts as reached.
            int progress = profile.isDailyQuestCompletedToday(q.getId()) ? Integer.MAX_VALUE : profile.getQuestProgress(q.getId());
            // The profile holds one progress counter per quest, so every objective of the quest is
            // compared against that same number.
            for (Map.Entry<String, Integer> obj : q.getObjectives().entrySet()) {
                int target = obj.getValue();
                // A single objective shows a combined line: the completed text once progress
                // reaches the target, otherwise "progress/target", for example "7/10". Several
                // objectives are listed one per line with their keys and the shared counter.
                if (q.getObjectives().size() == 1) {
                    lore.add(locale.get(p, "gui_quests_progress").replace("%progress%",
                            progress >= target ? locale.get(p, "gui_quests_completed") : progress + "/" + target));
                    allDone = progress >= target;
                } else {
                    lore.add("§7" + obj.getKey() + ": §f" + progress + "§7/§f" + target);
                    if (progress < target) allDone = false;
                }
            }
            String questDisplayName = q.getName(p, plugin);
            inv.setItem(i++, createItem(
                    q.getIcon(),
                    locale.get(p, allDone ? "gui_quests_name_completed" : "gui_quests_name_active").replace("%name%", questDisplayName),
                    lore));
        }
        inv.setItem(49, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /**
     * Three-row menu listing the professions available for the player's gameplay era.
     */
    public void openProfessions(Player p) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.PROFESSIONS, 27, locale.get(p, "gui_professions_title"));
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        int i = 10;
        GameplayEra era = profile.getGameplayEra();
        for (org.example.prommo.model.Profession profession : plugin.getDataManager().getProfessionsForEra(era)) {
            // Marks the player's current profession. A profile with no profession matches none, so
            // every entry shows the "select" text.
            boolean isCurrent = profession.getId().equals(profile.getProfession());
            List<String> lore = new ArrayList<>();
            lore.add("§7" + profession.getDescription(p, plugin));
            lore.add("");
            lore.add(isCurrent ? locale.get(p, "gui_current_profession") : locale.get(p, "gui_select_profession"));
            // Starts from the profession's icon stack and applies the localized name and lore to a
            // clone of it.
            ItemStack stack = createItemFromRpgStack(profession.createIconStack(), profession.getDisplayName(p, plugin), lore);
            ItemMeta sm = stack.getItemMeta();
            if (sm != null) {
                // Stores the profession id on the icon so a click can identify the profession
                // without parsing its name.
                sm.getPersistentDataContainer().set(key("gui_profession_id"), PersistentDataType.STRING, profession.getId());
                stack.setItemMeta(sm);
            }
            inv.setItem(i++, stack);
            // Skips slot 17 and continues at 19, so the first seven icons fill 10–16 and the
            // eighth lands in 19.
            if (i == 17) i = 19;
        }
        inv.setItem(22, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /**
     * Opening this menu also updates the profile: max stamina is recomputed before the points
     * header is drawn.
     */
    public void openSkills(Player p) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.SKILLS, 54, locale.get(p, "gui_skills_title"));
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        // Max-Stamina aus dem Level des Stamina-Pool-Skills neu berechnen.
        int staminaPoolLevel = plugin.getDataManager().getClampedSkillLevel(profile, "STAMINA_POOL");
        double staminaBonusPer = plugin.getConfig().getDouble("skills.stamina_pool_bonus_per_level", 5.0);
        // For example, stamina-pool level 4 with the default bonus of 5.0 per level gives 100 + 4
        // × 5.0 = 120.
        profile.setMaxStamina(100 + (staminaPoolLevel * staminaBonusPer));
        int sp = profile.getSkillPoints();
        inv.setItem(4, createItem(Material.NETHER_STAR, "§6Skillpunkte: §e" + sp,
                List.of(
                        locale.get(p, "sb_skill_points").replace("%sp%", String.valueOf(sp)),
                        locale.get(p, "gui_skill_sp_legend")
                )));
        // Copies the era's skills into a new list before sorting. The sort groups them by
        // category, in the category enum's declaration order, then by id, so skills of the same
        // category appear next to each other.
        List<Skill> skillList = new ArrayList<>(plugin.getDataManager().getSkillsForEra(profile.getGameplayEra()));
        skillList.sort(java.util.Comparator.comparing(Skill::getCategory).thenComparing(Skill::getId));
        // Skill icons start on the second row, at slot 9. The loop stops at the last slot of the
        // 54-slot menu.
        int i = 9;
        for (Skill s : skillList) {
            if (i >= 54) break;
            int level = plugin.getDataManager().getClampedSkillLevel(profile, s.getId());
            List<String> lore = new ArrayList<>();
            // The category name is lowercased with Locale.ROOT so the locale key, for example
            // skill_category_combat, does not change with the server's default locale.
            lore.add(locale.get(p, "skill_category_" + s.getCategory().name().toLowerCase(java.util.Locale.ROOT)));
            lore.add("§7" + s.getDescription(p, plugin));
            lore.add("");
            lore.add(locale.get(p, "gui_skill_level_cap").replace("%level%", String.valueOf(level)).replace("%max%", String.valueOf(s.getMaxLevel())));
            int until = plugin.getSkillManager().getXpUntilNextActivityLevel(profile, s);
            // The XP hint is shown only while the skill is below its cap and the skill manager
            // reports a positive remainder. At or above the cap, the "max reached" line replaces
            // it.
            if (level < s.getMaxLevel() && until > 0) {
                lore.add(locale.get(p, "gui_skill_xp_until").replace("%xp%", String.valueOf(until)));
            }
            if (level >= s.getMaxLevel()) {
                lore.add(locale.get(p, "gui_skill_max_reached"));
            }
            lore.add(locale.get(p, "gui_skill_sp_cost").replace("%cost%", String.valueOf(s.getSpCost())));
            lore.add("");
            lore.add(locale.get(p, "gui_skill_click_hint"));
            ItemStack stack = createItemFromRpgStack(s.createIconStack(), s.getDisplayName(p, plugin), lore);
            ItemMeta sm = stack.getItemMeta();
            if (sm != null) {
                // Stores the skill id on the icon so a click can identify the skill directly.
                sm.getPersistentDataContainer().set(key("gui_skill_id"), PersistentDataType.STRING, s.getId());
                stack.setItemMeta(sm);
            }
            inv.setItem(i++, stack);
        }
        inv.setItem(49, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /**
     * Shows five fixed achievements in slots 0–4, using a book when unlocked and a barrier when
     * locked.
     */
    public void openAchievements(Player p) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.ACHIEVEMENTS, 54, locale.get(p, "gui_achievements_title"));
        Set<String> unlocked = plugin.getAchievementManager().getAchievements(p.getUniqueId());
        String[] ids = {"first_kill", "wither_slayer", "dragon_slayer", "block_breaker", "diamond_miner"};
        int i = 0;
        for (String id : ids) {
            // Maps each id to a title-cased name, so achievements stored under either form are
            // recognised.
            String legacyName = switch (id) {
                case "first_kill" -> "First Kill";
                case "wither_slayer" -> "Wither Slayer";
                case "dragon_slayer" -> "Dragon Slayer";
                case "block_breaker" -> "Block Breaker";
                case "diamond_miner" -> "Diamond Miner";
                default -> id;
            };
            // For example, a stored set containing "Dragon Slayer" but not "dragon_slayer" still
            // counts dragon_slayer as unlocked.
            boolean isUnlocked = unlocked.contains(id) || unlocked.contains(legacyName);
            List<String> lore = List.of(isUnlocked ? locale.get(p, "gui_achievements_completed") : locale.get(p, "gui_achievements_not_reached"));
            String name = locale.get(p, "ach_" + id + "_name");
            inv.setItem(i++, createItem(
                    isUnlocked ? Material.BOOK : Material.BARRIER,
                    locale.get(p, isUnlocked ? "gui_achievements_name_unlocked" : "gui_achievements_name_locked").replace("%name%", name),
                    lore));
        }
        inv.setItem(49, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /**
     * Routes by guild membership: players without a guild id get the create/invite hub, and
     * members get their guild's overview.
     */
    public void openGuild(Player p) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        if (profile.getGuildId() == null) {
            openGuildNoGuildHub(p);
        } else {
            openGuildInfo(p, profile.getGuildId());
        }
    }

    /** Ohne Gilde: Hinweis zum Erstellen und Button für Einladungen. */
    public void openGuildNoGuildHub(Player p) {
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.GUILD_NO_GUILD, 27,
                locale.get(p, "gui_guild_create_title"));
        inv.setItem(13, createItem(Material.NETHER_STAR, locale.get(p, "gui_guild_create_item_name"),
                List.of(locale.get(p, "gui_guild_create_item_lore"))));
        // The inbox chest appears only when at least one guild has a valid invite for this player.
        // Its lore shows how many.
        List<Guild> pending = plugin.getGuildManager().getGuildsWithValidInviteFor(p.getUniqueId());
        if (!pending.isEmpty()) {
            inv.setItem(11, createItem(Material.CHEST, locale.get(p, "gui_guild_inbox_button_name"),
                    List.of(locale.get(p, "gui_guild_inbox_button_lore").replace("%count%", String.valueOf(pending.size())))));
        }
        inv.setItem(22, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /** Übersicht einer bestimmten Gilde. */
    public void openGuildInfo(Player p, UUID guildId) {
        // If the id no longer resolves to a guild, the no-guild hub is shown instead of an empty
        // overview.
        Guild g = plugin.getGuildManager().getGuild(guildId);
        if (g == null) {
            openGuildNoGuildHub(p);
            return;
        }
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.GUILD_INFO, 54,
                locale.get(p, "gui_guild_info_prefix") + " " + g.getName());
        // getOfflinePlayer may have no name for a player the server has never seen, so "?" is
        // shown instead.
        String leaderName = Bukkit.getOfflinePlayer(g.getLeader()).getName();
        if (leaderName == null) leaderName = "?";
        inv.setItem(4, createItem(Material.WHITE_BANNER, locale.get(p, "gui_guild_info_banner_name")
                        .replace("%guild%", g.getName()).replace("%tag%", g.getTag()),
                List.of(
                        locale.get(p, "gui_guild_info_leader").replace("%leader%", leaderName),
                        locale.get(p, "gui_guild_info_members").replace("%count%", String.valueOf(g.getMembers().size()))
                                .replace("%max%", String.valueOf(plugin.getGuildManager().getEffectiveMaxMembers(g))),
                        locale.get(p, "gui_guild_info_level").replace("%level%", String.valueOf(g.getLevel())),
                        locale.get(p, "gui_guild_info_xp").replace("%xp%", String.valueOf(g.getExperience())).replace("%next%", String.valueOf(g.getNextLevelXP()))
                )));
        // Only the leader gets the set-home compass in slot 0 and the rename name tag in slot 1.
        // The click handler reacts to both by material.
        if (g.isLeader(p.getUniqueId())) {
            inv.setItem(0, createItem(Material.COMPASS, locale.get(p, "gui_guild_sethome_name"),
                    List.of(locale.get(p, "gui_guild_sethome_lore"))));
            inv.setItem(1, createItem(Material.NAME_TAG, locale.get(p, "gui_guild_rename_name"),
                    List.of(locale.get(p, "gui_guild_rename_lore"))));
        }
        // The invite button is shown only when the guild manager allows this player to invite.
        if (plugin.getGuildManager().canInvite(p, g)) {
            inv.setItem(2, createItem(Material.WRITABLE_BOOK, locale.get(p, "gui_guild_invite_button_name"),
                    List.of(locale.get(p, "gui_guild_invite_button_lore"))));
        }
        // Balance is shown with two decimals. String.format uses the JVM's default locale, so the
        // decimal separator follows that locale.
        inv.setItem(6, createItem(Material.EMERALD, locale.get(p, "gui_guild_bank_name"),
                List.of(locale.get(p, "gui_guild_bank_lore").replace("%balance%", String.format("%.2f", g.getBalance())))));
        inv.setItem(8, createItem(Material.ENDER_PEARL, locale.get(p, "gui_guild_home_name"),
                List.of(g.hasHome() ? locale.get(p, "gui_guild_home_lore") : locale.get(p, "gui_guild_home_no_home"))));
        // Slot 47's chest leads to the bank screen on click. The emerald in slot 6 with the same
        // text only sends a chat hint.
        inv.setItem(47, createItem(Material.CHEST, locale.get(p, "gui_guild_bank_name"),
                List.of(locale.get(p, "gui_guild_bank_lore").replace("%balance%", String.format("%.2f", g.getBalance())))));
        inv.setItem(51, createItem(Material.REDSTONE, locale.get(p, "gui_guild_settings_name"),
                List.of(locale.get(p, "gui_guild_settings_lore"))));

        // Picks a display-only buff label by guild level: below 5 shows the localized "none", 5–9
        // "Speed I", 10–14 "Haste I, Speed I", and 15 or more "Strength I, Haste I, Speed I".
        // Whatever the level, a later assignment replaces the initial value.
        String activeBuffs = "Haste I, Speed I";
        if (g.getLevel() >= 5) activeBuffs = "Speed I";
        if (g.getLevel() >= 10) activeBuffs = "Haste I, Speed I";
        if (g.getLevel() >= 15) activeBuffs = "Strength I, Haste I, Speed I";
        if (g.getLevel() < 5) activeBuffs = locale.get(p, "gui_guild_buffs_active_none");
        inv.setItem(40, createItem(Material.BEACON, locale.get(p, "gui_guild_buffs_name"),
                List.of(locale.get(p, "gui_guild_buffs_lore").replace("%active%", activeBuffs))));

        // Member heads fill slots 18–44, so at most 27 members are listed.
        int slot = 18;
        for (UUID memberId : g.getMembers()) {
            if (slot > 44) break;
            String name = Bukkit.getOfflinePlayer(memberId).getName();
            if (name == null) name = "?";
            List<String> mlore = new ArrayList<>();
            if (g.isLeader(memberId)) mlore.add(locale.get(p, "gui_guild_member_leader"));
            else if (g.isOfficer(memberId)) mlore.add(locale.get(p, "gui_guild_member_officer"));
            else mlore.add(locale.get(p, "gui_guild_member_member"));
            // Only members the viewer may manage get the hint line. The next check adds the uuid
            // tag, which is what lets a click open the management screen.
            if (canOpenGuildMemberManage(p, g, memberId)) {
                mlore.add("");
                mlore.add(locale.get(p, "gui_guild_member_manage_hint"));
            }
            ItemStack mhead = createItem(Material.PLAYER_HEAD, "§e" + name, mlore);
            if (canOpenGuildMemberManage(p, g, memberId)) {
                ItemMeta mm = mhead.getItemMeta();
                if (mm != null) {
                    mm.getPersistentDataContainer().set(key("gui_guild_member_uuid"), PersistentDataType.STRING, memberId.toString());
                    mhead.setItemMeta(mm);
                }
            }
            inv.setItem(slot++, mhead);
        }
        // The leave barrier in slot 49 acts on a single click, without a confirmation step.
        inv.setItem(49, createItem(Material.BARRIER, locale.get(p, "gui_guild_leave_name"),
                List.of(locale.get(p, "gui_guild_leave_lore"))));
        inv.setItem(45, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /** Öffnet dasselbe Layout wie {@link #openGuildInfo}. */
    public void openGuildTabInfo(Player p, UUID guildId) {
        openGuildInfo(p, guildId);
    }

    /**
     * Read-only member list in slots 0–44. The heads carry no tags, and the handler reacts only to
     * the back arrow.
     */
    public void openGuildTabMembers(Player p, UUID guildId) {
        Guild g = plugin.getGuildManager().getGuild(guildId);
        if (g == null) {
            openGuildNoGuildHub(p);
            return;
        }
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.GUILD_MEMBERS, 54,
                locale.get(p, "gui_guild_members_title"));
        int slot = 0;
        for (UUID memberId : g.getMembers()) {
            if (slot >= 45) break;
            String name = Bukkit.getOfflinePlayer(memberId).getName();
            if (name == null) name = "?";
            String rank = g.isLeader(memberId) ? locale.get(p, "gui_guild_member_leader")
                    : g.isOfficer(memberId) ? locale.get(p, "gui_guild_member_officer")
                    : locale.get(p, "gui_guild_member_member");
            ItemStack item = createItem(Material.PLAYER_HEAD, "§e" + name, List.of(rank));
            inv.setItem(slot++, item);
        }
        inv.setItem(49, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    public void openGuildTabBank(Player p, UUID guildId) {
        openGuildBank(p, guildId);
    }

    public void openGuildTabSettings(Player p, UUID guildId) {
        openGuildSettings(p, guildId);
    }

    private void openGuildBank(Player p, UUID guildId) {
        Guild g = plugin.getGuildManager().getGuild(guildId);
        if (g == null) {
            openGuildNoGuildHub(p);
            return;
        }
        // Shows the balance in both the title item and its lore, with deposit and withdraw panes
        // in slots 11 and 15.
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.GUILD_BANK, 27,
                locale.get(p, "gui_guild_bank_title"));
        inv.setItem(4, createItem(Material.EMERALD, locale.get(p, "gui_guild_bank_balance").replace("%balance%", String.format("%.2f", g.getBalance())),
                List.of(locale.get(p, "gui_guild_bank_lore").replace("%balance%", String.format("%.2f", g.getBalance())))));
        inv.setItem(11, createItem(Material.GREEN_STAINED_GLASS_PANE, locale.get(p, "gui_guild_bank_deposit"), null));
        inv.setItem(15, createItem(Material.RED_STAINED_GLASS_PANE, locale.get(p, "gui_guild_bank_withdraw"), null));
        inv.setItem(22, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    private void openGuildSettings(Player p, UUID guildId) {
        Guild g = plugin.getGuildManager().getGuild(guildId);
        if (g == null) {
            openGuildNoGuildHub(p);
            return;
        }
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.GUILD_SETTINGS, 27,
                locale.get(p, "gui_guild_settings_title"));
        inv.setItem(4, createItem(Material.REDSTONE, locale.get(p, "gui_guild_settings_name"),
                List.of(locale.get(p, "gui_guild_settings_lore"))));
        // Rename and disband appear only for the leader. The click handler also re-checks
        // leadership before disbanding.
        if (g.isLeader(p.getUniqueId())) {
            inv.setItem(11, createItem(Material.NAME_TAG, locale.get(p, "gui_guild_settings_rename"), null));
            inv.setItem(13, createItem(Material.BARRIER, locale.get(p, "gui_guild_settings_disband"), null));
        }
        inv.setItem(22, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /** Mitgliedsverwaltung (Kick / Ränge) – nur für Leader bzw. Offiziere. */
    public void openGuildMemberManage(Player viewer, UUID targetId) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(viewer.getUniqueId());
        if (profile.getGuildId() == null) return;
        Guild g = plugin.getGuildManager().getGuild(profile.getGuildId());
        if (g == null || !canOpenGuildMemberManage(viewer, g, targetId)) {
            return;
        }
        String disp = Bukkit.getOfflinePlayer(targetId).getName();
        if (disp == null) disp = "?";
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.GUILD_MEMBER_MANAGE, 27,
                locale.get(viewer, "gui_guild_manage_title").replace("%player%", disp));
        ItemStack center = createItem(Material.PLAYER_HEAD, "§e" + disp,
                List.of(locale.get(viewer, "gui_guild_manage_target_lore")));
        ItemMeta cm = center.getItemMeta();
        if (cm != null) {
            // The target uuid lives on the centre head in slot 13. The click handler reads it back
            // from that slot, whatever item was clicked, so the head must stay there.
            cm.getPersistentDataContainer().set(key("gui_guild_manage_target_uuid"), PersistentDataType.STRING, targetId.toString());
            center.setItemMeta(cm);
        }
        inv.setItem(13, center);
        if (plugin.getGuildManager().canKick(viewer, g, targetId)) {
            inv.setItem(11, createItem(Material.IRON_AXE, locale.get(viewer, "gui_guild_manage_kick_name"),
                    List.of(locale.get(viewer, "gui_guild_manage_kick_lore"))));
        }
        // Rank strings decide the buttons. A leader sees promote in slot 15 for a "MEMBER" and
        // demote in slot 17 for an "OFFICER". Kick in slot 11 depends only on canKick.
        if (g.isLeader(viewer.getUniqueId()) && "MEMBER".equals(g.getRank(targetId))) {
            inv.setItem(15, createItem(Material.GOLD_INGOT, locale.get(viewer, "gui_guild_manage_promote_name"),
                    List.of(locale.get(viewer, "gui_guild_manage_promote_lore"))));
        }
        if (g.isLeader(viewer.getUniqueId()) && "OFFICER".equals(g.getRank(targetId))) {
            inv.setItem(17, createItem(Material.REDSTONE, locale.get(viewer, "gui_guild_manage_demote_name"),
                    List.of(locale.get(viewer, "gui_guild_manage_demote_lore"))));
        }
        inv.setItem(22, createItem(Material.ARROW, locale.get(viewer, "gui_back"), null));
        viewer.openInventory(inv);
    }

    /** Einladungs-Postfach (Kiste). */
    public void openGuildInvitesInbox(Player p) {
        // Lists up to 45 inviting guilds in slots 0–44. Each banner carries the guild uuid, which
        // the click handler uses to join.
        List<Guild> pending = plugin.getGuildManager().getGuildsWithValidInviteFor(p.getUniqueId());
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.GUILD_INVITES_INBOX, 54,
                locale.get(p, "gui_guild_inbox_title"));
        int i = 0;
        for (Guild g : pending) {
            if (i >= 45) break;
            ItemStack it = createItem(Material.WHITE_BANNER, "§a" + g.getName(),
                    List.of(locale.get(p, "gui_guild_inbox_join_lore").replace("%tag%", g.getTag())));
            ItemMeta im = it.getItemMeta();
            if (im != null) {
                im.getPersistentDataContainer().set(key("gui_guild_inbox_guild_uuid"), PersistentDataType.STRING, g.getId().toString());
                it.setItemMeta(im);
            }
            inv.setItem(i++, it);
        }
        // i stays 0 only when no banner was placed, so the empty notice appears exactly when there
        // are no invites.
        if (i == 0) {
            inv.setItem(22, createItem(Material.BARRIER, locale.get(p, "gui_guild_inbox_empty_name"),
                    List.of(locale.get(p, "gui_guild_inbox_empty_lore"))));
        }
        inv.setItem(45, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /**
     * Three checks run in order before anything is drawn: the player must be in a guild, allowed
     * to invite, and the guild must not be full. The last two send a chat message; the first
     * returns silently.
     */
    public void openGuildInvite(Player p) {
        PlayerProfile profile = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        if (profile.getGuildId() == null) return;
        Guild g = plugin.getGuildManager().getGuild(profile.getGuildId());
        if (g == null || !plugin.getGuildManager().canInvite(p, g)) {
            p.sendMessage(locale.get(p, "msg_guild_no_permission_invite"));
            return;
        }
        if (g.getMembers().size() >= plugin.getGuildManager().getEffectiveMaxMembers(g)) {
            p.sendMessage(locale.get(p, "msg_guild_full"));
            return;
        }
        Inventory inv = PrommoMenuHolder.create(PrommoMenuHolder.Type.GUILD_INVITE, 54, locale.get(p, "gui_guild_invite_title"));
        int slot = 0;
        // Candidates are online players other than the viewer, not already members, and whose own
        // profile has no guild. Each candidate's profile is loaded or created here.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(p.getUniqueId()) || g.getMembers().contains(online.getUniqueId())) continue;
            PlayerProfile other = plugin.getProfileService().loadOrCreate(online.getUniqueId());
            if (other.getGuildId() != null) continue;
            // The slot check comes after the filters, so skipped players use no slot. For example,
            // ten players with four already in guilds fill slots 0–5.
            if (slot >= 45) break;
            ItemStack head = createItem(Material.PLAYER_HEAD, "§e" + online.getName(),
                    List.of(locale.get(p, "gui_guild_invite_click")));
            ItemMeta hm = head.getItemMeta();
            if (hm != null) {
                hm.getPersistentDataContainer().set(key("gui_guild_invite_uuid"), PersistentDataType.STRING, online.getUniqueId().toString());
                head.setItemMeta(hm);
            }
            inv.setItem(slot++, head);
        }
        if (slot == 0) {
            inv.setItem(22, createItem(Material.BARRIER, locale.get(p, "gui_guild_invite_empty_name"),
                    List.of(locale.get(p, "gui_guild_invite_empty_lore"))));
        }
        inv.setItem(45, createItem(Material.ARROW, locale.get(p, "gui_back"), null));
        p.openInventory(inv);
    }

    /**
     * Decides who may manage whom. Nobody manages themselves. A leader may manage any non-leader.
     * An officer may manage only targets whose rank is exactly "MEMBER". Everyone else is refused,
     * so an officer looking at another officer gets false.
     */
    private boolean canOpenGuildMemberManage(Player viewer, Guild g, UUID targetId) {
        if (viewer.getUniqueId().equals(targetId)) return false;
        if (g.isLeader(targetId) && !g.isLeader(viewer.getUniqueId())) return false;
        if (g.isLeader(viewer.getUniqueId()) && !g.isLeader(targetId)) return true;
        if (g.isOfficer(viewer.getUniqueId()) && "MEMBER".equals(g.getRank(targetId))) return true;
        return false;
    }

    public void onClick(InventoryClickEvent e) {
        // Only player clicks are handled, and only while the top inventory belongs to one of this
        // plugin's menus.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof PrommoMenuHolder pmh)) return;
        // Every click is cancelled once such a menu is open, including clicks in the player's own
        // lower inventory, so no item can be taken or moved.
        e.setCancelled(true);
        ItemStack current = e.getCurrentItem();
        switch (pmh.getMenuType()) {
            case MAIN -> handleMainClick(p, current);
            case GUILD_INFO -> handleGuildInfoClick(p, current);
            case GUILD_MEMBERS -> handleGuildMembersClick(p, current);
            case GUILD_BANK -> handleGuildBankClick(p, current);
            case GUILD_SETTINGS -> handleGuildSettingsClick(p, current);
            case GUILD_MEMBER_MANAGE -> handleGuildMemberManageClick(p, current, e);
            case GUILD_NO_GUILD -> handleGuildNoGuildClick(p, current);
            case GUILD_INVITE -> handleGuildInviteClick(p, current);
            case GUILD_INVITES_INBOX -> handleGuildInvitesInboxClick(p, current);
            case WORLD_TELEPORT -> handleWorldTeleportMenuClick(p, current);
            // Menu types without a case here, such as quests, professions, skills and
            // achievements, only get the cancellation above.
            default -> { }
        }
    }

    private void handleWorldTeleportMenuClick(Player p, ItemStack current) {
        // Empty slots are ignored. The arrow goes back, and a barrier means the destination is
        // unset. Only then is the stored target read.
        if (current == null || current.getType() == Material.AIR) return;
        if (current.getType() == Material.ARROW) {
            openMain(p);
            return;
        }
        if (current.getType() == Material.BARRIER) {
            p.sendMessage(locale.get(p, "gui_main_worlds_not_set"));
            return;
        }
        ItemMeta wm = current.getItemMeta();
        if (wm == null) return;
        String tgt = wm.getPersistentDataContainer().get(key("gui_world_tp_target"), PersistentDataType.STRING);
        // A stack without the tag gives null and matches neither string, so nothing happens.
        if ("city".equals(tgt)) {
            CityFarmTeleport.teleport(plugin, p, true, true);
        } else if ("farm".equals(tgt)) {
            CityFarmTeleport.teleport(plugin, p, false, true);
        }
    }

    private void handleMainClick(Player p, ItemStack current) {
        if (current == null || current.getType() == Material.AIR) return;
        Material type = current.getType();

        // The worlds button is found by its stored flag, not its material, and this check runs
        // before the material chain.
        if (current.getItemMeta() != null && current.getItemMeta().getPersistentDataContainer().has(key("gui_main_worlds"), PersistentDataType.BYTE)) {
            openWorldTeleport(p);
        } else if (type == Material.IRON_PICKAXE) openProfessions(p);
        else if (type == Material.ENCHANTED_BOOK) openSkills(p);
        else if (type == Material.BOOK) openQuests(p);
        else if (type == Material.WHITE_BANNER) openGuild(p);
        else if (type == Material.GOLD_INGOT) plugin.getShopHubGUI().open(p);
        else if (type == Material.CHEST) plugin.getAuctionGUI().openAuctionHouse(p);
        else if (type == Material.ENDER_CHEST) plugin.getBankManager().openBank(p);
        else if (type == Material.CAKE) p.performCommand("prommo party");
        else if (type == Material.PAPER) openFriends(p);
        else if (type == Material.WRITABLE_BOOK) p.performCommand("prommo mail list");
        else if (type == Material.NAME_TAG) p.performCommand("prommo title set");
        else if (type == Material.DIAMOND) openAchievements(p);
        else if (type == Material.COMPASS) p.performCommand("prommo waypoint list");
        else if (type == Material.SADDLE) p.performCommand("prommo mount summon");
        else if (type == Material.BONE) p.performCommand("prommo pet summon");
        else if (type == Material.EMERALD) p.performCommand("prommo rep");
        else if (type == Material.MAP) handleTerritoryClaim(p);
        else if (type == Material.GOLDEN_SWORD) p.sendMessage(locale.get(p, "msg_bounty_hint"));
        else if (type == Material.AMETHYST_SHARD) plugin.getTalentManager().openTalentGUI(p);
        else if (type == Material.EXPERIENCE_BOTTLE) plugin.getSeasonManager().openSeasonGUI(p);
        else if (type == Material.FIREWORK_ROCKET) plugin.getMatchmakingManager().joinQueue(p, "Dungeon 1");
        else if (type == Material.NETHER_STAR) p.sendMessage(locale.get(p, "msg_world_event_hint").replace("%event%", plugin.getWorldEventManager().getCurrentEvent(p)));
        else if (type == Material.IRON_SWORD) openArena(p);
        else if (type == Material.DRAGON_HEAD) p.sendMessage(locale.get(p, "msg_boss_hint"));
        else if (type == Material.BLAZE_ROD) plugin.getMagicGUI().openMagicMenu(p);
        else if (type == Material.CRAFTING_TABLE) plugin.getCraftingGUI().openCrafting(p);
        else if (type == Material.TOTEM_OF_UNDYING) openSelection(p);
        else if (type == Material.BARRIER && p.hasPermission("prommo.admin")) openAdmin(p);
    }

    /**
     * Claims at the player's position through the territory manager and turns each result into a
     * message key.
     */
    private void handleTerritoryClaim(Player p) {
        TerritoryManager.ClaimResult r = plugin.getTerritoryManager().tryClaim(p);
        // A switch expression over the enum with no default must cover every constant, so adding a
        // ClaimResult value stops this from compiling until a key is given for it.
        String msg = switch (r) {
            case SUCCESS -> "msg_territory_claim_success";
            case DISABLED -> "msg_territory_disabled";
            case NO_PERMISSION -> "msg_territory_claim_no_perm";
            case NO_FUNDS -> "msg_territory_claim_no_funds";
            case MAX_CLAIMS -> "msg_territory_claim_max";
            case ALREADY_CLAIMED -> "msg_territory_claim_already";
            case FAILED -> "msg_territory_claim_failed";
        };
        p.sendMessage(locale.get(p, msg));
    }

    private void handleGuildInfoClick(Player p, ItemStack current) {
        if (current == null || current.getType() == Material.AIR) return;
        // Every action here uses the clicker's own guild from their profile. A player whose
        // profile has no guild gets no action at all.
        PlayerProfile prof = plugin.getProfileService().loadOrCreate(p.getUniqueId());
        UUID guildId = prof.getGuildId();
        if (guildId == null) return;
        // These two text-matched branches come before the generic head branch. A head whose legacy
        // display name contains "Mitglieder" opens the member tab instead of member management.
        if (current.getType() == Material.BOOK && current.getItemMeta() != null
                && org.example.prommo.util.TextUtil.legacyDisplayName(current.getItemMeta()).contains("Info")) {
            openGuildTabInfo(p, guildId);
        } else if (current.getType() == Material.PLAYER_HEAD && current.getItemMeta() != null
                && org.example.prommo.util.TextUtil.legacyDisplayName(current.getItemMeta()).contains("Mitglieder")) {
            openGuildTabMembers(p, guildId);
        } else if (current.getType() == Material.CHEST) {
            openGuildTabBank(p, guildId);
        } else if (current.getType() == Material.REDSTONE) {
            openGuildTabSettings(p, guildId);
        } else if (current.getType() == Material.ARROW) {
            openMain(p);
        } else if (current.getType() == Material.BARRIER) {
            // Leaving takes one click. The main menu is reopened because the guild screens no
            // longer apply.
            plugin.getGuildManager().leaveGuild(p);
            p.sendMessage(locale.get(p, "msg_guild_left"));
            openMain(p);
        } else if (current.getType() == Material.COMPASS) {
            // After setting the home, the overview is reopened so the home item's lore reflects
            // the change.
            plugin.getGuildManager().setGuildHome(p);
            openGuild(p);
        } else if (current.getType() == Material.NAME_TAG) {
            p.sendMessage(locale.get(p, "msg_guild_rename_hint"));
            p.closeInventory();
        } else if (current.getType() == Material.ENDER_PEARL) {
            plugin.getGuildManager().teleportGuildHome(p);
            p.closeInventory();
        } else if (current.getType() == Material.WRITABLE_BOOK) {
            openGuildInvite(p);
        } else if (current.getType() == Material.EMERALD) {
            p.sendMessage(locale.get(p, "msg_guild_bank_chat_hint"));
        } else if (current.getType() == Material.PLAYER_HEAD) {
            // Member heads without a uuid tag, which the viewer may not manage, do nothing. A
            // malformed stored uuid is ignored.
            ItemMeta hm = current.getItemMeta();
            if (hm != null) {
                String mid = hm.getPersistentDataContainer().get(key("gui_guild_member_uuid"), PersistentDataType.STRING);
                if (mid != null) {
                    try {
                        openGuildMemberManage(p, UUID.fromString(mid));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Only the back arrow reacts, returning to the overview of the player's current guild.
     */
    private void handleGuildMembersClick(Player p, ItemStack current) {
        if (current == null || current.getType() != Material.ARROW) return;
        UUID guildId = plugin.getProfileService().loadOrCreate(p.getUniqueId()).getGuildId();
        if (guildId != null) openGuildInfo(p, guildId);
    }

    /**
     * Only the back arrow reacts. Other items in the bank screen do nothing here.
     */
    private void handleGuildBankClick(Player p, ItemStack current) {
        if (current == null || current.getType() != Material.ARROW) return;
        UUID guildId = plugin.getProfileService().loadOrCreate(p.getUniqueId()).getGuildId();
        if (guildId != null) openGuildInfo(p, guildId);
    }

    private void handleGuildSettingsClick(Player p, ItemStack current) {
        if (current == null || current.getType() == Material.AIR) return;
        if (current.getType() == Material.ARROW) {
            UUID guildId = plugin.getProfileService().loadOrCreate(p.getUniqueId()).getGuildId();
            if (guildId != null) openGuildInfo(p, guildId);
        } else if (current.getType() == Material.BARRIER) {
            PlayerProfile prof = plugin.getProfileService().loadOrCreate(p.getUniqueId());
            Guild g = plugin.getGuildManager().getGuild(prof.getGuildId());
            if (g != null && g.isLeader(p.getUniqueId())) {
                plugin.getGuildManager().disbandGuild(p);
                openMain(p);
            }
        }
    }

    private void handleGuildMemberManageClick(Player p, ItemStack current, InventoryClickEvent e) {
        if (current == null || current.getType() == Material.AIR) return;
        // The target is read from the head kept in slot 13, not from the clicked item. A missing
        // or malformed tag ends the handler without any action.
        ItemStack ctx = e.getView().getTopInventory().getItem(13);
        if (ctx == null || ctx.getItemMeta() == null) return;
        String tid = ctx.getItemMeta().getPersistentDataContainer().get(key("gui_guild_manage_target_uuid"), PersistentDataType.STRING);
        if (tid == null) return;
        UUID targetId;
        try {
            targetId = UUID.fromString(tid);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (current.getType() == Material.ARROW) {
            openGuild(p);
        } else if (current.getType() == Material.IRON_AXE) {
            // After a kick the overview is reopened, because the removed member no longer has a
            // management screen.
            plugin.getGuildManager().kickMember(p, targetId);
            openGuild(p);
        } else if (current.getType() == Material.GOLD_INGOT) {
            // Reopening re-evaluates the buttons. After a promotion the target's rank is
            // "OFFICER", so the demote button appears instead of promote.
            plugin.getGuildManager().promoteOfficer(p, targetId);
            openGuildMemberManage(p, targetId);
        } else if (current.getType() == Material.REDSTONE) {
            plugin.getGuildManager().demoteOfficer(p, targetId);
            openGuildMemberManage(p, targetId);
        }
    }

    private void handleGuildNoGuildClick(Player p, ItemStack current) {
        if (current == null || current.getType() == Material.AIR) return;
        if (current.getType() == Material.ARROW) {
            openMain(p);
        } else if (current.getType() == Material.NETHER_STAR) {
            // Guild creation is handed to the command system, run as the player, so its own checks
            // and arguments apply.
            p.performCommand("prommo guild create");
        } else if (current.getType() == Material.CHEST) {
            openGuildInvitesInbox(p);
        }
    }

    /**
     * The arrow returns to the guild screen. Heads resolve their stored uuid to an online player
     * again, so someone who left since the menu opened is skipped.
     */
    private void handleGuildInviteClick(Player p, ItemStack current) {
        if (current == null || current.getType() == Material.AIR) return;
        if (current.getType() == Material.ARROW) {
            openGuild(p);
            return;
        }
        if (current.getType() != Material.PLAYER_HEAD) return;
        ItemMeta meta = current.getItemMeta();
        if (meta == null) return;
        String uuidStr = meta.getPersistentDataContainer().get(key("gui_guild_invite_uuid"), PersistentDataType.STRING);
        if (uuidStr == null) return;
        Player target;
        try {
            target = Bukkit.getPlayer(UUID.fromString(uuidStr));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (target == null || !target.isOnline()) return;
        plugin.getGuildManager().invitePlayer(p, target);
        // Reopening rebuilds the candidate list and re-runs the permission and capacity checks, so
        // a guild that just became full ends with a chat message instead of the list.
        openGuildInvite(p);
    }

    private void handleGuildInvitesInboxClick(Player p, ItemStack current) {
        if (current == null || current.getType() == Material.AIR) return;
        if (current.getType() == Material.ARROW) {
            openGuild(p);
            return;
        }
        if (current.getType() != Material.WHITE_BANNER) return;
        ItemMeta meta = current.getItemMeta();
        if (meta == null) return;
        // Joining is handed to the guild join command with the stored guild uuid, and openGuild
        // then shows the screen for the player's resulting state.
        String gid = meta.getPersistentDataContainer().get(key("gui_guild_inbox_guild_uuid"), PersistentDataType.STRING);
        if (gid == null) return;
        try {
            p.performCommand("prommo guild join " + gid);
            openGuild(p);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Keys are namespaced to this plugin. The same string always gives an equal key, which is how
     * a tag written while building a menu is found again on click.
     */
    NamespacedKey key(String s) {
        return new NamespacedKey(plugin, s);
    }

    /**
     * Builds a plain stack of the material. A null lore leaves lore unset. If the item has no
     * meta, the bare stack is returned without a name.
     */
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack is = new ItemStack(mat);
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, name);
            if (lore != null) {
                TextUtil.applyLore(meta, lore);
            }
            is.setItemMeta(meta);
        }
        return is;
    }

    /**
     * Applies the name and lore to a clone, so the base stack passed in is left unchanged.
     */
    private ItemStack createItemFromRpgStack(ItemStack base, String name, List<String> lore) {
        ItemStack is = base.clone();
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            TextUtil.applyDisplayName(meta, name);
            if (lore != null) {
                TextUtil.applyLore(meta, lore);
            }
            is.setItemMeta(meta);
        }
        return is;
    }

    /**
     * A new arena, friends or selection menu object is created on each call. No instance is kept
     * between openings.
     */
    public void openArena(Player p) { new ArenaGUI(plugin).openArena(p); }

    public void openFriends(Player p) { new FriendsGUI(plugin).openFriends(p); }

    public void openSelection(Player p) {
        new SelectionGUI(plugin, plugin.getLocaleManager(), plugin.getProfileService()).openRace(p);
    }

    /**
     * Checks the permission again, so a direct call without it does nothing.
     */
    public void openAdmin(Player p) {
        if (p.hasPermission("prommo.admin")) {
            new AdminGUI(plugin).openAdminMain(p);
        }
    }
}
