/*
 * Resolves a world name to its numeric id in the prefixed worlds table, inserting the name when it
 * is missing. A result of -1 means failure.
 */
package cz.bririza.invsave.manager;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.database.managers.DBManager;
import cz.bririza.invsave.database.managers.SQLLiteDBManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WorldManager {

    private final DBManager dbManager;

    public WorldManager() {
        this.dbManager = InventorySaver.getInstance().getDBManager();
    }

    /**
     * Synchronized, so concurrent lookups on one instance run one at a time and the
     * select-then-insert sequence is never interleaved within this manager.
     */
    public synchronized int getWorldID(String name) {
        try (PreparedStatement statement = dbManager.getConnection().prepareStatement("SELECT id FROM " + dbManager.getPrefix() + "_worlds WHERE name = ? LIMIT 1")) {
            statement.setString(1, name);
            ResultSet set = statement.executeQuery();

            // The connection is released right after the query, before the result is read. The
            // catch path also falls through to a release.
            dbManager.unLockConnection();

            if (set.next())
                return set.getInt("id");
            else
                return insertNewWorld(name);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        dbManager.unLockConnection();

        return -1;
    }

    private int insertNewWorld(String name) {
        // SQLite takes INSERT OR IGNORE and the other managers take INSERT IGNORE. When a
        // duplicate is ignored and no generated key comes back, the method returns -1.
        try (PreparedStatement statement = dbManager instanceof SQLLiteDBManager
                ? dbManager.getConnection().prepareStatement("INSERT OR IGNORE INTO " + dbManager.getPrefix() + "_worlds (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)
                : dbManager.getConnection().prepareStatement("INSERT IGNORE INTO " + dbManager.getPrefix() + "_worlds (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {

            statement.setString(1, name);
            statement.execute();

            ResultSet set = statement.getGeneratedKeys();

            dbManager.unLockConnection();

            if (set.next())
                return set.getInt(1);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        dbManager.unLockConnection();

        return -1;
    }
}
