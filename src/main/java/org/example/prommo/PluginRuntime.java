/*
 * Holds the plugin's managers, GUIs and services as public, mutable fields with no logic of its
 * own. None has an initializer, so each starts as null and stays null until some code assigns it,
 * and any reader must expect null before that point. The class enforces no order between
 * assignments and does no synchronization, so whoever fills the fields decides when each becomes
 * usable.
 */
package org.example.prommo;

import org.example.prommo.achievement.AchievementManager;
import org.example.prommo.arena.ArenaManager;
import org.example.prommo.auction.AuctionGUI;
import org.example.prommo.auction.AuctionManager;
import org.example.prommo.autopickup.AutoPickupManager;
import org.example.prommo.bank.BankManager;
import org.example.prommo.boss.BossManager;
import org.example.prommo.bounty.BountyManager;
import org.example.prommo.city.CityCivicManager;
import org.example.prommo.city.CityIndustryManager;
import org.example.prommo.city.CityPowerGridManager;
import org.example.prommo.combat.CombatManager18;
import org.example.prommo.cosmetic.CosmeticManager;
import org.example.prommo.crafting.CraftingGUI;
import org.example.prommo.crafting.CraftingManager;
import org.example.prommo.display.DisplayManager;
import org.example.prommo.door.DoorManager;
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.effects.EffectManager;
import org.example.prommo.event.MatchmakingManager;
import org.example.prommo.event.WorldEventManager;
import org.example.prommo.gui.AdminGUI;
import org.example.prommo.gui.FriendsGUI;
import org.example.prommo.gui.MainGUI;
import org.example.prommo.gui.SelectionGUI;
import org.example.prommo.guild.GuildManager;
import org.example.prommo.integration.MMOItemsIntegrationManager;
import org.example.prommo.integration.MythicIntegrationManager;
import org.example.prommo.item.CustomItemManager;
import org.example.prommo.item.ProMMOWorkbenchBlockListener;
import org.example.prommo.leaderboard.LeaderboardManager;
import org.example.prommo.locale.LocaleManager;
import org.example.prommo.magic.MagicGUI;
import org.example.prommo.magic.MagicManager;
import org.example.prommo.mail.MailManager;
import org.example.prommo.mob.CustomMobManager;
import org.example.prommo.model.DataManager;
import org.example.prommo.mount.MountManager;
import org.example.prommo.party.PartyManager;
import org.example.prommo.pet.PetManager;
import org.example.prommo.profession.ProfessionManager;
import org.example.prommo.profession.RequirementManager;
import org.example.prommo.profession.TimberManager;
import org.example.prommo.profession.VeinMinerManager;
import org.example.prommo.protection.BlockProtectionManager;
import org.example.prommo.quest.QuestManager;
import org.example.prommo.quest.VillageNPCManager;
import org.example.prommo.reactor.ReactorManager;
import org.example.prommo.reputation.ReputationManager;
import org.example.prommo.reward.RewardManager;
import org.example.prommo.season.SeasonManager;
import org.example.prommo.service.LevelManager;
import org.example.prommo.service.ProfileService;
import org.example.prommo.shop.ChestShopGUI;
import org.example.prommo.shop.ChestShopManager;
import org.example.prommo.shop.ServerShopAdminGUI;
import org.example.prommo.shop.ShopGUI;
import org.example.prommo.shop.ShopHubGUI;
import org.example.prommo.shop.ShopManager;
import org.example.prommo.skill.SkillManager;
import org.example.prommo.socket.SocketManager;
import org.example.prommo.stamina.StaminaManager;
import org.example.prommo.storage.Storage;
import org.example.prommo.survival.InvasionManager;
import org.example.prommo.survival.SurvivalManager;
import org.example.prommo.talent.TalentManager;
import org.example.prommo.territory.TerritoryManager;
import org.example.prommo.title.TitleManager;
import org.example.prommo.trade.TradeManager;
import org.example.prommo.waypoint.WaypointManager;
import org.example.prommo.world.EraWorldManager;
import org.example.prommo.world.WeatherManager;
import org.example.prommo.world.WorldRegrowthManager;
import org.example.prommo.world.dungeon.DungeonManager;

