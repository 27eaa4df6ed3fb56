package cz.bririza.invsave.sync;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import cz.bririza.invsave.ServerTestBase;
import standin.StandInServer;

/**
 * Sync tests: each test gets its own sync database on the MariaDB at 127.0.0.1 (dropped afterwards),
 * Sync.General.enable on, and a second server folder for "server B".
 */
abstract class AbstractSyncTest extends ServerTestBase {

    protected final String db = "invsave_t_" + UUID.randomUUID().toString().substring(0, 8);

    @TempDir
    Path folderB;

    @BeforeEach
    void createSyncDatabase() throws SQLException {
        update("", "CREATE DATABASE " + db);
        config("Sync.General.enable", true);
        config("Sync.Database.MySQL.database", db);
    }

    @AfterEach
    void dropSyncDatabase() throws SQLException {
        stop();
        update("", "DROP DATABASE IF EXISTS " + db);
    }

    static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, "root", "");
    }

    /** Runs one statement with parameters on a database ("" for none). */
    static void update(String database, String sql, Object... params) throws SQLException {
        try (Connection c = connect(database); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            s.execute();
        }
    }

    /** The rows of a query on the sync database, each row's columns joined with "|". */
    List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(db); ResultSet r = c.createStatement().executeQuery(sql)) {
            while (r.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                    columns.add(r.getString(i));
                }
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    /** Another server holds the player's sync lock. */
    void lock(String name) throws SQLException {
        update(db, "INSERT INTO invsave_sync_locks (uuid) VALUES (?)", StandInServer.offlineUUID(name).toString());
    }

    /** Stops server A and starts server B on the second folder, with the same config values. */
    StandInServer startB() throws Exception {
        stop();
        folder = folderB;
        return start();
    }

    /** Whether a message containing the text reached the player (or "CONSOLE"). */
    boolean got(String name, String text) {
        return server.messages(name).stream().anyMatch(m -> m.contains(text));
    }
}
