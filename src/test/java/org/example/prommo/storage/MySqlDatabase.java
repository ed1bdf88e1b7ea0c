package org.example.prommo.storage;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.file.YamlConfiguration;
import org.example.prommo.testing.DatabaseRows;
import org.junit.jupiter.api.Assumptions;

/**
 * An empty database of its own on the MySQL server the storage tests use (MariaDB here), and the
 * plugin config that points ProMMO at it. Server and account come from the system properties
 * {@code prommo.mysql.host|port|user|password} or the environment {@code PROMMO_MYSQL_HOST|PORT|USER|PASSWORD},
 * by default 127.0.0.1:3306 and prommo/prommo with all rights on the databases {@code prommo_test*}
 * (.ci/run prepares them). With no server listening the test class is skipped, unless CI is set.
 */
final class MySqlDatabase implements AutoCloseable {

    /**
     * These values are read once when the class loads; changing the properties later has no
     * effect.
     */
    static final String HOST = setting("host", "127.0.0.1");
    static final int PORT = Integer.parseInt(setting("port", "3306"));
    static final String USER = setting("user", "prommo");
    static final String PASSWORD = setting("password", "prommo");

    final String name;

    private MySqlDatabase(String name) {
        this.name = name;
    }

    /** Creates the empty database {@code prommo_test_<label>_<pid>}. */
    static MySqlDatabase create(String label) throws SQLException {
        // A plain socket probe with a 2 s timeout tells a missing server apart from JDBC errors,
        // and is quicker than a driver timeout.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 2000);
        } catch (IOException e) {
            String ci = System.getenv("CI");
            // A CI value that is set, not empty and not "false" turns the skip into a failure.
            Assumptions.assumeTrue(ci != null && !ci.isEmpty() && !ci.equalsIgnoreCase("false"),
                    "No MySQL server at " + HOST + ":" + PORT + "; MySQL storage tests skipped (CI is not set)");
            throw new IllegalStateException("No MySQL server at " + HOST + ":" + PORT, e);
        }
        // The process id keeps parallel runs on the same server out of each other's databases.
        MySqlDatabase db = new MySqlDatabase("prommo_test_" + label + "_" + ProcessHandle.current().pid());
        try (Connection server = DriverManager.getConnection(url(""), USER, PASSWORD);
             Statement st = server.createStatement()) {
            // Dropping first clears a leftover from an earlier run with the same pid that ended
            // without close().
            st.execute("DROP DATABASE IF EXISTS `" + db.name + "`");
            st.execute("CREATE DATABASE `" + db.name + "` CHARACTER SET utf8mb4");
        }
        return db;
    }

    /**
     * Writes plugins/ProMMO/config.yml under the server folder: the bundled config with storage on
     * this database, and the given keys on top.
     */
    void writeConfig(Path serverFolder, Map<String, Object> keys) throws IOException {
        // The path is relative to the working directory and points into build output, so resources
        // must be built before the tests run.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        config.set("storage.type", "mysql");
        config.set("storage.mysql.host", HOST);
        config.set("storage.mysql.port", PORT);
        config.set("storage.mysql.database", name);
        config.set("storage.mysql.user", USER);
        config.set("storage.mysql.password", PASSWORD);
        config.set("storage.mysql.useSSL", false);
        config.set("storage.mysql.allowPublicKeyRetrieval", true);
        // The extra keys are set last and override the storage settings above; the tests use this
        // to blank or falsify single values.
        keys.forEach(config::set);
        Path data = serverFolder.resolve("plugins/ProMMO");
        Files.createDirectories(data);
        config.save(data.resolve("config.yml").toFile());
    }

    /** The rows a query gives, each row's columns joined by "|". */
    List<String> rows(String sql, String... params) throws SQLException {
        try (Connection db = DriverManager.getConnection(url(name), USER, PASSWORD)) {
            return DatabaseRows.query(db, sql, params);
        }
    }

    /** Drops the database. */
    @Override
    public void close() throws SQLException {
        try (Connection server = DriverManager.getConnection(url(""), USER, PASSWORD);
             Statement st = server.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS `" + name + "`");
        }
    }

    private static String url(String database) {
        // With an empty database name, the URL connects to the server without a default schema, as
        // CREATE and DROP DATABASE need.
        return "jdbc:mysql://" + HOST + ":" + PORT + "/" + database + "?useSSL=false&allowPublicKeyRetrieval=true";
    }

    private static String setting(String key, String fallback) {
        // A system property wins over the environment variable; an empty value falls back to the
        // default as well.
        String value = System.getProperty("prommo.mysql." + key, System.getenv("PROMMO_MYSQL_" + key.toUpperCase()));
        return value == null || value.isEmpty() ? fallback : value;
    }
}
