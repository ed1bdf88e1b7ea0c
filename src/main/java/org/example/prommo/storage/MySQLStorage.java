/*
 * Stores the plugin's player, character, guild, economy, social and world data in MySQL through a
 * HikariCP pool, and creates and migrates its tables at startup. Every storage method here sends
 * its SQL through one proxy Connection, which borrows a pooled connection for each call. A
 * Statement or DatabaseMetaData produced that way is wrapped so that closing it returns the
 * borrowed connection; any other result releases it at once. Calling setAutoCommit(false) on the
 * proxy pins one pooled connection to the current thread, and every later call from that thread
 * goes to it until setAutoCommit(true) releases it. saveBank, transferWallet and the replace
 * methods use this to make several statements commit as one. init must run before anything else
 * because it builds the pool and the proxy, and close releases the calling thread's pinned
 * connection and shuts the pool.
 */
package org.example.prommo.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.example.prommo.arena.ArenaStats;
import org.example.prommo.model.CharacterRecord;
import org.example.prommo.model.GameplayEra;
import org.example.prommo.model.Guild;
import org.example.prommo.model.PlayerProfile;

/**
 * The connection settings are only read by init. dataSource and connection stay null until init
 * has run, so a storage method called before that fails on the null proxy field.
 */
public class MySQLStorage implements Storage {
    /**
     * Used for the FINE message when close cannot release a pending transaction connection, and
     * for the warning when a stored rank string matches no enum constant.
     */
    private static final Logger LOG = Logger.getLogger(MySQLStorage.class.getName());
    private final String host;
    private final int port;
    private final String database;
    private final String user;
    private final String password;
    /**
     * This flag and the next one are written verbatim into the JDBC URL query string by init, as
     * "true" or "false".
     */
    private final boolean useSSL;
    private final boolean allowPublicKeyRetrieval;
    /**
     * Created in init and shut down in close. openConnection refuses to borrow while it is null,
     * and the proxy's isClosed answers from its state rather than from any single connection.
     */
    private HikariDataSource dataSource;
    /**
     * Holds the dynamic proxy built by pooledConnectionProxy, not a physical connection. Its
     * close() is a no-op, so the one instance is shared by every method for the lifetime of the
     * storage.
     */
    private Connection connection;

    /**
     * The pooled connection pinned to a thread while that thread has autocommit turned off.
     * invokeConnection sets it on setAutoCommit(false), clears it on setAutoCommit(true), and
     * close clears it for the calling thread. Because it is per thread, two threads running
     * transactions at once each get their own connection and never see each other's uncommitted
     * rows.
     */
    private final ThreadLocal<Connection> transactionConnection = new ThreadLocal<>();

