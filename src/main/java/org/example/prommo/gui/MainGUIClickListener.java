/*
 * Routes clicks in the plugin's own menus, recognised by a PrommoMenuHolder on the top inventory,
 * to the action each button stands for. The menu type stored in that holder picks a branch. Each
 * listed branch cancels the click so no item can be moved, then identifies the button by its
 * material. Some branches also read a string or byte tag from the item's persistent data
 * container, keyed through gui.key. Actions either reopen a screen through the shared MainGUI,
 * call a plugin manager or service, run a player command, or send a localized message.
 */
package org.example.prommo.gui;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.model.PlayerProfile;
import org.example.prommo.model.Profession;
import org.example.prommo.model.Skill;
import org.example.prommo.territory.TerritoryManager;
import org.example.prommo.util.TextUtil;

/**
 * Listener that turns menu clicks into calls on MainGUI and the plugin's managers; it has no state
 * of its own beyond the gui and locale references set at construction.
 */
public class MainGUIClickListener extends AbstractPrommoGuiHandler implements org.bukkit.event.Listener {
    private final MainGUI gui;
    /**
     * Fetched from the plugin once in the constructor, so every message this listener sends goes
     * through that same manager instance.
     */
    private final org.example.prommo.locale.LocaleManager locale;

    public MainGUIClickListener(ProMMOPlugin plugin, MainGUI gui) {
        super(plugin);
        this.gui = gui;
        this.locale = plugin.getLocaleManager();
    }

