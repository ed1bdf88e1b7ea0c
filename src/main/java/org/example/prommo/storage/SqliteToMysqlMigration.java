/*
 * Copies plugin data once from a SQLite file in the plugin data folder into MySQL when that file
 * exists and the migration is not switched off. runIfNeeded decides whether to run using the skip
 * flags, the MySQL player count, force and whether SQLite holds data. It then copies every table
 * in TABLE_ORDER that exists on both sides inside one MySQL transaction with foreign key checks
 * off, inserting only the columns both schemas share, in batches. Afterwards it moves
 * AUTO_INCREMENT on four id tables past the copied maxima and can rename the SQLite file. The
 * helpers share JDBC metadata lookups and quote identifiers for each dialect, choosing the dialect
 * from the connection URL.
 */
package org.example.prommo.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bei aktivem MySQL + vorhandener SQLite-Datei: Daten einmalig übernehmen.
 * <p>
 * Setze {@code storage.migration.force: true} nur, wenn MySQL verworfen und SQLite die Quelle der Wahrheit ist
 * (schreibt dann zuerst alle {@code prommo_*}-Tabellen auf der MySQL-Seite leer).
 * Standard: Migration nur, wenn {@code prommo_players} in MySQL noch leer ist.
 */
public final class SqliteToMysqlMigration {

    /**
     * Copying walks this array forward and truncation walks it backward; a table missing on either
     * side is skipped.
     */
    private static final String[] TABLE_ORDER = {
            "prommo_guilds",
            "prommo_guild_members",
            "prommo_guild_invites",
            "prommo_guild_private_chat",
            "prommo_characters",
            "prommo_active_character",
            "prommo_character_inventory",
            "prommo_players",
            "prommo_wallet",
            "prommo_skills",
            "prommo_quest_progress",
            "prommo_daily_quests",
            "prommo_achievements",
            "prommo_titles",
            "prommo_reputation",
            "prommo_waypoints",
            "prommo_bank",
            "prommo_talents",
            "prommo_seasons",
            "prommo_season_claims",
            "prommo_spells",
            "prommo_territory",
            "prommo_auction",
            "prommo_mail",
            "prommo_leaderboard",
            "prommo_server_shop",
            "prommo_shop_wishlist",
            "prommo_friends",
            "prommo_friend_nick",
            "prommo_friend_block",
            "prommo_friend_tp",
            "prommo_friend_request",
            "prommo_bounty",
            "prommo_mount_unlock",
            "prommo_mount_selected",
            "prommo_cosmetic_unlock",
            "prommo_cosmetic_selected",
            "prommo_pet_state",
            "prommo_chest_shop",
            "prommo_arena_snapshot",
            "prommo_arena_stats",
            "prommo_workbench_blocks",
            "prommo_reactor_meta",
            "prommo_reactors"
    };

    /**
     * Rows queued per executeBatch; a 1,200-row table is sent as 500, 500 and 200.
     */
    private static final int BATCH_SIZE = 500;

    private SqliteToMysqlMigration() {
    }

    /**
     * {@code skip_sqlite_to_mysql} hat Vorrang; sonst deaktiviert {@code auto_sqlite_to_mysql: false} die Migration.
     */
    private static boolean shouldSkipMigration(FileConfiguration cfg) {
        if (cfg.isSet("storage.migration.skip_sqlite_to_mysql")) {
            return cfg.getBoolean("storage.migration.skip_sqlite_to_mysql", false);
        }
        if (cfg.isSet("storage.migration.auto_sqlite_to_mysql")) {
            return !cfg.getBoolean("storage.migration.auto_sqlite_to_mysql", false);
        }
        // With neither key set, the migration is enabled.
        return false;
    }

