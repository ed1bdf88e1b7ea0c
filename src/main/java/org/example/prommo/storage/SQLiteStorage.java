/*
 * Stores the plugin's game data in one SQLite file through a single JDBC connection, so init must
 * run before any other method and close releases the connection. init creates every table that is
 * missing and then adds columns an existing table may lack, tolerating only the duplicate-column
 * error. Load methods run parameterized queries and map rows into model objects, maps or sets.
 * Save methods upsert with ON CONFLICT, insert with OR IGNORE, or delete a key's rows and rewrite
 * them. A few multi-step writes turn auto-commit off for one transaction and restore it in a
 * finally block.
 */
package org.example.prommo.storage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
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
 * Storage implementation whose only state is the database path and the one connection that init
 * opens; every method below runs its SQL on that same connection object.
 */
public class SQLiteStorage implements Storage {
        /**
         * Used only by parseRankOrDefault, to warn when a stored rank string names no Rank
         * constant.
         */
        private static final Logger LOG = Logger.getLogger(SQLiteStorage.class.getName());

    /**
     * Database file location; init turns it into an absolute path when it builds the JDBC URL, so
     * a relative path resolves against the process working directory at that moment.
     */
    private final Path file;
    /**
     * Null until init assigns it, so calling any other method first throws NullPointerException.
     * close closes it but leaves the reference in place.
     */
    private Connection connection;

    /**
     * Stores the path only; no file is opened or created until init runs.
     */
    public SQLiteStorage(Path file) {
        this.file = file;
    }

