package cz.bririza.invsave.database.managers;

import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.utils.InventorySaveCause;
import cz.bririza.invsave.utils.database.DBInventory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * History database (inventory and ender chest snapshots), implemented by MySQLManager and
 * SQLLiteDBManager.
 */
public interface DBManager {

    void setup();

    String getPrefix();

    void getPlayerInventories(UUID playerUUID, int start, Callback<List<DBInventory>> callback);

    void getPlayerPreviousInventory(Integer id, UUID playerUUID, Callback<DBInventory> callback);

    void getPlayerNextInventory(Integer id, UUID playerUUID, Callback<DBInventory> callback);

    void getPlayerInventory(Integer id, Callback<Inventory> callback);

    void getPlayerPreviousEnderchestInventory(Integer id, UUID playerUUID, Callback<DBInventory> callback);

    void getPlayerNextEnderchestInventory(Integer id, UUID playerUUID, Callback<DBInventory> callback);

    void getPlayerEnderchestInventory(Integer id, Callback<Inventory> callback);

    void getPlayerEnderchestInventories(UUID playerUUID, int start, Callback<List<DBInventory>> callback);

    void saveInventory(Player player, Inventory inventory, InventorySaveCause cause, String server, Callback callback);

    void saveEnderchestInventory(Player player, Inventory inventory, InventorySaveCause cause, String server, Callback callback);

    void savePlayer(Player player, Callback callback);

    void deleteInventory(Integer id, Callback callback);

    void deleteEnderchestInventory(Integer id, Callback callback);

    void runDeletes();

    void createTables();

    void deleteAutosaveData();

    void deleteLoginData();

    void deleteLogoutData();

    void deleteManualData();

    void deleteDeathData();

    void deleteWorldChangeData();

    void createAccountsTable();

    void createInventoriesTable();

    void createEnderchestInventoriesTable();

    void createWorldsTable();

    void createDeathReasonsTable();

    void createPlayerInformationTable();

    void createPlayerDeathReasonsTable();

    /**
     * The shared connection. On SQLite this also takes the connection lock, which the caller
     * releases with unLockConnection.
     */
    Connection getConnection() throws SQLException;

    /**
     * Releases the connection lock taken by getConnection. A no-op on MySQL and for a thread that
     * does not hold the lock.
     */
    void unLockConnection();

    boolean isConnected();

    void disconnect();

    /**
     * Inverse of GameMode.getValue(); never null.
     */
    GameMode getGamemode(int value);
}
