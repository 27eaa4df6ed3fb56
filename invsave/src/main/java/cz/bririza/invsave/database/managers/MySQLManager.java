/*
 * Stores and reads back player inventory snapshots in MySQL, with a parallel set of methods for
 * ender chest snapshots. Every table name starts with a prefix that can be configured, and the
 * tables are linked by ids: accounts, worlds, death reasons, inventories, and the player
 * information and death reason rows that belong to each inventory. setup must run first. It
 * fetches the world and death managers, creates or upgrades the tables, starts the age-based
 * cleanup and starts a periodic keep-alive query. Each query method then runs its SQL in its own
 * asynchronous Bukkit task and reports back only through the Callback passed in, so callers never
 * receive a return value.
 */
package cz.bririza.invsave.database.managers;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.connectors.MySQLConnector;
import cz.bririza.invsave.manager.DeathManager;
import cz.bririza.invsave.manager.WorldManager;
import cz.bririza.invsave.utils.InventorySaveCause;
import cz.bririza.invsave.utils.InventoryToBase64;
import cz.bririza.invsave.utils.database.DBInventory;
import cz.bririza.invsave.utils.database.DBPlayer;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Gets its connection from MySQLConnector through getConnection(). Every read and write below
 * opens a new PreparedStatement on that shared connection.
 */
public class MySQLManager extends MySQLConnector implements DBManager
{
    /**
     * Static, so the prefix is shared by every instance, and constructing another manager rewrites
     * it for all of them. With no prefix configured, tables are named like invsave_accounts and
     * invsave_inventories.
     */
    private static String PREFIX = "invsave";
    /**
     * Both managers stay null until setup() runs. saveInventory and saveEnderchestInventory
     * dereference worldManager, and saveInventory also uses deathManager, so saving before setup
     * fails with a NullPointerException inside the task.
     */
    private WorldManager worldManager;
    private DeathManager deathManager;
    /**
     * Read once when the object is built and used later by every cleanup task to decide whether to
     * delete rows and how many days of rows to keep.
     */
    private FileConfiguration config = InventorySaver.getInstance().getConfig();

    /**
     * The connection details go to MySQLConnector. The prefix is replaced only when
     * Database.MySQL.prefix is present in the config; otherwise the static default stays.
     */
    public MySQLManager(String host, int port, String database, String username, String password, boolean useSSL, InventorySaver plugin)
    {
        super(host, port, database, username, password, useSSL, plugin, "History");
        // isSet makes an empty key fall back to the default instead of setting PREFIX to null,
        // which would produce table names such as null_accounts.
        if(config.isSet("Database.MySQL.prefix"))
            PREFIX = config.getString("Database.MySQL.prefix");
    }

    /**
     * Runs only on a live connection. createTables runs synchronously on the calling thread, so
     * every table exists before the cleanup and keep-alive tasks are scheduled.
     */
    @Override
    public void setup()
    {
        worldManager = InventorySaver.getInstance().getWorldManager();
        deathManager = InventorySaver.getInstance().getDeathManager();
        if(isConnected())
        {
            // Must come before runDeletes: the DELETE statements in the cleanup tasks would fail
            // on a fresh database if the tables did not exist yet.
            createTables();
            // Each cleanup method schedules its own asynchronous task, so runDeletes returns at
            // once and the deletions run in the background.
            runDeletes();
            // Only started after the tables exist, because its probe query reads the worlds table.
            runTimeoutTask();
        }
    }

    /**
     * Sends a small query at a fixed interval so the database connection sees regular traffic even
     * when no player data is being saved.
     */
    public void runTimeoutTask()
    {
        // Both the first delay and the period are 18000 ticks, which is 900 seconds or 15 minutes
        // at the normal 20 ticks per second. The task runs off the main thread, so a slow database
        // never stalls the server tick.
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_worlds LIMIT 1"))
                {
                    // The rows are never read. Only the round trip matters, and any failure is
                    // printed and does not stop later runs of the timer.
                    statement.executeQuery();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }.runTaskTimerAsynchronously(InventorySaver.getInstance(), 18000, 18000);
    }

