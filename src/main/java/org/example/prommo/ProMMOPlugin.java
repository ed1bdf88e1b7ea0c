/*
 * Main Bukkit plugin class, covering startup, reload and shutdown. On enable it cleans config.yml,
 * opens a MySQL or SQLite storage backend and creates the optional internal economy. It then hands
 * off to the PluginEnablePhases steps, which run in a fixed order once storage and economy exist.
 * All subsystems live in one shared PluginRuntime holder, and the many getters return its fields
 * directly. A reload refreshes each subsystem that is present but keeps the open storage and the
 * economy instance. Shutdown flushes player profiles and stops the city, reactor and protection
 * managers before it finally closes storage.
 */
package org.example.prommo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.java.JavaPlugin;
import org.example.prommo.achievement.AchievementManager;
import org.example.prommo.arena.ArenaManager;
import org.example.prommo.auction.AuctionGUI;
import org.example.prommo.auction.AuctionManager;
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
import org.example.prommo.economy.PrommoEconomy;
import org.example.prommo.event.MatchmakingManager;
import org.example.prommo.event.WorldEventManager;
import org.example.prommo.gui.AdminGUI;
import org.example.prommo.gui.FriendsGUI;
import org.example.prommo.gui.MainGUI;
import org.example.prommo.gui.SelectionGUI;
import org.example.prommo.guild.GuildManager;
import org.example.prommo.integration.MMOItemsIntegrationManager;
import org.example.prommo.integration.MythicIntegrationManager;
import org.example.prommo.item.CustomItemCatalogValidator;
import org.example.prommo.item.CustomItemManager;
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
import org.example.prommo.storage.MySQLStorage;
import org.example.prommo.storage.SQLiteStorage;
import org.example.prommo.storage.SqliteToMysqlMigration;
import org.example.prommo.storage.Storage;
import org.example.prommo.survival.InvasionManager;
import org.example.prommo.survival.SurvivalManager;
import org.example.prommo.talent.TalentManager;
import org.example.prommo.territory.TerritoryManager;
import org.example.prommo.title.TitleManager;
import org.example.prommo.trade.TradeManager;
import org.example.prommo.util.ConsoleLog;
import org.example.prommo.waypoint.WaypointManager;
import org.example.prommo.world.EraWorldManager;
import org.example.prommo.world.PrommoWorldGenerator;
import org.example.prommo.world.WeatherManager;
import org.example.prommo.world.WorldTeleportYamlSanitizer;
import org.example.prommo.world.dungeon.DungeonManager;
import org.example.prommo.worldgen.WorldGenConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plugin entry point whose only instance state is the runtime holder; every getter below reads a
 * field of it without checks, so each returns whatever the holder holds at the time of the call.
 */
public class ProMMOPlugin extends JavaPlugin {
    /** Alle laufenden Subsysteme; Bukkit {@link #getServer()} wird von {@link JavaPlugin} bereitgestellt, hier nicht überschreiben. */
    final PluginRuntime runtime = new PluginRuntime();

    public PluginRuntime getPluginRuntime() {
        return runtime;
    }

