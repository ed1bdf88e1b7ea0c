/*
 * Builds the extended RPG managers and menus into PluginRuntime. SelectionGUI is given
 * r.localeManager and r.profileService, so CoreGameServicesBootstrap must run first.
 * EventListenersBootstrap later uses many of the objects built here, such as r.bankManager and
 * r.mainGUI, so it must run after. Inside apply, AuctionGUI comes after AuctionManager because it
 * receives r.auctionManager.
 */
package org.example.prommo.bootstrap;

import org.example.prommo.CharacterSystemListener;
import org.example.prommo.PluginRuntime;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.achievement.AchievementManager;
import org.example.prommo.arena.ArenaManager;
import org.example.prommo.auction.AuctionGUI;
import org.example.prommo.auction.AuctionManager;
import org.example.prommo.bank.BankManager;
import org.example.prommo.boss.BossManager;
import org.example.prommo.bounty.BountyManager;
import org.example.prommo.cosmetic.CosmeticManager;
import org.example.prommo.crafting.CraftingManager;
import org.example.prommo.event.MatchmakingManager;
import org.example.prommo.event.WorldEventManager;
import org.example.prommo.gui.AdminGUI;
import org.example.prommo.gui.FriendsGUI;
import org.example.prommo.gui.MainGUI;
import org.example.prommo.gui.SelectionGUI;
import org.example.prommo.leaderboard.LeaderboardManager;
import org.example.prommo.magic.MagicGUI;
import org.example.prommo.magic.MagicManager;
import org.example.prommo.mail.MailManager;
import org.example.prommo.mob.CustomMobManager;
import org.example.prommo.mount.MountManager;
import org.example.prommo.party.PartyManager;
import org.example.prommo.pet.PetManager;
import org.example.prommo.reputation.ReputationManager;
import org.example.prommo.reward.RewardManager;
import org.example.prommo.season.SeasonManager;
import org.example.prommo.socket.SocketManager;
import org.example.prommo.talent.TalentManager;
import org.example.prommo.territory.TerritoryManager;
import org.example.prommo.title.TitleManager;
import org.example.prommo.waypoint.WaypointManager;
import org.example.prommo.world.dungeon.DungeonManager;

/**
 * Erweiterte RPG-Systeme: Party, Auktion, Erfolge, Bosse …
 */
public final class ExtendedRpgSystemsBootstrap {

    private ExtendedRpgSystemsBootstrap() {
    }

    public static void apply(ProMMOPlugin p) {
        PluginRuntime r = p.getPluginRuntime();
        r.partyManager = new PartyManager(p);
        r.auctionManager = new AuctionManager(p);
        r.achievementManager = new AchievementManager(p);
        r.mailManager = new MailManager(p);
        // At this point BankManager holds only an empty cache; contents are loaded from storage
        // for each player when their bank is opened.
        r.bankManager = new BankManager(p);
        r.titleManager = new TitleManager(p);
        r.reputationManager = new ReputationManager(p);
        r.waypointManager = new WaypointManager(p);
        r.bountyManager = new BountyManager(p);
        r.mountManager = new MountManager(p);
        r.petManager = new PetManager(p);
        r.territoryManager = new TerritoryManager(p);
        // reloadFromDatabase is called right after construction, so territory data is in place
        // before EventListenersBootstrap registers the manager as a listener.
        r.territoryManager.reloadFromDatabase();
        r.arenaManager = new ArenaManager(p);
        r.bossManager = new BossManager(p);
        r.dungeonManager = new DungeonManager(p);
        r.craftingManager = new CraftingManager(p);
        r.matchmakingManager = new MatchmakingManager(p);
        r.talentManager = new TalentManager(p);
        r.cosmeticManager = new CosmeticManager(p);
        r.leaderboardManager = new LeaderboardManager(p);
        r.rewardManager = new RewardManager(p);
        r.seasonManager = new SeasonManager(p);
        r.worldEventManager = new WorldEventManager(p);
        r.socketManager = new SocketManager(p);
        r.magicManager = new MagicManager(p);
        r.magicGUI = new MagicGUI(p);
        r.customMobManager = new CustomMobManager(p);
        r.auctionGUI = new AuctionGUI(p, r.auctionManager);
        // SelectionGUI takes the locale manager and profile service as arguments, so both must
        // already be non-null here.
        r.selectionGUI = new SelectionGUI(p, r.localeManager, r.profileService);
        r.characterSystemListener = new CharacterSystemListener(p);
        r.adminGUI = new AdminGUI(p);
        r.friendsGUI = new FriendsGUI(p);
        // MainGUI is not registered as a listener itself; EventListenersBootstrap wraps it in a
        // MainGUIClickListener.
        r.mainGUI = new MainGUI(p);
    }
}