    /**
     * Only stores the arguments. No connection is attempted until init.
     */
    public MySQLStorage(String host, int port, String database, String user, String password, boolean useSSL, boolean allowPublicKeyRetrieval) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
        this.useSSL = useSSL;
        this.allowPublicKeyRetrieval = allowPublicKeyRetrieval;
    }

    @Override
    public void init() throws Exception {
        String url = String.format("jdbc:mysql://%s:%d/%s?useSSL=%s&allowPublicKeyRetrieval=%s&serverTimezone=UTC", host, port, database, useSSL, allowPublicKeyRetrieval);
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl(url);
        hikari.setUsername(user);
        hikari.setPassword(password);
        hikari.setPoolName("ProMMO-MySQL");
        // The pool holds at most 10 connections and keeps at least 1 idle. Every open statement
        // from the proxy holds its own connection, so at most 10 statements can be open at once
        // across all threads. Another borrower waits up to the 10,000 ms connection timeout before
        // getConnection throws.
        hikari.setMaximumPoolSize(10);
        hikari.setMinimumIdle(1);
        hikari.setConnectionTimeout(10_000);
        hikari.setValidationTimeout(5_000);
        // Idle connections above the minimum are retired after 300,000 ms (5 minutes). Every
        // connection is replaced after 1,740,000 ms (29 minutes), and idle ones are pinged every
        // 60,000 ms so they stay usable between uses.
        hikari.setIdleTimeout(300_000);
        hikari.setMaxLifetime(1_740_000);
        hikari.setKeepaliveTime(60_000);
        // The order matters: the proxy borrows from dataSource on every call, so dataSource must
        // be assigned before the proxy is used.
        dataSource = new HikariDataSource(hikari);
        connection = pooledConnectionProxy();
        // Every CREATE TABLE uses IF NOT EXISTS, so running init again against an existing schema
        // leaves the tables and their data as they are. The single Statement keeps one borrowed
        // connection until this try block ends.
        try (Statement st = connection.createStatement()) {
            // The ALTER statements further down add last_daily_reward_ms, gameplay_era, `rank` and
            // character_slot with the same definitions as here, so a freshly created table and an
            // upgraded older one end up with the same columns. `rank` is back-quoted because RANK
            // is a reserved word in MySQL 8.
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS prommo_players (" +
                            "uuid VARCHAR(36) PRIMARY KEY," +
                            "race VARCHAR(64)," +
                            "class VARCHAR(64)," +
                            "profession VARCHAR(64)," +
                            "guild_id VARCHAR(36)," +
                            "level INT NOT NULL DEFAULT 1," +
                            "xp INT NOT NULL DEFAULT 0," +
                            "skill_points INT NOT NULL DEFAULT 0," +
                            "profession_level INT NOT NULL DEFAULT 1," +
                            "profession_xp INT NOT NULL DEFAULT 0," +
                            "mana DOUBLE NOT NULL DEFAULT 100," +
                            "hunger DOUBLE NOT NULL DEFAULT 100," +
                            "thirst DOUBLE NOT NULL DEFAULT 100," +
                            "temperature DOUBLE NOT NULL DEFAULT 37," +
                            "stamina DOUBLE NOT NULL DEFAULT 100," +
                            "max_stamina DOUBLE NOT NULL DEFAULT 100," +
                            "initialized TINYINT NOT NULL DEFAULT 0," +
                            "last_daily_reward_ms BIGINT NOT NULL DEFAULT 0," +
                            "gameplay_era VARCHAR(16) NOT NULL DEFAULT 'MEDIEVAL'," +
                            "`rank` VARCHAR(16) NOT NULL DEFAULT 'DEFAULT'," +
                            "character_slot INT NOT NULL DEFAULT 0" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
            // The composite key (player_uuid, skill) gives one row per skill per player, which is
            // what the ON DUPLICATE KEY upsert in saveProfile relies on.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_skills (player_uuid VARCHAR(36),skill VARCHAR(64),level INT,xp INT NOT NULL DEFAULT 0,PRIMARY KEY (player_uuid, skill)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Keyed by player and quest, so each quest has a single progress value that
            // saveProfile overwrites.
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS prommo_quest_progress (" +
                            "player_uuid VARCHAR(36)," +
                            "quest_id VARCHAR(64)," +
                            "progress INT," +
                            "PRIMARY KEY (player_uuid, quest_id)" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS prommo_daily_quests (" +
                            "player_uuid VARCHAR(36)," +
                            "quest_id VARCHAR(64)," +
                            "completed_at BIGINT," +
                            "PRIMARY KEY (player_uuid, quest_id)" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
            // The home_* columns are nullable, so a guild without a home can be stored. loadGuild
            // reads them with getDouble and getFloat, which turn SQL NULL into 0.
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS prommo_guilds (" +
                            "uuid VARCHAR(36) PRIMARY KEY," +
                            "name VARCHAR(64)," +
                            "leader VARCHAR(36)," +
                            "tag VARCHAR(16)," +
                            "level INT NOT NULL DEFAULT 1," +
                            "experience INT NOT NULL DEFAULT 0," +
                            "balance DOUBLE NOT NULL DEFAULT 0," +
                            "home_world VARCHAR(64)," +
                            "home_x DOUBLE," +
                            "home_y DOUBLE," +
                            "home_z DOUBLE," +
                            "home_yaw FLOAT," +
                            "home_pitch FLOAT" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
            // rank defaults to 'MEMBER' only when an insert leaves the column out, but saveGuild
            // always supplies it explicitly.
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS prommo_guild_members (" +
                            "guild_uuid VARCHAR(36)," +
                            "player_uuid VARCHAR(36)," +
                            "`rank` VARCHAR(16) DEFAULT 'MEMBER'," +
                            "PRIMARY KEY (guild_uuid, player_uuid)" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
            // expires_at is NOT NULL, so every stored invite carries the Long value from the
            // guild's invitation entries.
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS prommo_guild_invites (" +
                            "guild_uuid VARCHAR(36) NOT NULL," +
                            "player_uuid VARCHAR(36) NOT NULL," +
                            "expires_at BIGINT NOT NULL," +
                            "PRIMARY KEY (guild_uuid, player_uuid)" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_achievements (player_uuid VARCHAR(36),achievement VARCHAR(64),PRIMARY KEY (player_uuid, achievement)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // A title row keeps two flags: unlocked decides whether loadTitles lists it, and
            // active marks the title returned by loadActiveTitle.
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS prommo_titles (" +
                            "player_uuid VARCHAR(36)," +
                            "title VARCHAR(64)," +
                            "unlocked TINYINT NOT NULL DEFAULT 1," +
                            "active TINYINT NOT NULL DEFAULT 0," +
                            "PRIMARY KEY (player_uuid, title)" +
                            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_reputation (player_uuid VARCHAR(36),faction VARCHAR(64),points INTEGER NOT NULL DEFAULT 0,PRIMARY KEY (player_uuid, faction)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_waypoints (player_uuid VARCHAR(36),name VARCHAR(64),world VARCHAR(64),x DOUBLE, y DOUBLE, z DOUBLE,PRIMARY KEY (player_uuid, name)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // item_data holds the bytes from ItemStack.serializeAsBytes, one row per non-null bank
            // slot.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_bank (player_uuid VARCHAR(36),slot INTEGER,item_data LONGBLOB,PRIMARY KEY (player_uuid, slot)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_talents (player_uuid VARCHAR(36),talent VARCHAR(64),PRIMARY KEY (player_uuid, talent)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_seasons (player_uuid VARCHAR(36),season INTEGER,points INTEGER NOT NULL DEFAULT 0,PRIMARY KEY (player_uuid, season)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // The three-part key allows each reward to be claimed once per player per season.
            // saveSeasonClaim's INSERT IGNORE relies on it to keep the first claim.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_season_claims (player_uuid VARCHAR(36),season INTEGER,reward_id VARCHAR(64),claimed_at BIGINT NOT NULL,PRIMARY KEY (player_uuid, season, reward_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_spells (player_uuid VARCHAR(36),spell_id VARCHAR(64),level INT NOT NULL DEFAULT 1,xp INT NOT NULL DEFAULT 0,PRIMARY KEY (player_uuid, spell_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // One owner per (world, chunk_x, chunk_z). saveTerritoryClaim therefore replaces the
            // owner instead of adding a second row.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_territory (world VARCHAR(64) NOT NULL,chunk_x INT NOT NULL,chunk_z INT NOT NULL,owner_uuid VARCHAR(36) NOT NULL,PRIMARY KEY (world, chunk_x, chunk_z)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // id is AUTO_INCREMENT, and insertAuctionListing reads it back through the
            // generated-keys ResultSet.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_auction (id BIGINT NOT NULL AUTO_INCREMENT,seller_uuid VARCHAR(36) NOT NULL,price DOUBLE NOT NULL,item_data LONGBLOB NOT NULL,PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_mail (id BIGINT NOT NULL AUTO_INCREMENT,to_uuid VARCHAR(36) NOT NULL,from_name VARCHAR(64) NOT NULL,message TEXT NOT NULL,ts BIGINT NOT NULL,read_at BIGINT NOT NULL DEFAULT 0,PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Any SQLException from this ALTER is dropped, so init carries on both when read_at is
            // added to an older mail table and when the column is already there.
            try {
                st.executeUpdate("ALTER TABLE prommo_mail ADD COLUMN read_at BIGINT NOT NULL DEFAULT 0");
            } catch (SQLException e) {

            }
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_leaderboard (board VARCHAR(64) NOT NULL,player_uuid VARCHAR(36) NOT NULL,value INT NOT NULL,PRIMARY KEY (board, player_uuid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // stock defaults to -1 and max_per_player to 0. These are also the values older rows
            // receive when the migration below adds the columns.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_server_shop (id BIGINT NOT NULL AUTO_INCREMENT,kind VARCHAR(16) NOT NULL,material VARCHAR(64),custom_id VARCHAR(128),mmo_type VARCHAR(64),mmo_id VARCHAR(128),display_material VARCHAR(64),price DOUBLE NOT NULL,amount INT NOT NULL DEFAULT 1,sort_order INT NOT NULL DEFAULT 0,category VARCHAR(64) NOT NULL DEFAULT 'general',stock INT NOT NULL DEFAULT -1,max_per_player INT NOT NULL DEFAULT 0,PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friends (player_uuid VARCHAR(36) NOT NULL,friend_uuid VARCHAR(36) NOT NULL,PRIMARY KEY (player_uuid, friend_uuid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_bounty (target_uuid VARCHAR(36) PRIMARY KEY,amount DOUBLE NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friend_nick (owner_uuid VARCHAR(36) NOT NULL,friend_uuid VARCHAR(36) NOT NULL,nickname VARCHAR(128) NOT NULL,PRIMARY KEY (owner_uuid, friend_uuid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friend_block (blocker_uuid VARCHAR(36) NOT NULL,blocked_uuid VARCHAR(36) NOT NULL,PRIMARY KEY (blocker_uuid, blocked_uuid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friend_tp (player_uuid VARCHAR(36) PRIMARY KEY,teleport_enabled TINYINT NOT NULL DEFAULT 1) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friend_request (receiver_uuid VARCHAR(36) NOT NULL,sender_uuid VARCHAR(36) NOT NULL,PRIMARY KEY (receiver_uuid, sender_uuid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_guild_private_chat (player_uuid VARCHAR(36) PRIMARY KEY,enabled TINYINT NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_shop_wishlist (player_uuid VARCHAR(36) NOT NULL,item_id BIGINT NOT NULL,PRIMARY KEY (player_uuid, item_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_mount_unlock (player_uuid VARCHAR(36) NOT NULL,mount_type VARCHAR(64) NOT NULL,PRIMARY KEY (player_uuid, mount_type)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_mount_selected (player_uuid VARCHAR(36) PRIMARY KEY,mount_type VARCHAR(64) NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_cosmetic_unlock (player_uuid VARCHAR(36) NOT NULL,cosmetic_id VARCHAR(64) NOT NULL,PRIMARY KEY (player_uuid, cosmetic_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_cosmetic_selected (player_uuid VARCHAR(36) PRIMARY KEY,cosmetic_id VARCHAR(64) NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_pet_state (player_uuid VARCHAR(36) PRIMARY KEY,pet_type VARCHAR(32) NOT NULL,display_name VARCHAR(128) NOT NULL,level INT NOT NULL DEFAULT 1,xp INT NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // uk_chest_loc allows at most one chest shop per block position, so insertChestShop at
            // an occupied position fails with a duplicate-key SQLException.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_chest_shop (id BIGINT NOT NULL AUTO_INCREMENT,world VARCHAR(64) NOT NULL,x INT NOT NULL,y INT NOT NULL,z INT NOT NULL,owner_uuid VARCHAR(36) NOT NULL,price_per_unit DOUBLE NOT NULL,template_item LONGBLOB NOT NULL,sell_price DOUBLE NOT NULL DEFAULT 0,bulk_discount_threshold DOUBLE NOT NULL DEFAULT 0,bulk_discount_percent DOUBLE NOT NULL DEFAULT 0,locked TINYINT NOT NULL DEFAULT 0,custom_name VARCHAR(64) NOT NULL DEFAULT '',max_stock INT NOT NULL DEFAULT 0,revenue DOUBLE NOT NULL DEFAULT 0,total_sold INT NOT NULL DEFAULT 0,total_bought INT NOT NULL DEFAULT 0,category VARCHAR(64) NOT NULL DEFAULT 'general',infinite TINYINT NOT NULL DEFAULT 0,tax DOUBLE NOT NULL DEFAULT 0.05,created_at BIGINT NOT NULL DEFAULT 0,allowed_buyers VARCHAR(4096) NOT NULL DEFAULT '',PRIMARY KEY (id),UNIQUE KEY uk_chest_loc (world, x, y, z)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_arena_snapshot (player_uuid VARCHAR(36) NOT NULL,slot INT NOT NULL,item_data LONGBLOB,PRIMARY KEY (player_uuid, slot)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // The elo column is not declared here; it is added by the first ALTER below with a
            // default of 1000, which is the same value loadArenaElo returns for a player with no
            // row.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_arena_stats (player_uuid VARCHAR(36) PRIMARY KEY,wins INT NOT NULL DEFAULT 0,losses INT NOT NULL DEFAULT 0,draws INT NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_wallet (uuid VARCHAR(36) PRIMARY KEY,balance DOUBLE NOT NULL DEFAULT 0) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // The whole location key is the primary key, so replaceWorkbenchBlockKeys cannot store
            // the same key twice.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_workbench_blocks (location_key VARCHAR(512) NOT NULL PRIMARY KEY) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Character system tables
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_characters (character_id VARCHAR(36) PRIMARY KEY,player_uuid VARCHAR(36) NOT NULL,slot_index INT NOT NULL,name VARCHAR(32) NOT NULL UNIQUE,race VARCHAR(64),class VARCHAR(64),era VARCHAR(16) NOT NULL DEFAULT 'MEDIEVAL',initialized TINYINT NOT NULL DEFAULT 0,created_at BIGINT NOT NULL,last_played_at BIGINT NOT NULL,INDEX idx_prommo_chars_player_slot(player_uuid, slot_index)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // One row per account, pointing at the account's active character.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_active_character (player_uuid VARCHAR(36) PRIMARY KEY,character_id VARCHAR(36) NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_character_inventory (character_id VARCHAR(36) NOT NULL,slot INT NOT NULL,item_data LONGBLOB,PRIMARY KEY (character_id, slot)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Holds a single row with id 1 that stores the next reactor id. The INSERT IGNORE
            // below seeds it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_reactor_meta (id TINYINT NOT NULL PRIMARY KEY,next_id BIGINT NOT NULL DEFAULT 1) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // id is not AUTO_INCREMENT: reactor ids are supplied by the caller through
            // replaceReactorData, with the counter kept in prommo_reactor_meta.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_reactors (id BIGINT NOT NULL PRIMARY KEY,owner_uuid VARCHAR(36) NOT NULL,name VARCHAR(256) NOT NULL,world VARCHAR(128) NOT NULL,x INT NOT NULL,y INT NOT NULL,z INT NOT NULL,type VARCHAR(32) NOT NULL,status VARCHAR(32) NOT NULL,energy DOUBLE NOT NULL,max_energy DOUBLE NOT NULL,energy_per_tick DOUBLE NOT NULL,fuel INT NOT NULL,efficiency DOUBLE NOT NULL,created_ms BIGINT NOT NULL,last_tick_ms BIGINT NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // INSERT IGNORE creates the counter row once and leaves a stored next_id untouched on
            // later starts, so loadReactorNextId always finds a row after init.
            st.executeUpdate("INSERT IGNORE INTO prommo_reactor_meta (id, next_id) VALUES (1, 1)");
        }
        // Each migration ALTER gets its own try, so a column that already exists only skips that
        // one step. An error whose message does not contain "duplicate column" is rethrown and
        // stops init.
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_arena_stats ADD COLUMN elo INT NOT NULL DEFAULT 1000");
        } catch (SQLException e) {
            // The message is lower-cased before matching, and a null message becomes "", which
            // never matches and so is rethrown.
            String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column")) throw e;
        }
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_players ADD COLUMN last_daily_reward_ms BIGINT NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column")) throw e;
        }
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_players ADD COLUMN gameplay_era VARCHAR(16) NOT NULL DEFAULT 'MEDIEVAL'");
        } catch (SQLException e) {
            String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column")) throw e;
        }
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_players ADD COLUMN `rank` VARCHAR(16) NOT NULL DEFAULT 'DEFAULT'");
        } catch (SQLException e) {
            String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column")) throw e;
        }
        // character_slot needs a second step after the ADD COLUMN, so it has its own helper.
        ensureMysqlCharacterSlotColumn();
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_server_shop ADD COLUMN category VARCHAR(64) NOT NULL DEFAULT 'general'");
        } catch (SQLException e) {
            String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column")) throw e;
        }
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_server_shop ADD COLUMN stock INT NOT NULL DEFAULT -1");
        } catch (SQLException e) {
            String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column")) throw e;
        }
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_server_shop ADD COLUMN max_per_player INT NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column")) throw e;
        }
        // Runs last, after every chest-shop column added by CREATE TABLE or by an earlier start is
        // already in place.
        migrateChestShopColumns();
    }

    /**
     * Brings a chest-shop table created with fewer columns up to what loadChestShops and
     * persistChestShopFull read and write. Each of the fourteen ALTERs uses the same definition as
     * the CREATE TABLE, and each one that hits "duplicate column" is skipped alone so the rest
     * still run.
     */
    private void migrateChestShopColumns() throws SQLException {
        String[] alters = new String[]{
                "ALTER TABLE prommo_chest_shop ADD COLUMN sell_price DOUBLE NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN bulk_discount_threshold DOUBLE NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN bulk_discount_percent DOUBLE NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN locked TINYINT NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN custom_name VARCHAR(64) NOT NULL DEFAULT ''",
                "ALTER TABLE prommo_chest_shop ADD COLUMN max_stock INT NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN revenue DOUBLE NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN total_sold INT NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN total_bought INT NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN category VARCHAR(64) NOT NULL DEFAULT 'general'",
                "ALTER TABLE prommo_chest_shop ADD COLUMN infinite TINYINT NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN tax DOUBLE NOT NULL DEFAULT 0.05",
                "ALTER TABLE prommo_chest_shop ADD COLUMN created_at BIGINT NOT NULL DEFAULT 0",
                "ALTER TABLE prommo_chest_shop ADD COLUMN allowed_buyers VARCHAR(4096) NOT NULL DEFAULT ''"
        };
        for (String sql : alters) {
            // A new Statement for each ALTER means each borrows and returns its own pooled
            // connection, and a failed ALTER does not hold the connection used by the next one.
            try (Statement st = connection.createStatement()) {
                st.executeUpdate(sql);
            } catch (SQLException e) {
                String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                if (!m.contains("duplicate column")) throw e;
            }
        }
    }

    /**
     * The ThreadLocal exposes only the calling thread's pinned connection, so only that one is
     * closed here. A failure to close it is logged at FINE, and the finally block still clears the
     * entry.
     */
    @Override
    public void close() {
        Connection tx = transactionConnection.get();
        if (tx != null) {
            try {
                tx.close();
            } catch (SQLException e) {
                LOG.fine("Could not close pending MySQL transaction connection: " + e.getMessage());
            } finally {
                transactionConnection.remove();
            }
        }
        // The null check lets close run safely when init never ran or failed before the pool was
        // built.
        if (dataSource != null) dataSource.close();
    }

    /**
     * A null or blank value gives DEFAULT without a warning. Any other string must match an enum
     * constant name exactly, because valueOf is case-sensitive; one that matches none is logged
     * and also becomes DEFAULT, so a bad row never stops a profile from loading.
     */
    private static PlayerProfile.Rank parseRankOrDefault(String rankStr) {
        if (rankStr == null || rankStr.isBlank()) {
            return PlayerProfile.Rank.DEFAULT;
        }
        try {
            return PlayerProfile.Rank.valueOf(rankStr);
        } catch (IllegalArgumentException ex) {
            LOG.warning("Invalid rank value in database: '" + rankStr + "', falling back to DEFAULT.");
            return PlayerProfile.Rank.DEFAULT;
        }
    }

    /**
     * Adds character_slot, and when the column already exists ("duplicate column" or "already
     * exists"), redefines it as INT NOT NULL DEFAULT 0 so an older definition is brought into
     * line. A MODIFY failing with "unknown column" is ignored, and any other error from either
     * step is rethrown.
     */
    private void ensureMysqlCharacterSlotColumn() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_players ADD COLUMN character_slot INT NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            String m = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column") && !m.contains("already exists")) throw e;
            try (Statement st2 = connection.createStatement()) {
                st2.executeUpdate("ALTER TABLE prommo_players MODIFY COLUMN character_slot INT NOT NULL DEFAULT 0");
            } catch (SQLException e2) {
                String m2 = e2.getMessage() != null ? e2.getMessage().toLowerCase() : "";
                if (!m2.contains("unknown column")) throw e2;
            }
        }
    }

    /**
     * Package-private access to a raw pooled connection. It bypasses the proxy and any transaction
     * pinned to this thread, and the caller must close it to return it to the pool.
     */
    Connection jdbcConnection() throws SQLException {
        return openConnection();
    }

    /**
     * Every physical connection used by the proxy is borrowed through here. The explicit check
     * gives a clear SQLException instead of a NullPointerException when init has not run or failed
     * early.
     */
    private Connection openConnection() throws SQLException {
        if (dataSource == null) throw new SQLException("MySQL data source is not initialized");
        return dataSource.getConnection();
    }

    /**
     * The proxy implements only java.sql.Connection, and every method called on it, whatever its
     * name, is handled by invokeConnection.
     */
    private Connection pooledConnectionProxy() {
        InvocationHandler handler = (proxy, method, args) -> invokeConnection(method, args);
        return (Connection) Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                handler);
    }

    /**
     * The rules are applied in order: close and isClosed are answered locally, a pinned
     * transaction connection takes every call, setAutoCommit(false) starts pinning, and anything
     * else runs on a freshly borrowed connection. Example: outside a transaction,
     * connection.prepareStatement(sql) borrows c, calls c.prepareStatement(sql) and returns a
     * wrapper; the later ps.close() closes both the statement and c.
     */
    private Object invokeConnection(Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // Closing the shared proxy does nothing, so no caller can shut it. The real connections
        // are released per call or when their statements close.
        if ("close".equals(name)) return null;
        // isClosed reports the pool's state, because the proxy has no single physical connection
        // of its own.
        if ("isClosed".equals(name)) {
            return dataSource == null || dataSource.isClosed();
        }
        // While a transaction is pinned, calls go straight to tx and their results are returned
        // unwrapped. Closing such a Statement closes only the statement, so tx stays open for the
        // rest of the transaction.
        Connection tx = transactionConnection.get();
        if (tx != null) {
            Object result = invoke(method, tx, args);
            // setAutoCommit(true) runs on tx first, and JDBC commits any pending work when
            // autocommit is switched back on. Only then is tx returned to the pool and the thread
            // unpinned. The methods here always commit or roll back before this step.
            if ("setAutoCommit".equals(name) && args != null && args.length == 1 && Boolean.TRUE.equals(args[0])) {
                tx.close();
                transactionConnection.remove();
            }
            return result;
        }
        // setAutoCommit(false) with no pinned connection starts a transaction: a new connection is
        // borrowed, switched to manual commit, and pinned for this thread.
        if ("setAutoCommit".equals(name) && args != null && args.length == 1 && Boolean.FALSE.equals(args[0])) {
            Connection c = openConnection();
            try {
                Object result = invoke(method, c, args);
                // The connection is pinned only after setAutoCommit(false) succeeded. If that call
                // throws, the connection is closed and the thread stays unpinned, so later calls
                // fall back to per-call autocommit connections.
                transactionConnection.set(c);
                return result;
            } catch (Throwable t) {
                c.close();
                throw t;
            }
        }
        // Default path: one borrowed connection for this single call, under autocommit. Statements
        // issued by separate calls therefore run on different connections and commit on their own.
        Connection c = openConnection();
        boolean handedOff = false;
        try {
            Object result = invoke(method, c, args);
            // A Statement is wrapped so its connection stays borrowed as long as the statement and
            // its ResultSets are in use. handedOff stops the finally block from releasing it
            // underneath them.
            if (result instanceof Statement statement) {
                handedOff = true;
                return statementProxy(statement, c);
            }
            if (result instanceof DatabaseMetaData metaData) {
                handedOff = true;
                return databaseMetaDataProxy(metaData, c);
            }
            // Plain results such as a boolean from getAutoCommit come back after the connection is
            // released. A commit() or rollback() made outside a transaction therefore acts on a
            // connection that has no pending work.
            return result;
        } finally {
            // The borrowed connection is released here unless the result depends on it. A
            // Statement or DatabaseMetaData is wrapped above and releases the connection itself
            // later; if the call threw, nothing was wrapped and the connection is released here.
            if (!returnsConnectionOwnedResource(method) || !handedOff) {
                c.close();
            }
        }
    }

    /**
     * Method.invoke wraps whatever the target throws in InvocationTargetException. Rethrowing the
     * cause lets callers catch the original SQLException; without it, the proxy would throw
     * UndeclaredThrowableException, because no Connection method declares
     * InvocationTargetException.
     */
    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * The choice is made on the declared return type, so createStatement, prepareStatement,
     * prepareCall and getMetaData all count as returning resources that own their connection.
     */
    private static boolean returnsConnectionOwnedResource(Method method) {
        Class<?> returnType = method.getReturnType();
        return Statement.class.isAssignableFrom(returnType)
                || DatabaseMetaData.class.isAssignableFrom(returnType);
    }

    /**
     * The proxy must implement the most specific interface the statement has. The Proxy machinery
     * casts the handler's result to the interface method's return type, so a PreparedStatement
     * wrapped only as Statement would make prepareStatement fail with a ClassCastException.
     */
    private static Object statementProxy(Statement statement, Connection owner) {
        Class<?> iface = statement instanceof CallableStatement
                ? CallableStatement.class
                : statement instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        InvocationHandler handler = (proxy, method, args) -> {
            try {
                return invoke(method, statement, args);
            } finally {
                // The owner connection is released in finally, so it goes back to the pool even
                // when the statement's own close throws. ResultSets from the statement are not
                // wrapped: JDBC closes them with their statement, and try-with-resources closes
                // them before the statement.
                if ("close".equals(method.getName())) owner.close();
            }
        };
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, handler);
    }

    /**
     * A metadata call that returns anything but a ResultSet releases the owner connection as soon
     * as it returns. A call returning a ResultSet keeps the connection and leaves its release to
     * that ResultSet's close.
     */
    private static DatabaseMetaData databaseMetaDataProxy(DatabaseMetaData metaData, Connection owner) {
        InvocationHandler handler = (proxy, method, args) -> {
            try {
                Object result = invoke(method, metaData, args);
                if (result instanceof ResultSet resultSet) {
                    return resultSetProxy(resultSet, owner);
                }
                return result;
            } finally {
                // The check uses the declared return type, so a ResultSet-returning call that
                // throws keeps the owner open, while any other call releases it even when it
                // throws.
                if (!ResultSet.class.isAssignableFrom(method.getReturnType())) {
                    owner.close();
                }
            }
        };
        return (DatabaseMetaData) Proxy.newProxyInstance(
                DatabaseMetaData.class.getClassLoader(),
                new Class<?>[]{DatabaseMetaData.class},
                handler);
    }

    /**
     * Closing the wrapped ResultSet runs its close first and then, in finally, returns the owner
     * connection to the pool.
     */
    private static ResultSet resultSetProxy(ResultSet resultSet, Connection owner) {
        InvocationHandler handler = (proxy, method, args) -> {
            try {
                return invoke(method, resultSet, args);
            } finally {
                if ("close".equals(method.getName())) owner.close();
            }
        };
        return (ResultSet) Proxy.newProxyInstance(
                ResultSet.class.getClassLoader(),
                new Class<?>[]{ResultSet.class},
                handler);
    }




    /**
     * The first query reads the base row. The four child tables are read only when that row
     * exists, and each query runs on its own borrowed connection under autocommit, so the five
     * reads are not one snapshot. No base row gives an empty Optional.
     */
    @Override
    public Optional<PlayerProfile> loadProfile(UUID uuid) throws Exception {
        // The column positions in this SELECT (1 to 20) are the indexes read below, so a column
        // added here must be added at the same position in the reads.
        String sql = "SELECT race, class, profession, guild_id, `rank`, level, xp, skill_points, profession_level, profession_xp, mana, hunger, thirst, temperature, stamina, max_stamina, initialized, last_daily_reward_ms, gameplay_era, character_slot FROM prommo_players WHERE uuid=?";
        PlayerProfile p = null;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // uuid is the primary key, so at most one row can match and the first one is
                    // the whole profile.
                    p = new PlayerProfile(uuid);
                    p.setRace(rs.getString(1)); p.setClazz(rs.getString(2)); p.setProfession(rs.getString(3));
                    // A NULL guild_id leaves the guild id unset, meaning no guild.
                    String gid = rs.getString(4); if (gid != null) p.setGuildId(UUID.fromString(gid));
                    String rankStr = rs.getString(5);
                    p.setRank(parseRankOrDefault(rankStr));
                    p.setLevel(rs.getInt(6)); p.setXp(rs.getInt(7)); p.setSkillPoints(rs.getInt(8));
                    p.setProfessionLevel(rs.getInt(9)); p.setProfessionXP(rs.getInt(10));
                    p.setMana(rs.getDouble(11)); p.setHunger(rs.getDouble(12)); p.setThirst(rs.getDouble(13));
                    p.setTemperature(rs.getDouble(14)); p.setStamina(rs.getDouble(15)); p.setMaxStamina(rs.getDouble(16));
                    // Only the value 1 counts as initialized; 0 or any other stored number reads
                    // as false. listCharacters instead treats any nonzero value as true.
                    p.setInitialized(rs.getInt(17) == 1);
                    p.setLastDailyRewardClaimMs(rs.getLong(18));
                    // An era string that GameplayEra.fromString cannot resolve falls back to
                    // MEDIEVAL, the same value as the column default.
                    p.setGameplayEra(GameplayEra.fromString(rs.getString(19), GameplayEra.MEDIEVAL));
                    p.setCharacterSlot(rs.getInt(20));
                }
            }
        }
        if (p != null) {
            String skillSql = "SELECT skill, level, xp FROM prommo_skills WHERE player_uuid=?";
            try (PreparedStatement ps = connection.prepareStatement(skillSql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String skill = rs.getString(1);
                        // Level and xp come from the same row, so each skill present in the table
                        // gets both values.
                        p.setSkillLevel(skill, rs.getInt(2));
                        p.setSkillXP(skill, rs.getInt(3));
                    }
                }
            }
            String questSql = "SELECT quest_id, progress FROM prommo_quest_progress WHERE player_uuid=?";
            try (PreparedStatement ps = connection.prepareStatement(questSql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Each stored quest row sets that quest's progress on the profile; quests
                        // without a row are not touched.
                        p.setQuestProgress(rs.getString(1), rs.getInt(2));
                    }
                }
            }
            String dailySql = "SELECT quest_id, completed_at FROM prommo_daily_quests WHERE player_uuid=?";
            try (PreparedStatement ps = connection.prepareStatement(dailySql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Each completed daily quest is put into the map returned by
                        // getCompletedDailyQuests, keyed by quest id with its completed_at value.
                        p.getCompletedDailyQuests().put(rs.getString(1), rs.getLong(2));
                    }
                }
            }
            String spellSql = "SELECT spell_id, level, xp FROM prommo_spells WHERE player_uuid=?";
            try (PreparedStatement ps = connection.prepareStatement(spellSql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String spellId = rs.getString(1);
                        int level = rs.getInt(2);
                        int xp = rs.getInt(3);
                        // Spell level and xp are set from the same row, as for skills.
                        p.setSpellLevel(spellId, level);
                        p.setSpellXP(spellId, xp);
                    }
                }
            }
            return Optional.of(p);
        }
        return Optional.empty();
    }

    /**
     * Upserts the base row, then the skill, quest, daily-quest and spell rows. Every statement
     * commits on its own connection, so a failure partway leaves the earlier parts saved. Nothing
     * here deletes child rows, so a key missing from a profile map keeps whatever row it already
     * has.
     */
    @Override
    public void saveProfile(PlayerProfile profile) throws Exception {
        String upsert = "INSERT INTO prommo_players(uuid, race, class, profession, guild_id, `rank`, level, xp, skill_points, profession_level, profession_xp, mana, hunger, thirst, temperature, stamina, max_stamina, initialized, last_daily_reward_ms, gameplay_era, character_slot) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE race=VALUES(race), class=VALUES(class), profession=VALUES(profession), guild_id=VALUES(guild_id), `rank`=VALUES(`rank`), level=VALUES(level), xp=VALUES(xp), skill_points=VALUES(skill_points), profession_level=VALUES(profession_level), profession_xp=VALUES(profession_xp), mana=VALUES(mana), hunger=VALUES(hunger), thirst=VALUES(thirst), temperature=VALUES(temperature), stamina=VALUES(stamina), max_stamina=VALUES(max_stamina), initialized=VALUES(initialized), last_daily_reward_ms=VALUES(last_daily_reward_ms), gameplay_era=VALUES(gameplay_era), character_slot=VALUES(character_slot)";
        try (PreparedStatement ps = connection.prepareStatement(upsert)) {
            ps.setString(1, profile.getUuid().toString()); ps.setString(2, profile.getRace()); ps.setString(3, profile.getClazz());
            // A profile without a guild stores NULL, which loadProfile reads back as no guild.
            ps.setString(4, profile.getProfession()); ps.setString(5, profile.getGuildId() != null ? profile.getGuildId().toString() : null);
            // The rank is stored by enum name, the form parseRankOrDefault expects on load.
            ps.setString(6, profile.getRank().name());
            ps.setInt(7, profile.getLevel()); ps.setInt(8, profile.getXp()); ps.setInt(9, profile.getSkillPoints());
            ps.setInt(10, profile.getProfessionLevel()); ps.setInt(11, profile.getProfessionXP());
            ps.setDouble(12, profile.getMana()); ps.setDouble(13, profile.getHunger()); ps.setDouble(14, profile.getThirst());
            ps.setDouble(15, profile.getTemperature()); ps.setDouble(16, profile.getStamina()); ps.setDouble(17, profile.getMaxStamina());
            // Written as 1 or 0, which matches loadProfile's check for exactly 1.
            ps.setInt(18, profile.isInitialized() ? 1 : 0);
            ps.setLong(19, profile.getLastDailyRewardClaimMs());
            ps.setString(20, profile.getGameplayEra().name());
            ps.setInt(21, profile.getCharacterSlot());
            ps.executeUpdate();
        }
        // Skills are driven by the level map, and a skill with a level but no xp entry is stored
        // with xp 0. A skill that only has xp is not written.
        String ins = "INSERT INTO prommo_skills(player_uuid, skill, level, xp) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE level=VALUES(level), xp=VALUES(xp)";
        try (PreparedStatement ps = connection.prepareStatement(ins)) {
            for (Map.Entry<String, Integer> entry : profile.getSkillLevels().entrySet()) {
                ps.setString(1, profile.getUuid().toString()); ps.setString(2, entry.getKey()); ps.setInt(3, entry.getValue()); ps.setInt(4, profile.getSkillXP().getOrDefault(entry.getKey(), 0)); ps.addBatch();
            }
            // An empty map gives an empty batch, and executeBatch then sends nothing.
            ps.executeBatch();
        }
        // ON DUPLICATE KEY updates only progress, so the (player_uuid, quest_id) key row stays in
        // place and is overwritten.
        String insQuests = "INSERT INTO prommo_quest_progress(player_uuid, quest_id, progress) VALUES(?,?,?) ON DUPLICATE KEY UPDATE progress=VALUES(progress)";
        try (PreparedStatement ps = connection.prepareStatement(insQuests)) {
            for (Map.Entry<String, Integer> entry : profile.getQuestProgress().entrySet()) {
                ps.setString(1, profile.getUuid().toString());
                ps.setString(2, entry.getKey());
                ps.setInt(3, entry.getValue());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        // Later saves overwrite completed_at with the value from the profile map.
        String insDaily = "INSERT INTO prommo_daily_quests(player_uuid, quest_id, completed_at) VALUES(?,?,?) ON DUPLICATE KEY UPDATE completed_at=VALUES(completed_at)";
        try (PreparedStatement ps = connection.prepareStatement(insDaily)) {
            for (Map.Entry<String, Long> entry : profile.getCompletedDailyQuests().entrySet()) {
                ps.setString(1, profile.getUuid().toString());
                ps.setString(2, entry.getKey());
                ps.setLong(3, entry.getValue());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        // As with skills, the level map drives the loop and missing xp defaults to 0.
        String insSpells = "INSERT INTO prommo_spells(player_uuid, spell_id, level, xp) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE level=VALUES(level), xp=VALUES(xp)";
        try (PreparedStatement ps = connection.prepareStatement(insSpells)) {
            for (Map.Entry<String, Integer> entry : profile.getSpellLevels().entrySet()) {
                ps.setString(1, profile.getUuid().toString());
                ps.setString(2, entry.getKey());
                ps.setInt(3, entry.getValue());
                ps.setInt(4, profile.getSpellXP().getOrDefault(entry.getKey(), 0));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Characters come back ordered by slot_index ascending. An account with none gives an empty
     * list, never null.
     */
    @Override
    public List<CharacterRecord> listCharacters(UUID accountUuid) throws Exception {
        List<CharacterRecord> out = new ArrayList<>();
        String sql = "SELECT character_id, slot_index, name, race, class, era, initialized, created_at, last_played_at FROM prommo_characters WHERE player_uuid=? ORDER BY slot_index ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, accountUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The account UUID comes from the argument rather than from the row, since the
                    // WHERE clause already fixes it.
                    CharacterRecord rec = new CharacterRecord(UUID.fromString(rs.getString(1)), accountUuid);
                    rec.setSlotIndex(rs.getInt(2));
                    rec.setName(rs.getString(3));
                    rec.setRace(rs.getString(4));
                    rec.setClazz(rs.getString(5));
                    // Unknown or NULL era strings become MEDIEVAL.
                    rec.setEra(GameplayEra.fromString(rs.getString(6), GameplayEra.MEDIEVAL));
                    // Any nonzero initialized value reads as true.
                    rec.setInitialized(rs.getInt(7) != 0);
                    rec.setCreatedAtMs(rs.getLong(8));
                    rec.setLastPlayedAtMs(rs.getLong(9));
                    out.add(rec);
                }
            }
        }
        return out;
    }

    /**
     * The comparison is case-insensitive because both sides are passed through lower(), and LIMIT
     * 1 returns a single match. The record's name is set from the argument, so looking up "bob"
     * for a stored "Bob" returns a record named "bob".
     */
    @Override
    public Optional<CharacterRecord> findCharacterByName(String name) throws Exception {
        String sql = "SELECT character_id, player_uuid, slot_index, race, class, era, initialized, created_at, last_played_at FROM prommo_characters WHERE lower(name)=lower(?) LIMIT 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                // player_uuid is read first because the CharacterRecord constructor needs the
                // account UUID.
                UUID accountUuid = UUID.fromString(rs.getString(2));
                CharacterRecord rec = new CharacterRecord(UUID.fromString(rs.getString(1)), accountUuid);
                rec.setName(name);
                rec.setSlotIndex(rs.getInt(3));
                rec.setRace(rs.getString(4));
                rec.setClazz(rs.getString(5));
                rec.setEra(GameplayEra.fromString(rs.getString(6), GameplayEra.MEDIEVAL));
                rec.setInitialized(rs.getInt(7) != 0);
                rec.setCreatedAtMs(rs.getLong(8));
                rec.setLastPlayedAtMs(rs.getLong(9));
                return Optional.of(rec);
            }
        }
    }

    /**
     * Empty when the account has never saved an active character.
     */
    @Override
    public Optional<UUID> loadActiveCharacterId(UUID accountUuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("SELECT character_id FROM prommo_active_character WHERE player_uuid=?")) {
            ps.setString(1, accountUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(UUID.fromString(rs.getString(1)));
            }
        }
        return Optional.empty();
    }

    /**
     * Upsert on player_uuid: each account keeps exactly one row, and saving replaces its
     * character_id.
     */
    @Override
    public void saveActiveCharacterId(UUID accountUuid, UUID characterId) throws Exception {
        String sql = "INSERT INTO prommo_active_character(player_uuid, character_id) VALUES(?,?) ON DUPLICATE KEY UPDATE character_id=VALUES(character_id)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, accountUuid.toString());
            ps.setString(2, characterId.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Builds a record with only id, account, slot and name set, and writes it at once. Every other
     * field holds whatever CharacterRecord starts with; a null era is stored as MEDIEVAL by
     * saveCharacterRecord.
     */
    @Override
    public CharacterRecord createCharacter(UUID accountUuid, int slotIndex, String name, UUID characterId) throws Exception {
        CharacterRecord rec = new CharacterRecord(characterId, accountUuid);
        rec.setSlotIndex(slotIndex);
        rec.setName(name);
        saveCharacterRecord(rec);
        return rec;
    }

    /**
     * Inserts a new row or, when character_id already exists, updates it. created_at and
     * player_uuid are left out of the UPDATE list, so the creation time and owning account from
     * the first save are kept.
     */
    @Override
    public void saveCharacterRecord(CharacterRecord rec) throws Exception {
        String sql = "INSERT INTO prommo_characters(character_id, player_uuid, slot_index, name, race, class, era, initialized, created_at, last_played_at) VALUES(?,?,?,?,?,?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE slot_index=VALUES(slot_index), name=VALUES(name), race=VALUES(race), class=VALUES(class), era=VALUES(era), initialized=VALUES(initialized), last_played_at=VALUES(last_played_at)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, rec.getCharacterId().toString());
            ps.setString(2, rec.getAccountUuid().toString());
            ps.setInt(3, rec.getSlotIndex());
            ps.setString(4, rec.getName());
            ps.setString(5, rec.getRace());
            ps.setString(6, rec.getClazz());
            // A null era is stored as MEDIEVAL, because the era column is NOT NULL.
            ps.setString(7, rec.getEra() != null ? rec.getEra().name() : GameplayEra.MEDIEVAL.name());
            ps.setInt(8, rec.isInitialized() ? 1 : 0);
            ps.setLong(9, rec.getCreatedAtMs());
            ps.setLong(10, rec.getLastPlayedAtMs());
            ps.executeUpdate();
        }
    }

    /**
     * Removes the inventory rows first and then the character row, as two separate autocommit
     * statements.
     */
    @Override
    public void deleteCharacter(UUID characterId) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_character_inventory WHERE character_id=?")) {
            ps.setString(1, characterId.toString());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_characters WHERE character_id=?")) {
            ps.setString(1, characterId.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Reads into a 41-slot array. Rows whose slot falls outside 0 to 40 are skipped, and a NULL
     * item_data leaves that slot null. Any row at all, even a skipped one, makes the result
     * present; with no rows the result is empty.
     */
    @Override
    public Optional<ItemStack[]> loadCharacterInventory(UUID characterId) throws Exception {
        ItemStack[] contents = new ItemStack[41];
        boolean any = false;
        try (PreparedStatement ps = connection.prepareStatement("SELECT slot, item_data FROM prommo_character_inventory WHERE character_id=?")) {
            ps.setString(1, characterId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    any = true;
                    int slot = rs.getInt(1);
                    if (slot >= 0 && slot < contents.length) {
                        byte[] data = rs.getBytes(2);
                        if (data != null) contents[slot] = ItemStack.deserializeBytes(data);
                    }
                }
            }
        }
        return any ? Optional.of(contents) : Optional.empty();
    }

    /**
     * Replaces the stored inventory by deleting all rows and inserting the current ones, as
     * autocommit statements. Null and air entries are not written, so an inventory with no items
     * leaves no rows and a later load returns empty rather than 41 nulls.
     */
    @Override
    public void saveCharacterInventory(UUID characterId, ItemStack[] contents) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_character_inventory WHERE character_id=?")) {
            ps.setString(1, characterId.toString());
            ps.executeUpdate();
        }
        String sql = "INSERT INTO prommo_character_inventory(character_id, slot, item_data) VALUES(?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Entries past index 40 are ignored: with a 45-element array, only slots 0 to 40 are
            // written, matching the load array size.
            int limit = Math.min(41, contents.length);
            for (int i = 0; i < limit; i++) {
                if (contents[i] != null && !contents[i].getType().isAir()) {
                    ps.setString(1, characterId.toString());
                    ps.setInt(2, i);
                    ps.setBytes(3, contents[i].serializeAsBytes());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
    }

    /**
     * Returns a 54-slot array and is always present, so a player with no rows gets 54 nulls. The
     * stored slot number is used directly as the array index.
     */
    @Override
    public Optional<ItemStack[]> loadBank(UUID uuid) throws Exception {
        ItemStack[] contents = new ItemStack[54];
        String sql = "SELECT slot, item_data FROM prommo_bank WHERE player_uuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int slot = rs.getInt(1); byte[] data = rs.getBytes(2);
                    if (data != null) contents[slot] = ItemStack.deserializeBytes(data);
                }
            }
        }
        return Optional.of(contents);
    }

    @Override
    public void saveBank(UUID uuid, ItemStack[] contents) throws Exception {
        // Emptied slots must not keep their old rows; the delete and the rewrite commit as one unit.
        connection.setAutoCommit(false);
        try {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_bank WHERE player_uuid=?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            String ins = "INSERT INTO prommo_bank(player_uuid, slot, item_data) VALUES(?,?,?) ON DUPLICATE KEY UPDATE item_data=VALUES(item_data)";
            try (PreparedStatement ps = connection.prepareStatement(ins)) {
                for (int i = 0; i < contents.length; i++) {
                    // Only null entries are skipped here; an air stack is still serialized and
                    // stored.
                    if (contents[i] != null) {
                        ps.setString(1, uuid.toString());
                        ps.setInt(2, i); ps.setBytes(3, contents[i].serializeAsBytes());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            // Always restoring autocommit is what returns the pinned connection to the pool and
            // unpins the thread. Leaving it out would send every later call from this thread to
            // the stale connection.
            connection.setAutoCommit(true);
        }
    }

    /**
     * The snapshot is present when any row exists, including the slot -1 marker row that
     * saveArenaSnapshot writes. Negative slots are skipped, as are slots of 41 or more.
     */
    @Override
    public Optional<ItemStack[]> loadArenaSnapshot(UUID uuid) throws Exception {
        ItemStack[] contents = new ItemStack[41];
        String sql = "SELECT slot, item_data FROM prommo_arena_snapshot WHERE player_uuid=?";
        boolean anyRow = false;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    anyRow = true;
                    int slot = rs.getInt(1); if (slot < 0) continue;
                    byte[] data = rs.getBytes(2);
                    if (slot < contents.length && data != null) contents[slot] = ItemStack.deserializeBytes(data);
                }
            }
        }
        return anyRow ? Optional.of(contents) : Optional.empty();
    }

    /**
     * Deletes the old snapshot, writes a marker row at slot -1, then writes one row per non-air
     * item. The marker means a snapshot taken of an empty inventory still loads as present, as 41
     * nulls, so it can be told apart from having no snapshot. The three steps are separate
     * autocommit statements.
     */
    @Override
    public void saveArenaSnapshot(UUID uuid, ItemStack[] contents) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_arena_snapshot WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString()); ps.executeUpdate();
        }
        String ins = "INSERT INTO prommo_arena_snapshot(player_uuid, slot, item_data) VALUES(?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(ins)) {
            // The marker's item_data is a single byte that loadArenaSnapshot never deserializes,
            // because it skips slot -1 before reading data.
            ps.setString(1, uuid.toString()); ps.setInt(2, -1); ps.setBytes(3, new byte[]{0});
            ps.executeUpdate();
        }
        try (PreparedStatement ps = connection.prepareStatement(ins)) {
            for (int i = 0; i < contents.length; i++) {
                // Slots of 41 or more are written, but loadArenaSnapshot drops them because its
                // array has 41 slots.
                if (contents[i] != null && !contents[i].getType().isAir()) {
                    ps.setString(1, uuid.toString()); ps.setInt(2, i);
                    ps.setBytes(3, contents[i].serializeAsBytes());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
    }

    /**
     * Removes the marker row along with the items, so a later loadArenaSnapshot returns empty.
     */
    @Override
    public void deleteArenaSnapshot(UUID uuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_arena_snapshot WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString()); ps.executeUpdate();
        }
    }

    /**
     * Returns ArenaStats.ZERO when the player has no row.
     */
    @Override
    public ArenaStats loadArenaStats(UUID uuid) throws Exception {
        String sql = "SELECT wins, losses, draws FROM prommo_arena_stats WHERE player_uuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return new ArenaStats(rs.getInt(1), rs.getInt(2), rs.getInt(3));
            }
        }
        return ArenaStats.ZERO;
    }

    @Override
    public void addArenaWin(UUID uuid) throws Exception {
        // A first result creates the row with this count at 1 and the others at 0. Later results
        // add 1 in the database, so concurrent updates are not lost to a read-modify-write.
        String sql = "INSERT INTO prommo_arena_stats(player_uuid, wins, losses, draws) VALUES(?,1,0,0) ON DUPLICATE KEY UPDATE wins = wins + 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) { ps.setString(1, uuid.toString()); ps.executeUpdate(); }
    }

    @Override
    public void addArenaLoss(UUID uuid) throws Exception {
        String sql = "INSERT INTO prommo_arena_stats(player_uuid, wins, losses, draws) VALUES(?,0,1,0) ON DUPLICATE KEY UPDATE losses = losses + 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) { ps.setString(1, uuid.toString()); ps.executeUpdate(); }
    }

    @Override
    public void addArenaDraw(UUID uuid) throws Exception {
        String sql = "INSERT INTO prommo_arena_stats(player_uuid, wins, losses, draws) VALUES(?,0,0,1) ON DUPLICATE KEY UPDATE draws = draws + 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) { ps.setString(1, uuid.toString()); ps.executeUpdate(); }
    }

    /**
     * 1000 for a player without a row, equal to the column default given by the migration.
     */
    @Override
    public int loadArenaElo(UUID uuid) throws Exception {
        String sql = "SELECT elo FROM prommo_arena_stats WHERE player_uuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        }
        return 1000;
    }

    @Override
    public void saveArenaElo(UUID uuid, int elo) throws Exception {
        // A new row gets wins, losses and draws from their table defaults of 0; an existing row
        // only has elo replaced.
        String sql = "INSERT INTO prommo_arena_stats(player_uuid, elo) VALUES(?,?) ON DUPLICATE KEY UPDATE elo = VALUES(elo)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, elo);
            ps.executeUpdate();
        }
    }

    /**
     * Each Object[] is {UUID, wins, losses, draws, elo}, with the Integer values in that order,
     * sorted by elo from highest. The ORDER BY gives no order among equal elo values.
     */
    @Override
    public List<Object[]> loadArenaLeaderboard(int limit) throws Exception {
        List<Object[]> results = new ArrayList<>();
        String sql = "SELECT player_uuid, wins, losses, draws, elo FROM prommo_arena_stats ORDER BY elo DESC LIMIT ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(new Object[]{
                        UUID.fromString(rs.getString(1)),
                        rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5)
                    });
                }
            }
        }
        return results;
    }

    /**
     * Always present; a player with none gets an empty set.
     */
    @Override
    public Optional<Set<String>> loadAchievements(UUID uuid) throws Exception {
        Set<String> achievements = new HashSet<>();
        String sql = "SELECT achievement FROM prommo_achievements WHERE player_uuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) achievements.add(rs.getString(1)); }
        }
        return Optional.of(achievements);
    }

    @Override
    public void saveAchievement(UUID uuid, String achievement) throws Exception {
        // Updating the key column to its own value makes a repeated save a no-op instead of a
        // duplicate-key error.
        String sql = "INSERT INTO prommo_achievements(player_uuid, achievement) VALUES(?,?) ON DUPLICATE KEY UPDATE achievement=VALUES(achievement)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) { ps.setString(1, uuid.toString()); ps.setString(2, achievement); ps.executeUpdate(); }
    }


    /**
     * Lists only titles with unlocked=1, in the order the database returns them, and is always
     * present.
     */
    @Override
    public Optional<List<String>> loadTitles(UUID uuid) throws Exception {
        List<String> titles = new ArrayList<>();
        String sql = "SELECT title FROM prommo_titles WHERE player_uuid=? AND unlocked=1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) titles.add(rs.getString(1)); }
        }
        return Optional.of(titles);
    }

    /**
     * Returns the first row with active=1; a NULL or blank title counts as none.
     */
    @Override
    public Optional<String> loadActiveTitle(UUID uuid) throws Exception {
        String sql = "SELECT title FROM prommo_titles WHERE player_uuid=? AND active=1 LIMIT 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String t = rs.getString(1);
                    if (t != null && !t.isBlank()) return Optional.of(t);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void saveTitle(UUID uuid, String title, boolean unlocked, boolean active) throws Exception {
        // Overwrites both flags for the title. Setting active here does not clear other titles,
        // which setActiveTitle does.
        String sql = "INSERT INTO prommo_titles(player_uuid, title, unlocked, active) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE unlocked=VALUES(unlocked), active=VALUES(active)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString()); ps.setString(2, title); ps.setInt(3, unlocked ? 1 : 0); ps.setInt(4, active ? 1 : 0);
            ps.executeUpdate();
        }
    }

    /**
     * First clears active on every title of the player, then sets it on the named one. If the
     * named title has no row, the player ends up with no active title. The two updates commit
     * separately.
     */
    @Override
    public void setActiveTitle(UUID uuid, String title) throws Exception {
        try (PreparedStatement ps0 = connection.prepareStatement("UPDATE prommo_titles SET active=0 WHERE player_uuid=?")) {
            ps0.setString(1, uuid.toString());
            ps0.executeUpdate();
        }
        String sql = "UPDATE prommo_titles SET active=1 WHERE player_uuid=? AND title=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString()); ps.setString(2, title); ps.executeUpdate();
        }
    }

    /**
     * Always present, mapping faction to points, and empty for a player with no rows.
     */
    @Override
    public Optional<Map<String, Integer>> loadReputation(UUID uuid) throws Exception {
        Map<String, Integer> rep = new HashMap<>();
        String sql = "SELECT faction, points FROM prommo_reputation WHERE player_uuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) rep.put(rs.getString(1), rs.getInt(2)); }
        }
        return Optional.of(rep);
    }

    @Override
    public void saveReputation(UUID uuid, String faction, int points) throws Exception {
        // Stores an absolute value: the given points replace the old ones rather than being added
        // to them.
        String sql = "INSERT INTO prommo_reputation(player_uuid, faction, points) VALUES(?,?,?) ON DUPLICATE KEY UPDATE points=VALUES(points)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) { ps.setString(1, uuid.toString()); ps.setString(2, faction); ps.setInt(3, points); ps.executeUpdate(); }
    }

    /**
     * Rows whose world is not loaded on this server are left out of the map. Only x, y and z are
     * stored, so each Location has the constructor's default yaw and pitch.
     */
    @Override
    public Map<String, Location> loadWaypoints(UUID uuid) throws Exception {
        Map<String, Location> wps = new HashMap<>();
        String sql = "SELECT name, world, x, y, z FROM prommo_waypoints WHERE player_uuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    World w = Bukkit.getWorld(rs.getString(2));
                    if (w != null) wps.put(rs.getString(1), new Location(w, rs.getDouble(3), rs.getDouble(4), rs.getDouble(5)));
                }
            }
        }
        return wps;
    }

    /**
     * The location must have a world, because its name is read with no null check. Yaw and pitch
     * are not stored, and saving an existing name moves that waypoint.
     */
    @Override
    public void saveWaypoint(UUID uuid, String name, Location loc) throws Exception {
        String sql = "INSERT INTO prommo_waypoints(player_uuid, name, world, x, y, z) VALUES(?,?,?,?,?,?) ON DUPLICATE KEY UPDATE world=VALUES(world), x=VALUES(x), y=VALUES(y), z=VALUES(z)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString()); ps.setString(2, name); ps.setString(3, loc.getWorld().getName());
            ps.setDouble(4, loc.getX()); ps.setDouble(5, loc.getY()); ps.setDouble(6, loc.getZ());
            ps.executeUpdate();
        }
    }

    /**
     * Always present; an empty set when the player has no talents.
     */
    @Override
    public Optional<Set<String>> loadTalents(UUID uuid) throws Exception {
        Set<String> talents = new HashSet<>();
        String sql = "SELECT talent FROM prommo_talents WHERE player_uuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) talents.add(rs.getString(1)); }
        }
        return Optional.of(talents);
    }

    @Override
    public void saveTalent(UUID uuid, String talent) throws Exception {
        // INSERT IGNORE makes learning the same talent twice a no-op.
        String sql = "INSERT IGNORE INTO prommo_talents(player_uuid, talent) VALUES(?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) { ps.setString(1, uuid.toString()); ps.setString(2, talent); ps.executeUpdate(); }
    }

    /**
     * Empty when there is no row for this season, so a season with no entry can be told apart from
     * one stored with 0 points.
     */
    @Override
    public Optional<Integer> loadSeasonPoints(UUID uuid, int season) throws Exception {
        String sql = "SELECT points FROM prommo_seasons WHERE player_uuid=? AND season=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString()); ps.setInt(2, season);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return Optional.of(rs.getInt(1)); }
        }
        return Optional.empty();
    }

    @Override
    public void saveSeasonPoints(UUID uuid, int season, int points) throws Exception {
        // Replaces the season's points rather than adding to them.
        String sql = "INSERT INTO prommo_seasons(player_uuid, season, points) VALUES(?,?,?) ON DUPLICATE KEY UPDATE points=VALUES(points)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) { ps.setString(1, uuid.toString()); ps.setInt(2, season); ps.setInt(3, points); ps.executeUpdate(); }
    }

    /**
     * The reward ids claimed in this season only; claims from other seasons are not included.
     */
    @Override
    public Set<String> loadSeasonClaims(UUID uuid, int season) throws Exception {
        Set<String> claims = new HashSet<>();
        String sql = "SELECT reward_id FROM prommo_season_claims WHERE player_uuid=? AND season=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString()); ps.setInt(2, season);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) claims.add(rs.getString(1)); }
        }
        return claims;
    }

    @Override
    public void saveSeasonClaim(UUID uuid, int season, String rewardId) throws Exception {
        // INSERT IGNORE on the (player, season, reward) key keeps the first claim and its
        // claimed_at. The timestamp is the system clock at the moment of the call.
        String sql = "INSERT IGNORE INTO prommo_season_claims(player_uuid, season, reward_id, claimed_at) VALUES(?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, season);
            ps.setString(3, rewardId);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    @Override
    public void deleteWaypoint(UUID uuid, String name) throws Exception {
        // The name must match exactly for the row to be deleted.
        String sql = "DELETE FROM prommo_waypoints WHERE player_uuid=? AND name=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) { ps.setString(1, uuid.toString()); ps.setString(2, name); ps.executeUpdate(); }
    }

    /**
     * Reads the guild row, then its members and invitations with nested queries while the outer
     * ResultSet is still open. Each query holds its own pooled connection, so up to two are in use
     * here, and three when called from loadAllGuilds.
     */
    @Override
    public Optional<Guild> loadGuild(UUID guildId) throws Exception {
        String sql = "SELECT name, leader, tag, level, experience, balance, home_world, home_x, home_y, home_z, home_yaw, home_pitch FROM prommo_guilds WHERE uuid=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, guildId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Name, leader and tag go to the constructor; the other columns are applied
                    // through setters afterwards.
                    Guild guild = new Guild(guildId, rs.getString(1), UUID.fromString(rs.getString(2)), rs.getString(3));
                    guild.setLevel(rs.getInt(4));
                    guild.setExperience(rs.getInt(5));
                    guild.setBalance(rs.getDouble(6));
                    guild.setHomeWorld(rs.getString(7));
                    guild.setHomeX(rs.getDouble(8));
                    guild.setHomeY(rs.getDouble(9));
                    guild.setHomeZ(rs.getDouble(10));
                    guild.setHomeYaw(rs.getFloat(11));
                    guild.setHomePitch(rs.getFloat(12));

                    String memberSql = "SELECT player_uuid, `rank` FROM prommo_guild_members WHERE guild_uuid=?";
                    try (PreparedStatement ps2 = connection.prepareStatement(memberSql)) {
                        ps2.setString(1, guildId.toString());
                        try (ResultSet rs2 = ps2.executeQuery()) {
                            while (rs2.next()) {
                                UUID mUuid = UUID.fromString(rs2.getString(1));
                                String rank = rs2.getString(2);
                                // Each member is added at most once, and a NULL or empty rank
                                // leaves the member with whatever rank the Guild assigns by
                                // default.
                                if (!guild.getMembers().contains(mUuid)) guild.addMember(mUuid);
                                if (rank != null && !rank.isEmpty()) guild.setRank(mUuid, rank);
                            }
                        }
                    }
                    // Invitations are cleared before the stored ones are added, so the loaded
                    // guild holds exactly the rows in prommo_guild_invites.
                    guild.clearInvitations();
                    try (PreparedStatement ps3 = connection.prepareStatement(
                            "SELECT player_uuid, expires_at FROM prommo_guild_invites WHERE guild_uuid=?")) {
                        ps3.setString(1, guildId.toString());
                        try (ResultSet rs3 = ps3.executeQuery()) {
                            while (rs3.next()) {
                                guild.addInvitation(UUID.fromString(rs3.getString(1)), rs3.getLong(2));
                            }
                        }
                    }
                    return Optional.of(guild);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Upserts the guild row, then replaces its members and its invitations by deleting all rows
     * and inserting the current ones. These are separate autocommit statements, so a failure
     * between a delete and its insert leaves that set empty in the table.
     */
    @Override
    public void saveGuild(Guild guild) throws Exception {
        String upsert = "INSERT INTO prommo_guilds(uuid, name, leader, tag, level, experience, balance, home_world, home_x, home_y, home_z, home_yaw, home_pitch) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE name=VALUES(name), leader=VALUES(leader), tag=VALUES(tag), level=VALUES(level), experience=VALUES(experience), balance=VALUES(balance), home_world=VALUES(home_world), home_x=VALUES(home_x), home_y=VALUES(home_y), home_z=VALUES(home_z), home_yaw=VALUES(home_yaw), home_pitch=VALUES(home_pitch)";
        try (PreparedStatement ps = connection.prepareStatement(upsert)) {
            ps.setString(1, guild.getId().toString());
            ps.setString(2, guild.getName());
            ps.setString(3, guild.getLeader().toString());
            ps.setString(4, guild.getTag());
            ps.setInt(5, guild.getLevel());
            ps.setInt(6, guild.getExperience());
            ps.setDouble(7, guild.getBalance());
            ps.setString(8, guild.getHomeWorld());
            ps.setDouble(9, guild.getHomeX());
            ps.setDouble(10, guild.getHomeY());
            ps.setDouble(11, guild.getHomeZ());
            ps.setFloat(12, guild.getHomeYaw());
            ps.setFloat(13, guild.getHomePitch());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_guild_members WHERE guild_uuid=?")) {
            ps.setString(1, guild.getId().toString());
            ps.executeUpdate();
        }
        String ins = "INSERT INTO prommo_guild_members(guild_uuid, player_uuid, `rank`) VALUES(?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(ins)) {
            for (UUID member : guild.getMembers()) {
                ps.setString(1, guild.getId().toString());
                ps.setString(2, member.toString());
                // If getRank returns null the column stores NULL, since an explicit value replaces
                // the 'MEMBER' default.
                ps.setString(3, guild.getRank(member));
                ps.addBatch();
            }
            ps.executeBatch();
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_guild_invites WHERE guild_uuid=?")) {
            ps.setString(1, guild.getId().toString());
            ps.executeUpdate();
        }
        String insInv = "INSERT INTO prommo_guild_invites(guild_uuid, player_uuid, expires_at) VALUES(?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(insInv)) {
            for (Map.Entry<UUID, Long> e : guild.getInvitationEntries()) {
                ps.setString(1, guild.getId().toString());
                ps.setString(2, e.getKey().toString());
                ps.setLong(3, e.getValue());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Deletes the guild row first, then its members and invites; each delete commits on its own.
     */
    @Override
    public void deleteGuild(UUID guildId) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_guilds WHERE uuid=?")) {
            ps.setString(1, guildId.toString());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_guild_members WHERE guild_uuid=?")) {
            ps.setString(1, guildId.toString());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_guild_invites WHERE guild_uuid=?")) {
            ps.setString(1, guildId.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Loads ids first, then each guild in full through loadGuild, which makes one id query plus
     * three queries per guild. A guild removed between the two steps is dropped by ifPresent.
     */
    @Override
    public List<Guild> loadAllGuilds() throws Exception {
        List<Guild> guilds = new ArrayList<>();
        String sql = "SELECT uuid FROM prommo_guilds";
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                loadGuild(UUID.fromString(rs.getString(1))).ifPresent(guilds::add);
            }
        }
        return guilds;
    }


    /**
     * Keys are world, chunk x and chunk z joined by commas: world "world" with chunk (3, -5) gives
     * "world,3,-5".
     */
    @Override
    public Map<String, UUID> loadAllTerritoryClaims() throws Exception {
        Map<String, UUID> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT world, chunk_x, chunk_z, owner_uuid FROM prommo_territory")) {
            while (rs.next()) {
                String key = rs.getString(1) + "," + rs.getInt(2) + "," + rs.getInt(3);
                map.put(key, UUID.fromString(rs.getString(4)));
            }
        }
        return map;
    }

    /**
     * A claim on an already-owned chunk replaces its owner.
     */
    @Override
    public void saveTerritoryClaim(String world, int chunkX, int chunkZ, UUID owner) throws Exception {
        String sql = "INSERT INTO prommo_territory(world, chunk_x, chunk_z, owner_uuid) VALUES(?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE owner_uuid=VALUES(owner_uuid)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setInt(2, chunkX);
            ps.setInt(3, chunkZ);
            ps.setString(4, owner.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Deleting a chunk with no claim does nothing and throws nothing.
     */
    @Override
    public void deleteTerritoryClaim(String world, int chunkX, int chunkZ) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM prommo_territory WHERE world=? AND chunk_x=? AND chunk_z=?")) {
            ps.setString(1, world);
            ps.setInt(2, chunkX);
            ps.setInt(3, chunkZ);
            ps.executeUpdate();
        }
    }

    /**
     * A listing with NULL item_data loads as an AIR stack rather than being skipped.
     */
    @Override
    public List<StorageModels.PersistedAuction> loadAuctionListings() throws Exception {
        List<StorageModels.PersistedAuction> list = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, seller_uuid, price, item_data FROM prommo_auction")) {
            while (rs.next()) {
                long id = rs.getLong(1);
                UUID seller = UUID.fromString(rs.getString(2));
                double price = rs.getDouble(3);
                byte[] data = rs.getBytes(4);
                ItemStack item = data != null ? ItemStack.deserializeBytes(data) : new ItemStack(Material.AIR);
                list.add(new StorageModels.PersistedAuction(id, seller, item, price));
            }
        }
        return list;
    }

    /**
     * Returns the AUTO_INCREMENT id read through the generated keys, and throws when the driver
     * returns none.
     */
    @Override
    public long insertAuctionListing(UUID sellerUuid, ItemStack item, double price) throws Exception {
        String sql = "INSERT INTO prommo_auction(seller_uuid, price, item_data) VALUES(?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, sellerUuid.toString());
            ps.setDouble(2, price);
            ps.setBytes(3, item.serializeAsBytes());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        }
        throw new SQLException("No auction id generated");
    }

    /**
     * true only when a row was deleted, so false means no listing had that id.
     */
    @Override
    public boolean deleteAuctionListing(long id) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_auction WHERE id=?")) {
            ps.setLong(1, id);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Mail is returned in insertion order by id, with read_at 0 for mail that was never marked
     * read.
     */
    @Override
    public List<StorageModels.PersistedMail> loadAllMailEntries() throws Exception {
        List<StorageModels.PersistedMail> list = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, to_uuid, from_name, message, ts, read_at FROM prommo_mail ORDER BY id")) {
            while (rs.next()) {
                list.add(new StorageModels.PersistedMail(rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getLong(6)));
            }
        }
        return list;
    }

    @Override
    public long insertMailEntry(UUID toUuid, String fromName, String message) throws Exception {
        // The sent timestamp comes from the system clock here, not from the caller, and read_at
        // starts at 0.
        long ts = System.currentTimeMillis();
        String sql = "INSERT INTO prommo_mail(to_uuid, from_name, message, ts, read_at) VALUES(?,?,?,?,0)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, toUuid.toString());
            ps.setString(2, fromName);
            ps.setString(3, message);
            ps.setLong(4, ts);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        }
        throw new SQLException("No mail id generated");
    }

    /**
     * The update matches only when both id and recipient agree, so a mail id belonging to another
     * player returns false and is left unchanged.
     */
    @Override
    public boolean markMailRead(long id, UUID toUuid, long readAtMs) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE prommo_mail SET read_at=? WHERE id=? AND to_uuid=?")) {
            ps.setLong(1, readAtMs);
            ps.setLong(2, id);
            ps.setString(3, toUuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Like markMailRead, a delete needs both the id and the recipient to match.
     */
    @Override
    public boolean deleteMailEntry(long id, UUID toUuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM prommo_mail WHERE id=? AND to_uuid=?")) {
            ps.setLong(1, id);
            ps.setString(2, toUuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Returns how many mails were removed, 0 when the player had none.
     */
    @Override
    public int deleteAllMailEntries(UUID toUuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_mail WHERE to_uuid=?")) {
            ps.setString(1, toUuid.toString());
            return ps.executeUpdate();
        }
    }

    /**
     * The comparison is strict: with a cutoff of 1000, a mail with ts 999 is removed and one with
     * ts 1000 stays.
     */
    @Override
    public int deleteOldMailEntries(long beforeTimestampMs) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_mail WHERE ts<?")) {
            ps.setLong(1, beforeTimestampMs);
            return ps.executeUpdate();
        }
    }

    /**
     * Groups rows by board name into one map per board, from player to value. Boards without rows
     * do not appear.
     */
    @Override
    public Map<String, Map<UUID, Integer>> loadLeaderboards() throws Exception {
        Map<String, Map<UUID, Integer>> boards = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT board, player_uuid, value FROM prommo_leaderboard")) {
            while (rs.next()) {
                String board = rs.getString(1);
                UUID uuid = UUID.fromString(rs.getString(2));
                int value = rs.getInt(3);
                boards.computeIfAbsent(board, k -> new HashMap<>()).put(uuid, value);
            }
        }
        return boards;
    }

    /**
     * Stores the given value as is, replacing any earlier value for that player on that board.
     */
    @Override
    public void upsertLeaderboard(String board, UUID uuid, int value) throws Exception {
        String sql = "INSERT INTO prommo_leaderboard(board, player_uuid, value) VALUES(?,?,?) " +
                "ON DUPLICATE KEY UPDATE value=VALUES(value)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, board);
            ps.setString(2, uuid.toString());
            ps.setInt(3, value);
            ps.executeUpdate();
        }
    }

    /**
     * Sorted by sort_order, then id, so entries with the same sort_order keep their insertion
     * order.
     */
    @Override
    public List<StorageModels.ServerShopEntry> loadServerShopItems() throws Exception {
        List<StorageModels.ServerShopEntry> list = new ArrayList<>();
        String sql = "SELECT id, kind, material, custom_id, mmo_type, mmo_id, display_material, price, amount, sort_order, " +
                "category, stock, max_per_player " +
                "FROM prommo_server_shop ORDER BY sort_order ASC, id ASC";
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                list.add(new StorageModels.ServerShopEntry(
                        rs.getLong(1),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getString(4),
                        rs.getString(5),
                        rs.getString(6),
                        rs.getString(7),
                        rs.getDouble(8),
                        rs.getInt(9),
                        rs.getInt(10),
                        rs.getString(11),
                        rs.getInt(12),
                        rs.getInt(13)
                ));
            }
        }
        return list;
    }

    /**
     * Replaces the whole shop in one pinned transaction: a failed insert rolls back the delete
     * too. The entries' own ids are not written, so every row gets a new AUTO_INCREMENT id.
     */
    @Override
    public void replaceServerShopItems(List<StorageModels.ServerShopEntry> items) throws Exception {
        connection.setAutoCommit(false);
        try {
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("DELETE FROM prommo_server_shop");
            }
            String sql = "INSERT INTO prommo_server_shop(kind, material, custom_id, mmo_type, mmo_id, display_material, price, amount, sort_order, category, stock, max_per_player) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (StorageModels.ServerShopEntry e : items) {
                    ps.setString(1, e.kind());
                    ps.setString(2, e.material());
                    ps.setString(3, e.customId());
                    ps.setString(4, e.mmoType());
                    ps.setString(5, e.mmoId());
                    ps.setString(6, e.displayMaterial());
                    ps.setDouble(7, e.price());
                    ps.setInt(8, e.amount());
                    ps.setInt(9, e.sortOrder());
                    // A null or blank category is stored as "general", the same value the column
                    // defaults to.
                    ps.setString(10, e.category() != null && !e.category().isBlank() ? e.category() : "general");
                    ps.setInt(11, e.stock());
                    ps.setInt(12, e.maxPerPlayer());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    @Override
    public void deleteServerShopItem(long id) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_server_shop WHERE id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Inserts one entry with the same column rules as replaceServerShopItems and returns its new
     * id, throwing when none is generated.
     */
    @Override
    public long insertServerShopItem(StorageModels.ServerShopEntry e) throws Exception {
        String sql = "INSERT INTO prommo_server_shop(kind, material, custom_id, mmo_type, mmo_id, display_material, price, amount, sort_order, category, stock, max_per_player) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, e.kind());
            ps.setString(2, e.material());
            ps.setString(3, e.customId());
            ps.setString(4, e.mmoType());
            ps.setString(5, e.mmoId());
            ps.setString(6, e.displayMaterial());
            ps.setDouble(7, e.price());
            ps.setInt(8, e.amount());
            ps.setInt(9, e.sortOrder());
            ps.setString(10, e.category() != null && !e.category().isBlank() ? e.category() : "general");
            ps.setInt(11, e.stock());
            ps.setInt(12, e.maxPerPlayer());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        }
        throw new SQLException("No server shop id generated");
    }

    /**
     * Changes only the two limit columns; an id with no row is a silent no-op.
     */
    @Override
    public void updateServerShopLimits(long id, int stock, int maxPerPlayer) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE prommo_server_shop SET stock=?, max_per_player=? WHERE id=?")) {
            ps.setInt(1, stock);
            ps.setInt(2, maxPerPlayer);
            ps.setLong(3, id);
            ps.executeUpdate();
        }
    }

    /**
     * Friendship rows point one way, from player to friend. A pair appears on both sides only if a
     * row was written in each direction.
     */
    @Override
    public Map<UUID, Set<UUID>> loadAllFriendships() throws Exception {
        Map<UUID, Set<UUID>> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, friend_uuid FROM prommo_friends")) {
            while (rs.next()) {
                UUID p = UUID.fromString(rs.getString(1));
                UUID f = UUID.fromString(rs.getString(2));
                map.computeIfAbsent(p, k -> new HashSet<>()).add(f);
            }
        }
        return map;
    }

    @Override
    public void addFriendship(UUID playerUuid, UUID friendUuid) throws Exception {
        // INSERT IGNORE makes adding an existing friendship a no-op.
        String sql = "INSERT IGNORE INTO prommo_friends(player_uuid, friend_uuid) VALUES(?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, friendUuid.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Removes only the given direction; a row in the opposite direction stays.
     */
    @Override
    public void removeFriendship(UUID playerUuid, UUID friendUuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM prommo_friends WHERE player_uuid=? AND friend_uuid=?")) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, friendUuid.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Maps each target to its bounty amount.
     */
    @Override
    public Map<UUID, Double> loadAllBounties() throws Exception {
        Map<UUID, Double> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT target_uuid, amount FROM prommo_bounty")) {
            while (rs.next()) {
                map.put(UUID.fromString(rs.getString(1)), rs.getDouble(2));
            }
        }
        return map;
    }

    @Override
    public void upsertBounty(UUID targetUuid, double amount) throws Exception {
        // The amount replaces any earlier bounty on the target rather than adding to it.
        String sql = "INSERT INTO prommo_bounty(target_uuid, amount) VALUES(?,?) " +
                "ON DUPLICATE KEY UPDATE amount=VALUES(amount)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, targetUuid.toString());
            ps.setDouble(2, amount);
            ps.executeUpdate();
        }
    }

    @Override
    public void deleteBounty(UUID targetUuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM prommo_bounty WHERE target_uuid=?")) {
            ps.setString(1, targetUuid.toString());
            ps.executeUpdate();
        }
    }



    /**
     * The key is the friend's UUID, an underscore, then the owner's UUID, in that order. For
     * example, owner A naming friend B "Bo" gives the key "B_A". Rows with a blank nickname are
     * skipped.
     */
    @Override
    public Map<String, String> loadAllFriendNicknames() throws Exception {
        Map<String, String> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT owner_uuid, friend_uuid, nickname FROM prommo_friend_nick")) {
            while (rs.next()) {
                String owner = rs.getString(1);
                String friend = rs.getString(2);
                String nick = rs.getString(3);
                if (nick != null && !nick.isBlank()) {
                    map.put(friend + "_" + owner, nick);
                }
            }
        }
        return map;
    }