    @Override
    public void init() throws Exception {
        // For example, a path of data.db with working directory /srv/game gives the URL
        // jdbc:sqlite:/srv/game/data.db; the SQLite driver creates the file if it does not exist.
        String url = "jdbc:sqlite:" + file.toAbsolutePath();
        connection = DriverManager.getConnection(url);
        // One Statement runs all schema statements in order; try-with-resources closes it even
        // when a CREATE fails partway, and the tables already created stay in place.
        try (Statement st = connection.createStatement()) {
            // SQLite leaves foreign-key enforcement off on each new connection, so it has to be
            // switched on here, before any data statement runs.
            st.executeUpdate("PRAGMA foreign_keys = ON");
            // Makes SQLite wait up to 5000 milliseconds for a lock held by another connection
            // before failing with a busy error, instead of failing at once.
            st.executeUpdate("PRAGMA busy_timeout = 5000");
            // Write-ahead logging lets readers keep working while a write is in progress; the
            // setting is stored in the database file, so it persists once applied.
            st.executeUpdate("PRAGMA journal_mode = WAL");
            // One row per account UUID holding the profile scalars that loadProfile and
            // saveProfile read and write by column position. The NOT NULL defaults fill any column
            // an insert leaves out; last_daily_reward_ms holds epoch milliseconds.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_players (" +
                                            "uuid TEXT PRIMARY KEY," +
                                            "race TEXT," +
                                            "class TEXT," +
                                            "profession TEXT," +
                                            "guild_id TEXT," +
                                            "rank TEXT DEFAULT 'DEFAULT'," +
                                            "level INTEGER NOT NULL DEFAULT 1," +
                                            "xp INTEGER NOT NULL DEFAULT 0," +
                                            "skill_points INTEGER NOT NULL DEFAULT 0," +
                                            "profession_level INTEGER NOT NULL DEFAULT 1," +
                                            "profession_xp INTEGER NOT NULL DEFAULT 0," +
                                            "mana DOUBLE NOT NULL DEFAULT 100," +
                                            "hunger DOUBLE NOT NULL DEFAULT 100," +
                                            "thirst DOUBLE NOT NULL DEFAULT 100," +
                                            "temperature DOUBLE NOT NULL DEFAULT 37," +
                                            "stamina DOUBLE NOT NULL DEFAULT 100," +
                                            "max_stamina DOUBLE NOT NULL DEFAULT 100," +
                                            "initialized INTEGER NOT NULL DEFAULT 0," +
                                            "last_daily_reward_ms INTEGER NOT NULL DEFAULT 0," +
                                            "gameplay_era TEXT NOT NULL DEFAULT 'MEDIEVAL'," +
                                            "character_slot INTEGER NOT NULL DEFAULT 0" +
                                      ")");
            // One row per player and skill name; the composite key is the conflict target that
            // saveProfile's upsert uses, so a player never has two rows for the same skill.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_skills (" +
                                            "player_uuid TEXT," +
                                            "skill TEXT," +
                                            "level INTEGER," +
                                            "xp INTEGER NOT NULL DEFAULT 0," +
                                            "PRIMARY KEY (player_uuid, skill)" +
                                        ")");
            // Progress counter per player and quest id, upserted on the composite key by
            // saveProfile.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_quest_progress (" +
                                            "player_uuid TEXT," +
                                            "quest_id TEXT," +
                                            "progress INTEGER," +
                                            "PRIMARY KEY (player_uuid, quest_id)" +
                                        ")");
            // Completion time per player and daily quest id; loadProfile reads completed_at as a
            // long into the profile's completed-daily map.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_daily_quests (" +
                                            "player_uuid TEXT," +
                                            "quest_id TEXT," +
                                            "completed_at INTEGER," +
                                            "PRIMARY KEY (player_uuid, quest_id)" +
                                        ")");
            // Guild scalars keyed by guild UUID. The home columns allow NULL, and loadGuild reads
            // them with getDouble and getFloat, which return 0 for SQL NULL.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_guilds (" +
                                            "uuid TEXT PRIMARY KEY," +
                                            "name TEXT," +
                                            "leader TEXT," +
                                            "tag TEXT," +
                                            "level INTEGER NOT NULL DEFAULT 1," +
                                            "experience INTEGER NOT NULL DEFAULT 0," +
                                            "balance REAL NOT NULL DEFAULT 0," +
                                            "home_world TEXT," +
                                            "home_x REAL," +
                                            "home_y REAL," +
                                            "home_z REAL," +
                                            "home_yaw REAL," +
                                            "home_pitch REAL" +
                                      ")");
            // Membership and per-member rank; saveGuild deletes every row for a guild and
            // reinserts them from the in-memory member set.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_guild_members (" +
                                            "guild_uuid TEXT," +
                                            "player_uuid TEXT," +
                                            "rank TEXT DEFAULT 'MEMBER'," +
                                            "PRIMARY KEY (guild_uuid, player_uuid)" +
                                        ")");
            // Pending invitations with an expiry value; like members, they are fully rewritten on
            // each saveGuild.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_guild_invites (" +
                                            "guild_uuid TEXT NOT NULL," +
                                            "player_uuid TEXT NOT NULL," +
                                            "expires_at INTEGER NOT NULL," +
                                            "PRIMARY KEY (guild_uuid, player_uuid)" +
                                        ")");
            // Set of achievement names per player; the key makes duplicates impossible, and
            // saveAchievement relies on that with INSERT OR IGNORE.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_achievements (" +
                                    "player_uuid TEXT," +
                                    "achievement TEXT," +
                                    "PRIMARY KEY (player_uuid, achievement)" +
                                    ")");
            // unlocked and active are stored as 0 or 1. loadTitles filters on unlocked=1 and
            // loadActiveTitle on active=1.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_titles (" +
                                            "player_uuid TEXT," +
                                            "title TEXT," +
                                            "unlocked INTEGER NOT NULL DEFAULT 1," +
                                            "active INTEGER NOT NULL DEFAULT 0," +
                                            "PRIMARY KEY (player_uuid, title)" +
                                      ")");
            // Points per player and faction; saveReputation overwrites the stored value rather
            // than adding to it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_reputation (" +
                                            "player_uuid TEXT," +
                                            "faction TEXT," +
                                            "points INTEGER NOT NULL DEFAULT 0," +
                                            "PRIMARY KEY (player_uuid, faction)" +
                                      ")");
            // Named waypoints per player with world name and coordinates only; there are no yaw or
            // pitch columns.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_waypoints (" +
                                            "player_uuid TEXT," +
                                            "name TEXT," +
                                            "world TEXT," +
                                            "x REAL, y REAL, z REAL," +
                                            "PRIMARY KEY (player_uuid, name)" +
                                      ")");

            // Serialized item bytes per player and bank slot index; empty slots have no row.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_bank (" +
                                    "player_uuid TEXT," +
                                    "slot INTEGER," +
                                    "item_data BLOB," +
                                    "PRIMARY KEY (player_uuid, slot)" +
                                      ")");

            // Unlocked talent names per player, kept unique by the composite key.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_talents (" +
                                            "player_uuid TEXT," +
                                            "talent TEXT," +
                                            "PRIMARY KEY (player_uuid, talent)" +
                                      ")");
            // Season points per player and season number.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_seasons (" +
                                            "player_uuid TEXT," +
                                            "season INTEGER," +
                                            "points INTEGER NOT NULL DEFAULT 0," +
                                            "PRIMARY KEY (player_uuid, season)" +
                                      ")");
            // One row per claimed reward per season; the three-part key lets saveSeasonClaim use
            // INSERT OR IGNORE so a reward cannot be recorded twice.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_season_claims (" +
                                            "player_uuid TEXT," +
                                            "season INTEGER," +
                                            "reward_id TEXT," +
                                            "claimed_at INTEGER NOT NULL," +
                                            "PRIMARY KEY (player_uuid, season, reward_id)" +
                                      ")");
            // Spell level and xp per player and spell id, upserted by saveProfile.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_spells (" +
                                            "player_uuid TEXT," +
                                            "spell_id TEXT," +
                                            "level INTEGER NOT NULL DEFAULT 1," +
                                            "xp INTEGER NOT NULL DEFAULT 0," +
                                            "PRIMARY KEY (player_uuid, spell_id)" +
                                      ")");
            // One owner per chunk: the key is world plus chunk coordinates, so saving a claim on
            // an owned chunk replaces the owner.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_territory (" +
                                            "world TEXT NOT NULL," +
                                            "chunk_x INTEGER NOT NULL," +
                                            "chunk_z INTEGER NOT NULL," +
                                            "owner_uuid TEXT NOT NULL," +
                                            "PRIMARY KEY (world, chunk_x, chunk_z)" +
                                      ")");
            // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the
            // highest listing is deleted; insertAuctionListing returns the generated id.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_auction (" +
                                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                            "seller_uuid TEXT NOT NULL," +
                                            "price REAL NOT NULL," +
                                            "item_data BLOB NOT NULL" +
                                      ")");
            // read_at defaults to 0 for new mail; markMailRead later stores the caller's timestamp
            // there.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_mail (" +
                                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                            "to_uuid TEXT NOT NULL," +
                                            "from_name TEXT NOT NULL," +
                                            "message TEXT NOT NULL," +
                                            "ts INTEGER NOT NULL," +
                                            "read_at INTEGER NOT NULL DEFAULT 0" +
                                      ")");
            // Adds read_at to a mail table that exists without it. Any SQLException is discarded
            // here, whatever its message, unlike the migrations after this block, which rethrow
            // errors other than duplicate column.
            try {
                st.executeUpdate("ALTER TABLE prommo_mail ADD COLUMN read_at INTEGER NOT NULL DEFAULT 0");
            } catch (SQLException ignored) {
                // Column already exists.
            }
            // One value per board name and player; upsertLeaderboard replaces the value on
            // conflict.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_leaderboard (" +
                                            "board TEXT NOT NULL," +
                                            "player_uuid TEXT NOT NULL," +
                                            "value INTEGER NOT NULL," +
                                            "PRIMARY KEY (board, player_uuid)" +
                                      ")");
            // Server shop catalog. sort_order and id drive the load order, category defaults to
            // 'general', and stock defaults to -1.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_server_shop (" +
                                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                            "kind TEXT NOT NULL," +
                                            "material TEXT," +
                                            "custom_id TEXT," +
                                            "mmo_type TEXT," +
                                            "mmo_id TEXT," +
                                            "display_material TEXT," +
                                            "price REAL NOT NULL," +
                                            "amount INTEGER NOT NULL DEFAULT 1," +
                                            "sort_order INTEGER NOT NULL DEFAULT 0," +
                                            "category TEXT NOT NULL DEFAULT 'general'," +
                                            "stock INTEGER NOT NULL DEFAULT -1," +
                                            "max_per_player INTEGER NOT NULL DEFAULT 0" +
                                            ")");
            // Each row is one direction of a friendship; a mutual friendship needs both (A,B) and
            // (B,A).
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friends (" +
                                            "player_uuid TEXT NOT NULL," +
                                            "friend_uuid TEXT NOT NULL," +
                                            "PRIMARY KEY (player_uuid, friend_uuid)" +
                                      ")");
            // At most one bounty amount per target; upsertBounty overwrites it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_bounty (" +
                                            "target_uuid TEXT PRIMARY KEY," +
                                            "amount REAL NOT NULL" +
                                      ")");
            // Nickname that an owner gives a friend; the key allows one nickname per owner and
            // friend pair.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friend_nick (" +
                                            "owner_uuid TEXT NOT NULL, " +
                                            "friend_uuid TEXT NOT NULL, " +
                                            "nickname TEXT NOT NULL, " +
                                            "PRIMARY KEY (owner_uuid, friend_uuid)" +
                                      ")");
            // Directed block list: a row means blocker_uuid blocks blocked_uuid.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friend_block (" +
                                            "blocker_uuid TEXT NOT NULL, " +
                                            "blocked_uuid TEXT NOT NULL, " +
                                            "PRIMARY KEY (blocker_uuid, blocked_uuid)" +
                                      ")");
            // Per-player teleport toggle stored as 0 or 1; players without a row are simply
            // missing from loadFriendTeleportPreferences.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friend_tp (" +
                                            "player_uuid TEXT PRIMARY KEY, " +
                                            "teleport_enabled INTEGER NOT NULL DEFAULT 1" +
                                      ")");
            // Pending friend requests keyed by receiver and sender, so a sender can have at most
            // one open request per receiver.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_friend_request (" +
                                            "receiver_uuid TEXT NOT NULL, " +
                                            "sender_uuid TEXT NOT NULL, " +
                                            "PRIMARY KEY (receiver_uuid, sender_uuid)" +
                                      ")");
            // Per-player private guild chat flag stored as 0 or 1.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_guild_private_chat (" +
                                            "player_uuid TEXT PRIMARY KEY, " +
                                            "enabled INTEGER NOT NULL DEFAULT 0" +
                                      ")");
            // Wishlisted item ids per player; the composite key plus INSERT OR IGNORE keep each id
            // listed once.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_shop_wishlist (" +
                                            "player_uuid TEXT NOT NULL," +
                                            "item_id INTEGER NOT NULL," +
                                            "PRIMARY KEY (player_uuid, item_id)" +
                                      ")");
            // Unlocked mount type names per player; the separate selected table holds at most one
            // choice per player.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_mount_unlock (" +
                                            "player_uuid TEXT NOT NULL," +
                                            "mount_type TEXT NOT NULL," +
                                            "PRIMARY KEY (player_uuid, mount_type)" +
                                      ")");
            // Currently selected mount type, one row per player.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_mount_selected (" +
                                            "player_uuid TEXT PRIMARY KEY," +
                                            "mount_type TEXT NOT NULL" +
                                      ")");
            // Unlocked cosmetic ids per player, unique per pair.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_cosmetic_unlock (" +
                                            "player_uuid TEXT NOT NULL," +
                                            "cosmetic_id TEXT NOT NULL," +
                                            "PRIMARY KEY (player_uuid, cosmetic_id)" +
                                      ")");
            // Currently selected cosmetic id, one row per player.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_cosmetic_selected (" +
                                            "player_uuid TEXT PRIMARY KEY," +
                                            "cosmetic_id TEXT NOT NULL" +
                                      ")");
            // One pet state per player, replaced on save and removed by deletePlayerPet.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_pet_state (" +
                                            "player_uuid TEXT PRIMARY KEY," +
                                            "pet_type TEXT NOT NULL," +
                                            "display_name TEXT NOT NULL," +
                                            "level INTEGER NOT NULL DEFAULT 1," +
                                            "xp INTEGER NOT NULL DEFAULT 0" +
                                      ")");
            // Chest shops keyed by an autoincrement id but also unique by block position, so
            // inserting a second shop at the same world and x, y, z fails with a constraint error.
            // Columns not supplied by insertChestShop take these defaults, for example tax 0.05.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_chest_shop (" +
                                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                            "world TEXT NOT NULL," +
                                            "x INTEGER NOT NULL," +
                                            "y INTEGER NOT NULL," +
                                            "z INTEGER NOT NULL," +
                                            "owner_uuid TEXT NOT NULL," +
                                            "price_per_unit REAL NOT NULL," +
                                            "template_item BLOB NOT NULL," +
                                            "sell_price REAL NOT NULL DEFAULT 0," +
                                            "bulk_discount_threshold REAL NOT NULL DEFAULT 0," +
                                            "bulk_discount_percent REAL NOT NULL DEFAULT 0," +
                                            "locked INTEGER NOT NULL DEFAULT 0," +
                                            "custom_name TEXT NOT NULL DEFAULT ''," +
                                            "max_stock INTEGER NOT NULL DEFAULT 0," +
                                            "revenue REAL NOT NULL DEFAULT 0," +
                                            "total_sold INTEGER NOT NULL DEFAULT 0," +
                                            "total_bought INTEGER NOT NULL DEFAULT 0," +
                                            "category TEXT NOT NULL DEFAULT 'general'," +
                                            "infinite INTEGER NOT NULL DEFAULT 0," +
                                            "tax REAL NOT NULL DEFAULT 0.05," +
                                            "created_at INTEGER NOT NULL DEFAULT 0," +
                                            "allowed_buyers TEXT NOT NULL DEFAULT ''," +
                                            "UNIQUE(world, x, y, z)" +
                                      ")");
            // Saved inventory per player for arena use. Slot -1 holds a marker row written by
            // saveArenaSnapshot, so item_data may be a placeholder rather than an item.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_arena_snapshot (" +
                                            "player_uuid TEXT NOT NULL," +
                                            "slot INTEGER NOT NULL," +
                                            "item_data BLOB," +
                                            "PRIMARY KEY (player_uuid, slot)" +
                                      ")");
            // Arena record per player. elo defaults to 1000, the same value loadArenaElo returns
            // when no row exists.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_arena_stats (" +
                                            "player_uuid TEXT PRIMARY KEY," +
                                            "wins INTEGER NOT NULL DEFAULT 0," +
                                            "losses INTEGER NOT NULL DEFAULT 0," +
                                            "draws INTEGER NOT NULL DEFAULT 0," +
                                            "elo INTEGER NOT NULL DEFAULT 1000" +
                                      ")");
            // Wallet balance per UUID; rows are created lazily by ensureWalletRow with balance 0.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_wallet (" +
                                            "uuid TEXT PRIMARY KEY," +
                                            "balance REAL NOT NULL DEFAULT 0" +
                                      ")");
            // Set of workbench location keys; the primary key rejects a repeated key.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_workbench_blocks (" +
                                            "location_key TEXT NOT NULL PRIMARY KEY" +
                                      ")");
            // Characters per account. name is UNIQUE with SQLite's default case-sensitive
            // comparison, while findCharacterByName matches case-insensitively. created_at and
            // last_played_at are required, so a save must supply both.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_characters (" +
                                            "character_id TEXT PRIMARY KEY," +
                                            "player_uuid TEXT NOT NULL," +
                                            "slot_index INTEGER NOT NULL," +
                                            "name TEXT NOT NULL UNIQUE," +
                                            "race TEXT," +
                                            "class TEXT," +
                                            "era TEXT NOT NULL DEFAULT 'MEDIEVAL'," +
                                            "initialized INTEGER NOT NULL DEFAULT 0," +
                                            "created_at INTEGER NOT NULL," +
                                            "last_played_at INTEGER NOT NULL" +
                                      ")");
            // Which character an account currently uses; one row per account.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_active_character (" +
                                            "player_uuid TEXT PRIMARY KEY," +
                                            "character_id TEXT NOT NULL" +
                                      ")");
            // Serialized item bytes per character and inventory slot.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_character_inventory (" +
                                            "character_id TEXT NOT NULL," +
                                            "slot INTEGER NOT NULL," +
                                            "item_data BLOB," +
                                            "PRIMARY KEY (character_id, slot)" +
                                      ")");
            // The CHECK allows only id 1, so the table can hold a single row, which stores the
            // next reactor id.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_reactor_meta (" +
                                            "id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1)," +
                                            "next_id INTEGER NOT NULL DEFAULT 1" +
                                      ")");
            // Reactor rows carry caller-assigned ids rather than generated ones;
            // replaceReactorData writes the ids it is given.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prommo_reactors (" +
                                            "id INTEGER NOT NULL PRIMARY KEY," +
                                            "owner_uuid TEXT NOT NULL," +
                                            "name TEXT NOT NULL," +
                                            "world TEXT NOT NULL," +
                                            "x INTEGER NOT NULL," +
                                            "y INTEGER NOT NULL," +
                                            "z INTEGER NOT NULL," +
                                            "type TEXT NOT NULL," +
                                            "status TEXT NOT NULL," +
                                            "energy REAL NOT NULL," +
                                            "max_energy REAL NOT NULL," +
                                            "energy_per_tick REAL NOT NULL," +
                                            "fuel INTEGER NOT NULL," +
                                            "efficiency REAL NOT NULL," +
                                            "created_ms INTEGER NOT NULL," +
                                            "last_tick_ms INTEGER NOT NULL" +
                                      ")");
            // Seeds the single meta row on first run; OR IGNORE keeps an existing next_id
            // untouched on later runs.
            st.executeUpdate("INSERT OR IGNORE INTO prommo_reactor_meta (id, next_id) VALUES (1, 1)");
        }
        // Each migration runs in its own Statement so that a tolerated failure does not stop the
        // next one. If the table already has the column, from its CREATE or an earlier run, SQLite
        // reports a duplicate column and the message check swallows that; any other error
        // propagates out of init.
        try ( Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_players ADD COLUMN rank TEXT NOT NULL DEFAULT 'DEFAULT'");
        } catch (SQLException ex) {
            // Lowercasing lets the substring check match whatever capitalization the driver uses;
            // a null message becomes "", matches neither phrase, and so the exception is rethrown.
            String m = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column") && !m.contains("already exists")) {
                throw ex;
            }
        }
        // Same tolerate-duplicate migration for the daily reward timestamp column.
        try ( Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_players ADD COLUMN last_daily_reward_ms INTEGER NOT NULL DEFAULT 0");
        } catch (SQLException ex) {
            String m = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column") && !m.contains("already exists")) {
                throw ex;
            }
        }
        // Same migration for gameplay_era; rows that existed before it get 'MEDIEVAL'.
        try ( Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_players ADD COLUMN gameplay_era TEXT NOT NULL DEFAULT 'MEDIEVAL'");
        } catch (SQLException ex) {
            String m = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column") && !m.contains("already exists")) {
                throw ex;
            }
        }
        // Same migration for character_slot, filled with 0 on existing rows.
        try ( Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_players ADD COLUMN character_slot INTEGER NOT NULL DEFAULT 0");
        } catch (SQLException ex) {
            String m = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column") && !m.contains("already exists")) {
                throw ex;
            }
        }
        // Server shop category migration; rows present before it get 'general'.
        try ( Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_server_shop ADD COLUMN category TEXT NOT NULL DEFAULT 'general'");
        } catch (SQLException ex) {
            String m = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column") && !m.contains("already exists")) {
                throw ex;
            }
        }
        // Stock migration; rows present before it get the -1 default.
        try ( Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_server_shop ADD COLUMN stock INTEGER NOT NULL DEFAULT -1");
        } catch (SQLException ex) {
            String m = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column") && !m.contains("already exists")) {
                throw ex;
            }
        }
        // max_per_player migration; rows present before it get 0.
        try ( Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE prommo_server_shop ADD COLUMN max_per_player INTEGER NOT NULL DEFAULT 0");
        } catch (SQLException ex) {
            String m = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
            if (!m.contains("duplicate column") && !m.contains("already exists")) {
                throw ex;
            }
        }
        // Runs last because it alters prommo_chest_shop, which must already exist from the CREATE
        // above.
        migrateChestShopColumns();
    }

    /**
     * Adds each chest shop column that an existing table may lack, using the same duplicate-column
     * tolerance as init. A non-duplicate failure aborts the loop, and the ALTERs that already
     * succeeded stay applied.
     */
    private void migrateChestShopColumns() throws SQLException {
        String[] alters = {
            "ALTER TABLE prommo_chest_shop ADD COLUMN sell_price REAL NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN bulk_discount_threshold REAL NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN bulk_discount_percent REAL NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN locked INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN custom_name TEXT NOT NULL DEFAULT ''",
            "ALTER TABLE prommo_chest_shop ADD COLUMN max_stock INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN revenue REAL NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN total_sold INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN total_bought INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN category TEXT NOT NULL DEFAULT 'general'",
            "ALTER TABLE prommo_chest_shop ADD COLUMN infinite INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN tax REAL NOT NULL DEFAULT 0.05",
            "ALTER TABLE prommo_chest_shop ADD COLUMN created_at INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE prommo_chest_shop ADD COLUMN allowed_buyers TEXT NOT NULL DEFAULT ''"
        };
        // A fresh Statement per ALTER, closed by try-with-resources each time, so a swallowed
        // duplicate-column error leaves no open resource before the next ALTER runs.
        for (String sql : alters) {
            try ( Statement st = connection.createStatement()) {
                st.executeUpdate(sql);
            } catch (SQLException ex) {
                String m = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
                if (!m.contains("duplicate column") && !m.contains("already exists")) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Does nothing when init never ran or the connection is already closed; a SQLException while
     * closing is dropped, so close never throws.
     */
    @Override
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException ex) {
            
        }
    }

    /**
     * Turns the stored rank text into a Rank. Null, empty or whitespace-only text gives DEFAULT
     * without a log entry. Enum.valueOf is case-sensitive, so any text that is not exactly a
     * constant name, for example one differing only in case, logs a warning and also gives
     * DEFAULT. Loading a profile therefore never fails on a bad rank.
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
     * Package-private access to the live connection for other classes in this package. They share
     * its auto-commit state with every method here, so a transaction opened through it affects
     * these calls too.
     */
    Connection jdbcConnection() {
        return connection;
    }

    /**
     * Returns empty when no players row exists. Otherwise it builds the profile from that row and
     * then fills skills, quest progress, completed daily quests and spells from their child
     * tables, one query each, in that order.
     */
    @Override
    public Optional<PlayerProfile> loadProfile(UUID uuid) throws Exception {
                // The column order fixes the getter indexes used below: 1 is race through 20 is
                // character_slot. Adding a column means updating both this list and the index
                // reads.
                String sql = "SELECT race, class, profession, guild_id, rank, level, xp, skill_points, profession_level, profession_xp, mana, hunger, thirst, temperature, stamina, max_stamina, initialized, last_daily_reward_ms, gameplay_era, character_slot FROM prommo_players WHERE uuid=?";
                PlayerProfile p = null;
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                // At most one row can match because uuid is the primary key, so if
                                // rather than while is enough.
                                if (rs.next()) {
                                        p = new PlayerProfile(uuid);
                                        p.setRace(rs.getString(1));
                                        p.setClazz(rs.getString(2));
                                        p.setProfession(rs.getString(3));
                                        String gid = rs.getString(4);
                                        // A NULL guild_id leaves the profile's guild unset; text
                                        // that is not a valid UUID makes UUID.fromString throw
                                        // IllegalArgumentException, which fails the whole load.
                                        if (gid != null) {
                                                p.setGuildId(UUID.fromString(gid));
                                        }
                                        String rankStr = rs.getString(5);
                                        p.setRank(parseRankOrDefault(rankStr));
                                        p.setLevel(rs.getInt(6));
                                        p.setXp(rs.getInt(7));
                                        p.setSkillPoints(rs.getInt(8));
                                        p.setProfessionLevel(rs.getInt(9));
                                        p.setProfessionXP(rs.getInt(10));
                                        p.setMana(rs.getDouble(11));
                                        p.setHunger(rs.getDouble(12));
                                        p.setThirst(rs.getDouble(13));
                                        p.setTemperature(rs.getDouble(14));
                                        p.setStamina(rs.getDouble(15));
                                        p.setMaxStamina(rs.getDouble(16));
                                        // Only the stored value 1 counts as initialized; 0 or any
                                        // other number gives false.
                                        p.setInitialized(rs.getInt(17) == 1);
                                        p.setLastDailyRewardClaimMs(rs.getLong(18));
                                        p.setGameplayEra(GameplayEra.fromString(rs.getString(19), GameplayEra.MEDIEVAL));
                                        p.setCharacterSlot(rs.getInt(20));
                                }
                        }
                }
                // Child tables are read only when the main row exists, so skill or quest rows
                // stored under a UUID with no players row are never loaded.
                if (p != null) {
                        String skillSql = "SELECT skill, level, xp FROM prommo_skills WHERE player_uuid=?";
                        try ( PreparedStatement ps = connection.prepareStatement(skillSql)) {
                                ps.setString(1, uuid.toString());
                                try ( ResultSet rs = ps.executeQuery()) {
                                        while (rs.next()) {
                                                String skill = rs.getString(1);
                                                int level = rs.getInt(2);
                                                int xp = rs.getInt(3);
                                                // Level and xp for a skill come from the same row
                                                // and are applied separately, each through its own
                                                // setter.
                                                p.setSkillLevel(skill, level);
                                                p.setSkillXP(skill, xp);
                                        }
                                }
                        }
                        String questSql = "SELECT quest_id, progress FROM prommo_quest_progress WHERE player_uuid=?";
                        try ( PreparedStatement ps = connection.prepareStatement(questSql)) {
                                ps.setString(1, uuid.toString());
                                try ( ResultSet rs = ps.executeQuery()) {
                                        while (rs.next()) {
                                                p.setQuestProgress(rs.getString(1), rs.getInt(2));
                                        }
                                }
                        }
                        String dailySql = "SELECT quest_id, completed_at FROM prommo_daily_quests WHERE player_uuid=?";
                        try ( PreparedStatement ps = connection.prepareStatement(dailySql)) {
                                ps.setString(1, uuid.toString());
                                try ( ResultSet rs = ps.executeQuery()) {
                                        while (rs.next()) {
                                                // Entries go straight into the map returned by
                                                // getCompletedDailyQuests, with completed_at read as
                                                // a long.
                                                p.getCompletedDailyQuests().put(rs.getString(1), rs.getLong(2));
                                        }
                                }
                        }

                        String spellSql = "SELECT spell_id, level, xp FROM prommo_spells WHERE player_uuid=?";
                        try ( PreparedStatement ps = connection.prepareStatement(spellSql)) {
                                ps.setString(1, uuid.toString());
                                try ( ResultSet rs = ps.executeQuery()) {
                                        while (rs.next()) {
                                                String spellId = rs.getString(1);
                                                int level = rs.getInt(2);
                                                int xp = rs.getInt(3);
                                                // Each spell row is applied the same way as skills:
                                                // level and xp from one row through two setters.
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
         * Upserts the players row first, then upserts each child map in its own batch. Under
         * auto-commit each statement commits on its own, so an exception partway leaves the
         * earlier parts saved. Keys present in the profile's maps are inserted or updated; the
         * method issues no DELETE.
         */
        @Override
        public void saveProfile(PlayerProfile profile) throws Exception {
                // ON CONFLICT(uuid) overwrites every column except uuid with the new values, so
                // the row always matches the profile after the statement runs.
                String upsert = "INSERT INTO prommo_players(uuid, race, class, profession, guild_id, rank, level, xp, skill_points, profession_level, profession_xp, mana, hunger, thirst, temperature, stamina, max_stamina, initialized, last_daily_reward_ms, gameplay_era, character_slot) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                                                                                + "ON CONFLICT(uuid) DO UPDATE SET race=excluded.race, class=excluded.class, profession=excluded.profession, guild_id=excluded.guild_id, rank=excluded.rank, level=excluded.level, xp=excluded.xp, skill_points=excluded.skill_points, profession_level=excluded.profession_level, profession_xp=excluded.profession_xp, mana=excluded.mana, hunger=excluded.hunger, thirst=excluded.thirst, temperature=excluded.temperature, stamina=excluded.stamina, max_stamina=excluded.max_stamina, initialized=excluded.initialized, last_daily_reward_ms=excluded.last_daily_reward_ms, gameplay_era=excluded.gameplay_era, character_slot=excluded.character_slot";
                try ( PreparedStatement ps = connection.prepareStatement(upsert)) {
                        ps.setString(1, profile.getUuid().toString());
                        ps.setString(2, profile.getRace());
                        ps.setString(3, profile.getClazz());
                        ps.setString(4, profile.getProfession());
                        // A profile without a guild is stored as SQL NULL, which loadProfile reads
                        // back as no guild.
                        ps.setString(5, profile.getGuildId() != null ? profile.getGuildId().toString() : null);
                        // getRank must not be null, since name() on null throws
                        // NullPointerException before anything is written.
                        ps.setString(6, profile.getRank().name());
                        ps.setInt(7, profile.getLevel());
                        ps.setInt(8, profile.getXp());
                        ps.setInt(9, profile.getSkillPoints());
                        ps.setInt(10, profile.getProfessionLevel());
                        ps.setInt(11, profile.getProfessionXP());
                        ps.setDouble(12, profile.getMana());
                        ps.setDouble(13, profile.getHunger());
                        ps.setDouble(14, profile.getThirst());
                        ps.setDouble(15, profile.getTemperature());
                        ps.setDouble(16, profile.getStamina());
                        ps.setDouble(17, profile.getMaxStamina());
                        // Stored as 1 or 0, matching loadProfile's check for exactly 1.
                        ps.setInt(18, profile.isInitialized() ? 1 : 0);
                        ps.setLong(19, profile.getLastDailyRewardClaimMs());
                        // The era must be non-null for the same reason as rank; its constant name
                        // is what loadProfile parses back.
                        ps.setString(20, profile.getGameplayEra().name());
                        ps.setInt(21, profile.getCharacterSlot());
                        ps.executeUpdate();
                }
                // One upsert per skill level entry; xp is looked up by the same key and defaults
                // to 0. For example a level map {mining=5} with no xp entry writes the row (uuid,
                // mining, 5, 0).
                String insSkills = "INSERT INTO prommo_skills(player_uuid, skill, level, xp) VALUES(?,?,?,?) "
                                                                                     + "ON CONFLICT(player_uuid, skill) DO UPDATE SET level=excluded.level, xp=excluded.xp";
                try ( PreparedStatement ps = connection.prepareStatement(insSkills)) {
                        for (Map.Entry<String, Integer> entry : profile.getSkillLevels().entrySet()) {
                                ps.setString(1, profile.getUuid().toString());
                                ps.setString(2, entry.getKey());
                                ps.setInt(3, entry.getValue());
                                ps.setInt(4, profile.getSkillXP().getOrDefault(entry.getKey(), 0));
                                ps.addBatch();
                        }
                        // When the map is empty no rows were added, so the batch writes nothing.
                        ps.executeBatch();
                }
                // Quest progress rows are upserted by quest id, replacing the stored progress
                // value.
                String insQuests = "INSERT INTO prommo_quest_progress(player_uuid, quest_id, progress) VALUES(?,?,?) "
                                                                                       + "ON CONFLICT(player_uuid, quest_id) DO UPDATE SET progress=excluded.progress";
                try ( PreparedStatement ps = connection.prepareStatement(insQuests)) {
                        for (Map.Entry<String, Integer> entry : profile.getQuestProgress().entrySet()) {
                                ps.setString(1, profile.getUuid().toString());
                                ps.setString(2, entry.getKey());
                                ps.setInt(3, entry.getValue());
                                ps.addBatch();
                        }
                        ps.executeBatch();
                }
                // Completed daily quests are upserted with their completion times from the
                // profile's map.
                String insDaily = "INSERT INTO prommo_daily_quests(player_uuid, quest_id, completed_at) VALUES(?,?,?) "
                                                                                 + "ON CONFLICT(player_uuid, quest_id) DO UPDATE SET completed_at=excluded.completed_at";
                try ( PreparedStatement ps = connection.prepareStatement(insDaily)) {
                        for (Map.Entry<String, Long> entry : profile.getCompletedDailyQuests().entrySet()) {
                                ps.setString(1, profile.getUuid().toString());
                                ps.setString(2, entry.getKey());
                                ps.setLong(3, entry.getValue());
                                ps.addBatch();
                        }
                        ps.executeBatch();
                }

                // Spells follow the skill pattern: level per id from the level map, xp from the xp
                // map or 0 when absent.
                String insSpells = "INSERT INTO prommo_spells(player_uuid, spell_id, level, xp) VALUES(?,?,?,?) "
                                                                                    + "ON CONFLICT(player_uuid, spell_id) DO UPDATE SET level=excluded.level, xp=excluded.xp";
                try ( PreparedStatement ps = connection.prepareStatement(insSpells)) {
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
         * Returns every character of one account ordered by slot_index ascending, or an empty list
         * when there are none. The account UUID is passed into each record rather than read from
         * the row.
         */
        @Override
        public List<CharacterRecord> listCharacters(UUID accountUuid) throws Exception {
                List<CharacterRecord> out = new java.util.ArrayList<>();
                String sql = "SELECT character_id, slot_index, name, race, class, era, initialized, created_at, last_played_at FROM prommo_characters WHERE player_uuid=? ORDER BY slot_index ASC";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, accountUuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        // character_id must be a valid UUID string; a malformed
                                        // value throws and aborts the whole listing.
                                        CharacterRecord rec = new CharacterRecord(UUID.fromString(rs.getString(1)), accountUuid);
                                        rec.setSlotIndex(rs.getInt(2));
                                        rec.setName(rs.getString(3));
                                        rec.setRace(rs.getString(4));
                                        rec.setClazz(rs.getString(5));
                                        rec.setEra(GameplayEra.fromString(rs.getString(6), GameplayEra.MEDIEVAL));
                                        rec.setInitialized(rs.getInt(7) != 0);
                                        rec.setCreatedAtMs(rs.getLong(8));
                                        rec.setLastPlayedAtMs(rs.getLong(9));
                                        out.add(rec);
                                }
                        }
                }
                return out;
        }

        @Override
        public Optional<CharacterRecord> findCharacterByName(String name) throws Exception {
                // lower() on both sides makes the match case-insensitive, for example "alice"
                // finds a row stored as "Alice". LIMIT 1 keeps only the first match in case
                // several differ only by case.
                String sql = "SELECT character_id, player_uuid, slot_index, race, class, era, initialized, created_at, last_played_at FROM prommo_characters WHERE lower(name)=lower(?) LIMIT 1";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, name);
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (!rs.next()) {
                                        return Optional.empty();
                                }
                                UUID accountUuid = UUID.fromString(rs.getString(2));
                                CharacterRecord rec = new CharacterRecord(UUID.fromString(rs.getString(1)), accountUuid);
                                // The record carries the name as the caller passed it, not the
                                // stored spelling; the query does not select the name column.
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
         * Returns the account's active character id, or empty when none has been saved.
         */
        @Override
        public Optional<UUID> loadActiveCharacterId(UUID accountUuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("SELECT character_id FROM prommo_active_character WHERE player_uuid=?")) {
                        ps.setString(1, accountUuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                        return Optional.of(UUID.fromString(rs.getString(1)));
                                }
                        }
                }
                return Optional.empty();
        }

        /**
         * Insert or replace in one statement: the account key makes a second save overwrite the
         * previous active character id.
         */
        @Override
        public void saveActiveCharacterId(UUID accountUuid, UUID characterId) throws Exception {
                String sql = "INSERT INTO prommo_active_character(player_uuid, character_id) VALUES(?,?) ON CONFLICT(player_uuid) DO UPDATE SET character_id=excluded.character_id";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, accountUuid.toString());
                        ps.setString(2, characterId.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Builds a record with the given ids, slot and name, persists it through
         * saveCharacterRecord and returns it. The other fields, including the timestamps, are
         * whatever a new CharacterRecord holds. A name already used by another character violates
         * the UNIQUE constraint and the insert throws.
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
         * Upserts by character_id. On conflict, player_uuid and created_at are not in the update
         * list, so a character's owner and creation time stay as first inserted while everything
         * else is overwritten.
         */
        @Override
        public void saveCharacterRecord(CharacterRecord rec) throws Exception {
                String sql = "INSERT INTO prommo_characters(character_id, player_uuid, slot_index, name, race, class, era, initialized, created_at, last_played_at) VALUES(?,?,?,?,?,?,?,?,?,?) "
                                     + "ON CONFLICT(character_id) DO UPDATE SET slot_index=excluded.slot_index, name=excluded.name, race=excluded.race, class=excluded.class, era=excluded.era, initialized=excluded.initialized, last_played_at=excluded.last_played_at";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, rec.getCharacterId().toString());
                        ps.setString(2, rec.getAccountUuid().toString());
                        ps.setInt(3, rec.getSlotIndex());
                        ps.setString(4, rec.getName());
                        ps.setString(5, rec.getRace());
                        ps.setString(6, rec.getClazz());
                        // A null era is saved as MEDIEVAL, the same default the readers fall back
                        // to.
                        ps.setString(7, rec.getEra() != null ? rec.getEra().name() : GameplayEra.MEDIEVAL.name());
                        ps.setInt(8, rec.isInitialized() ? 1 : 0);
                        ps.setLong(9, rec.getCreatedAtMs());
                        ps.setLong(10, rec.getLastPlayedAtMs());
                        ps.executeUpdate();
                }
        }

        /**
         * Removes inventory rows first and then the character row; each DELETE commits on its own
         * under auto-commit.
         */
        @Override
        public void deleteCharacter(UUID characterId) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_character_inventory WHERE character_id=?")) {
                        ps.setString(1, characterId.toString());
                        ps.executeUpdate();
                }
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_characters WHERE character_id=?")) {
                        ps.setString(1, characterId.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Rebuilds a 41-element array from stored rows and returns empty only when the character
         * has no rows at all. Because the save writes no row for null or air slots, an inventory
         * saved with every slot empty also loads back as empty.
         */
        @Override
        public Optional<org.bukkit.inventory.ItemStack[]> loadCharacterInventory(UUID characterId) throws Exception {
                org.bukkit.inventory.ItemStack[] contents = new org.bukkit.inventory.ItemStack[41];
                boolean any = false;
                try ( PreparedStatement ps = connection.prepareStatement("SELECT slot, item_data FROM prommo_character_inventory WHERE character_id=?")) {
                        ps.setString(1, characterId.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        any = true;
                                        int slot = rs.getInt(1);
                                        // Rows with a slot outside 0 to 40 are skipped but still
                                        // set any, so they count as a stored inventory.
                                        if (slot >= 0 && slot < contents.length) {
                                                byte[] data = rs.getBytes(2);
                                                // A NULL blob leaves that slot null in the returned
                                                // array.
                                                if (data != null) {
                                                        contents[slot] = org.bukkit.inventory.ItemStack.deserializeBytes(data);
                                                }
                                        }
                                }
                        }
                }
                return any ? Optional.of(contents) : Optional.empty();
        }

        @Override
        public void saveCharacterInventory(UUID characterId, org.bukkit.inventory.ItemStack[] contents) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_character_inventory WHERE character_id=?")) {
                        ps.setString(1, characterId.toString());
                        ps.executeUpdate();
                }
                String sql = "INSERT INTO prommo_character_inventory(character_id, slot, item_data) VALUES(?,?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        // Only the first 41 entries are written; for a 45-element array, indexes
                        // 41 to 44 are ignored, and a shorter array writes only its own length.
                        int limit = Math.min(41, contents.length);
                        for (int i = 0; i < limit; i++) {
                                // Null and air stacks are skipped, so their slots have no row and
                                // load back as null.
                                if (contents[i] == null || contents[i].getType().isAir()) {
                                        continue;
                                }
                                ps.setString(1, characterId.toString());
                                ps.setInt(2, i);
                                ps.setBytes(3, contents[i].serializeAsBytes());
                                ps.addBatch();
                        }
                        ps.executeBatch();
                }
        }

        /**
         * Always returns a present 54-slot array, all nulls when the player has no bank rows. Each
         * row's slot value is used directly as the array index.
         */
        @Override
        public Optional<ItemStack[]> loadBank(UUID uuid) throws Exception {
                ItemStack[] contents = new ItemStack[54];
                String sql = "SELECT slot, item_data FROM prommo_bank WHERE player_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        int slot = rs.getInt(1);
                                        byte[] data = rs.getBytes(2);
                                        if (data != null) {
                                                contents[slot] = ItemStack.deserializeBytes(data);
                                        }
                                }
                        }
                }
                return Optional.of(contents);
        }

        @Override
        public void saveBank(UUID uuid, ItemStack[] contents) throws Exception {
                // The save deletes and then rewrites all of the player's rows. Both steps commit
                // as one unit, and auto-commit is restored in the finally block.
                connection.setAutoCommit(false);
                // Delete and inserts run inside the transaction, so on any failure the rollback
                // restores the old rows and the exception is rethrown.
                try {
                        String del = "DELETE FROM prommo_bank WHERE player_uuid=?";
                        try ( PreparedStatement ps = connection.prepareStatement(del)) {
                                ps.setString(1, uuid.toString());
                                ps.executeUpdate();
                        }
                        String ins = "INSERT INTO prommo_bank(player_uuid, slot, item_data) VALUES(?,?,?)";
                        try ( PreparedStatement ps = connection.prepareStatement(ins)) {
                                for (int i = 0; i < contents.length; i++) {
                                        // Only null entries are skipped here; any non-null stack,
                                        // including an air stack, is serialized and stored.
                                        if (contents[i] == null) {
                                                continue;
                                        }
                                        ps.setString(1, uuid.toString());
                                        ps.setInt(2, i);
                                        ps.setBytes(3, contents[i].serializeAsBytes());
                                        ps.addBatch();
                                }
                                ps.executeBatch();
                        }
                        connection.commit();
                } catch (Exception ex) {
                        connection.rollback();
                        throw ex;
                } finally {
                        connection.setAutoCommit(true);
                }
        }

        /**
         * Returns empty only when the player has no rows. The marker row at slot -1 makes anyRow
         * true even when no item was stored, so an empty saved inventory still loads as a present,
         * all-null array.
         */
        @Override
        public Optional<ItemStack[]> loadArenaSnapshot(UUID uuid) throws Exception {
                ItemStack[] contents = new ItemStack[41];
                String sql = "SELECT slot, item_data FROM prommo_arena_snapshot WHERE player_uuid=?";
                boolean anyRow = false;
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        anyRow = true;
                                        int slot = rs.getInt(1);
                                        // Negative slots, including the marker at -1, are skipped
                                        // before the blob is read, so the placeholder bytes are
                                        // never deserialized.
                                        if (slot < 0) {
                                                continue;
                                        }
                                        byte[] data = rs.getBytes(2);
                                        // Slots of 41 and above are ignored, and a NULL blob
                                        // leaves the slot null.
                                        if (slot < contents.length && data != null) {
                                                contents[slot] = ItemStack.deserializeBytes(data);
                                        }
                                }
                        }
                }
                return anyRow ? Optional.of(contents) : Optional.empty();
        }

        /**
         * Replaces the player's snapshot in three steps: delete all rows, insert the marker, then
         * batch the non-air items. Each step commits on its own under auto-commit.
         */
        @Override
        public void saveArenaSnapshot(UUID uuid, ItemStack[] contents) throws Exception {
                String del = "DELETE FROM prommo_arena_snapshot WHERE player_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(del)) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                }
                String ins = "INSERT INTO prommo_arena_snapshot(player_uuid, slot, item_data) VALUES(?,?,?)";
                // Marker row at slot -1 so that an empty inventory still counts as a stored snapshot.
                try ( PreparedStatement ps = connection.prepareStatement(ins)) {
                        ps.setString(1, uuid.toString());
                        ps.setInt(2, -1);
                        // A one-byte placeholder fills item_data for the marker; load never reads
                        // it because it skips negative slots.
                        ps.setBytes(3, new byte[]{0});
                        ps.executeUpdate();
                }
                try ( PreparedStatement ps = connection.prepareStatement(ins)) {
                        // Every index of the given array is considered; nothing here caps it at
                        // 41, but load ignores slots past 40.
                        for (int i = 0; i < contents.length; i++) {
                                if (contents[i] == null || contents[i].getType().isAir()) {
                                        continue;
                                }
                                ps.setString(1, uuid.toString());
                                ps.setInt(2, i);
                                ps.setBytes(3, contents[i].serializeAsBytes());
                                ps.addBatch();
                        }
                        ps.executeBatch();
                }
        }

        /**
         * Removes the marker along with the items, so loadArenaSnapshot returns empty afterwards.
         */
        @Override
        public void deleteArenaSnapshot(UUID uuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_arena_snapshot WHERE player_uuid=?")) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Returns wins, losses and draws, or ArenaStats.ZERO when the player has no row; elo is
         * read separately by loadArenaElo.
         */
        @Override
        public ArenaStats loadArenaStats(UUID uuid) throws Exception {
                String sql = "SELECT wins, losses, draws FROM prommo_arena_stats WHERE player_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                        return new ArenaStats(rs.getInt(1), rs.getInt(2), rs.getInt(3));
                                }
                        }
                }
                return ArenaStats.ZERO;
        }

        /**
         * Increments inside SQL, so no read-modify-write happens in Java. The first call inserts
         * (1, 0, 0) with elo left at its 1000 default; later calls only add 1 to wins.
         */
        @Override
        public void addArenaWin(UUID uuid) throws Exception {
                String sql = "INSERT INTO prommo_arena_stats(player_uuid, wins, losses, draws) VALUES(?,1,0,0) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET wins = wins + 1";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Same increment pattern for losses: the first call inserts (0, 1, 0) and later calls add
         * 1.
         */
        @Override
        public void addArenaLoss(UUID uuid) throws Exception {
                String sql = "INSERT INTO prommo_arena_stats(player_uuid, wins, losses, draws) VALUES(?,0,1,0) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET losses = losses + 1";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Same increment pattern for draws: the first call inserts (0, 0, 1) and later calls add
         * 1.
         */
        @Override
        public void addArenaDraw(UUID uuid) throws Exception {
                String sql = "INSERT INTO prommo_arena_stats(player_uuid, wins, losses, draws) VALUES(?,0,0,1) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET draws = draws + 1";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Returns the stored rating, or 1000 when the player has no row, matching the column
         * default.
         */
        @Override
        public int loadArenaElo(UUID uuid) throws Exception {
                String sql = "SELECT elo FROM prommo_arena_stats WHERE player_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                        return rs.getInt(1);
                                }
                        }
                }
                return 1000;
        }

        /**
         * Upserts only elo; when this creates the row, wins, losses and draws take their 0
         * defaults from the schema.
         */
        @Override
        public void saveArenaElo(UUID uuid, int elo) throws Exception {
                String sql = "INSERT INTO prommo_arena_stats(player_uuid, elo) VALUES(?,?) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET elo = excluded.elo";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setInt(2, elo);
                        ps.executeUpdate();
                }
        }

        /**
         * Highest elo first, at most limit rows. Each entry is {UUID, wins, losses, draws, elo},
         * with the four numbers boxed as Integer, and callers must cast by position. Players with
         * equal elo come back in an order SQL does not define.
         */
        @Override
        public List<Object[]> loadArenaLeaderboard(int limit) throws Exception {
                List<Object[]> results = new java.util.ArrayList<>();
                String sql = "SELECT player_uuid, wins, losses, draws, elo FROM prommo_arena_stats ORDER BY elo DESC LIMIT ?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setInt(1, limit);
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        results.add(new Object[]{
                                                UUID.fromString(rs.getString(1)),
                                                rs.getInt(2),
                                                rs.getInt(3),
                                                rs.getInt(4),
                                                rs.getInt(5)
                                        });
                                }
                        }
                }
                return results;
        }

        /**
         * Always returns a present set, empty when the player has none.
         */
        @Override
        public Optional<Set<String>> loadAchievements(UUID uuid) throws Exception {
                Set<String> achievements = new HashSet<>();
                String sql = "SELECT achievement FROM prommo_achievements WHERE player_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        achievements.add(rs.getString(1));
                                }
                        }
                }
                return Optional.of(achievements);
        }

        /**
         * Saving an achievement that is already stored changes nothing, because of the key and OR
         * IGNORE.
         */
        @Override
        public void saveAchievement(UUID uuid, String achievement) throws Exception {
                String sql = "INSERT OR IGNORE INTO prommo_achievements(player_uuid, achievement) VALUES(?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, achievement);
                        ps.executeUpdate();
                }
        }

        /**
         * Returns only titles whose unlocked flag is 1, as a present list that may be empty.
         */
        @Override
        public Optional<java.util.List<String>> loadTitles(UUID uuid) throws Exception {
                java.util.List<String> titles = new java.util.ArrayList<>();
                String sql = "SELECT title FROM prommo_titles WHERE player_uuid=? AND unlocked=1";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        titles.add(rs.getString(1));
                                }
                        }
                }
                return Optional.of(titles);
        }

        /**
         * Returns the first title with active=1; a NULL or blank title counts as no active title.
         */
        @Override
        public Optional<String> loadActiveTitle(UUID uuid) throws Exception {
                String sql = "SELECT title FROM prommo_titles WHERE player_uuid=? AND active=1 LIMIT 1";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                        String t = rs.getString(1);
                                        if (t != null && !t.isBlank()) {
                                                return Optional.of(t);
                                        }
                                }
                        }
                }
                return Optional.empty();
        }

        /**
         * Upserts both flags for one title and leaves the other titles' flags untouched;
         * exclusivity of active is handled by setActiveTitle.
         */
        @Override
        public void saveTitle(UUID uuid, String title, boolean unlocked, boolean active) throws Exception {
                String sql = "INSERT INTO prommo_titles(player_uuid, title, unlocked, active) VALUES(?,?,?,?) "
                                     + "ON CONFLICT(player_uuid, title) DO UPDATE SET unlocked=excluded.unlocked, active=excluded.active";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, title);
                        ps.setInt(3, unlocked ? 1 : 0);
                        ps.setInt(4, active ? 1 : 0);
                        ps.executeUpdate();
                }
        }

        /**
         * Clears the active flag on all of the player's titles, then sets it on the one named. If
         * no row exists for that title, the second update matches nothing and the player ends with
         * no active title. The two updates commit separately under auto-commit.
         */
        @Override
        public void setActiveTitle(UUID uuid, String title) throws Exception {
                try ( PreparedStatement ps0 = connection.prepareStatement("UPDATE prommo_titles SET active=0 WHERE player_uuid=?")) {
                        ps0.setString(1, uuid.toString());
                        ps0.executeUpdate();
                }
                String sql = "UPDATE prommo_titles SET active=1 WHERE player_uuid=? AND title=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, title);
                        ps.executeUpdate();
                }
        }

        /**
         * Always present map of faction to points, empty when the player has no rows.
         */
        @Override
        public Optional<Map<String, Integer>> loadReputation(UUID uuid) throws Exception {
                Map<String, Integer> rep = new HashMap<>();
                String sql = "SELECT faction, points FROM prommo_reputation WHERE player_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        rep.put(rs.getString(1), rs.getInt(2));
                                }
                        }
                }
                return Optional.of(rep);
        }

        /**
         * Stores an absolute value: saving 40 after 25 leaves 40, not 65.
         */
        @Override
        public void saveReputation(UUID uuid, String faction, int points) throws Exception {
                String sql = "INSERT INTO prommo_reputation(player_uuid, faction, points) VALUES(?,?,?) "
                                     + "ON CONFLICT(player_uuid, faction) DO UPDATE SET points=excluded.points";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, faction);
                        ps.setInt(3, points);
                        ps.executeUpdate();
                }
        }

        /**
         * Builds locations for waypoints whose world is currently loaded; Bukkit.getWorld returns
         * null for other names, and those rows are left out of the map but stay in the table.
         */
        @Override
        public Map<String, org.bukkit.Location> loadWaypoints(UUID uuid) throws Exception {
                Map<String, org.bukkit.Location> wps = new HashMap<>();
                String sql = "SELECT name, world, x, y, z FROM prommo_waypoints WHERE player_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        org.bukkit.World w = org.bukkit.Bukkit.getWorld(rs.getString(2));
                                        if (w != null) {
                                                // The three-coordinate Location constructor leaves
                                                // yaw and pitch at 0, since neither is stored.
                                                wps.put(rs.getString(1),
                                                                new org.bukkit.Location(w, rs.getDouble(3), rs.getDouble(4), rs.getDouble(5)));
                                        }
                                }
                        }
                }
                return wps;
        }

        /**
         * Upserts by player and name, so saving an existing name moves that waypoint.
         * loc.getWorld() must be non-null or getName throws.
         */
        @Override
        public void saveWaypoint(UUID uuid, String name, org.bukkit.Location loc) throws Exception {
                String sql = "INSERT INTO prommo_waypoints(player_uuid, name, world, x, y, z) VALUES(?,?,?,?,?,?) "
                                     + "ON CONFLICT(player_uuid, name) DO UPDATE SET world=excluded.world, x=excluded.x, y=excluded.y, z=excluded.z";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, name);
                        ps.setString(3, loc.getWorld().getName());
                        ps.setDouble(4, loc.getX());
                        ps.setDouble(5, loc.getY());
                        ps.setDouble(6, loc.getZ());
                        ps.executeUpdate();
                }
        }

        /**
         * Always present set of talent names, possibly empty.
         */
        @Override
        public Optional<Set<String>> loadTalents(UUID uuid) throws Exception {
                Set<String> talents = new HashSet<>();
                String sql = "SELECT talent FROM prommo_talents WHERE player_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        talents.add(rs.getString(1));
                                }
                        }
                }
                return Optional.of(talents);
        }

        /**
         * Saving a talent that is already stored is a no-op.
         */
        @Override
        public void saveTalent(UUID uuid, String talent) throws Exception {
                String sql = "INSERT OR IGNORE INTO prommo_talents(player_uuid, talent) VALUES(?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, talent);
                        ps.executeUpdate();
                }
        }

        /**
         * Returns empty when the player has no row for that season, so callers can tell "no entry"
         * apart from 0 points.
         */
        @Override
        public Optional<Integer> loadSeasonPoints(UUID uuid, int season) throws Exception {
                String sql = "SELECT points FROM prommo_seasons WHERE player_uuid=? AND season=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setInt(2, season);
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                        return Optional.of(rs.getInt(1));
                                }
                        }
                }
                return Optional.empty();
        }

        /**
         * Upserts an absolute points value for one player and season.
         */
        @Override
        public void saveSeasonPoints(UUID uuid, int season, int points) throws Exception {
                String sql = "INSERT INTO prommo_seasons(player_uuid, season, points) VALUES(?,?,?) "
                                     + "ON CONFLICT(player_uuid, season) DO UPDATE SET points=excluded.points";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setInt(2, season);
                        ps.setInt(3, points);
                        ps.executeUpdate();
                }
        }

        /**
         * Returns the reward ids already claimed in that season, or an empty set.
         */
        @Override
        public Set<String> loadSeasonClaims(UUID uuid, int season) throws Exception {
                Set<String> claims = new HashSet<>();
                String sql = "SELECT reward_id FROM prommo_season_claims WHERE player_uuid=? AND season=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setInt(2, season);
                        try ( ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                        claims.add(rs.getString(1));
                                }
                        }
                }
                return claims;
        }

        /**
         * claimed_at is taken from the system clock. A second claim of the same reward is ignored,
         * so the first timestamp stays.
         */
        @Override
        public void saveSeasonClaim(UUID uuid, int season, String rewardId) throws Exception {
                String sql = "INSERT OR IGNORE INTO prommo_season_claims(player_uuid, season, reward_id, claimed_at) VALUES(?,?,?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setInt(2, season);
                        ps.setString(3, rewardId);
                        ps.setLong(4, System.currentTimeMillis());
                        ps.executeUpdate();
                }
        }

        /**
         * Deleting a name that does not exist affects no rows and raises no error.
         */
        @Override
        public void deleteWaypoint(UUID uuid, String name) throws Exception {
                String sql = "DELETE FROM prommo_waypoints WHERE player_uuid=? AND name=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, name);
                        ps.executeUpdate();
                }
        }

        /**
         * Builds the guild from its row, then adds members with ranks and invitations from their
         * tables, three queries in all. Returns empty when no guild row exists.
         */
        @Override
        public Optional<Guild> loadGuild(UUID guildId) throws Exception {
                String sql = "SELECT name, leader, tag, level, experience, balance, home_world, home_x, home_y, home_z, home_yaw, home_pitch FROM prommo_guilds WHERE uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, guildId.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                        // leader must be stored as a valid UUID; UUID.fromString
                                        // throws on anything else and the load fails.
                                        var guild = new Guild(guildId, rs.getString(1), UUID.fromString(rs.getString(2)), rs.getString(3));
                                        guild.setLevel(rs.getInt(4));
                                        guild.setExperience(rs.getInt(5));
                                        guild.setBalance(rs.getDouble(6));
                                        guild.setHomeWorld(rs.getString(7));
                                        guild.setHomeX(rs.getDouble(8));
                                        guild.setHomeY(rs.getDouble(9));
                                        guild.setHomeZ(rs.getDouble(10));
                                        // The yaw and pitch columns are REAL but are read as
                                        // float, so they hold float precision once loaded.
                                        guild.setHomeYaw(rs.getFloat(11));
                                        guild.setHomePitch(rs.getFloat(12));

                                        String memberSql = "SELECT player_uuid, rank FROM prommo_guild_members WHERE guild_uuid=?";
                                        try ( PreparedStatement ps2 = connection.prepareStatement(memberSql)) {
                                                ps2.setString(1, guildId.toString());
                                                try ( ResultSet rs2 = ps2.executeQuery()) {
                                                        while (rs2.next()) {
                                                                UUID mUuid = UUID.fromString(rs2.getString(1));
                                                                String r = rs2.getString(2);
                                                                // Adds each member once even if the Guild already
                                                                // contains that UUID.
                                                                if (!guild.getMembers().contains(mUuid)) {
                                                                        guild.addMember(mUuid);
                                                                }
                                                                // A NULL or empty rank skips setRank, leaving the
                                                                // member with whatever rank Guild gives by default.
                                                                if (r != null && !r.isEmpty()) {
                                                                        guild.setRank(mUuid, r);
                                                                }
                                                        }
                                                }
                                        }
                                        // Clears invitations before adding the stored ones, so the
                                        // guild holds exactly the rows read here.
                                        guild.clearInvitations();
                                        try ( PreparedStatement ps3 = connection.prepareStatement(
                                                        "SELECT player_uuid, expires_at FROM prommo_guild_invites WHERE guild_uuid=?")) {
                                                ps3.setString(1, guildId.toString());
                                                try ( ResultSet rs3 = ps3.executeQuery()) {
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
         * Upserts the guild row, then replaces its members and its invitations with
         * delete-then-insert. Each statement commits on its own under auto-commit.
         */
        @Override
        public void saveGuild(Guild guild) throws Exception {
                String upsert = "INSERT INTO prommo_guilds(uuid, name, leader, tag, level, experience, balance, home_world, home_x, home_y, home_z, home_yaw, home_pitch) "
                                                                                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(uuid) DO UPDATE SET name=excluded.name, leader=excluded.leader, tag=excluded.tag, level=excluded.level, experience=excluded.experience, balance=excluded.balance, home_world=excluded.home_world, home_x=excluded.home_x, home_y=excluded.home_y, home_z=excluded.home_z, home_yaw=excluded.home_yaw, home_pitch=excluded.home_pitch";
                try ( PreparedStatement ps = connection.prepareStatement(upsert)) {
                        ps.setString(1, guild.getId().toString());
                        ps.setString(2, guild.getName());
                        // The leader must be non-null, since toString() is called on it.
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

                // Removing every member row first means members dropped from the in-memory guild
                // disappear from the table.
                String del = "DELETE FROM prommo_guild_members WHERE guild_uuid=?";
                try ( PreparedStatement ps = connection.prepareStatement(del)) {
                        ps.setString(1, guild.getId().toString());
                        ps.executeUpdate();
                }
                String ins = "INSERT INTO prommo_guild_members(guild_uuid, player_uuid, rank) VALUES(?,?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(ins)) {
                        for (UUID m : guild.getMembers()) {
                                ps.setString(1, guild.getId().toString());
                                ps.setString(2, m.toString());
                                // Stores whatever getRank returns for the member, including null.
                                ps.setString(3, guild.getRank(m));
                                ps.addBatch();
                        }
                        ps.executeBatch();
                }
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_guild_invites WHERE guild_uuid=?")) {
                        ps.setString(1, guild.getId().toString());
                        ps.executeUpdate();
                }
                String insInv = "INSERT INTO prommo_guild_invites(guild_uuid, player_uuid, expires_at) VALUES(?,?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(insInv)) {
                        // Each invitation entry maps an invited player's UUID to its expires_at
                        // value.
                        for (var e : guild.getInvitationEntries()) {
                                ps.setString(1, guild.getId().toString());
                                ps.setString(2, e.getKey().toString());
                                ps.setLong(3, e.getValue());
                                ps.addBatch();
                        }
                        ps.executeBatch();
                }
        }

        /**
         * Deletes the guild row, then its members and then its invitations, each as a separate
         * auto-committed statement.
         */
        @Override
        public void deleteGuild(UUID guildId) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_guilds WHERE uuid=?")) {
                        ps.setString(1, guildId.toString());
                        ps.executeUpdate();
                }
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_guild_members WHERE guild_uuid=?")) {
                        ps.setString(1, guildId.toString());
                        ps.executeUpdate();
                }
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_guild_invites WHERE guild_uuid=?")) {
                        ps.setString(1, guildId.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Reads all guild ids, then calls loadGuild for each, which costs three queries per guild:
         * 10 guilds take 1 + 30 = 31 queries. An id whose loadGuild returns empty is skipped.
         */
        @Override
        public java.util.List<Guild> loadAllGuilds() throws Exception {
                java.util.List<Guild> guilds = new java.util.ArrayList<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery("SELECT uuid FROM prommo_guilds")) {
                        while (rs.next()) {
                                loadGuild(UUID.fromString(rs.getString(1))).ifPresent(guilds::add);
                        }
                }
                return guilds;
        }

        /**
         * Keys are built as world,chunkX,chunkZ mapped to the owner; callers must build lookup
         * keys in the same format.
         */
        @Override
        public Map<String, UUID> loadAllTerritoryClaims() throws Exception {
                Map<String, UUID> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT world, chunk_x, chunk_z, owner_uuid FROM prommo_territory")) {
                        while (rs.next()) {
                                // For example world "world", chunk_x 3 and chunk_z -7 give the key
                                // "world,3,-7".
                                String key = rs.getString(1) + "," + rs.getInt(2) + "," + rs.getInt(3);
                                map.put(key, UUID.fromString(rs.getString(4)));
                        }
                }
                return map;
        }

        /**
         * Upserts by chunk, so claiming an owned chunk replaces its owner.
         */
        @Override
        public void saveTerritoryClaim(String world, int chunkX, int chunkZ, UUID owner) throws Exception {
                String sql = "INSERT INTO prommo_territory(world, chunk_x, chunk_z, owner_uuid) VALUES(?,?,?,?) "
                                     + "ON CONFLICT(world, chunk_x, chunk_z) DO UPDATE SET owner_uuid=excluded.owner_uuid";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, world);
                        ps.setInt(2, chunkX);
                        ps.setInt(3, chunkZ);
                        ps.setString(4, owner.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Removes the claim for one chunk; no error when none exists.
         */
        @Override
        public void deleteTerritoryClaim(String world, int chunkX, int chunkZ) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_territory WHERE world=? AND chunk_x=? AND chunk_z=?")) {
                        ps.setString(1, world);
                        ps.setInt(2, chunkX);
                        ps.setInt(3, chunkZ);
                        ps.executeUpdate();
                }
        }

        /**
         * Loads every auction listing in the order SQLite returns them; a NULL blob becomes an AIR
         * stack.
         */
        @Override
        public java.util.List<StorageModels.PersistedAuction> loadAuctionListings() throws Exception {
                java.util.List<StorageModels.PersistedAuction> list = new java.util.ArrayList<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT id, seller_uuid, price, item_data FROM prommo_auction")) {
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
         * Inserts the listing and returns the generated id. The serialized bytes of the given item
         * are stored, so item must be non-null.
         */
        @Override
        public long insertAuctionListing(UUID sellerUuid, ItemStack item, double price) throws Exception {
                String sql = "INSERT INTO prommo_auction(seller_uuid, price, item_data) VALUES(?,?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        ps.setString(1, sellerUuid.toString());
                        ps.setDouble(2, price);
                        ps.setBytes(3, item.serializeAsBytes());
                        ps.executeUpdate();
                        try ( ResultSet keys = ps.getGeneratedKeys()) {
                                if (keys.next()) {
                                        return keys.getLong(1);
                                }
                        }
                }
                // Reached only if the driver returns no generated key after the insert.
                throw new java.sql.SQLException("No auction id generated");
        }

        /**
         * Returns true when a row was removed and false when the id was not present.
         */
        @Override
        public boolean deleteAuctionListing(long id) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_auction WHERE id=?")) {
                        ps.setLong(1, id);
                        return ps.executeUpdate() > 0;
                }
        }

        /**
         * Ordered by id, which under AUTOINCREMENT is insertion order, so each recipient's mail
         * comes back oldest first.
         */
        @Override
        public java.util.List<StorageModels.PersistedMail> loadAllMailEntries() throws Exception {
                java.util.List<StorageModels.PersistedMail> list = new java.util.ArrayList<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT id, to_uuid, from_name, message, ts, read_at FROM prommo_mail ORDER BY id")) {
                        while (rs.next()) {
                                list.add(new StorageModels.PersistedMail(
                                                rs.getLong(1),
                                                UUID.fromString(rs.getString(2)),
                                                rs.getString(3),
                                                rs.getString(4),
                                                rs.getLong(5),
                                                rs.getLong(6)));
                        }
                }
                return list;
        }

        /**
         * Stamps the mail with the current time, stores read_at as 0 and returns the generated id.
         */
        @Override
        public long insertMailEntry(UUID toUuid, String fromName, String message) throws Exception {
                long ts = System.currentTimeMillis();
                String sql = "INSERT INTO prommo_mail(to_uuid, from_name, message, ts, read_at) VALUES(?,?,?,?,0)";
                try ( PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        ps.setString(1, toUuid.toString());
                        ps.setString(2, fromName);
                        ps.setString(3, message);
                        ps.setLong(4, ts);
                        ps.executeUpdate();
                        try ( ResultSet keys = ps.getGeneratedKeys()) {
                                if (keys.next()) {
                                        return keys.getLong(1);
                                }
                        }
                }
                throw new java.sql.SQLException("No mail id generated");
        }

        /**
         * Matches on both id and recipient, so an id belonging to another recipient updates
         * nothing and returns false.
         */
        @Override
        public boolean markMailRead(long id, UUID toUuid, long readAtMs) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "UPDATE prommo_mail SET read_at=? WHERE id=? AND to_uuid=?")) {
                        ps.setLong(1, readAtMs);
                        ps.setLong(2, id);
                        ps.setString(3, toUuid.toString());
                        return ps.executeUpdate() > 0;
                }
        }

        /**
         * Deletes only when the id belongs to that recipient; returns whether a row was removed.
         */
        @Override
        public boolean deleteMailEntry(long id, UUID toUuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_mail WHERE id=? AND to_uuid=?")) {
                        ps.setLong(1, id);
                        ps.setString(2, toUuid.toString());
                        return ps.executeUpdate() > 0;
                }
        }

        /**
         * Returns how many mails the recipient lost, 0 when there were none.
         */
        @Override
        public int deleteAllMailEntries(UUID toUuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_mail WHERE to_uuid=?")) {
                        ps.setString(1, toUuid.toString());
                        return ps.executeUpdate();
                }
        }

        /**
         * Strict comparison: mail with ts exactly equal to the cutoff is kept. Returns the number
         * deleted.
         */
        @Override
        public int deleteOldMailEntries(long beforeTimestampMs) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_mail WHERE ts<?")) {
                        ps.setLong(1, beforeTimestampMs);
                        return ps.executeUpdate();
                }
        }

        /**
         * Groups all rows into board name, then player UUID, then value, creating each inner map
         * on the first row for its board.
         */
        @Override
        public Map<String, Map<UUID, Integer>> loadLeaderboards() throws Exception {
                Map<String, Map<UUID, Integer>> boards = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT board, player_uuid, value FROM prommo_leaderboard")) {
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
         * Upserts one player's value on one board, replacing any previous value.
         */
        @Override
        public void upsertLeaderboard(String board, UUID uuid, int value) throws Exception {
                String sql = "INSERT INTO prommo_leaderboard(board, player_uuid, value) VALUES(?,?,?) "
                                     + "ON CONFLICT(board, player_uuid) DO UPDATE SET value=excluded.value";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, board);
                        ps.setString(2, uuid.toString());
                        ps.setInt(3, value);
                        ps.executeUpdate();
                }
        }

        /**
         * Ordered by sort_order and then by id, so entries with equal sort_order keep insertion
         * order.
         */
        @Override
        public java.util.List<StorageModels.ServerShopEntry> loadServerShopItems() throws Exception {
                java.util.List<StorageModels.ServerShopEntry> list = new java.util.ArrayList<>();
                String sql
                        = "SELECT id, kind, material, custom_id, mmo_type, mmo_id, display_material, price, amount, sort_order, category, stock, max_per_player FROM prommo_server_shop ORDER BY sort_order ASC, id ASC";
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(sql)) {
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
                                                rs.getInt(13)));
                        }
                }
                return list;
        }

        /**
         * Replaces the whole catalog in one transaction: delete every row, then batch insert the
         * given entries. Any failure rolls back to the previous catalog and rethrows, and
         * auto-commit is restored either way.
         */
        @Override
        public void replaceServerShopItems(java.util.List<StorageModels.ServerShopEntry> items) throws Exception {
                connection.setAutoCommit(false);
                try {
                        try ( Statement st = connection.createStatement()) {
                                st.executeUpdate("DELETE FROM prommo_server_shop");
                        }
                        // id is not in the insert list, so each entry gets a fresh generated id
                        // and the ids carried by the given entries are not stored.
                        String sql = "INSERT INTO prommo_server_shop(kind, material, custom_id, mmo_type, mmo_id, display_material, price, amount, sort_order, category, stock, max_per_player) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
                        try ( PreparedStatement ps = connection.prepareStatement(sql)) {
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
                                        // A null or blank category is stored as 'general'.
                                        ps.setString(10, e.category() != null && !e.category().isBlank() ? e.category() : "general");
                                        ps.setInt(11, e.stock());
                                        ps.setInt(12, e.maxPerPlayer());
                                        ps.addBatch();
                                }
                                ps.executeBatch();
                        }
                        connection.commit();
                } catch (Exception ex) {
                        connection.rollback();
                        throw ex;
                } finally {
                        connection.setAutoCommit(true);
                }
        }

        /**
         * Removes one catalog entry; an unknown id affects nothing.
         */
        @Override
        public void deleteServerShopItem(long id) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_server_shop WHERE id=?")) {
                        ps.setLong(1, id);
                        ps.executeUpdate();
                }
        }

        /**
         * Inserts one entry with the same column mapping as the replace method and returns its
         * generated id.
         */
        @Override
        public long insertServerShopItem(StorageModels.ServerShopEntry e) throws Exception {
                String sql = "INSERT INTO prommo_server_shop(kind, material, custom_id, mmo_type, mmo_id, display_material, price, amount, sort_order, category, stock, max_per_player) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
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
                        try ( ResultSet keys = ps.getGeneratedKeys()) {
                                if (keys.next()) {
                                        return keys.getLong(1);
                                }
                        }
                }
                throw new java.sql.SQLException("No server shop id generated");
        }

        /**
         * Updates only stock and the per-player limit of one entry; an unknown id affects nothing.
         */
        @Override
        public void updateServerShopLimits(long id, int stock, int maxPerPlayer) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "UPDATE prommo_server_shop SET stock=?, max_per_player=? WHERE id=?")) {
                        ps.setInt(1, stock);
                        ps.setInt(2, maxPerPlayer);
                        ps.setLong(3, id);
                        ps.executeUpdate();
                }
        }

        /**
         * Groups the directed rows by player; only the (player, friend) direction stored in each
         * row is reflected.
         */
        @Override
        public Map<UUID, Set<UUID>> loadAllFriendships() throws Exception {
                Map<UUID, Set<UUID>> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT player_uuid, friend_uuid FROM prommo_friends")) {
                        while (rs.next()) {
                                UUID p = UUID.fromString(rs.getString(1));
                                UUID f = UUID.fromString(rs.getString(2));
                                map.computeIfAbsent(p, k -> new HashSet<>()).add(f);
                        }
                }
                return map;
        }

        /**
         * Adds one direction only; a mutual friendship needs a second call with the arguments
         * swapped.
         */
        @Override
        public void addFriendship(UUID playerUuid, UUID friendUuid) throws Exception {
                String sql = "INSERT OR IGNORE INTO prommo_friends(player_uuid, friend_uuid) VALUES(?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, playerUuid.toString());
                        ps.setString(2, friendUuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Removes only the (player, friend) row; the reverse row, if any, stays.
         */
        @Override
        public void removeFriendship(UUID playerUuid, UUID friendUuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_friends WHERE player_uuid=? AND friend_uuid=?")) {
                        ps.setString(1, playerUuid.toString());
                        ps.setString(2, friendUuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Map of target UUID to bounty amount for all stored bounties.
         */
        @Override
        public Map<UUID, Double> loadAllBounties() throws Exception {
                Map<UUID, Double> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT target_uuid, amount FROM prommo_bounty")) {
                        while (rs.next()) {
                                map.put(UUID.fromString(rs.getString(1)), rs.getDouble(2));
                        }
                }
                return map;
        }

        /**
         * Stores an absolute amount, replacing any previous bounty on the target.
         */
        @Override
        public void upsertBounty(UUID targetUuid, double amount) throws Exception {
                String sql = "INSERT INTO prommo_bounty(target_uuid, amount) VALUES(?,?) "
                                     + "ON CONFLICT(target_uuid) DO UPDATE SET amount=excluded.amount";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, targetUuid.toString());
                        ps.setDouble(2, amount);
                        ps.executeUpdate();
                }
        }

        /**
         * Removes the target's bounty; no error when none exists.
         */
        @Override
        public void deleteBounty(UUID targetUuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_bounty WHERE target_uuid=?")) {
                        ps.setString(1, targetUuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Builds a flat map keyed friend_owner, with the friend UUID first; blank nicknames are
         * skipped.
         */
        @Override
        public Map<String, String> loadAllFriendNicknames() throws Exception {
                Map<String, String> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT owner_uuid, friend_uuid, nickname FROM prommo_friend_nick")) {
                        while (rs.next()) {
                                String owner = rs.getString(1);
                                String friend = rs.getString(2);
                                String nick = rs.getString(3);
                                if (nick == null || nick.isBlank()) {
                                        continue;
                                }
                                // For example owner A giving friend B the nickname "Bee" yields
                                // the key "B_A" mapped to "Bee".
                                map.put(friend + "_" + owner, nick);
                        }
                }
                return map;
        }

        /**
         * A null or blank nickname deletes the stored nickname for that pair; anything else is
         * upserted.
         */
        @Override
        public void saveFriendNickname(UUID ownerUuid, UUID friendUuid, String nickname) throws Exception {
                if (nickname == null || nickname.isBlank()) {
                        try ( PreparedStatement ps = connection.prepareStatement(
                                        "DELETE FROM prommo_friend_nick WHERE owner_uuid=? AND friend_uuid=?")) {
                                ps.setString(1, ownerUuid.toString());
                                ps.setString(2, friendUuid.toString());
                                ps.executeUpdate();
                        }
                        return;
                }
                String sql = "INSERT INTO prommo_friend_nick(owner_uuid, friend_uuid, nickname) VALUES(?,?,?) "
                                     + "ON CONFLICT(owner_uuid, friend_uuid) DO UPDATE SET nickname=excluded.nickname";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, ownerUuid.toString());
                        ps.setString(2, friendUuid.toString());
                        ps.setString(3, nickname);
                        ps.executeUpdate();
                }
        }

        /**
         * Groups blocked UUIDs by blocker.
         */
        @Override
        public Map<UUID, Set<UUID>> loadAllFriendBlocks() throws Exception {
                Map<UUID, Set<UUID>> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT blocker_uuid, blocked_uuid FROM prommo_friend_block")) {
                        while (rs.next()) {
                                UUID b = UUID.fromString(rs.getString(1));
                                UUID t = UUID.fromString(rs.getString(2));
                                map.computeIfAbsent(b, k -> new HashSet<>()).add(t);
                        }
                }
                return map;
        }

        /**
         * Blocking an already blocked player is ignored.
         */
        @Override
        public void addFriendBlock(UUID blockerUuid, UUID blockedUuid) throws Exception {
                String sql = "INSERT OR IGNORE INTO prommo_friend_block(blocker_uuid, blocked_uuid) VALUES(?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, blockerUuid.toString());
                        ps.setString(2, blockedUuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Unblocks one pair; no error when no row exists.
         */
        @Override
        public void removeFriendBlock(UUID blockerUuid, UUID blockedUuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_friend_block WHERE blocker_uuid=? AND blocked_uuid=?")) {
                        ps.setString(1, blockerUuid.toString());
                        ps.setString(2, blockedUuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Reads the teleport flag per player; any nonzero value counts as enabled.
         */
        @Override
        public Map<UUID, Boolean> loadFriendTeleportPreferences() throws Exception {
                Map<UUID, Boolean> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT player_uuid, teleport_enabled FROM prommo_friend_tp")) {
                        while (rs.next()) {
                                map.put(UUID.fromString(rs.getString(1)), rs.getInt(2) != 0);
                        }
                }
                return map;
        }

        /**
         * Upserts the flag as 1 or 0.
         */
        @Override
        public void saveFriendTeleportPreference(UUID playerUuid, boolean friendTeleportEnabled) throws Exception {
                String sql = "INSERT INTO prommo_friend_tp(player_uuid, teleport_enabled) VALUES(?,?) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET teleport_enabled=excluded.teleport_enabled";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, playerUuid.toString());
                        ps.setInt(2, friendTeleportEnabled ? 1 : 0);
                        ps.executeUpdate();
                }
        }

        /**
         * Groups pending senders by receiver.
         */
        @Override
        public Map<UUID, Set<UUID>> loadAllFriendRequests() throws Exception {
                Map<UUID, Set<UUID>> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT receiver_uuid, sender_uuid FROM prommo_friend_request")) {
                        while (rs.next()) {
                                UUID receiver = UUID.fromString(rs.getString(1));
                                UUID sender = UUID.fromString(rs.getString(2));
                                map.computeIfAbsent(receiver, k -> new HashSet<>()).add(sender);
                        }
                }
                return map;
        }

        /**
         * A repeated request from the same sender to the same receiver is ignored.
         */
        @Override
        public void addFriendRequest(UUID receiverUuid, UUID senderUuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "INSERT OR IGNORE INTO prommo_friend_request(receiver_uuid, sender_uuid) VALUES(?,?)")) {
                        ps.setString(1, receiverUuid.toString());
                        ps.setString(2, senderUuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Removes one pending request; no error when none exists.
         */
        @Override
        public void removeFriendRequest(UUID receiverUuid, UUID senderUuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_friend_request WHERE receiver_uuid=? AND sender_uuid=?")) {
                        ps.setString(1, receiverUuid.toString());
                        ps.setString(2, senderUuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Reads the private guild chat flag per player; any nonzero value counts as on.
         */
        @Override
        public Map<UUID, Boolean> loadGuildPrivateChatPreferences() throws Exception {
                Map<UUID, Boolean> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT player_uuid, enabled FROM prommo_guild_private_chat")) {
                        while (rs.next()) {
                                map.put(UUID.fromString(rs.getString(1)), rs.getInt(2) != 0);
                        }
                }
                return map;
        }

        /**
         * Upserts the flag as 1 or 0.
         */
        @Override
        public void saveGuildPrivateChatPreference(UUID playerUuid, boolean privateGuildChatOn) throws Exception {
                String sql = "INSERT INTO prommo_guild_private_chat(player_uuid, enabled) VALUES(?,?) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET enabled=excluded.enabled";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, playerUuid.toString());
                        ps.setInt(2, privateGuildChatOn ? 1 : 0);
                        ps.executeUpdate();
                }
        }

        /**
         * The ORDER BY makes each player's list come back in ascending item id order.
         */
        @Override
        public Map<UUID, java.util.List<Long>> loadAllShopWishlists() throws Exception {
                Map<UUID, java.util.List<Long>> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT player_uuid, item_id FROM prommo_shop_wishlist ORDER BY player_uuid, item_id")) {
                        while (rs.next()) {
                                UUID u = UUID.fromString(rs.getString(1));
                                map.computeIfAbsent(u, k -> new java.util.ArrayList<>()).add(rs.getLong(2));
                        }
                }
                return map;
        }

        /**
         * Adding an id already on the player's list is ignored.
         */
        @Override
        public void addShopWishlistEntry(UUID playerUuid, long itemDbId) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "INSERT OR IGNORE INTO prommo_shop_wishlist(player_uuid, item_id) VALUES(?,?)")) {
                        ps.setString(1, playerUuid.toString());
                        ps.setLong(2, itemDbId);
                        ps.executeUpdate();
                }
        }

        /**
         * Removes one id from the player's list; no error when absent.
         */
        @Override
        public void removeShopWishlistEntry(UUID playerUuid, long itemDbId) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "DELETE FROM prommo_shop_wishlist WHERE player_uuid=? AND item_id=?")) {
                        ps.setString(1, playerUuid.toString());
                        ps.setLong(2, itemDbId);
                        ps.executeUpdate();
                }
        }

        /**
         * Groups unlocked mount type names by player, skipping NULL or blank names.
         */
        @Override
        public Map<UUID, Set<String>> loadMountUnlockNames() throws Exception {
                Map<UUID, Set<String>> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT player_uuid, mount_type FROM prommo_mount_unlock")) {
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

        /**
         * Unlocking a type the player already has is ignored.
         */
        @Override
        public void addMountUnlock(UUID playerUuid, String entityTypeName) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "INSERT OR IGNORE INTO prommo_mount_unlock(player_uuid, mount_type) VALUES(?,?)")) {
                        ps.setString(1, playerUuid.toString());
                        ps.setString(2, entityTypeName);
                        ps.executeUpdate();
                }
        }

        /**
         * Reads each player's selected mount type, skipping NULL or blank values.
         */
        @Override
        public Map<UUID, String> loadMountSelectedTypes() throws Exception {
                Map<UUID, String> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT player_uuid, mount_type FROM prommo_mount_selected")) {
                        while (rs.next()) {
                                String mt = rs.getString(2);
                                if (mt != null && !mt.isBlank()) {
                                        map.put(UUID.fromString(rs.getString(1)), mt);
                                }
                        }
                }
                return map;
        }

        /**
         * Upserts the selection, so each player keeps one selected type.
         */
        @Override
        public void saveMountSelected(UUID playerUuid, String entityTypeName) throws Exception {
                String sql = "INSERT INTO prommo_mount_selected(player_uuid, mount_type) VALUES(?,?) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET mount_type=excluded.mount_type";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, playerUuid.toString());
                        ps.setString(2, entityTypeName);
                        ps.executeUpdate();
                }
        }

        /**
         * Groups unlocked cosmetic ids by player, skipping NULL or blank ids.
         */
        @Override
        public Map<UUID, Set<String>> loadCosmeticUnlocks() throws Exception {
                Map<UUID, Set<String>> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT player_uuid, cosmetic_id FROM prommo_cosmetic_unlock")) {
                        while (rs.next()) {
                                String id = rs.getString(2);
                                if (id != null && !id.isBlank()) {
                                        map.computeIfAbsent(UUID.fromString(rs.getString(1)), k -> new HashSet<>()).add(id);
                                }
                        }
                }
                return map;
        }

        /**
         * Unlocking an already unlocked cosmetic is ignored.
         */
        @Override
        public void addCosmeticUnlock(UUID playerUuid, String cosmeticId) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "INSERT OR IGNORE INTO prommo_cosmetic_unlock(player_uuid, cosmetic_id) VALUES(?,?)")) {
                        ps.setString(1, playerUuid.toString());
                        ps.setString(2, cosmeticId);
                        ps.executeUpdate();
                }
        }

        /**
         * Reads each player's selected cosmetic, skipping NULL or blank ids.
         */
        @Override
        public Map<UUID, String> loadCosmeticSelected() throws Exception {
                Map<UUID, String> map = new HashMap<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT player_uuid, cosmetic_id FROM prommo_cosmetic_selected")) {
                        while (rs.next()) {
                                String id = rs.getString(2);
                                if (id != null && !id.isBlank()) {
                                        map.put(UUID.fromString(rs.getString(1)), id);
                                }
                        }
                }
                return map;
        }

        /**
         * Upserts the selection, replacing any previous one.
         */
        @Override
        public void saveCosmeticSelected(UUID playerUuid, String cosmeticId) throws Exception {
                String sql = "INSERT INTO prommo_cosmetic_selected(player_uuid, cosmetic_id) VALUES(?,?) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET cosmetic_id=excluded.cosmetic_id";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, playerUuid.toString());
                        ps.setString(2, cosmeticId);
                        ps.executeUpdate();
                }
        }

        /**
         * Returns empty when the player has no pet row; a NULL display name becomes "".
         */
        @Override
        public Optional<StorageModels.PlayerPetState> loadPlayerPet(UUID uuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "SELECT pet_type, display_name, level, xp FROM prommo_pet_state WHERE player_uuid=?")) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (!rs.next()) {
                                        return Optional.empty();
                                }
                                return Optional.of(new StorageModels.PlayerPetState(
                                                rs.getString(1),
                                                rs.getString(2) != null ? rs.getString(2) : "",
                                                rs.getInt(3),
                                                rs.getInt(4)));
                        }
                }
        }

        /**
         * Upserts the whole pet state; a null display name is stored as "" because the column is
         * NOT NULL.
         */
        @Override
        public void savePlayerPet(UUID uuid, StorageModels.PlayerPetState state) throws Exception {
                String sql = "INSERT INTO prommo_pet_state(player_uuid, pet_type, display_name, level, xp) VALUES(?,?,?,?,?) "
                                     + "ON CONFLICT(player_uuid) DO UPDATE SET pet_type=excluded.pet_type, display_name=excluded.display_name, level=excluded.level, xp=excluded.xp";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, state.petType());
                        ps.setString(3, state.displayName() != null ? state.displayName() : "");
                        ps.setInt(4, state.level());
                        ps.setInt(5, state.xp());
                        ps.executeUpdate();
                }
        }

        /**
         * Removes the player's pet state, after which loadPlayerPet returns empty.
         */
        @Override
        public void deletePlayerPet(UUID uuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_pet_state WHERE player_uuid=?")) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Maps every chest shop row into a record in selection order, applying defaults for
         * missing values: a NULL template becomes a stone stack of 1, NULL custom name or allowed
         * buyers become "", and a NULL or blank category becomes "general".
         */
        @Override
        public java.util.List<StorageModels.PersistedChestShop> loadChestShops() throws Exception {
                java.util.List<StorageModels.PersistedChestShop> list = new java.util.ArrayList<>();
                String q = "SELECT id, world, x, y, z, owner_uuid, price_per_unit, template_item, sell_price, bulk_discount_threshold, bulk_discount_percent, locked, custom_name, max_stock, revenue, total_sold, total_bought, category, infinite, tax, created_at, allowed_buyers FROM prommo_chest_shop";
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(q)) {
                        while (rs.next()) {
                                long id = rs.getLong(1);
                                String world = rs.getString(2);
                                int xi = rs.getInt(3);
                                int yi = rs.getInt(4);
                                int zi = rs.getInt(5);
                                // owner_uuid must parse as a UUID, or the whole load throws.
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
                                String category = rs.getString(18) != null && !rs.getString(18).isBlank() ? rs.getString(18) : "general";
                                boolean infinite = rs.getInt(19) != 0;
                                double tax = rs.getDouble(20);
                                long createdAt = rs.getLong(21);
                                String allowed = rs.getString(22) != null ? rs.getString(22) : "";
                                list.add(new StorageModels.PersistedChestShop(id, world, xi, yi, zi, owner, price, template, sellPrice, bulkTh, bulkPct, locked, customName, maxStock, revenue, totalSold, totalBought, category, infinite, tax, createdAt, allowed));
                        }
                }
                return list;
        }

        /**
         * Inserts only the core fields and returns the generated id; every other column starts at
         * its schema default, such as tax 0.05 and category 'general'. A position already used by
         * another shop violates the UNIQUE constraint and throws.
         */
        @Override
        public long insertChestShop(String world, int x, int y, int z, UUID ownerUuid, double pricePerUnit, ItemStack templateItem, long createdAtMs) throws Exception {
                String sql = "INSERT INTO prommo_chest_shop(world, x, y, z, owner_uuid, price_per_unit, template_item, created_at) VALUES(?,?,?,?,?,?,?,?)";
                try ( PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        ps.setString(1, world);
                        ps.setInt(2, x);
                        ps.setInt(3, y);
                        ps.setInt(4, z);
                        ps.setString(5, ownerUuid.toString());
                        ps.setDouble(6, pricePerUnit);
                        ps.setBytes(7, templateItem.serializeAsBytes());
                        ps.setLong(8, createdAtMs);
                        ps.executeUpdate();
                        try ( ResultSet keys = ps.getGeneratedKeys()) {
                                if (keys.next()) {
                                        return keys.getLong(1);
                                }
                        }
                }
                throw new java.sql.SQLException("No chest shop id generated");
        }

        /**
         * Removes one shop by id; an unknown id affects nothing.
         */
        @Override
        public void deleteChestShop(long id) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("DELETE FROM prommo_chest_shop WHERE id=?")) {
                        ps.setLong(1, id);
                        ps.executeUpdate();
                }
        }

        /**
         * Overwrites every column of an existing row by id; when no row has that id, nothing
         * changes and no error is raised.
         */
        @Override
        public void persistChestShopFull(StorageModels.PersistedChestShop row) throws Exception {
                String sql = "UPDATE prommo_chest_shop SET world=?, x=?, y=?, z=?, owner_uuid=?, price_per_unit=?, template_item=?, sell_price=?, bulk_discount_threshold=?, bulk_discount_percent=?, locked=?, custom_name=?, max_stock=?, revenue=?, total_sold=?, total_bought=?, category=?, infinite=?, tax=?, created_at=?, allowed_buyers=? WHERE id=?";
                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
                        ps.setString(1, row.world());
                        ps.setInt(2, row.x());
                        ps.setInt(3, row.y());
                        ps.setInt(4, row.z());
                        ps.setString(5, row.ownerUuid().toString());
                        ps.setDouble(6, row.pricePerUnit());
                        // A null template is stored as a serialized stone stack of 1, the same
                        // default the loader substitutes for a NULL blob.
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
                        // A null or blank category is stored as "general", matching the loader's
                        // fallback.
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
         * Returns 0.0 when the player has no wallet row; reading does not create one.
         */
        @Override
        public double loadWalletBalance(UUID uuid) throws Exception {
                try ( PreparedStatement ps = connection.prepareStatement("SELECT balance FROM prommo_wallet WHERE uuid=?")) {
                        ps.setString(1, uuid.toString());
                        try ( ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                        return rs.getDouble(1);
                                }
                        }
                }
                return 0.0;
        }

        /**
         * Creates the wallet row with balance 0 if missing, so the following UPDATE always has a
         * row to match.
         */
        private void ensureWalletRow(UUID uuid) throws SQLException {
                try ( PreparedStatement ps = connection.prepareStatement(
                                "INSERT OR IGNORE INTO prommo_wallet(uuid, balance) VALUES(?, 0)")) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Amounts of 0 or less return at once and change nothing; otherwise the balance is
         * increased inside SQL.
         */
        @Override
        public void depositWallet(UUID uuid, double amount) throws Exception {
                if (amount <= 0) {
                        return;
                }
                ensureWalletRow(uuid);
                try ( PreparedStatement ps = connection.prepareStatement(
                                "UPDATE prommo_wallet SET balance = balance + ? WHERE uuid=?")) {
                        ps.setDouble(1, amount);
                        ps.setString(2, uuid.toString());
                        ps.executeUpdate();
                }
        }

        /**
         * Amounts of 0 or less succeed without touching the wallet. Otherwise the conditional
         * update subtracts only when the balance covers the amount: a balance of 30 with an amount
         * of 50 matches no row and returns false, leaving 30.
         */
        @Override
        public boolean tryWithdrawWallet(UUID uuid, double amount) throws Exception {
                if (amount <= 0) {
                        return true;
                }
                ensureWalletRow(uuid);
                try ( PreparedStatement ps = connection.prepareStatement(
                                "UPDATE prommo_wallet SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
                        ps.setDouble(1, amount);
                        ps.setString(2, uuid.toString());
                        ps.setDouble(3, amount);
                        return ps.executeUpdate() == 1;
                }
        }

        /**
         * Moves money between two wallets in one transaction, creating either row as needed.
         */
        @Override
        public boolean transferWallet(UUID fromUuid, UUID toUuid, double amount) throws Exception {
                // Returns without changes: a zero amount returns true, while a negative amount or
                // a transfer to the same UUID with a positive amount returns false.
                if (amount <= 0 || fromUuid.equals(toUuid)) {
                        return amount == 0;
                }
                connection.setAutoCommit(false);
                try {
                        ensureWalletRow(fromUuid);
                        ensureWalletRow(toUuid);
                        try ( PreparedStatement withdraw = connection.prepareStatement(
                                        "UPDATE prommo_wallet SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
                                withdraw.setDouble(1, amount);
                                withdraw.setString(2, fromUuid.toString());
                                withdraw.setDouble(3, amount);
                                // An insufficient balance rolls back, including any rows just
                                // created by ensureWalletRow, and returns false rather than
                                // throwing.
                                if (withdraw.executeUpdate() != 1) {
                                        connection.rollback();
                                        return false;
                                }
                        }
                        try ( PreparedStatement deposit = connection.prepareStatement(
                                        "UPDATE prommo_wallet SET balance = balance + ? WHERE uuid=?")) {
                                deposit.setDouble(1, amount);
                                deposit.setString(2, toUuid.toString());
                                // The recipient row was ensured above, so an update count other
                                // than 1 is treated as an error and sent to the rollback in the
                                // catch.
                                if (deposit.executeUpdate() != 1) {
                                        throw new SQLException("Recipient wallet could not be updated");
                                }
                        }
                        // Only after both updates succeed is the debit and credit committed
                        // together; the finally block then restores auto-commit.
                        connection.commit();
                        return true;
                } catch (Exception ex) {
                        connection.rollback();
                        throw ex;
                } finally {
                        connection.setAutoCommit(true);
                }
        }

        /**
         * Returns all workbench keys sorted by text.
         */
        @Override
        public java.util.List<String> loadWorkbenchBlockKeys() throws Exception {
                java.util.List<String> out = new java.util.ArrayList<>();
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT location_key FROM prommo_workbench_blocks ORDER BY location_key")) {
                        while (rs.next()) {
                                out.add(rs.getString(1));
                        }
                }
                return out;
        }

        /**
         * Replaces the whole key set in one transaction. Null, empty or blank entries are skipped
         * and the rest are trimmed. A key repeated after trimming violates the primary key, which
         * fails the batch, rolls back to the previous set and rethrows.
         */
        @Override
        public void replaceWorkbenchBlockKeys(java.util.List<String> keys) throws Exception {
                connection.setAutoCommit(false);
                try {
                        try ( Statement st = connection.createStatement()) {
                                st.executeUpdate("DELETE FROM prommo_workbench_blocks");
                        }
                        // A null or empty list commits only the DELETE, leaving the table empty.
                        if (keys != null && !keys.isEmpty()) {
                                String sql = "INSERT INTO prommo_workbench_blocks(location_key) VALUES (?)";
                                try ( PreparedStatement ps = connection.prepareStatement(sql)) {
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
                } catch (Exception ex) {
                        connection.rollback();
                        throw ex;
                } finally {
                        connection.setAutoCommit(true);
                }
        }

        /**
         * Returns the stored next id, or 1 if the meta row is missing.
         */
        @Override
        public long loadReactorNextId() throws Exception {
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(
                                "SELECT next_id FROM prommo_reactor_meta WHERE id=1")) {
                        if (rs.next()) {
                                return rs.getLong(1);
                        }
                }
                return 1L;
        }

        /**
         * Maps every reactor row into a record, in the order SQLite returns them.
         */
        @Override
        public java.util.List<StorageModels.PersistedReactor> loadReactors() throws Exception {
                java.util.List<StorageModels.PersistedReactor> out = new java.util.ArrayList<>();
                String sql = "SELECT id, owner_uuid, name, world, x, y, z, type, status, energy, max_energy, energy_per_tick, fuel, efficiency, created_ms, last_tick_ms FROM prommo_reactors";
                try ( Statement st = connection.createStatement();  ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                                out.add(new StorageModels.PersistedReactor(
                                                rs.getLong(1),
                                                UUID.fromString(rs.getString(2)),
                                                rs.getString(3),
                                                rs.getString(4),
                                                rs.getInt(5),
                                                rs.getInt(6),
                                                rs.getInt(7),
                                                rs.getString(8),
                                                rs.getString(9),
                                                rs.getDouble(10),
                                                rs.getDouble(11),
                                                rs.getDouble(12),
                                                rs.getInt(13),
                                                rs.getDouble(14),
                                                rs.getLong(15),
                                                rs.getLong(16)));
                        }
                }
                return out;
        }

        /**
         * Replaces all reactor rows and the stored next id in one transaction, so the rows and the
         * counter always change together or not at all. A null list deletes every reactor and
         * still updates next_id.
         */
        @Override
        public void replaceReactorData(long nextId, java.util.List<StorageModels.PersistedReactor> reactors) throws Exception {
                connection.setAutoCommit(false);
                try {
                        try ( Statement st = connection.createStatement()) {
                                st.executeUpdate("DELETE FROM prommo_reactors");
                        }
                        String ins = "INSERT INTO prommo_reactors(id, owner_uuid, name, world, x, y, z, type, status, energy, max_energy, energy_per_tick, fuel, efficiency, created_ms, last_tick_ms) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        try ( PreparedStatement ps = connection.prepareStatement(ins)) {
                                if (reactors != null) {
                                        for (StorageModels.PersistedReactor r : reactors) {
                                                // Ids are written as given; two reactors with the
                                                // same id violate the primary key and roll back the
                                                // whole replacement.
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
                        try ( PreparedStatement ps = connection.prepareStatement(
                                        "UPDATE prommo_reactor_meta SET next_id=? WHERE id=1")) {
                                // Values below 1 are raised to 1, so a next id of 0 is stored as 1
                                // and 5 stays 5.
                                ps.setLong(1, Math.max(1L, nextId));
                                ps.executeUpdate();
                        }
                        connection.commit();
                } catch (Exception ex) {
                        connection.rollback();
                        throw ex;
                } finally {
                        connection.setAutoCommit(true);
                }
        }
}
