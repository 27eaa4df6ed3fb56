/*
 * Runs the plug-in against a MySQL server on the local machine, with one freshly created database
 * for each test. Each test sets the engine, database name and table prefix through config() before
 * start(). It then checks what the plug-in wrote by reading the tables through db(), which query()
 * uses. The setup creates the database before the plug-in starts, and the teardown stops the
 * plug-in before dropping the database, so each test begins with no tables of its own.
 */
package cz.bririza.invsave.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.ServerTestBase;
import cz.bririza.invsave.utils.InventorySaveCause;

/** The history database on MySQL (Database.engine mysql): a database of its own per test, table prefix "ms". */
class MySQLBackupTest extends ServerTestBase {

    /**
     * The first eight characters of a random UUID keep the database name apart across tests and
     * runs. The name is concatenated into SQL, and hex digits with the fixed prefix stay within
     * letters, digits and underscores.
     */
    private final String db = "invsave_t_" + UUID.randomUUID().toString().substring(0, 8);

    private Connection connect(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, "root", "");
    }

    /**
     * Binds each parameter by its 1-based JDBC position and opens a new connection for each call,
     * closing it when the statement is done.
     */
    private void update(String database, String sql, Object... params) throws SQLException {
        try (Connection c = connect(database); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            s.execute();
        }
    }

    /** query() reads the test database. */
    @Override
    protected Connection db() throws SQLException {
        return connect(db);
    }

    @BeforeEach
    void createDatabase() throws SQLException {
        // The test database does not exist yet, so this statement runs on a connection that names
        // no database.
        update("", "CREATE DATABASE " + db);
        config("Database.engine", "mysql");
        config("Database.MySQL.database", db);
        config("Database.MySQL.prefix", "ms");
    }

    @AfterEach
    void dropDatabase() throws SQLException {
        // The plug-in is stopped first, so it no longer works on the database while it is dropped;
        // IF EXISTS lets the drop pass even when the creation in the setup threw.
        stop();
        update("", "DROP DATABASE IF EXISTS " + db);
    }

    @Test
    void enablesWithPrefixedTablesAndStoresSnapshotsWithTheDeathCause() throws Exception {
        start();
        assertTrue(server.plugin("InventorySaver").isEnabled());
        // Seven tables, listed in name order, each carrying the "ms_" prefix set in the setup.
        assertEquals(List.of("ms_accounts", "ms_death_reasons", "ms_enderchest_inventories", "ms_inventories",
                        "ms_player_death_reasons", "ms_player_informations", "ms_worlds"),
                query("SELECT table_name FROM information_schema.tables WHERE table_schema = '" + db + "' ORDER BY table_name"));

        server.join("Alice");
        server.runUntilIdle();
        // The ender chest is filled only after the join, so it has a DEATH row but no LOGIN row.
        server.giveEnder("Alice", Material.ENDER_PEARL, 1, 0);
        server.kill("Alice", DamageCause.LAVA);
        server.runUntilIdle();

        assertEquals(List.of("LOGIN", "DEATH"), query("SELECT cause FROM ms_inventories ORDER BY id"));
        assertEquals(List.of("DEATH"), query("SELECT cause FROM ms_enderchest_inventories ORDER BY id"));
        // The death cause is stored by name in the reason table and reached through the player's
        // reason row.
        assertEquals(List.of("LAVA"), query("SELECT r.name FROM ms_player_death_reasons d JOIN ms_death_reasons r ON r.id = d.reason_id"));
    }

    @Test
    void cleanupAtStartDeletesSnapshotsOlderThanTheirDays() throws Exception {
        // Worked case: inventory LOGIN rows are kept for 4 days and ender chest ones for 6. Rows
        // aged 3, 5 and 7 days leave inventory row 3 and ender chest rows 3 and 5 after the
        // restart.
        config("Inventory.Backup.Login.deleteAfter", 4);
        config("Enderchest.Backup.Login.deleteAfter", 6);
        start();
        // Rows are inserted directly once start() has created the tables; account 1 gives them an
        // owner.
        update(db, "INSERT INTO ms_accounts (id, uuid, nickname) VALUES (1, ?, 'Alice')", UUID.randomUUID().toString());
        long now = System.currentTimeMillis();
        for (int age : new int[] {3, 5, 7}) {
            Timestamp createdAt = new Timestamp(now - age * 86_400_000L);
            // The server column carries the age so the surviving rows can be told apart; the
            // inventory text is left empty since only cause and age matter here.
            update(db, "INSERT INTO ms_inventories (account_id, inventory, cause, server, created_at) VALUES (1, '', 'LOGIN', ?, ?)",
                    String.valueOf(age), createdAt);
            update(db, "INSERT INTO ms_enderchest_inventories (account_id, inventory, world_id, cause, server, created_at)"
                    + " VALUES (1, '', 1, 'LOGIN', ?, ?)", String.valueOf(age), createdAt);
        }
        // The cleanup runs when the plug-in starts, so the rows inserted after the first start are
        // only pruned by this restart.
        restart();
        assertEquals(List.of("3"), query("SELECT server FROM ms_inventories"));
        assertEquals(List.of("3", "5"), query("SELECT server FROM ms_enderchest_inventories ORDER BY id"));
    }

    @Test
    void failedSaveReportsOnlyTheError() throws Exception {
        start();
        Player alice = server.join("Alice");
        server.runUntilIdle();
        // Renaming the table makes the next insert into ms_inventories fail.
        update(db, "RENAME TABLE ms_inventories TO ms_gone");

        // The callback may run on another thread, so a thread-safe list collects the outcomes.
        List<String> outcomes = new CopyOnWriteArrayList<>();
        InventorySaver.getInstance().getInventoryManager().saveInventory(alice, alice.getInventory(), InventorySaveCause.MANUAL, true,
                new Callback<Void>() {
                    @Override
                    public void onSuccess() {
                        outcomes.add("success");
                    }

                    @Override
                    public void onError(Exception e) {
                        outcomes.add("error");
                    }
                });
        server.runUntilIdle();
        // Exactly one entry: the failed save must report the error and must not also report
        // success.
        assertEquals(List.of("error"), outcomes);
    }
}