    /**
     * The order matters: storage must be open before the economy is built on it, and both exist
     * before the enable phases run. The catalog validator and the banner come last, after
     * listeners and commands are registered.
     */
    @Override
    public void onEnable() {
        // Runs before saveDefaultConfig and before the first getConfig call, so the cleaned file
        // is what Bukkit loads. A failure here is only logged as a warning, and enable goes on
        // with the file as it was.
        try {
            WorldTeleportYamlSanitizer.stripLegacyBukkitSpawnBlocks(getDataFolder().toPath().resolve("config.yml"), getLogger());
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "[ProMMO] config.yml sanitize failed", e);
        }
        // Writes the bundled config.yml only if none exists yet, so a file the sanitizer just
        // rewrote is left alone.
        saveDefaultConfig();
        // On any backend error setupStorage throws a RuntimeException. That ends onEnable here, so
        // the economy, phases, listeners and commands are never set up.
        setupStorage();
        // Has to follow setupStorage because the economy is constructed with runtime.storage.
        setupInternalEconomy();
        PluginEnablePhases.initCoreGameServices(this);
        PluginEnablePhases.initExtendedRpgSystems(this);
        PluginEnablePhases.initGameplayManagers(this);
        PluginEnablePhases.registerEventListeners(this);
        PluginEnablePhases.registerCommands(this);
        CustomItemCatalogValidator.validateIfEnabled(this);
        ConsoleLog.banner(this);
    }

    /**
     * Lädt {@link FileConfiguration} neu und wendet die Teilmodul-Reloads an
     * (nicht Storage neu öffnen, keine Economy-Instanz ersetzen).
     */
    public void reloadPluginConfig() {
        reloadConfig();
        PluginRuntime r = runtime;
        if (r.localeManager != null) {
            r.localeManager.reload();
        }
        if (r.dataManager != null) {
            r.dataManager.loadAll();
        }
        if (r.questManager != null) {
            r.questManager.loadQuests();
        }
        if (r.survivalManager != null) {
            r.survivalManager.reloadConfig();
        }
        if (r.doorManager != null) {
            r.doorManager.reloadConfig();
        }
        if (r.displayManager != null) {
            r.displayManager.reloadSchedule();
        }
        if (r.staminaManager != null) {
            r.staminaManager.reloadSchedule();
        }
        if (r.invasionManager != null) {
            r.invasionManager.reloadSchedule();
        }
        if (r.territoryManager != null) {
            r.territoryManager.reloadFromDatabase();
        }
        if (r.auctionManager != null) {
            r.auctionManager.reloadFromStorage();
        }
        if (r.shopManager != null) {
            r.shopManager.reloadFromConfig();
        }
        if (r.chestShopManager != null) {
            r.chestShopManager.reloadFromStorage();
        }
        if (r.mailManager != null) {
            r.mailManager.reloadFromStorage();
        }
        if (r.leaderboardManager != null) {
            r.leaderboardManager.reloadFromStorage();
        }
        if (r.reactorManager != null) {
            r.reactorManager.reloadSettings();
        }
        if (r.cityPowerGridManager != null) {
            r.cityPowerGridManager.reloadSettings();
        }
        if (r.cityIndustryManager != null) {
            r.cityIndustryManager.reloadSettings();
        }
        if (r.cityCivicManager != null) {
            r.cityCivicManager.reloadSettings();
        }
        if (r.levelManager != null) {
            r.levelManager.reloadFromConfig();
        }
        if (r.professionManager != null) {
            r.professionManager.reloadFromConfig();
        }
        if (r.seasonManager != null) {
            r.seasonManager.reloadFromConfig();
        }
        if (r.combatManager != null) {
            r.combatManager.reloadAfterConfigReload();
        }
        if (r.blockProtectionManager != null) {
            r.blockProtectionManager.reloadSettings();
        }
        if (r.cosmeticManager != null) {
            r.cosmeticManager.reloadFromStorage();
        }
        if (r.bountyManager != null) {
            r.bountyManager.reloadFromStorage();
        }
        if (r.guildManager != null) {
            r.guildManager.reloadFromStorage();
        }
        if (r.mythicIntegrationManager != null) {
            r.mythicIntegrationManager.refreshSoftDependencies();
        }
        if (r.mmoItemsIntegrationManager != null) {
            r.mmoItemsIntegrationManager.refreshSoftDependencies();
        }
    }

    /**
     * Maps the id from a world's generator setting to a terrain generator. A null or blank id
     * becomes "default"; otherwise it is trimmed and lower-cased with Locale.ROOT, so " City "
     * becomes "city".
     */
    @Nullable
    @Override
    public ChunkGenerator getDefaultWorldGenerator(@NotNull String worldName, @Nullable String id) {
        String generatorId = id == null || id.isBlank() ? "default" : id.trim().toLowerCase(Locale.ROOT);
        // Returning null means the plugin supplies no generator for this world.
        if (generatorId.equals("none") || generatorId.equals("vanilla")) {
            return null;
        }
        // Known ids pass silently. Any other id, such as "foo", only logs a warning with the id as
        // written and is still handed to presetKeyForGeneratorId, so a generator is returned
        // anyway.
        if (!generatorId.equals("default")
                && !generatorId.equals("prommo")
                && !generatorId.equals("v2")
                && !generatorId.equals("prommo_v2")
                && !generatorId.equals("city")
                && !generatorId.equals("citybuild")
                && !generatorId.equals("wilderness")) {
            ConsoleLog.warn(this, "Unknown world generator id '" + id + "' for world '" + worldName
                    + "'. Falling back to ProMMO terrain. Use ProMMO:city, ProMMO:wilderness, ProMMO:v2 or ProMMO:none.");
        }
        String presetKey = WorldGenConfig.presetKeyForGeneratorId(generatorId);
        return new PrommoWorldGenerator(this, presetKey);
    }

    /**
     * Shutdown order: the workbench listener saves first, then profiles are flushed, then the
     * city, reactor and protection managers shut down. Storage is closed only after all of these,
     * so they run while it is still open.
     */
    @Override
    public void onDisable() {
        if (runtime.proMMOWorkbenchBlockListener != null) {
            runtime.proMMOWorkbenchBlockListener.save();
        }
        if (runtime.profileService != null) {
            // The wait is never shorter than one second; the default is 5000 ms, and a configured
            // 200 becomes 1000. After waiting for in-flight async saves, saveAllSync writes
            // everything once more on the calling thread.
            long timeoutMs = Math.max(1000L, getConfig().getLong("storage.shutdown.awaitProfileSavesMs", 5000L));
            runtime.profileService.awaitPendingSaves(timeoutMs);
            runtime.profileService.saveAllSync();
        }
        if (runtime.cityIndustryManager != null) {
            runtime.cityIndustryManager.shutdown();
        }
        if (runtime.cityCivicManager != null) {
            runtime.cityCivicManager.shutdown();
        }
        if (runtime.cityPowerGridManager != null) {
            runtime.cityPowerGridManager.shutdown();
        }
        if (runtime.reactorManager != null) {
            runtime.reactorManager.shutdown();
        }
        if (runtime.blockProtectionManager != null) {
            runtime.blockProtectionManager.shutdown();
        }
        if (runtime.storage != null) {
            runtime.storage.close();
        }
        ConsoleLog.success(this, "Plugin disabled. Pending data was flushed and services were shut down.");
    }


    /**
     * Chooses the backend from storage.type. Missing or blank means sqlite, and the value is
     * trimmed and lower-cased; any value other than "mysql", for example "postgres", also ends up
     * on SQLite. Every failure is logged as severe and rethrown wrapped in a RuntimeException.
     */
    private void setupStorage() {
        FileConfiguration cfg = getConfig();
        String typeRaw = cfg.getString("storage.type", "sqlite");
        String type = (typeRaw == null || typeRaw.isBlank()) ? "sqlite" : typeRaw.trim().toLowerCase();

        try {
            if ("mysql".equals(type)) {
                // Checks that the driver class is present before any connection settings are read,
                // so a jar without the driver fails with a clear message.
                requireJdbcDriver("com.mysql.cj.jdbc.Driver", "MySQL");
                String host = cfg.getString("storage.mysql.host");
                int port = cfg.getInt("storage.mysql.port", 3306);
                String db = cfg.getString("storage.mysql.database");
                String user = cfg.getString("storage.mysql.user");
                String pass = cfg.getString("storage.mysql.password", "");
                boolean useSSL = cfg.getBoolean("storage.mysql.useSSL", true);
                boolean allowPublicKeyRetrieval = cfg.getBoolean("storage.mysql.allowPublicKeyRetrieval", false);
                // Host, database and user must be non-blank. The password may be empty and
                // defaults to "", the port defaults to 3306, SSL defaults to on and public key
                // retrieval to off.
                if (isBlank(host) || isBlank(db) || isBlank(user)) {
                    ConsoleLog.severe(this, "MySQL configuration is incomplete. Set storage.mysql.host, database and user in config.yml. Password may be empty.");
                    throw new IllegalStateException("Incomplete MySQL configuration");
                }
                MySQLStorage mysql = new MySQLStorage(host, port, db, user, pass, useSSL, allowPublicKeyRetrieval);
                // runtime.storage is assigned only after both init and the SQLite-to-MySQL
                // migration succeed. If either throws, the connection is closed before the
                // exception is rethrown, so no half-open backend is left behind.
                try {
                    mysql.init();
                    SqliteToMysqlMigration.runIfNeeded(this, cfg, mysql);
                    // The MySQL backend is stored as is, without the locking proxy used for SQLite
                    // below.
                    runtime.storage = mysql;
                } catch (Exception e) {
                    mysql.close();
                    throw e;
                }
            } else {
                requireJdbcDriver("org.sqlite.JDBC", "SQLite");
                // The file name is resolved against the plugin data folder; a missing or blank
                // value falls back to data.db.
                String file = cfg.getString("storage.sqlite.file", "data.db");
                if (isBlank(file)) file = "data.db";
                Path path = getDataFolder().toPath().resolve(file);
                SQLiteStorage sqlite = new SQLiteStorage(path);
                try {
                    sqlite.init();
                    // SQLite is wrapped so that calls from several threads run one at a time on
                    // the same object; as with MySQL, a failed init closes it and rethrows.
                    runtime.storage = synchronizedStorage(sqlite);
                } catch (Exception e) {
                    sqlite.close();
                    throw e;
                }
            }
        } catch (Exception e) {
            ConsoleLog.log(this, Level.SEVERE, "Could not initialize storage backend.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Class.forName loads and initialises the named driver class. If it is absent, the
     * IllegalStateException is caught by setupStorage's outer handler and wrapped like any other
     * storage error.
     */
    private void requireJdbcDriver(String className, String displayName) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(displayName + " JDBC driver is missing from the plugin jar.", e);
        }
    }

    /**
     * Builds a dynamic proxy that implements only the Storage interface. Each call, including
     * equals, hashCode and toString, runs inside a lock on the delegate. The result is not an
     * instance of the concrete class, so an instanceof check against SQLiteStorage on it fails.
     */
    private Storage synchronizedStorage(Storage delegate) {
        return (Storage) Proxy.newProxyInstance(Storage.class.getClassLoader(),
                new Class<?>[]{Storage.class},
                (proxy, method, args) -> {
                    synchronized (delegate) {
                        try {
                            return method.invoke(delegate, args);
                        } catch (InvocationTargetException e) {
                            // Reflection wraps exceptions from the target in
                            // InvocationTargetException. Rethrowing the target exception lets
                            // callers see the same exception type they would get calling the
                            // delegate directly.
                            throw e.getTargetException();
                        }
                    }
                });
    }

    /**
     * True for null, empty or whitespace-only strings; used for the MySQL settings and the SQLite
     * file name.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * economy.enabled defaults to true. When it is false, econ is set to null explicitly, so
     * getEconomy returns null and callers must handle that case.
     */
    private void setupInternalEconomy() {
        if (!getConfig().getBoolean("economy.enabled", true)) {
            runtime.econ = null;
            ConsoleLog.info(this, "Internal economy is disabled (economy.enabled=false).");
            return;
        }
        // Uses the backend setupStorage just assigned; onEnable never gets here if storage failed,
        // so this is never null at this point.
        runtime.econ = new PrommoEconomy(this, runtime.storage);
        ConsoleLog.success(this, "Internal economy is enabled (table: prommo_wallet).");
    }

    /**
     * Null when economy.enabled is false, or if onEnable stopped before the economy was created.
     */
    @Nullable
    public PrommoEconomy getEconomy() {
        return runtime.econ;
    }

    /**
     * With SQLite this returns the locking proxy, not the SQLiteStorage object, so every call
     * through it is serialised.
     */
    public Storage getStorage() {
        return runtime.storage;
    }

    /**
     * Like every getter below, this returns the runtime field without a null check; a value read
     * before the enable phases assign it comes back as the holder currently has it.
     */
    public LocaleManager getLocaleManager() {
        return runtime.localeManager;
    }

    public LevelManager getLevelManager() {
        return runtime.levelManager;
    }

    public ProfessionManager getProfessionManager() {
        return runtime.professionManager;
    }

    public SkillManager getSkillManager() {
        return runtime.skillManager;
    }

    public ProfileService getProfileService() {
        return runtime.profileService;
    }

    public SelectionGUI getSelectionGUI() {
        return runtime.selectionGUI;
    }

    public MainGUI getMainGUI() {
        return runtime.mainGUI;
    }

    public AdminGUI getAdminGUI() {
        return runtime.adminGUI;
    }

    public CombatManager18 getCombatManager() {
        return runtime.combatManager;
    }

    public CraftingGUI getCraftingGUI() {
        return runtime.craftingGUI;
    }

    public DisplayManager getDisplayManager() {
        return runtime.displayManager;
    }

    public QuestManager getQuestManager() {
        return runtime.questManager;
    }

    public GuildManager getGuildManager() {
        return runtime.guildManager;
    }

    public VillageNPCManager getVillageNPCManager() {
        return runtime.villageNPCManager;
    }

    public SurvivalManager getSurvivalManager() {
        return runtime.survivalManager;
    }

    public InvasionManager getInvasionManager() {
        return runtime.invasionManager;
    }

    public ShopManager getShopManager() {
        return runtime.shopManager;
    }

    public ShopGUI getShopGUI() {
        return runtime.shopGUI;
    }

    public ShopHubGUI getShopHubGUI() {
        return runtime.shopHubGUI;
    }

    public ServerShopAdminGUI getServerShopAdminGUI() {
        return runtime.serverShopAdminGUI;
    }

    public ChestShopManager getChestShopManager() {
        return runtime.chestShopManager;
    }

    public ChestShopGUI getChestShopGUI() {
        return runtime.chestShopGUI;
    }

    public CustomItemManager getCustomItemManager() {
        return runtime.customItemManager;
    }

    public StaminaManager getStaminaManager() {
        return runtime.staminaManager;
    }

    public DataManager getDataManager() {
        return runtime.dataManager;
    }

    public ReactorManager getReactorManager() {
        return runtime.reactorManager;
    }

    public BlockProtectionManager getBlockProtectionManager() {
        return runtime.blockProtectionManager;
    }

    public CityPowerGridManager getCityPowerGridManager() {
        return runtime.cityPowerGridManager;
    }

    public CityIndustryManager getCityIndustryManager() {
        return runtime.cityIndustryManager;
    }

    public CityCivicManager getCityCivicManager() {
        return runtime.cityCivicManager;
    }

    public PartyManager getPartyManager() {
        return runtime.partyManager;
    }

    public AuctionManager getAuctionManager() {
        return runtime.auctionManager;
    }

    public AchievementManager getAchievementManager() {
        return runtime.achievementManager;
    }

    public MailManager getMailManager() {
        return runtime.mailManager;
    }

    public BankManager getBankManager() {
        return runtime.bankManager;
    }

    public TitleManager getTitleManager() {
        return runtime.titleManager;
    }

    public ReputationManager getReputationManager() {
        return runtime.reputationManager;
    }

    public WaypointManager getWaypointManager() {
        return runtime.waypointManager;
    }

    public BountyManager getBountyManager() {
        return runtime.bountyManager;
    }

    public MountManager getMountManager() {
        return runtime.mountManager;
    }

    public PetManager getPetManager() {
        return runtime.petManager;
    }

    public TerritoryManager getTerritoryManager() {
        return runtime.territoryManager;
    }

    public ArenaManager getArenaManager() {
        return runtime.arenaManager;
    }

    public BossManager getBossManager() {
        return runtime.bossManager;
    }

    public DungeonManager getDungeonManager() {
        return runtime.dungeonManager;
    }

    public CraftingManager getCraftingManager() {
        return runtime.craftingManager;
    }

    public MatchmakingManager getMatchmakingManager() {
        return runtime.matchmakingManager;
    }

    public TalentManager getTalentManager() {
        return runtime.talentManager;
    }

    public CosmeticManager getCosmeticManager() {
        return runtime.cosmeticManager;
    }

    public LeaderboardManager getLeaderboardManager() {
        return runtime.leaderboardManager;
    }

    public RewardManager getRewardManager() {
        return runtime.rewardManager;
    }

    public SeasonManager getSeasonManager() {
        return runtime.seasonManager;
    }

    public WorldEventManager getWorldEventManager() {
        return runtime.worldEventManager;
    }

    public SocketManager getSocketManager() {
        return runtime.socketManager;
    }

    public MagicManager getMagicManager() {
        return runtime.magicManager;
    }

    public MagicGUI getMagicGUI() {
        return runtime.magicGUI;
    }

    public CustomMobManager getCustomMobManager() {
        return runtime.customMobManager;
    }

    /**
     * Its refreshSoftDependencies method is also called on every config reload, so callers may see
     * changed integration state after a reload.
     */
    public MythicIntegrationManager getMythicIntegrationManager() {
        return runtime.mythicIntegrationManager;
    }

    public MMOItemsIntegrationManager getMMOItemsIntegrationManager() {
        return runtime.mmoItemsIntegrationManager;
    }

    public AuctionGUI getAuctionGUI() {
        return runtime.auctionGUI;
    }

    public WeatherManager getWeatherManager() {
        return runtime.weatherManager;
    }

    public EraWorldManager getEraWorldManager() {
        return runtime.eraWorldManager;
    }

    public TradeManager getTradeManager() {
        return runtime.tradeManager;
    }

    public FriendsGUI getFriendsGUI() {
        return runtime.friendsGUI;
    }

    /**
     * Returns the listener stored in the runtime holder; this class never assigns it, so it comes
     * from the enable phases.
     */
    public CharacterSystemListener getCharacterSystemListener() {
        return runtime.characterSystemListener;
    }
}