    @org.bukkit.event.EventHandler
    public void onClick(org.bukkit.event.inventory.InventoryClickEvent e) {
        // Clicks by any non-player entity are ignored before the holder is looked at.
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        Inventory top = e.getView().getTopInventory();
        // The check is on the top inventory of the view, so clicks in the player's own inventory
        // below an open menu also hit the branches below and are cancelled there; they see no
        // item, so they trigger no button.
        if (!(top.getHolder() instanceof PrommoMenuHolder pmh)) return;
        // Raw slots count the top inventory first, so in a 27-slot menu raw slots 0 to 26 are menu
        // slots and 27 upward belong to the player's inventory; those lower clicks get a null item
        // here.
        ItemStack current = e.getRawSlot() < top.getSize() ? e.getCurrentItem() : null;
        // Only the menu types with a case below are handled; a holder whose type has no case gets
        // its click neither cancelled nor acted on.
        switch (pmh.getMenuType()) {
            case MAIN -> {
                // Cancelling comes before the empty-slot check so clicks on empty menu slots
                // cannot place items either.
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                Material type = current.getType();
                // The chain is checked in order and the first match wins, so the world-teleport
                // tag check further down only applies to items whose material matched none of the
                // earlier tests, such as a tagged COMPASS, which would open world teleport instead
                // of the waypoint list.
                if (type == Material.IRON_PICKAXE) gui.openProfessions(player);
                else if (type == Material.ENCHANTED_BOOK) gui.openSkills(player);
                else if (type == Material.BOOK) gui.openQuests(player);
                else if (type == Material.WHITE_BANNER) gui.openGuild(player);
                else if (type == Material.GOLD_INGOT) plugin.getShopHubGUI().open(player);
                else if (type == Material.CHEST) { plugin.getAuctionGUI().openAuctionHouse(player); }
                else if (type == Material.ENDER_CHEST) { plugin.getBankManager().openBank(player); }
                else if (type == Material.CAKE) { player.performCommand("prommo party"); }
                else if (type == Material.PAPER) { plugin.getFriendsGUI().openFriends(player); }
                else if (type == Material.WRITABLE_BOOK) { player.performCommand("prommo mail list"); }
                else if (type == Material.NAME_TAG) { player.performCommand("prommo title set"); }
                else if (type == Material.DIAMOND) gui.openAchievements(player);
                else if (current.getItemMeta() != null && current.getItemMeta().getPersistentDataContainer().has(gui.key("gui_main_worlds"), PersistentDataType.BYTE)) gui.openWorldTeleport(player);
                else if (type == Material.COMPASS) { player.performCommand("prommo waypoint list"); }
                else if (type == Material.SADDLE) { player.performCommand("prommo mount summon"); }
                else if (type == Material.BONE) { player.performCommand("prommo pet summon"); }
                else if (type == Material.EMERALD) { player.performCommand("prommo rep"); }
                else if (type == Material.MAP) {
                    // Every claim outcome listed maps to its own message key; any other result
                    // falls to the empty default and the player sees nothing.
                    TerritoryManager.ClaimResult r = plugin.getTerritoryManager().tryClaim(player);
                    switch (r) {
                        case SUCCESS -> player.sendMessage(locale.get(player, "msg_territory_claim_success"));
                        case DISABLED -> player.sendMessage(locale.get(player, "msg_territory_disabled"));
                        case NO_PERMISSION -> player.sendMessage(locale.get(player, "msg_territory_claim_no_perm"));
                        case NO_FUNDS -> player.sendMessage(locale.get(player, "msg_territory_claim_no_funds"));
                        case MAX_CLAIMS -> player.sendMessage(locale.get(player, "msg_territory_claim_max"));
                        case ALREADY_CLAIMED -> player.sendMessage(locale.get(player, "msg_territory_claim_already"));
                        case FAILED -> player.sendMessage(locale.get(player, "msg_territory_claim_failed"));
                        default -> {
                        }
                    }
                }
                else if (type == Material.GOLDEN_SWORD) player.sendMessage(locale.get(player, "msg_bounty_hint"));
                else if (type == Material.AMETHYST_SHARD) { plugin.getTalentManager().openTalentGUI(player); }
                else if (type == Material.EXPERIENCE_BOTTLE) { plugin.getSeasonManager().openSeasonGUI(player); }
                else if (type == Material.FIREWORK_ROCKET) { plugin.getMatchmakingManager().joinQueue(player, plugin.getMatchmakingManager().getDefaultQueueId()); }
                else if (type == Material.NETHER_STAR) { player.sendMessage(locale.get(player, "msg_world_event_hint").replace("%event%", plugin.getWorldEventManager().getCurrentEvent(player))); }
                else if (type == Material.IRON_SWORD) player.performCommand("prommo arena");
                else if (type == Material.END_PORTAL_FRAME) player.performCommand("prommo mm");
                else if (type == Material.DRAGON_HEAD) player.sendMessage(locale.get(player, "msg_boss_hint"));
                else if (type == Material.BLAZE_ROD) plugin.getMagicGUI().openMagicMenu(player);
                else if (type == Material.CRAFTING_TABLE) plugin.getCraftingGUI().openCrafting(player);
                else if (type == Material.TOTEM_OF_UNDYING) {
                    // The config flag defaults to true when absent, but the character menu is used
                    // only if its listener also exists; otherwise the race selection screen opens.
                    if (plugin.getConfig().getBoolean("characterSystem.enabled", true) && plugin.getCharacterSystemListener() != null) {
                        plugin.getCharacterSystemListener().openCharacterSelectFromMenu(player);
                    } else {
                        plugin.getSelectionGUI().openRace(player);
                    }
                }
                else if (type == Material.BARRIER && player.hasPermission("prommo.admin")) plugin.getAdminGUI().openAdminMain(player);
            }
            case QUESTS -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                // Only the back arrow does anything in the quest view; other items are
                // display-only.
                if (current.getType() == Material.ARROW) gui.openMain(player);
            }
            case GUILD_NO_GUILD -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) {
                    gui.openMain(player);
                } else if (current.getType() == Material.NETHER_STAR) {
                    // The new guild is named after the clicking player with a fixed suffix and
                    // gets the fixed tag "TAG"; the guild view is then reopened to show the
                    // result.
                    plugin.getGuildManager().createGuild(player, player.getName() + "'s Gilde", "TAG");
                    player.sendMessage(locale.get(player, "msg_guild_created"));
                    gui.openGuild(player);
                } else if (current.getType() == Material.CHEST) {
                    // The chest opens the inbox of pending guild invites, whose back arrow returns
                    // to the no-guild hub.
                    gui.openGuildInvitesInbox(player);
                }
            }
            case GUILD_INFO -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                // Tab buttons are told apart by display name as well as material, and order
                // matters: a player head whose name contains "Mitglieder" opens the member tab,
                // while any other head falls through to the member-management branch further down.
                // A book without "Info" in its name does nothing.
                if (current.getType() == Material.BOOK && current.getItemMeta() != null && TextUtil.legacyDisplayName(current.getItemMeta()).contains("Info")) {
                    // Each tab button reloads the profile and opens its tab only when the player
                    // has a guild id, so a player without a guild clicking a tab gets no response.
                    PlayerProfile prof = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                    if (prof.getGuildId() != null) gui.openGuildTabInfo(player, prof.getGuildId());
                } else if (current.getType() == Material.PLAYER_HEAD && current.getItemMeta() != null && TextUtil.legacyDisplayName(current.getItemMeta()).contains("Mitglieder")) {
                    PlayerProfile prof = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                    if (prof.getGuildId() != null) gui.openGuildTabMembers(player, prof.getGuildId());
                } else if (current.getType() == Material.CHEST) {
                    PlayerProfile prof = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                    if (prof.getGuildId() != null) gui.openGuildTabBank(player, prof.getGuildId());
                } else if (current.getType() == Material.REDSTONE) {
                    PlayerProfile prof = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                    if (prof.getGuildId() != null) gui.openGuildTabSettings(player, prof.getGuildId());
                } else if (current.getType() == Material.ARROW) {
                    gui.openMain(player);
                } else if (current.getType() == Material.BARRIER) {
                    // Gilde verlassen
                    plugin.getGuildManager().leaveGuild(player);
                    // After leaving, the guild view would no longer apply, so the player goes back
                    // to the main menu.
                    gui.openMain(player);
                } else if (current.getType() == Material.COMPASS) {
                    // The guild view is reopened after setting the home so its contents are
                    // rebuilt from the updated guild.
                    plugin.getGuildManager().setGuildHome(player);
                    gui.openGuild(player);
                } else if (current.getType() == Material.NAME_TAG) {
                    player.sendMessage(locale.get(player, "msg_guild_rename_hint"));
                    // Closing the menu lets the player type the new name in chat as the hint asks.
                    player.closeInventory();
                } else if (current.getType() == Material.ENDER_PEARL) {
                    plugin.getGuildManager().teleportGuildHome(player);
                    // The menu is closed after the home teleport.
                    player.closeInventory();
                } else if (current.getType() == Material.WRITABLE_BOOK) {
                    gui.openGuildInvite(player);
                } else if (current.getType() == Material.EMERALD) {
                    player.sendMessage(locale.get(player, "msg_guild_bank_chat_hint"));
                } else if (current.getType() == Material.PLAYER_HEAD) {
                    // Each member head carries that member's UUID as a string tag; heads without
                    // the tag are ignored.
                    ItemMeta hm = current.getItemMeta();
                    if (hm == null) return;
                    String mid = hm.getPersistentDataContainer()
                            .get(gui.key("gui_guild_member_uuid"), PersistentDataType.STRING);
                    if (mid != null) {
                        // A tag that is not a valid UUID is logged at fine level and the click has
                        // no further effect.
                        try { gui.openGuildMemberManage(player, UUID.fromString(mid)); } catch (IllegalArgumentException ex) {
                            plugin.getLogger().fine("Invalid member UUID in GUI: " + mid);
                        }
                    }
                }
            }
            case GUILD_INVITE -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) {
                    gui.openGuild(player);
                    return;
                }
                // Only player heads represent invite candidates; every other item apart from the
                // arrow is inert.
                if (current.getType() != Material.PLAYER_HEAD) return;
                ItemMeta meta = current.getItemMeta();
                if (meta == null) return;
                String uuidStr = meta.getPersistentDataContainer()
                        .get(gui.key("gui_guild_invite_uuid"), PersistentDataType.STRING);
                if (uuidStr == null) return;
                Player target;
                try {
                    // A malformed UUID string makes the click a silent no-op, unlike the offline
                    // case below, which tells the player.
                    target = org.bukkit.Bukkit.getPlayer(UUID.fromString(uuidStr));
                } catch (IllegalArgumentException ex) {
                    return;
                }
                // When the target is no longer online, the player is told and the candidate list
                // is rebuilt so stale heads disappear.
                if (target == null || !target.isOnline()) {
                    player.sendMessage(locale.get(player, "player_not_found"));
                    gui.openGuildInvite(player);
                    return;
                }
                plugin.getGuildManager().invitePlayer(player, target);
                // The invite list is reopened after every invite attempt, whatever invitePlayer
                // did.
                gui.openGuildInvite(player);
            }
            case GUILD_INVITES_INBOX -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) {
                    // Back from the inbox leads to the no-guild hub rather than the main menu,
                    // since only players without a guild reach this inbox.
                    gui.openGuildNoGuildHub(player);
                    return;
                }
                if (current.getType() != Material.WHITE_BANNER) return;
                ItemMeta im = current.getItemMeta();
                if (im == null) return;
                String gid = im.getPersistentDataContainer()
                        .get(gui.key("gui_guild_inbox_guild_uuid"), PersistentDataType.STRING);
                if (gid == null) return;
                try {
                    UUID guildId = UUID.fromString(gid);
                    org.example.prommo.model.Guild gJoin = plugin.getGuildManager().getGuild(guildId);
                    // The guild name is read before joining and falls back to an empty string if
                    // the guild is unknown, so the join message can still be formatted.
                    String gName = gJoin != null ? gJoin.getName() : "";
                    // The join message is sent only when joinGuild reports success.
                    if (plugin.getGuildManager().joinGuild(player, guildId)) {
                        player.sendMessage(locale.get(player, "guild_joined").replace("%guild%", gName));
                    }
                    // The guild view reopens whether or not the join succeeded.
                    gui.openGuild(player);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().fine("Invalid guild UUID in inbox: " + gid);
                }
            }
            case GUILD_MEMBER_MANAGE -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                // The managed member's UUID is taken from the item in slot 13 of this menu, not
                // from the clicked item. If that item or its tag is missing or invalid, every
                // button here does nothing, the back arrow included, because the arrow test comes
                // after this lookup.
                ItemStack ctx = e.getView().getTopInventory().getItem(13);
                if (ctx == null || ctx.getItemMeta() == null) return;
                String tid = ctx.getItemMeta().getPersistentDataContainer()
                        .get(gui.key("gui_guild_manage_target_uuid"), PersistentDataType.STRING);
                if (tid == null) return;
                UUID targetId;
                try {
                    targetId = UUID.fromString(tid);
                } catch (IllegalArgumentException ex) {
                    return;
                }
                if (current.getType() == Material.ARROW) {
                    gui.openGuild(player);
                    return;
                }
                if (current.getType() == Material.IRON_AXE) {
                    // Kicking returns to the guild view since the target is no longer manageable;
                    // promote and demote reopen this same screen for the same target so the new
                    // rank shows.
                    plugin.getGuildManager().kickMember(player, targetId);
                    gui.openGuild(player);
                    return;
                }
                if (current.getType() == Material.GOLD_INGOT) {
                    plugin.getGuildManager().promoteOfficer(player, targetId);
                    gui.openGuildMemberManage(player, targetId);
                    return;
                }
                if (current.getType() == Material.REDSTONE) {
                    plugin.getGuildManager().demoteOfficer(player, targetId);
                    gui.openGuildMemberManage(player, targetId);
                }
            }
            case GUILD_MEMBERS -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) {
                    // Back from the member list returns to guild info for the guild id currently
                    // stored in the player's profile.
                    gui.openGuildInfo(player, plugin.getProfileService().loadOrCreate(player.getUniqueId()).getGuildId());
                }
            }
            case GUILD_BANK -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) {
                    // Back from the bank tab resolves the guild through the profile in the same
                    // way as the member list does.
                    gui.openGuildInfo(player, plugin.getProfileService().loadOrCreate(player.getUniqueId()).getGuildId());
                }
            }
            case GUILD_SETTINGS -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) {
                    // The profile is loaded again on each click rather than kept from when the
                    // menu opened.
                    gui.openGuildInfo(player, plugin.getProfileService().loadOrCreate(player.getUniqueId()).getGuildId());
                } else if (current.getType() == Material.BARRIER) {
                    PlayerProfile prof = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                    org.example.prommo.model.Guild guild = plugin.getGuildManager().getGuild(prof.getGuildId());
                    // Disbanding goes ahead only when the guild exists and the clicking player is
                    // its leader; no menu is opened afterwards in either case.
                    if (guild != null && guild.isLeader(player.getUniqueId())) {
                        plugin.getGuildManager().disbandGuild(player);
                    }
                }
            }
            case WORLD_TELEPORT -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) {
                    gui.openMain(player);
                    return;
                }
                // A barrier button is shown when no destination world is set, and clicking it only
                // repeats that message.
                if (current.getType() == Material.BARRIER) {
                    player.sendMessage(locale.get(player, "gui_main_worlds_not_set"));
                    return;
                }
                ItemMeta wm = current.getItemMeta();
                if (wm == null) return;
                String tgt = wm.getPersistentDataContainer()
                        .get(gui.key("gui_world_tp_target"), PersistentDataType.STRING);
                // The destination comes from a string tag: "city" passes true as the second
                // argument and "farm" passes false, with true as the last argument in both; any
                // other value or a missing tag does nothing.
                if ("city".equals(tgt)) {
                    org.example.prommo.world.CityFarmTeleport.teleport(plugin, player, true, true);
                } else if ("farm".equals(tgt)) {
                    org.example.prommo.world.CityFarmTeleport.teleport(plugin, player, false, true);
                }
            }
            case ACHIEVEMENTS -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) {
                    gui.openMain(player);
                }
            }
            case FRIENDS -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                // Both the arrow and the spruce door serve as back buttons in this view.
                if (current.getType() == Material.ARROW || current.getType() == Material.SPRUCE_DOOR) {
                    gui.openMain(player);
                    return;
                }

                // Event Handling für MainGUI / FriendsGUI Klicks
                UUID friendUuid = getUuidFromPDC(current, "friend_uuid");
                // A right click removes a friend entry, but only while that friend is online.
                // The click is ignored for offline friends.
                if (friendUuid != null && e.isRightClick()) {
                    Player target = org.bukkit.Bukkit.getPlayer(friendUuid);
                    if (target != null && target.isOnline()) {
                        plugin.getGuildManager().removeFriend(player, friendUuid);
                    }
                }

                // Request entries act only while the sender is online: a right click declines and
                // any other click accepts. An item carrying both a friend and a request tag
                // triggers both blocks. After any click other than back, the friends menu is
                // reopened so the list shows the new state.
                UUID requestUuid = getUuidFromPDC(current, "request_uuid");
                if (requestUuid != null) {
                    Player sender = org.bukkit.Bukkit.getPlayer(requestUuid);
                    if (sender != null && sender.isOnline()) {
                        if (e.isRightClick()) {
                            plugin.getGuildManager().declineFriendRequest(player, sender);
                        } else {
                            plugin.getGuildManager().acceptFriendRequest(player, sender);
                        }
                    }
                }
                
                // GUI neu öffnen, um Status zu aktualisieren
                plugin.getFriendsGUI().openFriends(player);
            }
            case ARENA -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW || current.getType() == Material.SPRUCE_DOOR) {
                    gui.openMain(player);
                    return;
                }
                Material mat = current.getType();
                // The sword joins the arena queue, paper shows the player's stats and the book
                // shows a leaderboard of 10 entries; other items do nothing.
                if (mat == Material.DIAMOND_SWORD) plugin.getArenaManager().joinQueue(player);
                else if (mat == Material.PAPER) plugin.getArenaManager().sendStats(player);
                else if (mat == Material.BOOK) plugin.getArenaManager().showLeaderboard(player, 10);
            }
            case PROFESSIONS -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) { gui.openMain(player); return; }
                ItemMeta meta = current.getItemMeta();
                if (meta == null) return;
                String pid = meta.getPersistentDataContainer()
                        .get(gui.key("gui_profession_id"), PersistentDataType.STRING);
                if (pid == null) return;
                // Unknown profession ids are ignored. A valid pick replaces the profile's
                // profession, is saved at once, is announced with the localized profession name,
                // and the screen reopens so the selection shows.
                Profession p = plugin.getDataManager().getProfession(pid);
                if (p == null) return;
                PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                profile.setProfession(p.getId());
                plugin.getProfileService().save(profile);
                player.sendMessage(locale.get(player, "msg_profession_selected")
                        .replace("%profession%", p.getDisplayName(player, plugin)));
                gui.openProfessions(player);
            }
            case SKILLS -> {
                e.setCancelled(true);
                if (current == null || current.getType() == Material.AIR) return;
                if (current.getType() == Material.ARROW) { gui.openMain(player); return; }
                ItemMeta meta = current.getItemMeta();
                if (meta == null) return;
                String sid = meta.getPersistentDataContainer()
                        .get(gui.key("gui_skill_id"), PersistentDataType.STRING);
                if (sid == null) return;
                Skill s = plugin.getDataManager().getSkill(sid);
                if (s == null) return;
                PlayerProfile profile = plugin.getProfileService().loadOrCreate(player.getUniqueId());
                // When tryInvestSkillPoint refuses, nothing else happens and the menu stays as it
                // is.
                if (!plugin.getSkillManager().tryInvestSkillPoint(player, profile, s)) {
                    return;
                }
                plugin.getSkillManager().playSkillUpgradeEffects(player);
                // Attributes are reapplied from the profile after a successful upgrade, and the
                // skill screen is then reopened with the updated values.
                plugin.getCombatManager().applyAttributes(player, profile);
                gui.openSkills(player);
            }
        }
    }

    /**
     * Reads the string stored under gui.key(key) in the item's persistent data and parses it as a
     * UUID. It returns null when the item or its meta is missing, when the tag is absent, or when
     * parsing throws any exception, so callers need only a null check.
     */
    private UUID getUuidFromPDC(ItemStack item, String key) {
        if (item == null || item.getItemMeta() == null) return null;
        String val = item.getItemMeta().getPersistentDataContainer()
                .get(gui.key(key), PersistentDataType.STRING);
        if (val == null) return null;
        try {
            return UUID.fromString(val);
        } catch (Exception e) {
            return null;
        }
    }
}
