package org.example.prommo.testing;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Reads what the plugin stored straight from its database, each row's columns joined by "|". */
public final class DatabaseRows {

    private DatabaseRows() {
    }

    /** The rows the query on the SQLite file gives; the parameters are bound as strings. */
    public static List<String> sqlite(Path file, String sql, String... params) throws SQLException {
        // The file path goes into the JDBC URL as it is.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            return query(db, sql, params);
        }
    }

    /** The rows the query gives on the connection; the parameters are bound as strings. */
    public static List<String> query(Connection db, String sql, String... params) throws SQLException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1.
                st.setString(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= columns; i++) {
                        // A SQL NULL column comes back as null and is appended as the text "null".
                        row.append(i > 1 ? "|" : "").append(rs.getString(i));
                    }
                    out.add(row.toString());
                }
            }
        }
        return out;
    }
}