    public static void runIfNeeded(JavaPlugin plugin, FileConfiguration cfg, MySQLStorage mysql) throws Exception {
        if (shouldSkipMigration(cfg)) {
            return;
        }
        String fileName = cfg.getString("storage.sqlite.file", "data.db");
        // A null or blank name falls back to data.db; the trimmed name is resolved inside the data
        // folder, and a missing file ends here without touching MySQL.
        if (fileName == null || fileName.isBlank()) {
            fileName = "data.db";
        }
        Path sqlitePath = plugin.getDataFolder().toPath().resolve(fileName.trim());
        if (!Files.isRegularFile(sqlitePath)) {
            return;
        }
        boolean force = cfg.getBoolean("storage.migration.force", false);
        Logger log = plugin.getLogger();

        // The SQLite storage is initialized before the try, so the outer finally closes it on
        // every later exit, including the skip returns.
        SQLiteStorage sqlite = new SQLiteStorage(sqlitePath);
        sqlite.init();
        try {
            // Die SQLite-Verbindung wird über sqlite.close() geschlossen.
            Connection src = sqlite.jdbcConnection();
            try (Connection dst = mysql.jdbcConnection()) {
                // Counted before any change; this one number decides between skipping, copying
                // into empty tables, and truncating first.
                long mysqlPlayers = countRows(dst, "prommo_players");
                if (!force && mysqlPlayers > 0) {
                    log.info("SQLite→MySQL: Migration übersprungen (MySQL enthält bereits "
                            + mysqlPlayers + " Spieler). Setze storage.migration.force=true nur bei bewusstem Überschreiben.");
                    return;
                }
                if (!hasSqliteData(src)) {
                    log.info("SQLite→MySQL: Migration übersprungen (SQLite ohne relevante Daten).");
                    return;
                }
                // Truncation runs before autocommit is switched off, so a rollback of a failed
                // copy does not bring the cleared rows back.
                if (force && mysqlPlayers > 0) {
                    log.warning("SQLite→MySQL: force=true — bestehende MySQL-Tabellen werden geleert.");
                    truncateAllPrommoTables(dst);
                }
                log.info("SQLite→MySQL: Starte Datenübernahme von " + sqlitePath.toAbsolutePath() + " …");
                // All tables share one transaction, so a failure in any table discards every row
                // copied so far.
                dst.setAutoCommit(false);
                try (Statement st = dst.createStatement()) {
                    // With checks off, tables can be filled in array order and SQLite rows whose
                    // referenced rows are missing are still accepted.
                    st.execute("SET FOREIGN_KEY_CHECKS=0");
                    // MySQLStorage.init legt die Zählerzeile id=1 schon an; die aus SQLite ersetzt sie.
                    st.executeUpdate("DELETE FROM prommo_reactor_meta");
                }
                try {
                    for (String table : TABLE_ORDER) {
                        // Only non-empty copies are logged.
                        if (!tableExists(src, table) || !tableExists(dst, table)) {
                            continue;
                        }
                        int n = copyTable(src, dst, table, log);
                        if (n > 0) {
                            log.info("SQLite→MySQL: " + table + " → " + n + " Zeilen");
                        }
                    }
                    // Copied rows keep their explicit ids, so the counters are moved past the
                    // highest id to keep later inserts from colliding.
                    fixAutoIncrement(dst, "prommo_auction");
                    fixAutoIncrement(dst, "prommo_mail");
                    fixAutoIncrement(dst, "prommo_server_shop");
                    fixAutoIncrement(dst, "prommo_chest_shop");
                    dst.commit();
                } catch (Exception e) {
                    // After the rollback the original exception is rethrown to the caller; the
                    // SQLite file is still closed by the outer finally.
                    dst.rollback();
                    throw e;
                } finally {
                    // Restores foreign key checks and autocommit on the connection whether the
                    // copy committed or rolled back.
                    try (Statement st = dst.createStatement()) {
                        st.execute("SET FOREIGN_KEY_CHECKS=1");
                    }
                    dst.setAutoCommit(true);
                }
                log.info("SQLite→MySQL: Migration abgeschlossen.");
            }
            // Reached only after a committed copy, because both skip paths return from the method
            // and failures throw. data.db becomes data.db.migrated, replacing any existing file of
            // that name, and a failed rename is only logged.
            if (cfg.getBoolean("storage.migration.rename_sqlite_after_success", false)) {
                Path target = sqlitePath.resolveSibling(sqlitePath.getFileName() + ".migrated");
                try {
                    Files.move(sqlitePath, target, StandardCopyOption.REPLACE_EXISTING);
                    log.info("SQLite→MySQL: Datei umbenannt nach " + target.getFileName());
                } catch (IOException ex) {
                    log.warning("SQLite->MySQL: Could not rename SQLite file: " + ex.getMessage());
                }
            }
        } finally {
            sqlite.close();
        }
    }

    /**
     * SQLite counts as holding data if at least one of these five tables exists with a row; rows
     * in other tables alone do not start a migration.
     */
    private static boolean hasSqliteData(Connection sqlite) throws SQLException {
        String[] tables = {"prommo_players", "prommo_guilds", "prommo_auction", "prommo_territory", "prommo_chest_shop"};
        for (String t : tables) {
            if (tableExists(sqlite, t) && countRows(sqlite, t) > 0) {
                return true;
            }
        }
        return false;
    }

    private static void truncateAllPrommoTables(Connection mysql) throws SQLException {
        try (Statement st = mysql.createStatement()) {
            st.execute("SET FOREIGN_KEY_CHECKS=0");
            // Reverse order, only for tables that exist, with foreign key checks off only while
            // the loop runs.
            for (int i = TABLE_ORDER.length - 1; i >= 0; i--) {
                String table = TABLE_ORDER[i];
                if (tableExists(mysql, table)) {
                    st.executeUpdate("TRUNCATE TABLE `" + table.replace("`", "") + "`");
                }
            }
            st.execute("SET FOREIGN_KEY_CHECKS=1");
        }
    }

