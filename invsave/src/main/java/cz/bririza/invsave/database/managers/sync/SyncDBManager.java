/*
 * Declares the operations on the sync database: creating its tables, per-player locks, lookups by
 * UUID or name, and loading and saving a player's data, inventory, ender chest and economy
 * account. Most calls return a BukkitTask and hand their result to the Callback, so a caller must
 * not take the result from the return value. getLocks() without a callback, saveAllData, setup,
 * the create methods, isConnected and disconnect return directly. The migrator checks isConnected
 * before it uses an instance.
 */
package cz.bririza.invsave.database.managers.sync;

import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.models.SyncInventory;

import java.util.List;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync database (player data shared between servers), implemented by MySQLSyncManager. A null
 * world means the data is not kept per world.
 */
public interface SyncDBManager {

    void setup();

    void createTables();

    void createPlayersTable();

    void createLocksTable();

    void createInventoriesTable();

    void createEnderchestInventoriesTable();

    void createVaultTable();

    BukkitTask hasLock(UUID uuid, Callback<Boolean> callback);

    BukkitTask addLock(UUID uuid, Callback<UUID> callback);

    BukkitTask removeLock(UUID uuid, Callback<UUID> callback);

    BukkitTask removeAllLocks(Callback<Void> callback);

    /**
     * Returns the list directly instead of through a callback, unlike the overload below.
     */
    List<UUID> getLocks();

    BukkitTask getLocks(Callback<List<UUID>> callback);

    BukkitTask loadPlayerData(UUID uuid, World world, Callback<SyncInventory> callback);

    BukkitTask loadInventory(UUID uuid, World world, Callback<SyncInventory> callback);

    BukkitTask loadEnderchest(UUID uuid, World world, Callback<SyncInventory> callback);

    BukkitTask loadEconomyAccount(UUID uuid, World world, Callback<SyncInventory> callback);

    BukkitTask savePlayerData(SyncInventory syncInventory, World world, Callback callback);

    BukkitTask saveInventory(SyncInventory syncInventory, World world, Callback callback);

    BukkitTask saveEnderchest(SyncInventory syncInventory, World world, Callback callback);

    BukkitTask saveEconomyAccount(SyncInventory syncInventory, World world, Callback callback);

    /**
     * Reports no result, since it returns no task and takes no callback.
     */
    void saveAllData(SyncInventory inventory, World world);

    BukkitTask getInventory(UUID playerUUID, Callback<SyncInventory> callback);

    BukkitTask getEnderchest(UUID playerUUID, Callback<SyncInventory> callback);

    BukkitTask getPlayerData(String playerName, Callback<SyncInventory> callback);

    boolean isConnected();

    void disconnect();
}