/**
 * A null or blank nickname deletes the stored one instead of saving it, so the table never keeps
 * blank nicknames from this path.
 */
@Override
    public void saveFriendNickname(UUID ownerUuid, UUID friendUuid, String nickname) throws Exception {
        if (nickname == null || nickname.isBlank()) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM prommo_friend_nick WHERE owner_uuid=? AND friend_uuid=?")) {
                ps.setString(1, ownerUuid.toString());
                ps.setString(2, friendUuid.toString());
                ps.executeUpdate();
            }
            return;
        }
        String sql = "INSERT INTO prommo_friend_nick(owner_uuid, friend_uuid, nickname) VALUES(?,?,?) " +
                "ON DUPLICATE KEY UPDATE nickname=VALUES(nickname)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, ownerUuid.toString());
            ps.setString(2, friendUuid.toString());
            ps.setString(3, nickname);
            ps.executeUpdate();
        }
    }

    /**
     * Maps each blocker to the set of players they blocked. Blocks are one-way.
     */
    @Override
    public Map<UUID, Set<UUID>> loadAllFriendBlocks() throws Exception {
        Map<UUID, Set<UUID>> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT blocker_uuid, blocked_uuid FROM prommo_friend_block")) {
            while (rs.next()) {
                UUID b = UUID.fromString(rs.getString(1));
                UUID t = UUID.fromString(rs.getString(2));
                map.computeIfAbsent(b, k -> new HashSet<>()).add(t);
            }
        }
        return map;
    }

    @Override
    public void addFriendBlock(UUID blockerUuid, UUID blockedUuid) throws Exception {
        // INSERT IGNORE makes blocking an already blocked player a no-op.
        String sql = "INSERT IGNORE INTO prommo_friend_block(blocker_uuid, blocked_uuid) VALUES(?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, blockerUuid.toString());
            ps.setString(2, blockedUuid.toString());
            ps.executeUpdate();
        }
    }

    @Override
    public void removeFriendBlock(UUID blockerUuid, UUID blockedUuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM prommo_friend_block WHERE blocker_uuid=? AND blocked_uuid=?")) {
            ps.setString(1, blockerUuid.toString());
            ps.setString(2, blockedUuid.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Only players who saved a preference appear; a stored nonzero value means enabled.
     */
    @Override
    public Map<UUID, Boolean> loadFriendTeleportPreferences() throws Exception {
        Map<UUID, Boolean> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, teleport_enabled FROM prommo_friend_tp")) {
            while (rs.next()) {
                map.put(UUID.fromString(rs.getString(1)), rs.getInt(2) != 0);
            }
        }
        return map;
    }

    @Override
    public void saveFriendTeleportPreference(UUID playerUuid, boolean friendTeleportEnabled) throws Exception {
        // One row per player, overwritten on each save and stored as 1 or 0.
        String sql = "INSERT INTO prommo_friend_tp(player_uuid, teleport_enabled) VALUES(?,?) " +
                "ON DUPLICATE KEY UPDATE teleport_enabled=VALUES(teleport_enabled)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, friendTeleportEnabled ? 1 : 0);
            ps.executeUpdate();
        }
    }

    /**
     * Pending requests are grouped by receiver, each with the set of senders waiting on them.
     */
    @Override
    public Map<UUID, Set<UUID>> loadAllFriendRequests() throws Exception {
        Map<UUID, Set<UUID>> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT receiver_uuid, sender_uuid FROM prommo_friend_request")) {
            while (rs.next()) {
                UUID receiver = UUID.fromString(rs.getString(1));
                UUID sender = UUID.fromString(rs.getString(2));
                map.computeIfAbsent(receiver, k -> new HashSet<>()).add(sender);
            }
        }
        return map;
    }

    @Override
    public void addFriendRequest(UUID receiverUuid, UUID senderUuid) throws Exception {
        // INSERT IGNORE keeps a single pending request per receiver and sender pair.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT IGNORE INTO prommo_friend_request(receiver_uuid, sender_uuid) VALUES(?,?)")) {
            ps.setString(1, receiverUuid.toString());
            ps.setString(2, senderUuid.toString());
            ps.executeUpdate();
        }
    }

    @Override
    public void removeFriendRequest(UUID receiverUuid, UUID senderUuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM prommo_friend_request WHERE receiver_uuid=? AND sender_uuid=?")) {
            ps.setString(1, receiverUuid.toString());
            ps.setString(2, senderUuid.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Only players with a stored row appear, and any nonzero enabled value reads as true.
     */
    @Override
    public Map<UUID, Boolean> loadGuildPrivateChatPreferences() throws Exception {
        Map<UUID, Boolean> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, enabled FROM prommo_guild_private_chat")) {
            while (rs.next()) {
                map.put(UUID.fromString(rs.getString(1)), rs.getInt(2) != 0);
            }
        }
        return map;
    }

    @Override
    public void saveGuildPrivateChatPreference(UUID playerUuid, boolean privateGuildChatOn) throws Exception {
        // Stored as 1 or 0 and overwritten on each save.
        String sql = "INSERT INTO prommo_guild_private_chat(player_uuid, enabled) VALUES(?,?) " +
                "ON DUPLICATE KEY UPDATE enabled=VALUES(enabled)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setInt(2, privateGuildChatOn ? 1 : 0);
            ps.executeUpdate();
        }
    }

    /**
     * Ordered by player and item id, so each player's list holds item ids in ascending order.
     */
    @Override
    public Map<UUID, List<Long>> loadAllShopWishlists() throws Exception {
        Map<UUID, List<Long>> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, item_id FROM prommo_shop_wishlist ORDER BY player_uuid, item_id")) {
            while (rs.next()) {
                UUID u = UUID.fromString(rs.getString(1));
                map.computeIfAbsent(u, k -> new ArrayList<>()).add(rs.getLong(2));
            }
        }
        return map;
    }

    @Override
    public void addShopWishlistEntry(UUID playerUuid, long itemDbId) throws Exception {
        // INSERT IGNORE means wishlisting the same item twice keeps one entry.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT IGNORE INTO prommo_shop_wishlist(player_uuid, item_id) VALUES(?,?)")) {
            ps.setString(1, playerUuid.toString());
            ps.setLong(2, itemDbId);
            ps.executeUpdate();
        }
    }

    @Override
    public void removeShopWishlistEntry(UUID playerUuid, long itemDbId) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM prommo_shop_wishlist WHERE player_uuid=? AND item_id=?")) {
            ps.setString(1, playerUuid.toString());
            ps.setLong(2, itemDbId);
            ps.executeUpdate();
        }
    }

    /**
     * Rows with a NULL or blank mount_type are skipped, so a player with only such rows is absent
     * from the map.
     */
    @Override
    public Map<UUID, Set<String>> loadMountUnlockNames() throws Exception {
        Map<UUID, Set<String>> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, mount_type FROM prommo_mount_unlock")) {
            while (rs.next()) {
                UUID u = UUID.fromString(rs.getString(1));
                String name = rs.getString(2);
                if (name != null && !name.isBlank()) {
                    map.computeIfAbsent(u, k -> new HashSet<>()).add(name);
                }
            }
        }
        return map;
    }

    @Override
    public void addMountUnlock(UUID playerUuid, String entityTypeName) throws Exception {
        // INSERT IGNORE makes unlocking an owned mount a no-op.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT IGNORE INTO prommo_mount_unlock(player_uuid, mount_type) VALUES(?,?)")) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, entityTypeName);
            ps.executeUpdate();
        }
    }

    /**
     * Blank selections are left out, so such players look as if they have no selection.
     */
    @Override
    public Map<UUID, String> loadMountSelectedTypes() throws Exception {
        Map<UUID, String> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, mount_type FROM prommo_mount_selected")) {
            while (rs.next()) {
                String mt = rs.getString(2);
                if (mt != null && !mt.isBlank()) {
                    map.put(UUID.fromString(rs.getString(1)), mt);
                }
            }
        }
        return map;
    }

    @Override
    public void saveMountSelected(UUID playerUuid, String entityTypeName) throws Exception {
        // One selected mount per player; a new selection replaces the old one.
        String sql = "INSERT INTO prommo_mount_selected(player_uuid, mount_type) VALUES(?,?) " +
                "ON DUPLICATE KEY UPDATE mount_type=VALUES(mount_type)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, entityTypeName);
            ps.executeUpdate();
        }
    }

    /**
     * Blank cosmetic ids are skipped, as with mounts.
     */
    @Override
    public Map<UUID, Set<String>> loadCosmeticUnlocks() throws Exception {
        Map<UUID, Set<String>> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, cosmetic_id FROM prommo_cosmetic_unlock")) {
            while (rs.next()) {
                String id = rs.getString(2);
                if (id != null && !id.isBlank()) {
                    map.computeIfAbsent(UUID.fromString(rs.getString(1)), k -> new HashSet<>()).add(id);
                }
            }
        }
        return map;
    }

    @Override
    public void addCosmeticUnlock(UUID playerUuid, String cosmeticId) throws Exception {
        // INSERT IGNORE ignores repeat unlocks of the same cosmetic.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT IGNORE INTO prommo_cosmetic_unlock(player_uuid, cosmetic_id) VALUES(?,?)")) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, cosmeticId);
            ps.executeUpdate();
        }
    }

    /**
     * Players whose stored selection is blank are left out.
     */
    @Override
    public Map<UUID, String> loadCosmeticSelected() throws Exception {
        Map<UUID, String> map = new HashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, cosmetic_id FROM prommo_cosmetic_selected")) {
            while (rs.next()) {
                String id = rs.getString(2);
                if (id != null && !id.isBlank()) {
                    map.put(UUID.fromString(rs.getString(1)), id);
                }
            }
        }
        return map;
    }

    @Override
    public void saveCosmeticSelected(UUID playerUuid, String cosmeticId) throws Exception {
        // One selected cosmetic per player, replaced on each save.
        String sql = "INSERT INTO prommo_cosmetic_selected(player_uuid, cosmetic_id) VALUES(?,?) " +
                "ON DUPLICATE KEY UPDATE cosmetic_id=VALUES(cosmetic_id)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, cosmeticId);
            ps.executeUpdate();
        }
    }

    /**
     * Empty when no pet row exists. A NULL display name loads as "", matching what savePlayerPet
     * writes.
     */
    @Override
    public Optional<StorageModels.PlayerPetState> loadPlayerPet(UUID uuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT pet_type, display_name, level, xp FROM prommo_pet_state WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new StorageModels.PlayerPetState(
                        rs.getString(1),
                        rs.getString(2) != null ? rs.getString(2) : "",
                        rs.getInt(3),
                        rs.getInt(4)
                ));
            }
        }
    }

    @Override
    public void savePlayerPet(UUID uuid, StorageModels.PlayerPetState state) throws Exception {
        String sql = "INSERT INTO prommo_pet_state(player_uuid, pet_type, display_name, level, xp) VALUES(?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE pet_type=VALUES(pet_type), display_name=VALUES(display_name), " +
                "level=VALUES(level), xp=VALUES(xp)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, state.petType());
            // A null display name is saved as "" because the column is NOT NULL.
            ps.setString(3, state.displayName() != null ? state.displayName() : "");
            ps.setInt(4, state.level());
            ps.setInt(5, state.xp());
            ps.executeUpdate();
        }
    }

    /**
     * Removing a player with no pet row does nothing.
     */
    @Override
    public void deletePlayerPet(UUID uuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_pet_state WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        }
    }



    /**
     * Reads every shop with fallbacks for missing values: a NULL template loads as one STONE, a
     * NULL custom name and NULL allowed-buyers string load as "", and a NULL or blank category
     * loads as "general". The getXxx calls on numeric columns turn NULL into 0.
     */
    @Override
    public List<StorageModels.PersistedChestShop> loadChestShops() throws Exception {
        List<StorageModels.PersistedChestShop> list = new ArrayList<>();
        String q = "SELECT id, world, x, y, z, owner_uuid, price_per_unit, template_item, "
                + "sell_price, bulk_discount_threshold, bulk_discount_percent, locked, custom_name, max_stock, "
                + "revenue, total_sold, total_bought, category, infinite, tax, created_at, allowed_buyers "
                + "FROM prommo_chest_shop";
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(q)) {
            while (rs.next()) {
                long id = rs.getLong(1);
                String world = rs.getString(2);
                int x = rs.getInt(3);
                int y = rs.getInt(4);
                int z = rs.getInt(5);
                UUID owner = UUID.fromString(rs.getString(6));
                double price = rs.getDouble(7);
                byte[] blob = rs.getBytes(8);
                ItemStack template = blob != null ? ItemStack.deserializeBytes(blob) : new ItemStack(Material.STONE, 1);
                double sellPrice = rs.getDouble(9);
                double bulkTh = rs.getDouble(10);
                double bulkPct = rs.getDouble(11);
                boolean locked = rs.getInt(12) != 0;
                String customName = rs.getString(13) != null ? rs.getString(13) : "";
                int maxStock = rs.getInt(14);
                double revenue = rs.getDouble(15);
                int totalSold = rs.getInt(16);
                int totalBought = rs.getInt(17);
                String category = rs.getString(18) != null && !rs.getString(18).isBlank()
                        ? rs.getString(18) : "general";
                boolean infinite = rs.getInt(19) != 0;
                double tax = rs.getDouble(20);
                long createdAt = rs.getLong(21);
                String allowed = rs.getString(22) != null ? rs.getString(22) : "";
                list.add(new StorageModels.PersistedChestShop(id, world, x, y, z, owner, price,
                        template, sellPrice, bulkTh, bulkPct, locked, customName, maxStock,
                        revenue, totalSold, totalBought, category, infinite, tax, createdAt, allowed));
            }
        }
        return list;
    }

    /**
     * Writes only the location, owner, price, template and creation time; every other column takes
     * its table default, for example tax 0.05 and category 'general'. Returns the generated id,
     * and fails with a duplicate-key SQLException when a shop already exists at that position.
     */
    @Override
    public long insertChestShop(String world, int x, int y, int z, UUID ownerUuid, double pricePerUnit, ItemStack templateItem, long createdAtMs) throws Exception {
        String sql = "INSERT INTO prommo_chest_shop(world, x, y, z, owner_uuid, price_per_unit, template_item, created_at) VALUES(?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            ps.setString(5, ownerUuid.toString());
            ps.setDouble(6, pricePerUnit);
            ps.setBytes(7, templateItem.serializeAsBytes());
            ps.setLong(8, createdAtMs);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
        }
        throw new SQLException("No chest shop id generated");
    }

    /**
     * Deleting an unknown id does nothing.
     */
    @Override
    public void deleteChestShop(long id) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_chest_shop WHERE id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Overwrites every column of the row with the given id, including its location, so a shop can
     * be moved. An id with no row updates nothing and raises no error.
     */
    @Override
    public void persistChestShopFull(StorageModels.PersistedChestShop row) throws Exception {
        String sql = "UPDATE prommo_chest_shop SET world=?, x=?, y=?, z=?, owner_uuid=?, price_per_unit=?, template_item=?, "
                + "sell_price=?, bulk_discount_threshold=?, bulk_discount_percent=?, locked=?, custom_name=?, max_stock=?, "
                + "revenue=?, total_sold=?, total_bought=?, category=?, infinite=?, tax=?, created_at=?, allowed_buyers=? "
                + "WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, row.world());
            ps.setInt(2, row.x());
            ps.setInt(3, row.y());
            ps.setInt(4, row.z());
            ps.setString(5, row.ownerUuid().toString());
            ps.setDouble(6, row.pricePerUnit());
            // A null template is written as one STONE, the same fallback loadChestShops uses for a
            // NULL blob.
            ps.setBytes(7, row.templateItem() != null ? row.templateItem().serializeAsBytes() : new ItemStack(Material.STONE, 1).serializeAsBytes());
            ps.setDouble(8, row.sellPrice());
            ps.setDouble(9, row.bulkDiscountThreshold());
            ps.setDouble(10, row.bulkDiscountPercent());
            ps.setInt(11, row.locked() ? 1 : 0);
            ps.setString(12, row.customName() != null ? row.customName() : "");
            ps.setInt(13, row.maxStock());
            ps.setDouble(14, row.revenue());
            ps.setInt(15, row.totalSold());
            ps.setInt(16, row.totalBought());
            ps.setString(17, row.category() != null && !row.category().isBlank() ? row.category() : "general");
            ps.setInt(18, row.infinite() ? 1 : 0);
            ps.setDouble(19, row.tax());
            ps.setLong(20, row.createdAtMs());
            ps.setString(21, row.allowedBuyersSerialized() != null ? row.allowedBuyersSerialized() : "");
            ps.setLong(22, row.id());
            ps.executeUpdate();
        }
    }

    /**
     * A player with no wallet row has a balance of 0.0.
     */
    @Override
    public double loadWalletBalance(UUID uuid) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("SELECT balance FROM prommo_wallet WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * INSERT IGNORE creates a zero-balance row only when none exists, so the UPDATE statements
     * that follow always have a row to match.
     */
    private void ensureWalletRow(java.util.UUID uuid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT IGNORE INTO prommo_wallet(uuid, balance) VALUES(?, 0)")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Amounts of zero or less are ignored. The row is made first, then the amount is added inside
     * the database, so concurrent deposits are all counted.
     */
    @Override
    public void depositWallet(java.util.UUID uuid, double amount) throws Exception {
        if (amount <= 0) {
            return;
        }
        ensureWalletRow(uuid);
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE prommo_wallet SET balance = balance + ? WHERE uuid=?")) {
            ps.setDouble(1, amount);
            ps.setString(2, uuid.toString());
            ps.executeUpdate();
        }
    }

    /**
     * The balance check and the subtraction are one UPDATE, so the balance never goes below zero
     * even under concurrent calls. Example: a balance of 50 and an amount of 80 matches no row and
     * returns false; an amount of 30 leaves 20 and returns true. Amounts of zero or less return
     * true without any change.
     */
    @Override
    public boolean tryWithdrawWallet(java.util.UUID uuid, double amount) throws Exception {
        if (amount <= 0) {
            return true;
        }
        ensureWalletRow(uuid);
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE prommo_wallet SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
            ps.setDouble(1, amount);
            ps.setString(2, uuid.toString());
            ps.setDouble(3, amount);
            return ps.executeUpdate() == 1;
        }
    }

    @Override
    public boolean transferWallet(java.util.UUID fromUuid, java.util.UUID toUuid, double amount) throws Exception {
        // Example results: amount 0 returns true, a negative amount returns false, and the same
        // UUID on both sides with amount 5 returns false, all without touching the database.
        if (amount <= 0 || fromUuid.equals(toUuid)) {
            return amount == 0.0;
        }
        // The transaction pins one connection, so the two ensureWalletRow inserts, the withdrawal
        // and the deposit commit or roll back together.
        connection.setAutoCommit(false);
        try {
            ensureWalletRow(fromUuid);
            ensureWalletRow(toUuid);
            try (PreparedStatement withdraw = connection.prepareStatement(
                    "UPDATE prommo_wallet SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
                withdraw.setDouble(1, amount);
                withdraw.setString(2, fromUuid.toString());
                withdraw.setDouble(3, amount);
                // Too little money matches no row. The rollback also removes any wallet rows just
                // created, the method returns false, and the finally block still restores
                // autocommit and returns the connection.
                if (withdraw.executeUpdate() != 1) {
                    connection.rollback();
                    return false;
                }
            }
            try (PreparedStatement deposit = connection.prepareStatement(
                    "UPDATE prommo_wallet SET balance = balance + ? WHERE uuid=?")) {
                deposit.setDouble(1, amount);
                deposit.setString(2, toUuid.toString());
                // The recipient row was created inside this transaction, so one updated row is
                // expected. Any other count throws, and the catch below undoes the withdrawal.
                if (deposit.executeUpdate() != 1) {
                    throw new SQLException("Recipient wallet could not be updated");
                }
            }
            connection.commit();
            return true;
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * Keys come back sorted by their string value.
     */
    @Override
    public List<String> loadWorkbenchBlockKeys() throws Exception {
        List<String> out = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT location_key FROM prommo_workbench_blocks ORDER BY location_key")) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }

    /**
     * Replaces all keys in one pinned transaction. A null or empty list clears the table. Blank
     * keys are skipped and the others are trimmed, so two keys that differ only by surrounding
     * spaces hit the primary key and roll the whole replacement back.
     */
    @Override
    public void replaceWorkbenchBlockKeys(List<String> keys) throws Exception {
        connection.setAutoCommit(false);
        try {
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("DELETE FROM prommo_workbench_blocks");
            }
            if (keys != null && !keys.isEmpty()) {
                String sql = "INSERT INTO prommo_workbench_blocks(location_key) VALUES (?)";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    for (String k : keys) {
                        if (k == null || k.isBlank()) {
                            continue;
                        }
                        ps.setString(1, k.trim());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * Reads the counter from the single meta row, returning 1 if that row is missing.
     */
    @Override
    public long loadReactorNextId() throws Exception {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT next_id FROM prommo_reactor_meta WHERE id=1")) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 1L;
    }

    /**
     * Reads every reactor row; the constructor arguments follow the SELECT column order.
     */
    @Override
    public List<StorageModels.PersistedReactor> loadReactors() throws Exception {
        List<StorageModels.PersistedReactor> out = new ArrayList<>();
        String sql = "SELECT id, owner_uuid, name, world, x, y, z, type, status, energy, max_energy, energy_per_tick, fuel, efficiency, created_ms, last_tick_ms FROM prommo_reactors";
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                out.add(new StorageModels.PersistedReactor(
                        rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3), rs.getString(4),
                        rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getString(8), rs.getString(9),
                        rs.getDouble(10), rs.getDouble(11), rs.getDouble(12), rs.getInt(13),
                        rs.getDouble(14), rs.getLong(15), rs.getLong(16)
                ));
            }
        }
        return out;
    }

    /**
     * Rewrites all reactor rows and the id counter in one pinned transaction, so a failure leaves
     * both the old rows and the old counter in place. A null list stores no reactors but still
     * updates the counter.
     */
    @Override
    public void replaceReactorData(long nextId, List<StorageModels.PersistedReactor> reactors) throws Exception {
        connection.setAutoCommit(false);
        try {
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("DELETE FROM prommo_reactors");
            }
            String ins = "INSERT INTO prommo_reactors(id, owner_uuid, name, world, x, y, z, type, status, energy, max_energy, energy_per_tick, fuel, efficiency, created_ms, last_tick_ms) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement ps = connection.prepareStatement(ins)) {
                if (reactors != null) {
                    for (StorageModels.PersistedReactor r : reactors) {
                        ps.setLong(1, r.id());
                        ps.setString(2, r.ownerUuid().toString());
                        ps.setString(3, r.name());
                        ps.setString(4, r.world());
                        ps.setInt(5, r.x());
                        ps.setInt(6, r.y());
                        ps.setInt(7, r.z());
                        ps.setString(8, r.type());
                        ps.setString(9, r.status());
                        ps.setDouble(10, r.energyStored());
                        ps.setDouble(11, r.maxEnergyStorage());
                        ps.setDouble(12, r.energyPerTick());
                        ps.setInt(13, r.fuelRemaining());
                        ps.setDouble(14, r.efficiency());
                        ps.setLong(15, r.createdAt());
                        ps.setLong(16, r.lastTickMs());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            try (PreparedStatement ps = connection.prepareStatement("UPDATE prommo_reactor_meta SET next_id=? WHERE id=1")) {
                // The counter never goes below 1: a nextId of 0 or less is stored as 1, the same
                // value loadReactorNextId returns when the row is missing.
                ps.setLong(1, Math.max(1L, nextId));
                ps.executeUpdate();
            }
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

}
