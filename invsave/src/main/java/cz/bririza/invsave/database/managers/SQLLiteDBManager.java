/*
 * Stores and reads back snapshots of players' main and ender chest inventories in a SQLite
 * database, and removes old snapshots by rule at start-up. Every query builds its table names from
 * the shared PREFIX, runs inside a BukkitRunnable, and reports through a Callback by calling
 * onSuccess or onError. Each step obtains the connection with getConnection and follows it with
 * unLockConnection. The constructor connects and creates the tables. setup must run next, because
 * it fetches the world and death managers that the save methods use, and then it starts the
 * clean-up pass. Main-inventory snapshots span three tables linked by inventory id: the inventory
 * row, a player information row, and an optional death reason row. Ender chest snapshots use one
 * row that holds their own world_id.
 */
package cz.bririza.invsave.database.managers;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.connectors.SQLLiteConnector;
import cz.bririza.invsave.manager.DeathManager;
import cz.bririza.invsave.manager.WorldManager;
import cz.bririza.invsave.utils.InventorySaveCause;
import cz.bririza.invsave.utils.InventoryToBase64;
import cz.bririza.invsave.utils.database.DBInventory;
import cz.bririza.invsave.utils.database.DBPlayer;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * SQLite implementation of DBManager. It inherits the connection handling (connect, getConnection,
 * unLockConnection) from SQLLiteConnector and adds the table layout, the queries and the
 * row-to-object conversion.
 */
public class SQLLiteDBManager extends SQLLiteConnector implements DBManager {


    /**
     * Set in setup, not in the constructor, so it stays null until setup has run. saveInventory
     * and saveEnderchestInventory call it to turn a world name into the id stored in the world_id
     * columns.
     */
    private WorldManager worldManager;
    private DeathManager deathManager;


    /**
     * Read once when the instance is created. The prefix lookup and every retention rule in the
     * delete methods read their keys from this object.
     */
    private FileConfiguration config = InventorySaver.getInstance().getConfig();


    /**
     * Table prefix
     */
    private static String PREFIX = "invsave";


    /**
     * The order matters. The prefix is resolved first because createTables puts PREFIX into every
     * table name, and connect must succeed before any statement can be prepared.
     */
    public SQLLiteDBManager(InventorySaver plugin) {
        super(plugin);


        // PREFIX is static, so a configured prefix replaces the default for the whole class. If
        // the key is not set, the default prefix stays in place.
        if (config.isSet("Database.SQLLite.prefix")) {
            PREFIX = config.getString("Database.SQLLite.prefix");
        }

        // The tables are created synchronously on the calling thread. Every later asynchronous
        // query can therefore assume the tables exist.
        connect();
        createTables();
    }

    /**
     * Runs after construction, once the plugin's world and death managers are available. Calling a
     * save method before setup would dereference a null manager.
     */
    @Override
    public void setup() {
        worldManager = InventorySaver.getInstance().getWorldManager();
        deathManager = InventorySaver.getInstance().getDeathManager();

        // Each delete method schedules its own asynchronous task, so setup returns without waiting
        // for the clean-up to finish.
        runDeletes();
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }


    /**
     * Fetches one page of a player's main-inventory snapshots, newest first, on an async task. It
     * joins the account, the optional player information, the world and the death reason. The left
     * joins keep snapshots that have no information or death rows, and those come back with null
     * columns.
     */
    @Override
    public void getPlayerInventories(UUID playerUUID, int start, Callback<List<DBInventory>> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {
                List<DBInventory> inventories = new ArrayList<>();

                // SQLite reads LIMIT ?, 46 as an offset followed by a row count. With start = 0
                // the page holds the 46 highest ids. With start = 46 it skips those and returns
                // the next 46. Two selected columns are both called name, so the converter reads
                // them by position.
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT uuid, " + PREFIX + "_worlds.name, loc_x, loc_y, loc_z, yaw, pitch," +
                            "food, health, gamemode, fly, " + PREFIX + "_death_reasons.name, " + PREFIX + "_inventories.id, " +
                            "created_at, inventory, cause, xp, xp_level, server FROM " + PREFIX + "_inventories INNER JOIN " +
                            PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_inventories.account_id " +
                            "LEFT JOIN " + PREFIX + "_player_informations ON " + PREFIX + "_player_informations.inventory_id = " +
                            PREFIX + "_inventories.id " + "LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_player_informations.world_id = "
                            + PREFIX + "_worlds.id LEFT JOIN " + PREFIX + "_player_death_reasons ON " + PREFIX + "_player_death_reasons.inventory_id = "
                            + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_death_reasons ON " + PREFIX + "_death_reasons.id = " + PREFIX
                            + "_player_death_reasons.reason_id WHERE uuid = ? ORDER BY " + PREFIX + "_inventories.id DESC LIMIT ?, 46")) {


                    // The parameter order follows the placeholders in the SQL: the uuid filter
                    // comes first and the LIMIT offset second.
                    statement.setString(1, playerUUID.toString());
                    statement.setInt(2, start);

                    ResultSet result = statement.executeQuery();

                    // Any row that fails to convert, for example through a bad Base64 payload or
                    // an unknown cause name, throws. The whole call then ends in onError, and no
                    // partial list is returned.
                    while (result.next()) {
                        inventories.add(convertResultSetToDBInventory(result));
                    }

                    // An empty list is still a success, so callers get an empty page, not an
                    // error, when the offset passes the last snapshot.
                    callback.onSuccess(inventories);
                } catch (SQLException | IOException | ParseException e) {
                    callback.onError(e);
                }
                // Reached on both the success path and the error path, because the
                // try-with-resources closes the statement before this line runs.
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());


    }

    /**
     * Finds the snapshot of the same player just before the given id. For example, if the player
     * owns ids 3, 7 and 12 and id = 12, the filter id < 12 ordered DESC with LIMIT 1 returns 7.
     */
    @Override
    public void getPlayerPreviousInventory(Integer id, UUID playerUUID, Callback<DBInventory> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {


                // This is the same join as the page query, with a strict less-than on the
                // inventory id, so the given id itself is never returned.
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT uuid, " + PREFIX + "_worlds.name, loc_x, loc_y, loc_z, yaw, pitch," +
                            "food, health, gamemode, fly, " + PREFIX + "_death_reasons.name, " + PREFIX + "_inventories.id, " +
                            "created_at, inventory, cause, xp, xp_level, server FROM " + PREFIX + "_inventories INNER JOIN " +
                            PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_inventories.account_id " +
                            "LEFT JOIN " + PREFIX + "_player_informations ON " + PREFIX + "_player_informations.inventory_id = " +
                            PREFIX + "_inventories.id " + "LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_player_informations.world_id = "
                            + PREFIX + "_worlds.id LEFT JOIN " + PREFIX + "_player_death_reasons ON " + PREFIX + "_player_death_reasons.inventory_id = "
                            + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_death_reasons ON " + PREFIX + "_death_reasons.id = " + PREFIX
                            + "_player_death_reasons.reason_id WHERE " + PREFIX + "_inventories.id < ? AND uuid = ? ORDER BY " + PREFIX + "_inventories.id DESC LIMIT 1")) {


                    statement.setInt(1, id);
                    statement.setString(2, playerUUID.toString());

                    ResultSet result = statement.executeQuery();

                    // On a hit, unLockConnection runs before the conversion and the early return
                    // skips the trailing unlock. Each path therefore calls it once.
                    if (result.next()) {
                        unLockConnection();
                        DBInventory inv = convertResultSetToDBInventory(result);
                        callback.onSuccess(inv);
                        return;
                    }

                    // If there is no earlier snapshot, onSuccess is called with no argument.
                    // Callers tell "none found" apart from an error by which callback fires.
                    callback.onSuccess();
                } catch (SQLException | IOException | ParseException e) {
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }


    /**
     * This mirrors getPlayerPreviousInventory in the other direction. With ids 3, 7 and 12 and id
     * = 7, the filter id > 7 in ascending order with LIMIT 1 returns 12.
     */
    @Override
    public void getPlayerNextInventory(Integer id, UUID playerUUID, Callback<DBInventory> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {


                // The ORDER BY is ascending here, unlike the previous lookup, so LIMIT 1 picks the
                // closest higher id instead of the highest one.
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT uuid, " + PREFIX + "_worlds.name, loc_x, loc_y, loc_z, yaw, pitch," +
                            "food, health, gamemode, fly, " + PREFIX + "_death_reasons.name, " + PREFIX + "_inventories.id, " +
                            "created_at, inventory, cause, xp, xp_level, server FROM " + PREFIX + "_inventories INNER JOIN " +
                            PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_inventories.account_id " +
                            "LEFT JOIN " + PREFIX + "_player_informations ON " + PREFIX + "_player_informations.inventory_id = " +
                            PREFIX + "_inventories.id " + "LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_player_informations.world_id = "
                            + PREFIX + "_worlds.id LEFT JOIN " + PREFIX + "_player_death_reasons ON " + PREFIX + "_player_death_reasons.inventory_id = "
                            + PREFIX + "_inventories.id LEFT JOIN " + PREFIX + "_death_reasons ON " + PREFIX + "_death_reasons.id = " + PREFIX
                            + "_player_death_reasons.reason_id WHERE " + PREFIX + "_inventories.id > ? AND uuid = ? ORDER BY " + PREFIX + "_inventories.id LIMIT 1")) {


                    statement.setInt(1, id);
                    statement.setString(2, playerUUID.toString());

                    ResultSet result = statement.executeQuery();

                    if (result.next()) {
                        unLockConnection();
                        DBInventory inv = convertResultSetToDBInventory(result);
                        callback.onSuccess(inv);
                        return;
                    }

                    // Used when the given id is already the player's newest snapshot.
                    callback.onSuccess();
                } catch (SQLException | IOException | ParseException e) {
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Loads only the decoded inventory for one snapshot id, without player details. The result is
     * passed straight to the callback.
     */
    @Override
    public void getPlayerInventory(Integer id, Callback<Inventory> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The lookup is by primary key alone. No uuid check is made, so any snapshot id
                // can be loaded through this method.
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_inventories WHERE id = ?")) {
                    statement.setInt(1, id);

                    ResultSet result = statement.executeQuery();

                    // The stored text is decoded with InventoryToBase64.fromBase64. A decoding
                    // failure raises IOException, which the catch below sends to onError(e).
                    if (result.next()) {
                        unLockConnection();
                        callback.onSuccess(InventoryToBase64.fromBase64(result.getString("inventory")));
                        return;
                    }
                    // A missing id is reported through onError with no exception, unlike the
                    // neighbour lookups, which report an empty onSuccess.
                    callback.onError();

                } catch (SQLException | IOException e) {
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * This is the ender chest version of the previous-snapshot lookup. It works on the ender chest
     * table, which keeps world_id on the row itself, so the query needs no player information or
     * death reason joins.
     */
    @Override
    public void getPlayerPreviousEnderchestInventory(Integer id, UUID playerUUID, Callback<DBInventory> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The selected columns are, in order: uuid, world name, snapshot id, created_at,
                // inventory, cause and server. convertResultSetToDBInventoryEnderchest reads the
                // world name at position 2 and the id at position 3.
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT uuid, " + PREFIX + "_worlds.name," +
                            "" + PREFIX + "_enderchest_inventories.id, created_at, inventory, cause, server FROM " + PREFIX + "_enderchest_inventories INNER JOIN " +
                            PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_enderchest_inventories.account_id " +
                            "LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_enderchest_inventories.world_id = " + PREFIX + "_worlds.id WHERE "
                            + PREFIX + "_enderchest_inventories.id < ? AND uuid = ? ORDER BY " + PREFIX + "_enderchest_inventories.id DESC LIMIT 1")) {


                    statement.setInt(1, id);
                    statement.setString(2, playerUUID.toString());

                    ResultSet result = statement.executeQuery();

                    if (result.next()) {
                        unLockConnection();
                        // Ender chest rows carry no location, health or death data, so the smaller
                        // converter builds a DBPlayer from just the uuid and the world name.
                        DBInventory inv = convertResultSetToDBInventoryEnderchest(result);
                        callback.onSuccess(inv);
                        return;
                    }

                    callback.onSuccess();
                } catch (SQLException | IOException | ParseException e) {
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Ender chest counterpart of getPlayerNextInventory. It returns the lowest ender chest
     * snapshot id above the given one for this player, or an empty onSuccess when none exists.
     */
    @Override
    public void getPlayerNextEnderchestInventory(Integer id, UUID playerUUID, Callback<DBInventory> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // An ascending order with LIMIT 1 selects the nearest higher id.
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT uuid, " + PREFIX + "_worlds.name," +
                            "" + PREFIX + "_enderchest_inventories.id, created_at, inventory, cause, server FROM " + PREFIX + "_enderchest_inventories INNER JOIN " +
                            PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_enderchest_inventories.account_id " +
                            "LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_enderchest_inventories.world_id = " + PREFIX + "_worlds.id WHERE "
                            + PREFIX + "_enderchest_inventories.id > ? AND uuid = ? ORDER BY " + PREFIX + "_enderchest_inventories.id LIMIT 1")) {


                    statement.setInt(1, id);
                    statement.setString(2, playerUUID.toString());

                    ResultSet result = statement.executeQuery();

                    if (result.next()) {
                        unLockConnection();

                        DBInventory inv = convertResultSetToDBInventoryEnderchest(result);
                        callback.onSuccess(inv);
                        return;
                    }

                    callback.onSuccess();
                } catch (SQLException | IOException | ParseException e) {
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }


    /**
     * Loads only the decoded contents of one ender chest snapshot by its id. A missing row ends in
     * onError with no exception.
     */
    @Override
    public void getPlayerEnderchestInventory(Integer id, Callback<Inventory> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // There is no uuid filter, just as in getPlayerInventory.
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_enderchest_inventories WHERE id = ?")) {

                    statement.setInt(1, id);

                    ResultSet result = statement.executeQuery();

                    if (result.next()) {
                        unLockConnection();
                        callback.onSuccess(InventoryToBase64.fromBase64(result.getString("inventory")));
                        return;
                    }
                    callback.onError();

                } catch (SQLException | IOException e) {
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());

    }

    /**
     * Pages through a player's ender chest snapshots, newest first, up to 46 per call starting at
     * the row offset start.
     */
    @Override
    public void getPlayerEnderchestInventories(UUID playerUUID, int start, Callback<List<DBInventory>> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {
                List<DBInventory> inventories = new ArrayList<>();

                // The LIMIT offset, count form works as in getPlayerInventories. For example,
                // start = 92 returns the third page of up to 46 rows.
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT uuid, " + PREFIX + "_worlds.name," +
                            "" + PREFIX + "_enderchest_inventories.id, created_at, inventory, cause, server FROM " + PREFIX + "_enderchest_inventories INNER JOIN " +
                            PREFIX + "_accounts ON " + PREFIX + "_accounts.id = " + PREFIX + "_enderchest_inventories.account_id " +
                            "LEFT JOIN " + PREFIX + "_worlds ON " + PREFIX + "_enderchest_inventories.world_id = " + PREFIX + "_worlds.id WHERE uuid = ? ORDER BY " + PREFIX + "_enderchest_inventories.id DESC LIMIT ?, 46")) {


                    statement.setString(1, playerUUID.toString());
                    statement.setInt(2, start);

                    ResultSet result = statement.executeQuery();

                    while (result.next()) {
                        inventories.add(convertResultSetToDBInventoryEnderchest(result));
                    }

                    callback.onSuccess(inventories);
                } catch (SQLException | IOException | ParseException e) {
                    // This method prints the stack trace as well as passing the exception to
                    // onError. The main-inventory page query only passes it on.
                    e.printStackTrace();
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Writes one main-inventory snapshot in up to three inserts: the inventory row, then a player
     * information row keyed by the new id, then a death reason row for deaths. The account row
     * must already exist, which savePlayer provides, because the first insert takes account_id
     * from a SELECT on the accounts table.
     */
    @Override
    public void saveInventory(Player player, Inventory inventory, InventorySaveCause cause, String server, Callback callback) {
        // This is scheduled with runTask, not runTaskAsynchronously, so it runs on the server
        // thread. Player state such as location, health and the last damage cause is therefore
        // read there.
        new BukkitRunnable() {
            // A field of the runnable that holds the generated key. It stays -1 if the first
            // insert adds no row, which happens when no account row has this uuid, and the later
            // inserts then use -1 as their inventory_id.
            int inventoryID = -1;

            @Override
            public void run() {
                // The world id is resolved before any statement is prepared. The same id goes into
                // the information row below.
                int worldID = worldManager.getWorldID(player.getWorld().getName());
                String base64 = InventoryToBase64.toBase64(inventory);


                try {
                    // INSERT ... SELECT puts the account id in place from the uuid in parameter 5,
                    // so the caller never needs the numeric account id. RETURN_GENERATED_KEYS
                    // makes the new row id readable just after the update.
                    try (PreparedStatement statement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_inventories (account_id, inventory, cause, server, created_at) SELECT id, ?, ?, ?, ? FROM " + PREFIX + "_accounts WHERE uuid = ?", Statement.RETURN_GENERATED_KEYS)) {


                        statement.setString(1, base64);
                        statement.setString(2, cause.toString());
                        statement.setString(3, server);
                        // The current time is bound as a java.sql.Date. The clean-up queries
                        // divide created_at by 1000, which treats the stored value as epoch
                        // milliseconds.
                        statement.setDate(4, new Date(new java.util.Date().getTime()));
                        statement.setString(5, player.getUniqueId().toString());
                        statement.executeUpdate();

                        // The generated keys are read from the same statement before the try block
                        // closes it. Once the statement is closed, the new id could not be read.
                        ResultSet rs = statement.getGeneratedKeys();
                        unLockConnection();

                        if (rs.next()) {
                            inventoryID = rs.getInt(1);
                        }
                    }

                    // The parameter order here does not follow the column list of the page query.
                    // Pitch comes before yaw and xp_level before xp, which matches this INSERT's
                    // own column list.
                    try (PreparedStatement statement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_player_informations (inventory_id, world_id, loc_x, loc_y, loc_z, pitch, yaw, health, food, gamemode, fly, xp_level, xp) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {

                        statement.setInt(1, inventoryID);
                        statement.setInt(2, worldID);
                        statement.setDouble(3, player.getLocation().getX());
                        statement.setDouble(4, player.getLocation().getY());
                        statement.setDouble(5, player.getLocation().getZ());
                        statement.setFloat(6, player.getLocation().getPitch());
                        statement.setFloat(7, player.getLocation().getYaw());
                        statement.setFloat(8, (float) player.getHealth());
                        statement.setInt(9, player.getFoodLevel());
                        // The game mode is stored as its numeric value.
                        // convertResultSetToDBInventory maps that number back through getGamemode.
                        statement.setInt(10, player.getGameMode().getValue());
                        statement.setBoolean(11, player.isFlying());
                        statement.setInt(12, player.getLevel());
                        statement.setFloat(13, player.getExp());

                        statement.execute();
                    }


                    // A death reason row is written only for DEATH saves that have a last damage
                    // cause. If the cause is null, the snapshot is saved without one, and the left
                    // join later yields a null reason.
                    if (cause == InventorySaveCause.DEATH && player.getLastDamageCause() != null) {
                        unLockConnection();
                        try (PreparedStatement statement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_player_death_reasons (inventory_id, reason_id) VALUES (?,?)")) {

                            statement.setInt(1, inventoryID);
                            // The damage cause's enum name is turned into a row id by
                            // deathManager, so the reason table holds each name once and snapshots
                            // refer to it by id.
                            statement.setInt(2, deathManager.getDeathReasonID(player.getLastDamageCause().getCause().toString()));

                            statement.execute();
                        }
                    }


                    // onSuccess is called only after all the inserts have finished. Any
                    // SQLException from one of them skips it and goes to onError with the warning
                    // logged.
                    callback.onSuccess();
                } catch (SQLException e) {
                    InventorySaver.getInstance().getLogger().warning("There was an error saving inventory.");
                    callback.onError(e);
                }

                unLockConnection();
            }
        }.runTask(InventorySaver.getInstance());
    }

    /**
     * Saves an ender chest snapshot as one row. The world id is stored on the row itself, and no
     * player information or death reason rows are written.
     */
    @Override
    public void saveEnderchestInventory(Player player, Inventory inventory, InventorySaveCause cause, String server, Callback callback) {
        new BukkitRunnable() {

            @Override
            public void run() {
                int worldID = worldManager.getWorldID(player.getWorld().getName());
                String base64 = InventoryToBase64.toBase64Enderchest(inventory);


                // As in saveInventory, the account id comes from the uuid through INSERT ...
                // SELECT. The generated key is requested but not read.
                try (PreparedStatement statement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_enderchest_inventories (account_id, inventory, world_id, cause, server, created_at) SELECT id, ?, ?, ?, ?, ? FROM " + PREFIX + "_accounts WHERE uuid = ?", Statement.RETURN_GENERATED_KEYS)) {


                    statement.setString(1, base64);
                    statement.setInt(2, worldID);
                    statement.setString(3, cause.toString());
                    statement.setString(4, server);
                    // The created_at value is bound in the same way as for main inventories, so
                    // the shared retention queries apply to both tables in the same way.
                    statement.setDate(5, new Date(new java.util.Date().getTime()));
                    statement.setString(6, player.getUniqueId().toString());
                    statement.execute();

                    callback.onSuccess();
                } catch (SQLException e) {
                    InventorySaver.getInstance().getLogger().warning("There was an error saving enderchest inventory.");
                    callback.onError(e);
                }

                unLockConnection();
            }
        }.runTask(InventorySaver.getInstance());
    }

    /**
     * Creates the player's account row or refreshes its nickname, on an async task. It has to have
     * completed for a player before that player's snapshot inserts can find an account id.
     */
    @Override
    public void savePlayer(Player player, Callback callback) {
        new BukkitRunnable() {
            @Override
            public void run() {


                // The uuid column is UNIQUE, which is the conflict the ON CONFLICT(uuid) clause
                // refers to.
                try (PreparedStatement statement = getConnection().prepareStatement("INSERT OR IGNORE INTO " + PREFIX + "_accounts (uuid, nickname) VALUES (?,?) ON CONFLICT(uuid) DO UPDATE SET nickname = ?")) {


                    statement.setString(1, player.getUniqueId().toString());
                    statement.setString(2, player.getName());
                    // The name is bound twice because the statement has two placeholders: the
                    // inserted value and the nickname in the DO UPDATE SET clause.
                    statement.setString(3, player.getName());

                    statement.execute();

                    callback.onSuccess();
                } catch (SQLException e) {
                    InventorySaver.getInstance().getLogger().warning("There was an error saving player data.");
                    callback.onError(e);
                }

                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Deletes one main-inventory snapshot by id and reports through onSuccess whether a row was
     * removed. The schema declares ON DELETE CASCADE from the player information and death reason
     * tables to this table.
     */
    @Override
    public void deleteInventory(Integer id, Callback callback) {
        new BukkitRunnable() {
            @Override
            public void run() {


                try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE id = ?")) {
                    statement.setInt(1, id);

                    // executeUpdate returns the number of rows affected. 0 means the id did not
                    // exist and leads to onSuccess(false). Any other count leads to
                    // onSuccess(true).
                    if (statement.executeUpdate() == 0) {
                        callback.onSuccess(false);
                    } else {
                        callback.onSuccess(true);
                    }
                } catch (SQLException e) {
                    InventorySaver.getInstance().getLogger().warning("There was an error deleting inventory.");
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Deletes one ender chest snapshot by id. As with main inventories, onSuccess(false) means no
     * row had that id, and SQL errors go to onError.
     */
    @Override
    public void deleteEnderchestInventory(Integer id, Callback callback) {
        new BukkitRunnable() {
            @Override
            public void run() {

                try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE id = ?")) {

                    statement.setInt(1, id);

                    if (statement.executeUpdate() == 0) {
                        callback.onSuccess(false);
                    } else {
                        callback.onSuccess(true);
                    }
                } catch (SQLException e) {
                    InventorySaver.getInstance().getLogger().warning("There was an error deleting enderchest inventory.");
                    callback.onError(e);
                }
                unLockConnection();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Each step schedules its own async task. The six retention passes therefore run independently
     * and do not wait for each other.
     */
    @Override
    public void runDeletes() {
        deleteAutosaveData();
        deleteLoginData();
        deleteLogoutData();
        deleteManualData();
        deleteDeathData();
        deleteWorldChangeData();

    }

    /**
     * The accounts and worlds tables are created before the tables that declare foreign keys to
     * them. The inventories table is created before the player information and death reason tables
     * that reference it.
     */
    @Override
    public void createTables() {
        createAccountsTable();
        createWorldsTable();
        createDeathReasonsTable();
        createInventoriesTable();
        createEnderchestInventoriesTable();
        createPlayerDeathReasonsTable();
        createPlayerInformationTable();
    }

    /**
     * Deletes autosave snapshots older than a configured number of days, first from the main table
     * and then from the ender chest table, using each one's settings.
     */
    @Override
    public void deleteAutosaveData() {
        new BukkitRunnable() {
            @Override
            public void run() {


                // The pass runs only if autosave is on and deleteAfter is not the boolean false. A
                // number such as 14 passes the check. Setting deleteAfter: false turns off
                // clean-up for this cause.
                if (config.getBoolean("Inventory.Save.autosave") && !(config.isBoolean("Inventory.Backup.Autosave.deleteAfter") && !config.getBoolean("Inventory.Backup.Autosave.deleteAfter"))) {
                    // Reads the number of days to keep.
                    int deleteAfter = config.getInt("Inventory.Backup.Autosave.deleteAfter");

                    // With deleteAfter = 7, the SQL builds the modifier '-7 day'. A row is removed
                    // when its created_at, divided by 1000 to get seconds for 'unixepoch', is
                    // earlier than the current time minus seven days.
                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'AUTO_UPDATE' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();
                }

                // The ender chest pass has its own save flag and its own deleteAfter key. It does
                // not depend on the outcome of the main-inventory pass.
                if (config.getBoolean("Enderchest.Save.autosave")) {
                    // The return only ends this task, and it is the last block, so the
                    // main-inventory deletion above has already run.
                    if (config.isBoolean("Enderchest.Backup.Autosave.deleteAfter") && !config.getBoolean("Enderchest.Backup.Autosave.deleteAfter")) {
                        return;
                    }
                    int deleteAfter = config.getInt("Enderchest.Backup.Autosave.deleteAfter");

                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'AUTO_UPDATE' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Retention pass for LOGIN snapshots. It follows the same flag, deleteAfter and day-window
     * rules as deleteAutosaveData.
     */
    @Override
    public void deleteLoginData() {
        new BukkitRunnable() {
            @Override
            public void run() {


                // The check is skipped only when login saving is off or
                // Inventory.Backup.Login.deleteAfter is the boolean false.
                if (config.getBoolean("Inventory.Save.login") && !(config.isBoolean("Inventory.Backup.Login.deleteAfter") && !config.getBoolean("Inventory.Backup.Login.deleteAfter"))) {
                    int deleteAfter = config.getInt("Inventory.Backup.Login.deleteAfter");

                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'LOGIN' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();

                }

                // The ender chest login rows are checked separately against the
                // Enderchest.Save.login flag.
                if (config.getBoolean("Enderchest.Save.login")) {
                    if (config.isBoolean("Enderchest.Backup.Login.deleteAfter") && !config.getBoolean("Enderchest.Backup.Login.deleteAfter")) {
                        return;
                    }
                    int deleteAfter = config.getInt("Enderchest.Backup.Login.deleteAfter");

                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'LOGIN' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Retention pass for LOGOUT snapshots. It follows the same structure as the other passes, with
     * the main table first and the ender chest table second.
     */
    @Override
    public void deleteLogoutData() {
        new BukkitRunnable() {
            @Override
            public void run() {


                if (config.getBoolean("Inventory.Save.logout") && !(config.isBoolean("Inventory.Backup.Logout.deleteAfter") && !config.getBoolean("Inventory.Backup.Logout.deleteAfter"))) {
                    int deleteAfter = config.getInt("Inventory.Backup.Logout.deleteAfter");

                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'LOGOUT' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();
                }

                if (config.getBoolean("Enderchest.Save.logout")) {
                    if (config.isBoolean("Enderchest.Backup.Logout.deleteAfter") && !config.getBoolean("Enderchest.Backup.Logout.deleteAfter")) {
                        return;
                    }
                    int deleteAfter = config.getInt("Enderchest.Backup.Logout.deleteAfter");

                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'LOGOUT' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();

                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Retention pass for MANUAL snapshots. Unlike the other passes it checks no Save flag, so only
     * deleteAfter set to false turns it off.
     */
    @Override
    public void deleteManualData() {
        new BukkitRunnable() {
            @Override
            public void run() {

                // The same condition as the other passes, rewritten by De Morgan: proceed unless
                // the value is the boolean false.
                if (!config.isBoolean("Inventory.Backup.Manual.deleteAfter") || config.getBoolean("Inventory.Backup.Manual.deleteAfter")) {
                    int deleteAfter = config.getInt("Inventory.Backup.Manual.deleteAfter");
                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'MANUAL' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);


                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();
                }

                // Because no Save flag wraps the ender chest part, this early return is the only
                // thing that skips the ender chest deletion.
                if (config.isBoolean("Enderchest.Backup.Manual.deleteAfter") && !config.getBoolean("Enderchest.Backup.Manual.deleteAfter")) {
                    return;
                }
                int enderchestDeleteAfter = config.getInt("Enderchest.Backup.Manual.deleteAfter");

                try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'MANUAL' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                    statement.setInt(1, enderchestDeleteAfter);


                    statement.execute();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                unLockConnection();


            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Retention pass for DEATH snapshots. The schema declares cascades from the information and
     * death reason rows to the inventory rows removed here.
     */
    @Override
    public void deleteDeathData() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (config.getBoolean("Inventory.Save.death") && !(config.isBoolean("Inventory.Backup.Death.deleteAfter") && !config.getBoolean("Inventory.Backup.Death.deleteAfter"))) {
                    int deleteAfter = config.getInt("Inventory.Backup.Death.deleteAfter");


                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE cause = 'DEATH' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();
                }

                if (config.getBoolean("Enderchest.Save.death")) {
                    if (config.isBoolean("Enderchest.Backup.Death.deleteAfter") && !config.getBoolean("Enderchest.Backup.Death.deleteAfter")) {
                        return;
                    }
                    int deleteAfter = config.getInt("Enderchest.Backup.Death.deleteAfter");


                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE cause = 'DEATH' AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();

                }

            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Retention pass for world-change snapshots. One deleteAfter setting covers both stored cause
     * names.
     */
    @Override
    public void deleteWorldChangeData() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The pass runs if either the before-teleport or the after-teleport save is
                // enabled and deleteAfter is not false.
                if ((config.getBoolean("Inventory.Save.WorldChange.beforeTeleport") || config.getBoolean("Inventory.Save.WorldChange.afterTeleport")) && !(config.isBoolean("Inventory.Backup.WorldChange.deleteAfter") && !config.getBoolean("Inventory.Backup.WorldChange.deleteAfter"))) {
                    int deleteAfter = config.getInt("Inventory.Backup.WorldChange.deleteAfter");


                    // Both WORLD_SWITCH and WORLD_CHANGE rows are matched. The parentheses keep
                    // the OR inside the cause test, so the age filter applies to both.
                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_inventories WHERE (cause = 'WORLD_SWITCH' OR cause = 'WORLD_CHANGE')" +
                                " AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();
                }

                // The ender chest world-change pass uses the same either-flag rule with the
                // Enderchest keys.
                if (config.getBoolean("Enderchest.Save.WorldChange.beforeTeleport") || config.getBoolean("Enderchest.Save.WorldChange.afterTeleport")) {
                    if (config.isBoolean("Enderchest.Backup.WorldChange.deleteAfter") && !config.getBoolean("Enderchest.Backup.WorldChange.deleteAfter")) {
                        return;
                    }
                    int deleteAfter = config.getInt("Enderchest.Backup.WorldChange.deleteAfter");


                    try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_enderchest_inventories WHERE (cause = 'WORLD_SWITCH' OR cause = 'WORLD_CHANGE')" +
                                " AND datetime(created_at/1000, 'unixepoch') < datetime('now', '-' || ? || ' day')")) {

                        statement.setInt(1, deleteAfter);

                        statement.execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    unLockConnection();

                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Creates the accounts table. The UNIQUE uuid is what savePlayer's ON CONFLICT(uuid) and the
     * uuid filters in every snapshot query depend on.
     */
    @Override
    public void createAccountsTable() {
        try {
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_accounts` (" +
                    "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "  `uuid` VARCHAR(36) UNIQUE NOT NULL," +
                    "  `nickname` VARCHAR(16) NOT NULL" +
                    ")").execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        unLockConnection();
    }

    /**
     * Creates the main inventories table, then adds the server column where an existing table does
     * not have it.
     */
    @Override
    public void createInventoriesTable() {
        try {
            // created_at defaults to CURRENT_TIMESTAMP in the schema, but the save methods always
            // bind their own value.
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_inventories` (" +
                    "  `id` INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "  `account_id` INTEGER NOT NULL," +
                    "  `inventory` text NOT NULL," +
                    "  `cause` varchar(64) NOT NULL," +
                    "  `server` varchar(255)," +
                    "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                    "  FOREIGN KEY(account_id) REFERENCES " + PREFIX + "_accounts(id))").execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        unLockConnection();

        // getColumns returns no rows when the server column is missing. In that case ALTER TABLE
        // adds it, so a table that predates the column gets it as well.
        try {
            DatabaseMetaData dbm = getConnection().getMetaData();
            unLockConnection();
            // The metadata result is read after unLockConnection, and unLockConnection runs again
            // only when the ALTER is needed.
            ResultSet result = dbm.getColumns(null, null, PREFIX + "_inventories", "server");
            if (!result.next()) {
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_inventories ADD COLUMN server VARCHAR(255)").execute();
                unLockConnection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the ender chest table. Unlike the main table it has a non-null world_id that refers
     * to the worlds table.
     */
    @Override
    public void createEnderchestInventoriesTable() {
        try {
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_enderchest_inventories` (" +
                    "  `id` INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "  `account_id` INTEGER NOT NULL," +
                    "  `inventory` text NOT NULL," +
                    "  `world_id` INTEGER NOT NULL," +
                    "  `cause` varchar(64) NOT NULL," +
                    "  `server` varchar(255)," +
                    "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                    "  FOREIGN KEY(account_id) REFERENCES " + PREFIX + "_accounts(id)," +
                    "  FOREIGN KEY(world_id) REFERENCES " + PREFIX + "_worlds(id))").execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        unLockConnection();

        // The same server-column check as for main inventories, applied to the ender chest table.
        try {
            DatabaseMetaData dbm = getConnection().getMetaData();
            unLockConnection();
            ResultSet result = dbm.getColumns(null, null, PREFIX + "_enderchest_inventories", "server");
            if (!result.next()) {
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_enderchest_inventories ADD COLUMN server VARCHAR(255)").execute();
                unLockConnection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the worlds table. Its UNIQUE name lets each world name map to one id.
     */
    @Override
    public void createWorldsTable() {
        try {
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_worlds` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "`name` varchar(128) UNIQUE NOT NULL)").execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        unLockConnection();

    }

    /**
     * Creates the death reason lookup table. Its UNIQUE name holds each damage cause name once.
     */
    @Override
    public void createDeathReasonsTable() {
        try {
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_death_reasons` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "`name` varchar(256) UNIQUE NOT NULL)").execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        unLockConnection();

    }

    /**
     * Creates the table of player state captured with each main-inventory snapshot. It is linked
     * by inventory_id and declared to cascade on deletion of the inventory.
     */
    @Override
    public void createPlayerInformationTable() {
        try {
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_player_informations` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "`inventory_id` INTEGER NOT NULL," +
                    "`world_id` INTEGER NOT NULL," +
                    "`loc_x` float NOT NULL," +
                    "`loc_y` float NOT NULL," +
                    "`loc_z` float NOT NULL," +
                    "`pitch` float NOT NULL," +
                    "`yaw` float NOT NULL," +
                    "`health` tinyint(3) NOT NULL," +
                    "`food` tinyint(3) NOT NULL," +
                    "`gamemode` tinyint(3) NOT NULL," +
                    "`fly` tinyint(1) NOT NULL," +
                    "`xp_level` INTEGER NOT NULL," +
                    "`xp` FLOAT NOT NULL," +
                    "FOREIGN KEY(inventory_id) REFERENCES " + PREFIX + "_inventories(id) ON DELETE CASCADE," +
                    "FOREIGN KEY(world_id) REFERENCES " + PREFIX + "_worlds(id))").execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        unLockConnection();

        // Only xp_level is checked, and when it is missing both xp_level and xp are added
        // together, so a table that lacks one is assumed to lack both.
        try {
            DatabaseMetaData dbm = getConnection().getMetaData();
            ResultSet result = dbm.getColumns(null, null, PREFIX + "_player_informations", "xp_level");
            if (!result.next()) {

                // The added columns have no NOT NULL here, unlike in the CREATE statement, because
                // ALTER TABLE must accept the rows that already exist.
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_player_informations ADD COLUMN xp_level INTEGER").execute();
                getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_player_informations ADD COLUMN xp FLOAT").execute();


            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        unLockConnection();


    }


    /**
     * Creates the table that links a snapshot to its death reason id. It is filled only for DEATH
     * saves that have a damage cause.
     */
    @Override
    public void createPlayerDeathReasonsTable() {
        try {
            getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + PREFIX + "_player_death_reasons` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "`inventory_id` INTEGER NOT NULL," +
                    "`reason_id` INTEGER NOT NULL," +
                    "FOREIGN KEY(inventory_id) REFERENCES " + PREFIX + "_inventories(id) ON DELETE CASCADE)").execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        unLockConnection();

    }

    /**
     * Builds a DBInventory, with its DBPlayer, from one row of the joined main-inventory query.
     * The ResultSet must already be on a row. The column positions used here follow that query's
     * SELECT list.
     */
    public DBInventory convertResultSetToDBInventory(ResultSet result) throws SQLException, IOException, ParseException {
        UUID playerUUID = UUID.fromString(result.getString("uuid"));
        // Read by position because both the world name and the death reason name are called name.
        // Position 2 is the world name.
        String worldName = result.getString(2);
        // The Location is created without a world. The world is carried only as the name string in
        // the DBPlayer.
        Location location = new Location(null, result.getDouble("loc_x"), result.getDouble("loc_y"), result.getDouble("loc_z"), result.getFloat("yaw"), result.getFloat("pitch"));
        int food = result.getInt("food");
        int health = result.getInt("health");
        // Converts the stored number, which saveInventory wrote from getGameMode().getValue(),
        // back into a GameMode.
        GameMode gameMode = getGamemode(result.getInt("gamemode"));
        boolean fly = result.getBoolean("fly");
        int xpLevel = result.getInt("xp_level");
        float xp = result.getFloat("xp");
        // Position 12 is the death reason name. It is null when the snapshot has no death reason
        // row, because of the left join.
        String deathReason = result.getString(12);

        DBPlayer dbPlayer = new DBPlayer(playerUUID, worldName, location, gameMode, health, food, fly, xpLevel, xp, deathReason);

        // Position 13 is the inventories table id. Reading by position avoids ambiguity with the
        // other id columns in the joined tables.
        int inventoryID = result.getInt(13);
        // A date is read here, while the ender chest converter reads created_at as a Timestamp.
        Date createdAt = result.getDate("created_at");
        Inventory inventory = InventoryToBase64.fromBase64(result.getString("inventory"));
        InventorySaveCause inventorySaveCause = InventorySaveCause.valueOf(result.getString("cause"));
        String server = result.getString("server");
        // A null server, such as on rows added before the server column existed, becomes an empty
        // string, so DBInventory never gets null here.
        if (server == null) {
            server = "";
        }

        return new DBInventory(inventoryID, createdAt, inventory, inventorySaveCause, server, dbPlayer);
    }

    /**
     * Builds a DBInventory from one row of the ender chest queries, whose SELECT list has only the
     * uuid, world name, id, created_at, inventory, cause and server.
     */
    public DBInventory convertResultSetToDBInventoryEnderchest(ResultSet result) throws SQLException, IOException, ParseException {
        UUID playerUUID = UUID.fromString(result.getString("uuid"));
        String worldName = result.getString(2);
        DBPlayer dbPlayer = new DBPlayer(playerUUID, worldName);

        // Position 3 is the ender chest snapshot id in that SELECT list.
        int inventoryID = result.getInt(3);
        // A Timestamp is read here. It is passed to the same DBInventory constructor that the main
        // converter gives a date.
        Timestamp createdAt = result.getTimestamp("created_at");
        Inventory inventory = InventoryToBase64.fromBase64(result.getString("inventory"));
        InventorySaveCause inventorySaveCause = InventorySaveCause.valueOf(result.getString("cause"));
        String server = result.getString("server");

        if (server == null) {
            server = "";
        }


        return new DBInventory(inventoryID, createdAt, inventory, inventorySaveCause, server, dbPlayer);
    }
}