/**
 * Mutable plugin-lifetime fields holding the managers, GUIs and services
 * of {@link ProMMOPlugin}.
 */
public final class PluginRuntime {

    /**
     * The fields are neither final nor volatile. Under the Java memory model, a reference written
     * on one thread has no visibility guarantee on another unless writer and reader synchronize
     * elsewhere.
     */
    public CharacterSystemListener characterSystemListener;
    public Storage storage;
    public PrommoEconomy econ;
    public LocaleManager localeManager;
    public ProfileService profileService;
    public LevelManager levelManager;
    public SkillManager skillManager;

    /**
     * Each GUI reference is independent; assigning a manager below never fills the GUI field next
     * to it, so both must be set separately.
     */
    public SelectionGUI selectionGUI;
    public MainGUI mainGUI;
    public AdminGUI adminGUI;

    /**
     * Combat and effect references are separate fields; one being non-null says nothing about the
     * other.
     */
    public CombatManager18 combatManager;
    public EffectManager effectManager;

    /**
     * The five profession- and world-related references below are likewise independent; a partly
     * wired runtime can hold some of them and not others.
     */
    public ProfessionManager professionManager;
    public RequirementManager requirementManager;
    public TimberManager timberManager;
    public VeinMinerManager veinMinerManager;
    public WorldRegrowthManager worldRegrowthManager;

    public CraftingGUI craftingGUI;

    public MagicGUI magicGUI;

    public AuctionGUI auctionGUI;

    public FriendsGUI friendsGUI;

    public AutoPickupManager autoPickupManager;
    public WeatherManager weatherManager;
    public TradeManager tradeManager;
    public DataManager dataManager;

    /**
     * The reactor and the three city fields are four separate slots; code that needs several of
     * them has to null-check each one.
     */
    public ReactorManager reactorManager;
    public CityPowerGridManager cityPowerGridManager;
    public CityIndustryManager cityIndustryManager;
    public CityCivicManager cityCivicManager;

    public QuestManager questManager;
    public GuildManager guildManager;
    public VillageNPCManager villageNPCManager;
    public EraWorldManager eraWorldManager;
    public SurvivalManager survivalManager;
    public InvasionManager invasionManager;
    public MythicIntegrationManager mythicIntegrationManager;
    public MMOItemsIntegrationManager mmoItemsIntegrationManager;
    public CustomItemManager customItemManager;
    public ProMMOWorkbenchBlockListener proMMOWorkbenchBlockListener;

    /**
     * Shop state is split across six references. Setting shopManager leaves shopGUI, shopHubGUI,
     * serverShopAdminGUI and both chest-shop fields null until each is assigned on its own.
     */
    public ShopManager shopManager;
    public ShopGUI shopGUI;
    public ShopHubGUI shopHubGUI;
    public ServerShopAdminGUI serverShopAdminGUI;
    public ChestShopManager chestShopManager;
    public ChestShopGUI chestShopGUI;

    public StaminaManager staminaManager;
    public PartyManager partyManager;
    public AuctionManager auctionManager;
    public AchievementManager achievementManager;
    public MailManager mailManager;
    public BankManager bankManager;

    public TitleManager titleManager;
    public ReputationManager reputationManager;
    public WaypointManager waypointManager;
    public BountyManager bountyManager;
    public MountManager mountManager;
    public PetManager petManager;

    /**
     * Any field here can be replaced at any time by code holding this instance, so a reference
     * copied into a local variable can go stale.
     */
    public TerritoryManager territoryManager;
    public ArenaManager arenaManager;
    public BossManager bossManager;
    public DungeonManager dungeonManager;
    public CraftingManager craftingManager;
    public MatchmakingManager matchmakingManager;
    public TalentManager talentManager;
    public CosmeticManager cosmeticManager;
    public LeaderboardManager leaderboardManager;
    public RewardManager rewardManager;
    public SeasonManager seasonManager;
    public WorldEventManager worldEventManager;

    /**
     * The last group follows the same rule as the rest: a plain public slot, null until assigned.
     */
    public SocketManager socketManager;
    public MagicManager magicManager;
    public CustomMobManager customMobManager;
    public DisplayManager displayManager;
    public DoorManager doorManager;
    public BlockProtectionManager blockProtectionManager;
}