    /**
     * Gives other code the current table prefix so it can build names that match these tables.
     */
    public String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Returns one page of the player's inventory snapshots, newest first, together with the
     * position, world and death reason stored for each. Results arrive only through the callback,
     * on the asynchronous task's thread.
     */
    public void getPlayerInventories(UUID pUID, int start, Callback<List<DBInventory>> callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                List<DBInventory> inventories = new ArrayList<>();
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_inventories INNER JOIN " + PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_inventories.account_id LEFT JOIN " + PREFIX + "_player_informations ON " + PREFIX + "_player_informations.inventory_id = " + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_player_informations.world_id = " + PREFIX + "_worlds.id LEFT JOIN " + PREFIX + "_player_death_reasons ON " + PREFIX + "_player_death_reasons.inventory_id = " + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_death_reasons ON " + PREFIX + "_death_reasons.id = " + PREFIX + "_player_death_reasons.reason_id WHERE uuid = ? ORDER BY " + PREFIX + "_inventories.id DESC LIMIT ?, 46"))
                {
                    // INNER JOIN on accounts keeps only snapshots that have an account, and
                    // uuid refers to the accounts column. The LEFT JOINs keep a snapshot even
                    // when it has no player information, world or death reason row; those
                    // columns then come back as SQL NULL. LIMIT ?, 46 means skip start rows
                    // and return at most 46. For example, with 100 snapshots and start 90,
                    // only the 10 oldest are returned.
                statement.setString(1, pUID.toString());
                // start is a row offset, not an inventory id. Paging from 0 in steps of the page
                // size walks back through the history.
                statement.setInt(2, start);
                ResultSet rs = statement.executeQuery();
                    // Each row is converted while the cursor is on it. A conversion failure leaves
                    // the loop and reaches the catch below, so no partial list is ever sent.
                    while(rs.next())
                        inventories.add(convertResultSetToDBInventory(rs));
                    // An empty list is still a success, for example when the player has no
                    // snapshots or start is past the last row.
                    callback.onSuccess(inventories);
                }
                catch(SQLException | IOException e)
                {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Finds the snapshot of the same player that comes just before actualInvID in id order. The
     * value is unboxed when bound, so a null id throws a NullPointerException inside the task.
     */
    public void getPlayerPreviousInventory(Integer actualInvID, UUID pUID, Callback<DBInventory> callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_inventories INNER JOIN " + PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_inventories.account_id LEFT JOIN " + PREFIX + "_player_informations ON " + PREFIX + "_player_informations.inventory_id = " + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_player_informations.world_id = " + PREFIX + "_worlds.id LEFT JOIN " + PREFIX + "_player_death_reasons ON " + PREFIX + "_player_death_reasons.inventory_id = " + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_death_reasons ON " + PREFIX + "_death_reasons.id = " + PREFIX + "_player_death_reasons.reason_id WHERE " + PREFIX + "_inventories.id < ? AND uuid = ? ORDER BY " + PREFIX + "_inventories.id DESC LIMIT 1"))
                {
                    // The filter id < ? with DESC and LIMIT 1 picks the closest lower id. For
                    // example, if the player's ids are 12, 47 and 51 and actualInvID is 50, the
                    // result is 47. Ids belonging to other players are skipped because uuid is
                    // filtered too.
                    statement.setInt(1, actualInvID);
                    statement.setString(2, pUID.toString());
                    ResultSet resultSet = statement.executeQuery();
                    // When no earlier snapshot exists, the argument-less onSuccess signals
                    // "nothing found", which is different from onError.
                    if(resultSet.next())
                    {
                        DBInventory dbInventory = convertResultSetToDBInventory(resultSet);
                        callback.onSuccess(dbInventory);
                    }
                    else callback.onSuccess();
                } catch(SQLException | IOException e)
                {
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Mirror of getPlayerPreviousInventory that steps forward in history instead of back.
     */
    public void getPlayerNextInventory(Integer actualInvID, UUID pUID, Callback<DBInventory> callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_inventories INNER JOIN " + PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_inventories.account_id LEFT JOIN " + PREFIX + "_player_informations ON " + PREFIX + "_player_informations.inventory_id = " + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_player_informations.world_id = " + PREFIX + "_worlds.id LEFT JOIN " + PREFIX + "_player_death_reasons ON " + PREFIX + "_player_death_reasons.inventory_id = " + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_death_reasons ON " + PREFIX + "_death_reasons.id = " + PREFIX + "_player_death_reasons.reason_id WHERE " + PREFIX + "_inventories.id > ? AND uuid = ? ORDER BY " + PREFIX + "_inventories.id LIMIT 1"))
                {
                    // id > ? with ascending order and LIMIT 1 picks the closest higher id. For
                    // example, with ids 12, 47 and 51 and actualInvID 50, the result is 51; with
                    // actualInvID 51 there is no row, and onSuccess() is called with no argument.
                    statement.setInt(1, actualInvID);
                    statement.setString(2, pUID.toString());
                    ResultSet resultSet = statement.executeQuery();
                    if(resultSet.next())
                    {
                        DBInventory dbInventory = convertResultSetToDBInventory(resultSet);
                        callback.onSuccess(dbInventory);
                    }
                    else callback.onSuccess();
                } catch(SQLException | IOException e)
                {
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Loads only the stored item contents of one snapshot, looked up by id and not checked against
     * any player, and decodes them into a Bukkit Inventory.
     */
    public void getPlayerInventory(Integer invID, Callback<Inventory> callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_inventories WHERE id = ?"))
                {
                    // Reads the inventories table on its own with no joins, so only the encoded
                    // inventory column is used.
                    statement.setInt(1, invID);
                    ResultSet resultSet = statement.executeQuery();
                    // An unknown id gives onError() and a database or decode failure gives
                    // onError(e).
                    if(resultSet.next())
                        callback.onSuccess(InventoryToBase64.fromBase64(resultSet.getString("inventory")));
                    else
                        callback.onError();
                } catch(SQLException | IOException e)
                {
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Ender chest version of the previous-snapshot lookup. It reads from the
     * enderchest_inventories table, whose ids are separate from the inventory ids.
     */
    public void getPlayerPreviousEnderchestInventory(Integer actualInvID, UUID pUID, Callback<DBInventory> callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_enderchest_inventories INNER JOIN " + PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_enderchest_inventories.account_id LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_enderchest_inventories.world_id = " + PREFIX + "_worlds.id WHERE " + PREFIX + "_enderchest_inventories.id < ? AND uuid = ? ORDER BY " + PREFIX + "_enderchest_inventories.id DESC LIMIT 1"))
                {
                    // The world is joined directly through enderchest_inventories.world_id,
                    // because ender chest snapshots have no player information row. The filter id
                    // < ?, DESC and LIMIT 1 selects the nearest earlier id for the same uuid.
                    statement.setInt(1, actualInvID);
                    statement.setString(2, pUID.toString());
                    ResultSet resultSet = statement.executeQuery();
                    if(resultSet.next())
                    {
                        DBInventory dbInventory = convertResultSetToDBInventoryEnderchest(resultSet);
                        callback.onSuccess(dbInventory);
                    }
                    else callback.onSuccess();
                } catch(SQLException | IOException e)
                {
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Ender chest version of the next-snapshot lookup, stepping to the nearest higher id for the
     * same player.
     */
    public void getPlayerNextEnderchestInventory(Integer actualInvID, UUID pUID, Callback<DBInventory> callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_enderchest_inventories INNER JOIN " + PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_enderchest_inventories.account_id LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_enderchest_inventories.world_id = " + PREFIX + "_worlds.id WHERE " + PREFIX + "_enderchest_inventories.id > ? AND uuid = ? ORDER BY " + PREFIX + "_enderchest_inventories.id LIMIT 1"))
                {
                    // Ascending order with LIMIT 1 after id > ? gives the immediate successor.
                    // When there is none, the else branch reports onSuccess() with no argument.
                    statement.setInt(1, actualInvID);
                    statement.setString(2, pUID.toString());
                    ResultSet resultSet = statement.executeQuery();
                    if(resultSet.next())
                    {
                        DBInventory dbInventory = convertResultSetToDBInventoryEnderchest(resultSet);
                        callback.onSuccess(dbInventory);
                    }
                    else callback.onSuccess();
                } catch(SQLException | IOException e)
                {
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Decodes the contents of one ender chest snapshot by id. As with getPlayerInventory, an
     * unknown id gives onError() and a database or decode failure gives onError(e).
     */
    public void getPlayerEnderchestInventory(Integer invID, Callback<Inventory> callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_enderchest_inventories WHERE id = ?"))
                {
                    statement.setInt(1, invID);
                    ResultSet resultSet = statement.executeQuery();
                    if(resultSet.next())
                        callback.onSuccess(InventoryToBase64.fromBase64(resultSet.getString("inventory")));
                    else
                        callback.onError();
                } catch(SQLException | IOException e)
                {
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Pages through a player's ender chest snapshots, newest first. It uses the same skip-start,
     * at-most-46 window as getPlayerInventories.
     */
    public void getPlayerEnderchestInventories(UUID pUID, int start, Callback<List<DBInventory>> callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                List<DBInventory> inventories = new ArrayList<>();
                try(PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_enderchest_inventories INNER JOIN " + PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_enderchest_inventories.account_id LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_enderchest_inventories.world_id = " + PREFIX + "_worlds.id WHERE uuid = ? ORDER BY " + PREFIX + "_enderchest_inventories.id DESC LIMIT ?, 46"))
                {
                    // Only accounts and worlds are joined, so every entry carries just the
                    // player's UUID and world name and no position or stats.
                    statement.setString(1, pUID.toString());
                    statement.setInt(2, start);
                    ResultSet rs = statement.executeQuery();
                    while(rs.next())
                        inventories.add(convertResultSetToDBInventoryEnderchest(rs));
                    callback.onSuccess(inventories);
                }
                catch(SQLException | IOException e)
                {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Writes one snapshot as three inserts on the asynchronous task: the encoded inventory, then
     * the player's position and stats, then a death reason when the cause is a death. The player's
     * account row must already exist, which savePlayer creates, because the first insert finds the
     * account by uuid.
     */
    public void saveInventory(Player player, Inventory playerInventory, InventorySaveCause cause, String serverName, Callback callback)
    {
        new BukkitRunnable()
        {
            // A field of this one-off task, so each save call has its own id. It keeps -1 unless
            // the insert returns a generated key.
            int invID = -1;

            public void run()
            {
                // The world id lookup and the Base64 encoding happen before the try block, so any
                // exception they throw is not caught by the SQLException handler below.
                int worldID = worldManager.getWorldID(player.getWorld().getName());
                String inventoryInBase64 = InventoryToBase64.toBase64(playerInventory);
                try(PreparedStatement statement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_inventories (account_id, inventory, cause, server, created_at) SELECT id, ?, ?, ?, ? FROM " + PREFIX + "_accounts WHERE uuid = ?", Statement.RETURN_GENERATED_KEYS))
                {
                    // INSERT ... SELECT takes account_id from the accounts row whose uuid matches.
                    // If no such row exists, nothing is inserted and no key is generated.
                    // created_at is set from the Java clock rather than the column's
                    // CURRENT_TIMESTAMP default.
                    statement.setString(1, inventoryInBase64);
                    statement.setString(2, cause.toString());
                    statement.setString(3, serverName);
                    statement.setTimestamp(4, new Timestamp(new Date().getTime()));
                    statement.setString(5, player.getUniqueId().toString());
                    statement.execute();
                    ResultSet resultSet = statement.getGeneratedKeys();
                    // getGeneratedKeys returns the new AUTO_INCREMENT id. It links the player
                    // information and death reason rows to this snapshot.
                    if(resultSet.next())
                        invID = resultSet.getInt(1);

                    // The bind order must match the column list: inventory_id, world_id, x, y, z,
                    // pitch, yaw, health, food, gamemode, fly, xp_level, xp.
                    try(PreparedStatement playerInformationStatement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_player_informations (inventory_id, world_id, loc_x, loc_y, loc_z, pitch, yaw, health, food, gamemode, fly, xp_level, xp) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"))
                    {
                        playerInformationStatement.setInt(1, invID);
                        playerInformationStatement.setInt(2, worldID);
                        playerInformationStatement.setDouble(3, player.getLocation().getX());
                        playerInformationStatement.setDouble(4, player.getLocation().getY());
                        playerInformationStatement.setDouble(5, player.getLocation().getZ());
                        playerInformationStatement.setFloat(6, player.getLocation().getPitch());
                        playerInformationStatement.setFloat(7, player.getLocation().getYaw());
                        playerInformationStatement.setFloat(8, (float) player.getHealth());
                        playerInformationStatement.setInt(9, player.getFoodLevel());
                        // getValue is the numeric id of the game mode. It is stored in a tinyint and
                        // mapped back through getGamemode when read.
                        playerInformationStatement.setInt(10, player.getGameMode().getValue());
                        playerInformationStatement.setBoolean(11, player.isFlying());
                        playerInformationStatement.setInt(12, player.getLevel());
                        playerInformationStatement.setFloat(13, player.getExp());
                        playerInformationStatement.execute();
                    }

                    // Adds a death reason row only for DEATH saves where the server recorded a
                    // last damage cause. A death without one gets no reason row, and the LEFT JOIN
                    // in the readers then yields a null reason.
                    if((cause == InventorySaveCause.DEATH) && player.getLastDamageCause() != null)
                    {
                        try(PreparedStatement deathReasonStatement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_player_death_reasons (inventory_id, reason_id) VALUES (?,?)"))
                        {
                            deathReasonStatement.setInt(1, invID);
                            // The damage cause's enum name is turned into the id of a death_reasons
                            // row by DeathManager, and that id is stored in reason_id.
                            deathReasonStatement.setInt(2, deathManager.getDeathReasonID(player.getLastDamageCause().getCause().toString()));
                            deathReasonStatement.execute();
                        }
                    }
                }
                catch(SQLException e)
                {
                    InventorySaver.getInstance().getLogger().warning("There was an error saving inventory.");
                    callback.onError(e);
                    return;
                }
                callback.onSuccess();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Saves an ender chest snapshot as a single insert. The world id goes into the same row
     * because ender chest snapshots have no player information table.
     */
    public void saveEnderchestInventory(Player player, Inventory playerInventory, InventorySaveCause cause, String serverName, Callback callback)
    {
        new BukkitRunnable()
        {
            int invID = -1;

            public void run()
            {
                int worldID = worldManager.getWorldID(player.getWorld().getName());
                String inventoryInBase64 = InventoryToBase64.toBase64Enderchest(playerInventory);
                try(PreparedStatement statement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_enderchest_inventories (account_id, inventory, world_id, cause, server, created_at) SELECT id, ?, ?, ?, ?, ? FROM " + PREFIX + "_accounts WHERE uuid = ?", Statement.RETURN_GENERATED_KEYS))
                {
                    // Like saveInventory, the account is found by uuid through INSERT ... SELECT,
                    // so nothing is stored for a player without an account row. The generated key
                    // is read into invID, but nothing else in this method uses it.
                    statement.setString(1, inventoryInBase64);
                    statement.setInt(2, worldID);
                    statement.setString(3, cause.toString());
                    statement.setString(4, serverName);
                    statement.setTimestamp(5, new Timestamp(new Date().getTime()));
                    statement.setString(6, player.getUniqueId().toString());
                    statement.execute();
                    ResultSet resultSet = statement.getGeneratedKeys();
                    if(resultSet.next())
                        invID = resultSet.getInt(1);
                }
                catch(SQLException e)
                {
                    InventorySaver.getInstance().getLogger().warning("There was an error saving enderchest inventory.");
                    callback.onError(e);
                    return;
                }
                callback.onSuccess();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Creates the player's account row, or refreshes the nickname when the UUID is already known.
     * saveInventory and saveEnderchestInventory depend on this row existing.
     */
    public void savePlayer(Player player, Callback callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_accounts (uuid, nickname) VALUES (?,?) ON DUPLICATE KEY UPDATE nickname=?"))
                {
                    // ON DUPLICATE KEY relies on the unique key on uuid from createAccountsTable.
                    // The name is bound twice, once for the insert values and once for the update
                    // clause, so both placeholders must be set.
                    statement.setString(1, player.getUniqueId().toString());
                    statement.setString(2, player.getName());
                    statement.setString(3, player.getName());
                    statement.execute();
                }
                catch(SQLException e)
                {
                    InventorySaver.getInstance().getLogger().warning("There was an error saving player data.");
                    callback.onError(e);
                    return;
                }
                callback.onSuccess();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Removes one inventory snapshot by id. The ON DELETE CASCADE foreign keys in the
     * player_informations and player_death_reasons tables remove that snapshot's child rows in the
     * same delete.
     */
    public void deleteInventory(Integer invID, Callback callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE id = ?"))
                {
                    // The WHERE clause uses the id only, so the caller must already have checked
                    // which player the snapshot belongs to.
                    statement.setInt(1, invID);
                    // executeUpdate returns the number of rows deleted. 0 means no snapshot had
                    // that id and is reported as onSuccess(false) rather than as an error.
                    if(statement.executeUpdate() == 0)
                        callback.onSuccess(false);
                    else callback.onSuccess(true);
                }
                catch(SQLException e)
                {
                    InventorySaver.getInstance().getLogger().warning("There was an error deleting inventory.");
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Deletes one ender chest snapshot by id and reports through onSuccess whether a row was
     * actually removed. No other table references enderchest_inventories, so nothing cascades.
     */
    public void deleteEnderchestInventory(Integer invID, Callback callback)
    {
        new BukkitRunnable()
        {
            public void run()
            {
                try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE id = ?"))
                {
                    // Ender chest ids come from their own AUTO_INCREMENT sequence, so this delete
                    // must never be given an id from the inventories table.
                    statement.setInt(1, invID);
                    if(statement.executeUpdate() == 0)
                        callback.onSuccess(false);
                    else callback.onSuccess(true);
                }
                catch(SQLException e)
                {
                    InventorySaver.getInstance().getLogger().warning("There was an error deleting enderchest inventory.");
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Each call below schedules an independent asynchronous task, so the deletions for different
     * causes do not wait for each other and may finish in any order.
     */
    public void runDeletes()
    {
        // Delete Autosave
        deleteAutosaveData();
        // Delete Login
        deleteLoginData();
        // Delete Logout
        deleteLogoutData();
        // Delete Manual
        deleteManualData();
        // Delete Death
        deleteDeathData();
        // Delete WorldChange
        deleteWorldChangeData();
    }

    /**
     * The order matters for the foreign keys. Accounts must exist before both inventory tables,
     * and inventories must exist before the player_death_reasons and player_informations tables
     * that cascade from it. Worlds and death_reasons are created early, although no constraint
     * here references them.
     */
    public void createTables()
    {
        // Every CREATE here uses IF NOT EXISTS, so running setup on an existing database leaves
        // its data in place.
        createAccountsTable();
        createWorldsTable();
        createDeathReasonsTable();
        // Also adds a missing server column, so the insert statements, which always write server,
        // work against an existing table.
        createInventoriesTable();
        createEnderchestInventoriesTable();
        createPlayerDeathReasonsTable();
        createPlayerInformationTable();
    }

    /**
     * Deletes autosave snapshots older than the configured number of days, separately for
     * inventories and ender chests. Each half runs only when autosaving of that kind is enabled.
     */
    public void deleteAutosaveData()
    {
        new BukkitRunnable()
        {
            public void run()
            {
                // With autosave switched off, old autosave rows are kept. Only rows from an
                // enabled save type are ever cleaned up.
                if(config.getBoolean("Inventory.Save.autosave"))
                {
                    // deleteAfter may be a number of days or a boolean. Only an explicit false
                    // disables deletion. A missing key or any non-boolean value lets the delete
                    // run.
                    if(!config.isBoolean("Inventory.Backup.Autosave.deleteAfter") || config.getBoolean("Inventory.Backup.Autosave.deleteAfter"))
                    {
                        // getInt returns the configured day count. When the key holds a boolean
                        // true, Bukkit's getInt falls back to 0 (or a default value), and a day
                        // count of 0 matches every autosave row created before now.
                        int deleteAfter = config.getInt("Inventory.Backup.Autosave.deleteAfter");
                        try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'AUTO_UPDATE' AND created_at < NOW() - INTERVAL ? DAY"))
                        {
                            // MySQL INTERVAL ? DAY subtracts whole days from NOW(). For example,
                            // with deleteAfter 7, a row created eight days ago is deleted and one
                            // created six days ago is kept.
                            statement.setInt(1, deleteAfter);
                            statement.execute();
                        } catch(SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // The ender chest half reads its own Enderchest.* keys, so inventories and ender
                // chests can keep snapshots for different lengths of time.
                if(config.getBoolean("Enderchest.Save.autosave"))
                {
                    // Returns from run() when the ender chest setting is explicitly false. This is
                    // the last block, so the early return has the same effect as the nested if in
                    // the inventory half.
                    if((config.isBoolean("Enderchest.Backup.Autosave.deleteAfter")) && (!config.getBoolean("Enderchest.Backup.Autosave.deleteAfter"))) return;
                    int deleteAfter = config.getInt("Enderchest.Backup.Autosave.deleteAfter");
                    try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'AUTO_UPDATE' AND created_at < NOW() - INTERVAL ? DAY"))
                    {
                        statement.setInt(1, deleteAfter);
                        statement.execute();
                    } catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Same retention rule as the autosave cleanup, applied to snapshots with cause LOGIN under the
     * Inventory.Backup.Login and Enderchest.Backup.Login settings.
     */
    public void deleteLoginData()
    {
        new BukkitRunnable()
        {
            public void run()
            {
                // The login cleanup depends on Inventory.Save.login, so turning off login saving
                // also stops the pruning of old login snapshots.
                if(config.getBoolean("Inventory.Save.login"))
                {
                    if(!config.isBoolean("Inventory.Backup.Login.deleteAfter") || config.getBoolean("Inventory.Backup.Login.deleteAfter"))
                    {
                        int deleteAfter = config.getInt("Inventory.Backup.Login.deleteAfter");
                        try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'LOGIN' AND created_at < NOW() - INTERVAL ? DAY"))
                        {
                            statement.setInt(1, deleteAfter);
                            statement.execute();
                        } catch(SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if(config.getBoolean("Enderchest.Save.login"))
                {
                    if((config.isBoolean("Enderchest.Backup.Login.deleteAfter")) && (!config.getBoolean("Enderchest.Backup.Login.deleteAfter"))) return;
                    int deleteAfter = config.getInt("Enderchest.Backup.Login.deleteAfter");
                    try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'LOGIN' AND created_at < NOW() - INTERVAL ? DAY"))
                    {
                        statement.setInt(1, deleteAfter);
                        statement.execute();
                    } catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Same retention rule, applied to LOGOUT snapshots and gated by the logout save settings for
     * each storage.
     */
    public void deleteLogoutData()
    {
        new BukkitRunnable()
        {
            public void run()
            {
                if(config.getBoolean("Inventory.Save.logout"))
                {
                    if(!config.isBoolean("Inventory.Backup.Logout.deleteAfter") || config.getBoolean("Inventory.Backup.Logout.deleteAfter"))
                    {
                        int deleteAfter = config.getInt("Inventory.Backup.Logout.deleteAfter");
                        try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'LOGOUT' AND created_at < NOW() - INTERVAL ? DAY"))
                        {
                            statement.setInt(1, deleteAfter);
                            statement.execute();
                        } catch(SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if(config.getBoolean("Enderchest.Save.logout"))
                {
                    if((config.isBoolean("Enderchest.Backup.Logout.deleteAfter")) && (!config.getBoolean("Enderchest.Backup.Logout.deleteAfter"))) return;
                    int deleteAfter = config.getInt("Enderchest.Backup.Logout.deleteAfter");
                    try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'LOGOUT' AND created_at < NOW() - INTERVAL ? DAY"))
                    {
                        statement.setInt(1, deleteAfter);
                        statement.execute();
                    } catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Prunes MANUAL snapshots. Unlike the other cleanups, it does not check any Save.* switch
     * first, so it runs whenever the retention setting allows it.
     */
    public void deleteManualData()
    {
        new BukkitRunnable()
        {
            public void run()
            {
                // Only an explicit false under Inventory.Backup.Manual.deleteAfter skips deletion.
                // A missing key goes on to delete using the getInt fallback value.
                if(!config.isBoolean("Inventory.Backup.Manual.deleteAfter") || config.getBoolean("Inventory.Backup.Manual.deleteAfter"))
                {
                    int invDeleteAfter = config.getInt("Inventory.Backup.Manual.deleteAfter");
                    try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'MANUAL' AND created_at < NOW() - INTERVAL ? DAY"))
                    {
                        statement.setInt(1, invDeleteAfter);
                        statement.execute();
                    } catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The ender chest manual cleanup does not depend on the inventory half: it runs
                // even if the inventory deletion above was skipped or failed.
                if((config.isBoolean("Enderchest.Backup.Manual.deleteAfter")) && (!config.getBoolean("Enderchest.Backup.Manual.deleteAfter"))) return;
                int enderDeleteAfter = config.getInt("Enderchest.Backup.Manual.deleteAfter");
                try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'MANUAL' AND created_at < NOW() - INTERVAL ? DAY"))
                {
                    statement.setInt(1, enderDeleteAfter);
                    statement.execute();
                } catch(SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Same retention rule, applied to DEATH snapshots. Deleting an inventory row here also removes
     * its death reason and player information rows through ON DELETE CASCADE.
     */
    public void deleteDeathData()
    {
        new BukkitRunnable()
        {
            public void run()
            {
                if(config.getBoolean("Inventory.Save.death"))
                {
                    if(!config.isBoolean("Inventory.Backup.Death.deleteAfter") || config.getBoolean("Inventory.Backup.Death.deleteAfter"))
                    {
                        int deleteAfter = config.getInt("Inventory.Backup.Death.deleteAfter");
                        try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'DEATH' AND created_at < NOW() - INTERVAL ? DAY"))
                        {
                            statement.setInt(1, deleteAfter);
                            statement.execute();
                        } catch(SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if(config.getBoolean("Enderchest.Save.death"))
                {
                    if((config.isBoolean("Enderchest.Backup.Death.deleteAfter")) && (!config.getBoolean("Enderchest.Backup.Death.deleteAfter"))) return;
                    int deleteAfter = config.getInt("Enderchest.Backup.Death.deleteAfter");
                    try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'DEATH' AND created_at < NOW() - INTERVAL ? DAY"))
                    {
                        statement.setInt(1, deleteAfter);
                        statement.execute();
                    } catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Prunes world-change snapshots. Both cause strings, WORLD_SWITCH and WORLD_CHANGE, fall under
     * the one WorldChange retention setting.
     */
    public void deleteWorldChangeData()
    {
        new BukkitRunnable()
        {
            public void run()
            {
                // Runs when either before-teleport or after-teleport saving is enabled, since both
                // write snapshots with these causes.
                if((config.getBoolean("Inventory.Save.WorldChange.beforeTeleport")) || (config.getBoolean("Inventory.Save.WorldChange.afterTeleport")))
                {
                    if(!config.isBoolean("Inventory.Backup.WorldChange.deleteAfter") || config.getBoolean("Inventory.Backup.WorldChange.deleteAfter"))
                    {
                        int deleteAfter = config.getInt("Inventory.Backup.WorldChange.deleteAfter");
                        try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE (cause = 'WORLD_SWITCH' OR cause = 'WORLD_CHANGE') AND created_at < NOW() - INTERVAL ? DAY"))
                        {
                            // The OR is wrapped in parentheses so the age limit applies to both
                            // causes. Without them, every WORLD_SWITCH row would match regardless
                            // of its age.
                            statement.setInt(1, deleteAfter);
                            statement.execute();
                        } catch(SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if((config.getBoolean("Enderchest.Save.WorldChange.beforeTeleport")) || (config.getBoolean("Enderchest.Save.WorldChange.afterTeleport")))
                {
                    if((config.isBoolean("Enderchest.Backup.WorldChange.deleteAfter")) && (!config.getBoolean("Enderchest.Backup.WorldChange.deleteAfter"))) return;
                    int deleteAfter = config.getInt("Enderchest.Backup.WorldChange.deleteAfter");
                    try(PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE (cause = 'WORLD_SWITCH' OR cause = 'WORLD_CHANGE') AND created_at < NOW() - INTERVAL ? DAY"))
                    {
                        statement.setInt(1, deleteAfter);
                        statement.execute();
                    } catch(SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Account rows map a player UUID to the numeric id that both inventory tables reference.
     */
    public void createAccountsTable()
    {
        try
        {
            // The unique key on uuid is what lets savePlayer's ON DUPLICATE KEY UPDATE replace the
            // nickname instead of adding a second account. varchar(36) fits the dashed text form
            // of a UUID.
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_accounts` (" +
                    "  `id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
                    "  `uuid` varchar(36) NOT NULL," +
                    "  `nickname` varchar(16) NOT NULL," +
                    "  PRIMARY KEY (`id`)," +
                    "  UNIQUE KEY `uuid` (`uuid`)" +
                    ") ENGINE=InnoDB;").execute();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates the main snapshot table and, for a table that already exists without it, adds the
     * server column.
     */
    public void createInventoriesTable()
    {
        try
        {
            // Vytvoříme tabulku pokud neexistuje
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_inventories` (" +
                    "  `id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
                    "  `account_id` int(10) UNSIGNED NOT NULL," +
                    "  `inventory` text NOT NULL," +
                    "  `cause` varchar(64) NOT NULL," +
                    "  `server` varchar(255)," +
                    "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                    "  PRIMARY KEY (`id`)," +
                    "  FOREIGN KEY(account_id) REFERENCES " + PREFIX + "_accounts(id)" +
                    ") ENGINE=InnoDB;").execute();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        // CREATE TABLE IF NOT EXISTS leaves an existing table's columns as they are, so the column
        // is checked through JDBC metadata and added only when the lookup finds nothing.
        try
        {
            // Přidáme sloupec pokud neexistuje
            if(!getConnection().getMetaData().getColumns(null, null, PREFIX + "_inventories", "server").next())
            {
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_inventories ADD COLUMN server VARCHAR(255)").execute();
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ender chest counterpart of createInventoriesTable. world_id is stored on the snapshot row
     * itself and has no foreign key constraint.
     */
    public void createEnderchestInventoriesTable()
    {
        try
        {
            // Vytvoříme tabulku pokud neexistuje
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_enderchest_inventories` (" +
                    "  `id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
                    "  `account_id` int(10) UNSIGNED NOT NULL," +
                    "  `inventory` text NOT NULL," +
                    "  `world_id` int(10) UNSIGNED NOT NULL," +
                    "  `cause` varchar(64) NOT NULL," +
                    "  `server` varchar(255)," +
                    "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                    "  PRIMARY KEY (`id`)," +
                    "  FOREIGN KEY(account_id) REFERENCES " + PREFIX + "_accounts(id)" +
                    ") ENGINE=InnoDB;").execute();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        // Same metadata check as for inventories, so that saveEnderchestInventory's insert, which
        // always writes server, succeeds on a table created without that column.
        try
        {
            // Přidáme sloupec pokud neexistuje
            if(!getConnection().getMetaData().getColumns(null, null, PREFIX + "_enderchest_inventories", "server").next())
            {
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_enderchest_inventories ADD COLUMN server VARCHAR(255)").execute();
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * World names are unique, so each name maps to exactly one id in player_informations and
     * enderchest_inventories.
     */
    public void createWorldsTable()
    {
        try
        {
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_worlds` (" + "`id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," + "`name` varchar(128) NOT NULL," + "PRIMARY KEY (`id`)," + "UNIQUE KEY `name` (`name`)" + ")" + "ENGINE=InnoDB;").execute();
        } catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Death reason names are unique, so each damage cause name has a single row that
     * player_death_reasons links to through reason_id.
     */
    public void createDeathReasonsTable()
    {
        try
        {
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_death_reasons` (" + "`id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," + "`name` varchar(255) NOT NULL," + "PRIMARY KEY (`id`)," + "UNIQUE KEY `name` (`name`)" + ")" + "ENGINE=InnoDB;").execute();
        } catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates the per-snapshot position and stats table, then brings an existing table up to the
     * current columns.
     */
    public void createPlayerInformationTable()
    {
        try
        {
            // ON DELETE CASCADE ties each row's lifetime to its inventory snapshot. health and
            // gamemode are unsigned tinyints, and fly is a tinyint(1) that JDBC reads back as a
            // boolean.
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_player_informations` (" + "`id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," + "`inventory_id` int(10) UNSIGNED NOT NULL," + "`world_id` int(10) UNSIGNED NOT NULL," + "`loc_x` float NOT NULL," + "`loc_y` float NOT NULL," + "`loc_z` float NOT NULL," + "`pitch` float NOT NULL," + "`yaw` float NOT NULL," + "`health` tinyint(3) UNSIGNED NOT NULL," + "`food` int NOT NULL," + "`gamemode` tinyint(3) UNSIGNED NOT NULL," + "`fly` tinyint(1) NOT NULL," + "`xp_level` int(10) UNSIGNED NOT NULL," + "`xp` float UNSIGNED NOT NULL," + "PRIMARY KEY (`id`)," + "FOREIGN KEY(inventory_id) REFERENCES " + PREFIX + "_inventories(id) ON DELETE CASCADE" + ")" + "ENGINE=InnoDB;").execute();
        } catch(SQLException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Only xp_level is checked, and xp is then added alongside it. If xp already exists
            // without xp_level, the second ALTER fails and the error is printed.
            if(!(getConnection().getMetaData().getColumns(null, null, PREFIX + "_player_informations", "xp_level")).next())
            {
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_player_informations ADD COLUMN xp_level INTEGER(10)").execute();
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_player_informations ADD COLUMN xp FLOAT").execute();
            }
        } catch(SQLException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Runs on every setup whenever the column exists and re-declares food as int NOT NULL.
            // On a table that already has that type, the change has no visible effect.
            if(getConnection().getMetaData().getColumns(null, null, PREFIX + "_player_informations", "food").next())
            {
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_player_informations MODIFY food int NOT NULL").execute();
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Link table from an inventory snapshot to a death reason. It cascades with inventories, so
     * deleting a snapshot also removes its death reason link.
     */
    public void createPlayerDeathReasonsTable()
    {
        try
        {
            // reason_id has no foreign key, so the join from player_death_reasons to death_reasons
            // in the readers is a LEFT JOIN and tolerates a missing reason.
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_player_death_reasons` (" + "`id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," + "`inventory_id` int(10) UNSIGNED NOT NULL," + "`reason_id` int(10) UNSIGNED NOT NULL," + "PRIMARY KEY (`id`)," + "FOREIGN KEY(inventory_id) REFERENCES " + PREFIX + "_inventories(id) ON DELETE CASCADE" + ")" + "ENGINE=InnoDB;").execute();
        } catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    public DBInventory convertResultSetToDBInventory(ResultSet resultSet) throws SQLException, IOException
    {
        // Columns are read by table-qualified names built from PREFIX, so columns that share a
        // name across the joined tables, such as id, are read from the right table.
        UUID pUID = UUID.fromString(resultSet.getString(PREFIX + "_accounts.uuid"));
        String worldName = resultSet.getString(PREFIX + "_worlds.name");
        // The Location has a null world because only the world name is stored. Bukkit's
        // constructor takes yaw before pitch, so the order here differs from the order in the
        // insert.
        Location location = new Location(null, resultSet.getDouble(PREFIX + "_player_informations.loc_x"), resultSet.getDouble(PREFIX + "_player_informations.loc_y"), resultSet.getDouble(PREFIX + "_player_informations.loc_z"), resultSet.getFloat(PREFIX + "_player_informations.yaw"), resultSet.getFloat(PREFIX + "_player_informations.pitch"));
        int food = resultSet.getInt(PREFIX + "_player_informations.food");
        // When the LEFT JOIN found no player information row, getInt and getDouble return 0 for
        // SQL NULL, so the position and stats read as zeros instead of failing.
        int health = resultSet.getInt(PREFIX + "_player_informations.health");
        GameMode gameMode = getGamemode(resultSet.getInt(PREFIX + "_player_informations.gamemode"));
        boolean fly = resultSet.getBoolean(PREFIX + "_player_informations.fly");
        // xp_level and xp are read without a table prefix. This works because only
        // player_informations has columns with these names.
        int xpLevel = resultSet.getInt("xp_level");
        float xp = resultSet.getFloat("xp");
        // Null when the snapshot has no death reason row, which covers non-death saves and deaths
        // with no recorded damage cause.
        String deathReason = resultSet.getString(PREFIX + "_death_reasons.name");
        DBPlayer player = new DBPlayer(pUID, worldName, location, gameMode, health, food, fly, xpLevel, xp, deathReason);
        int invID = resultSet.getInt(PREFIX + "_inventories.id");
        Timestamp created_at = resultSet.getTimestamp(PREFIX + "_inventories.created_at");
        // A snapshot whose stored text cannot be decoded makes the whole read fail, and with it
        // the entire page in the paging methods.
        Inventory inventory = InventoryToBase64.fromBase64(resultSet.getString("inventory"));
        // valueOf throws IllegalArgumentException when the stored cause string is not a constant
        // of InventorySaveCause. That exception is not caught by the callers' SQLException or
        // IOException catch blocks.
        InventorySaveCause cause = InventorySaveCause.valueOf(resultSet.getString("cause"));
        String server = resultSet.getString(PREFIX + "_inventories.server");
        // Rows stored before the server column existed hold NULL there. They are reported with an
        // empty string, so DBInventory never receives null for server.
        if(server == null) server = "";
        return new DBInventory(invID, created_at, inventory, cause, server, player);
    }

    /**
     * Ender chest counterpart of convertResultSetToDBInventory. It reads only from
     * enderchest_inventories, accounts and worlds.
     */
    public DBInventory convertResultSetToDBInventoryEnderchest(ResultSet resultSet) throws SQLException, IOException
    {
        UUID pUID = UUID.fromString(resultSet.getString(PREFIX + "_accounts.uuid"));
        String worldName = resultSet.getString(PREFIX + "_worlds.name");
        // The short DBPlayer constructor is used because ender chest rows store no position,
        // health, food, game mode, flight, experience or death reason.
        DBPlayer player = new DBPlayer(pUID, worldName);
        int invID = resultSet.getInt(PREFIX + "_enderchest_inventories.id");
        Timestamp created_at = resultSet.getTimestamp(PREFIX + "_enderchest_inventories.created_at");
        Inventory inventory = InventoryToBase64.fromBase64(resultSet.getString("inventory"));
        InventorySaveCause cause = InventorySaveCause.valueOf(resultSet.getString("cause"));
        String server = resultSet.getString(PREFIX + "_enderchest_inventories.server");
        if(server == null) server = "";
        return new DBInventory(invID, created_at, inventory, cause, server, player);
    }
}