    /**
     * Sets AUTO_INCREMENT to MAX(id) + 1, e.g. 43 when the highest id is 42; an empty table gives
     * 1 and is left alone. The table needs an id column: a failing SELECT propagates, while a
     * failing ALTER is ignored.
     */
    private static void fixAutoIncrement(Connection mysql, String table) throws SQLException {
        if (!tableExists(mysql, table)) {
            return;
        }
        String safe = table.replace("`", "");
        long max = 0;
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) FROM `" + safe + "`")) {
            if (rs.next()) {
                max = rs.getLong(1);
            }
        }
        long next = max + 1;
        if (next <= 1) {
            return;
        }
        try (Statement st = mysql.createStatement()) {
            st.executeUpdate("ALTER TABLE `" + safe + "` AUTO_INCREMENT = " + next);
        } catch (SQLException ignored) {
            // Fehler beim Anpassen werden ignoriert
        }
    }

    /**
     * Looks in the connection's current catalog across all schemas and matches only the TABLE
     * type, so a view of that name does not count.
     */
    private static boolean tableExists(Connection c, String table) throws SQLException {
        String cat = c.getCatalog();
        try (ResultSet rs = c.getMetaData().getTables(cat, null, table, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    private static long countRows(Connection c, String table) throws SQLException {
        // The name is quoted for the connection's dialect; a result without a row yields 0.
        String safe = quoteTable(c, table);
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + safe)) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 0;
    }

    /**
     * Returns the number of rows queued for insertion. Columns that exist on only one side are
     * left out, so MySQL fills missing ones with their defaults. Values pass through
     * getObject/setObject, which leaves type conversion to the two drivers.
     */
    private static int copyTable(Connection sqlite, Connection mysql, String table, Logger log) throws SQLException {
        // Shared columns keep SQLite's column order, which fixes the order of the SELECT list, the
        // INSERT list and the parameter indexes.
        List<String> srcCols = getColumnNames(sqlite, table);
        Set<String> dstNames = new HashSet<>(getColumnNames(mysql, table));
        List<String> common = new ArrayList<>();
        for (String c : srcCols) {
            if (dstNames.contains(c)) {
                common.add(c);
            }
        }
        if (common.isEmpty()) {
            log.warning("SQLite→MySQL: " + table + " — keine gemeinsamen Spalten, übersprungen.");
            return 0;
        }
        String sqliteFrom = quoteTable(sqlite, table);
        StringBuilder select = new StringBuilder("SELECT ");
        for (int i = 0; i < common.size(); i++) {
            if (i > 0) {
                select.append(", ");
            }
            select.append(sqliteQuoteIdent(common.get(i)));
        }
        select.append(" FROM ").append(sqliteFrom);

        String mysqlTable = quoteTable(mysql, table);
        StringBuilder insert = new StringBuilder("INSERT INTO ");
        insert.append(mysqlTable).append(" (");
        for (int i = 0; i < common.size(); i++) {
            if (i > 0) {
                insert.append(", ");
            }
            insert.append(mysqlQuoteIdent(common.get(i)));
        }
        insert.append(") VALUES (");
        // For three columns this appends "?,?,?," and the trailing comma is then cut, giving
        // "?,?,?".
        insert.append("?,".repeat(common.size()));
        if (!common.isEmpty()) {
            insert.setLength(insert.length() - 1);
        }
        insert.append(")");

        int total = 0;
        try (Statement rd = sqlite.createStatement();
             ResultSet rs = rd.executeQuery(select.toString());
             PreparedStatement ps = mysql.prepareStatement(insert.toString())) {
            int batch = 0;
            while (rs.next()) {
                for (int i = 0; i < common.size(); i++) {
                    // Values are read by column name and written by position, matching the INSERT
                    // column list.
                    ps.setObject(i + 1, rs.getObject(common.get(i)));
                }
                ps.addBatch();
                batch++;
                total++;
                // Flushes every BATCH_SIZE rows; the remainder is flushed after the loop.
                if (batch >= BATCH_SIZE) {
                    ps.executeBatch();
                    batch = 0;
                }
            }
            if (batch > 0) {
                ps.executeBatch();
            }
        }
        return total;
    }

    private static List<String> getColumnNames(Connection c, String table) throws SQLException {
        // The LinkedHashSet drops repeated names, for example when several schemas report the same
        // table, while keeping first-seen order.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        String cat = c.getCatalog();
        try (ResultSet rs = c.getMetaData().getColumns(cat, null, table, null)) {
            while (rs.next()) {
                set.add(rs.getString("COLUMN_NAME"));
            }
        }
        return new ArrayList<>(set);
    }

    private static String quoteTable(Connection c, String table) throws SQLException {
        String t = table.replace("`", "").replace("\"", "");
        // Connections whose URL starts with jdbc:sqlite: get double quotes and all others get
        // backticks, so prommo_bank becomes "prommo_bank" or `prommo_bank`; both quote characters
        // are stripped from the name first.
        if (c.getMetaData().getURL().toLowerCase(Locale.ROOT).startsWith("jdbc:sqlite:")) {
            return "\"" + t.replace("\"", "\"\"") + "\"";
        }
        return "`" + t + "`";
    }

    private static String sqliteQuoteIdent(String col) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return "\"" + col.replace("\"", "\"\"") + "\"";
    }

    private static String mysqlQuoteIdent(String col) {
        // Backticks are removed rather than escaped.
        return "`" + col.replace("`", "") + "`";
    }
}
