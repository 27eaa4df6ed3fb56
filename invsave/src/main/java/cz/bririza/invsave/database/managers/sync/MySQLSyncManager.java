/*
 * Stores and restores player sync state in MySQL: stats and positions, main inventory, ender
 * chest, economy balance, and a table of per-player locks. setup creates or migrates the five
 * tables when the inherited connection is open and starts a keep-alive query; every other method
 * reads or writes through that same connection. Most methods run their JDBC work in a
 * BukkitRunnable off the main thread and report through a Callback, while the synchronous
 * getLocks() and saveAllData run on the caller's thread. Table names are built from the static
 * PREFIX, and the Sync.General.perWorld setting decides whether rows are unique per uuid or per
 * uuid and world. Inventories, ender chests and potion effects pass through InventoryToBase64 in
 * both directions.
 */
package cz.bririza.invsave.database.managers.sync;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.connectors.MySQLConnector;
import cz.bririza.invsave.database.models.SyncInventory;
import cz.bririza.invsave.utils.InventoryToBase64;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Each method takes its connection from the inherited getConnection() and closes only the
 * statements it opens, never the connection. That one connection is therefore shared by the
 * keep-alive timer, every async task and the synchronous callers.
 */
public class MySQLSyncManager extends MySQLConnector implements SyncDBManager {

    /**
     * Static, so it is shared by every instance, and the last constructor to run decides the
     * prefix for all of them. Every table name is this value plus a suffix; with the default, the
     * players table is invsave_sync_players.
     */
    private static String PREFIX = "invsave";
    /**
     * Read once when the object is built and used for the prefix and the perWorld switch.
     * saveAllData does not use this field: it fetches the configuration again through
     * InventorySaver.getInstance().
     */
    private FileConfiguration config = InventorySaver.getInstance().getConfig();

    /**
     * Connection settings go up to MySQLConnector with "Sync" as the last argument. The config
     * field initializer has already run when the body starts, because instance initializers run
     * right after super returns. The prefix is replaced only when Sync.Database.MySQL.prefix is
     * set, so an absent key keeps the previous value.
     */
    public MySQLSyncManager(String host, int port, String database, String username, String password, boolean SSL, InventorySaver main) {
        super(host, port, database, username, password, SSL, main, "Sync");
        if(config.isSet("Sync.Database.MySQL.prefix")) PREFIX = config.getString("Sync.Database.MySQL.prefix");
    }

    /**
     * Queries the MySQL server every 15 minutes to keep the connection alive.
     */
    public void runTimeoutTask() {
        // Both the first delay and the period are 18000 ticks; at Bukkit's 20 ticks per second
        // that is 18000 / 20 = 900 seconds. The task runs asynchronously, so a slow server does
        // not stall the main thread. The returned task is not kept, so nothing here cancels it.
        new BukkitRunnable() {
            @Override
            public void run() {
                // The rows returned are irrelevant; only the round trip to the server counts, and
                // LIMIT 1 keeps it small. A failure is printed, and the timer keeps firing on
                // schedule.
                try (PreparedStatement preparedStatement = getConnection().prepareStatement("SELECT id FROM " + PREFIX + "_sync_players LIMIT 1")) {
                    preparedStatement.executeQuery();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.runTaskTimerAsynchronously(InventorySaver.getInstance(), 18000L, 18000L);
    }

    @Override
    public void setup() {
        // When the connector reports no connection, no tables are created and the keep-alive timer
        // is not started.
        if(isConnected()) {
            createTables();
            // Keep the MySQL connection alive
            runTimeoutTask();
        }
    }

    @Override
    public void createTables() {
        // The five tables have no foreign keys between them, so this order carries no dependency.
        // Each create method catches its own exceptions, so one failure does not stop the tables
        // after it.
        createPlayersTable();
        createLocksTable();
        createInventoriesTable();
        createEnderchestInventoriesTable();
        createVaultTable();
    }

    @Override
    public void createPlayersTable() {
        String uniqueColumns = "`uuid`";
        // perWorld decides the unique key. Example: with perWorld true, a player in "lobby" and in
        // "survival" gets two rows, keyed by (uuid, world). With perWorld false there is one row
        // per uuid, and a save overwrites its world column.
        if(config.getBoolean("Sync.General.perWorld")) uniqueColumns = "`uuid`, `world`";
        try {
            // IF NOT EXISTS leaves an existing table as it is. Changing perWorld after the first
            // start therefore does not change the unique key of a table that is already there.
            this.getConnection().prepareStatement(
                    "CREATE TABLE IF NOT EXISTS `" + PREFIX + "_sync_players` (" +
                            "  `id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
                            "  `uuid` varchar(36) NOT NULL," +
                            "  `nickname` varchar(16) NOT NULL," +
                            "  `potions` text NOT NULL," +
                            "  `world` varchar(255) NOT NULL," +
                            "  `loc_x` float NOT NULL," +
                            "  `loc_y` float NOT NULL," +
                            "  `loc_z` float NOT NULL," +
                            "  `pitch` float NOT NULL," +
                            "  `yaw` float NOT NULL," +
                            "  `bed_world` varchar(255)," +
                            "  `bed_loc_x` float NOT NULL," +
                            "  `bed_loc_y` float NOT NULL," +
                            "  `bed_loc_z` float NOT NULL," +
                            "  `compass_world` varchar(255)," +
                            "  `compass_loc_x` float NOT NULL," +
                            "  `compass_loc_y` float NOT NULL," +
                            "  `compass_loc_z` float NOT NULL," +
                            "  `health` double NOT NULL," +
                            "  `max_health` int UNSIGNED NOT NULL," +
                            "  `food` int NOT NULL," +
                            "  `saturation` tinyint(3) UNSIGNED NOT NULL," +
                            "  `sneaking` boolean NOT NULL," +
                            "  `gamemode` varchar(32) NOT NULL," +
                            "  `flying` tinyint(1) NOT NULL," +
                            "  `fly_speed` tinyint(1) NOT NULL," +
                            "  `walk_speed` tinyint(1) NOT NULL," +
                            "  `xp_level` int(10) UNSIGNED NOT NULL," +
                            "  `xp` float UNSIGNED NOT NULL," +
                            "  `hotbar_slot` tinyint NOT NULL," +
                            "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  `updated_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  UNIQUE (" + uniqueColumns + ")," +
                            "  PRIMARY KEY (`id`)" +
                            ") ENGINE=InnoDB;").execute();
        } catch (Exception e) {
            // A failed CREATE is only printed; the column checks below still run against whatever
            // table exists.
            e.printStackTrace();
        }

        // Each migration step has its own try, so one failing ALTER does not skip the others.
        // getColumns(...).next() is true only when the table has a column of that name, so an
        // ALTER ADD runs at most once per table.
        try {
            // Add max_health column to older sync tables where column does not exist
            if(!this.getConnection().getMetaData().getColumns(null, null, PREFIX + "_sync_players", "max_health").next())
                this.getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_sync_players ADD COLUMN max_health int UNSIGNED NOT NULL AFTER health").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike the CREATE statement, this ALTER adds nickname without NOT NULL, so rows that
        // existed before it hold NULL nickname.
        try {
            // Add nickname column to older sync tables where column does not exist
            if(!this.getConnection().getMetaData().getColumns(null, null, PREFIX + "_sync_players", "nickname").next())
                this.getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_sync_players ADD COLUMN nickname varchar(16) AFTER uuid").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // hotbar_slot is added as NOT NULL with no default, so MySQL fills existing rows with the
        // integer implicit default of 0.
        try {
            // Add hotbar slot column to older sync tables where column does not exist
            if(!this.getConnection().getMetaData().getColumns(null, null, PREFIX + "_sync_players", "hotbar_slot").next())
                this.getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_sync_players ADD COLUMN hotbar_slot tinyint NOT NULL AFTER xp").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This checks only that the column exists, not its current type. The MODIFY is therefore
        // issued on every start-up that finds the column.
        try {
            // Make sure the food column is a signed int
            if(this.getConnection().getMetaData().getColumns(null, null, PREFIX + "_sync_players", "food").next()) {
                // The new definition is a plain int, which is signed, so negative food values can
                // be stored after this runs.
                this.getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_sync_players MODIFY food int NOT NULL").execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // As with food, only the column's existence is checked, so this MODIFY to double repeats
        // on every start-up.
        try {
            // Make sure the health column is a double
            if(this.getConnection().getMetaData().getColumns(null, null, PREFIX + "_sync_players", "health").next()) {
                this.getConnection().prepareStatement("ALTER TABLE " + PREFIX + "_sync_players MODIFY health double NOT NULL").execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createLocksTable() {
        // uuid is the primary key, so each player can hold at most one lock row. Inserting a uuid
        // that is already present fails with a duplicate-key error; addLock passes that error to
        // its callback.
        try {
            this.getConnection().prepareStatement(
                    "CREATE TABLE IF NOT EXISTS `" + PREFIX + "_sync_locks` (" +
                            "  `uuid` varchar(36) NOT NULL," +
                            "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  UNIQUE (`uuid`)," +
                            "  PRIMARY KEY (`uuid`)" +
                            ") ENGINE=InnoDB;").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createInventoriesTable() {
        // Same key choice as the players table: (uuid, world) when perWorld is on, uuid alone
        // otherwise.
        String uniqueColumns = "`uuid`";
        if(config.getBoolean("Sync.General.perWorld")) uniqueColumns = "`uuid`, `world`";
        try {
            // The inventory column holds the Base64 text from InventoryToBase64, in a longtext
            // column because a full serialized inventory can be long.
            this.getConnection().prepareStatement(
                    "CREATE TABLE IF NOT EXISTS `" + PREFIX + "_sync_inventories` (" +
                            "  `id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
                            "  `uuid` varchar(36) NOT NULL," +
                            "  `world` varchar(255) NOT NULL," +
                            "  `inventory` longtext NOT NULL," +
                            "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  `updated_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  UNIQUE (" + uniqueColumns + ")," +
                            "  PRIMARY KEY (`id`)" +
                            ") ENGINE=InnoDB;").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createEnderchestInventoriesTable() {
        // Same per-world key rule as the inventories table.
        String uniqueColumns = "`uuid`";
        if(config.getBoolean("Sync.General.perWorld")) uniqueColumns = "`uuid`, `world`";
        try {
            // Same layout as the inventories table; only the table name differs, and the ender
            // chest contents go into the inventory column.
            this.getConnection().prepareStatement(
                    "CREATE TABLE IF NOT EXISTS `" + PREFIX + "_sync_enderchests` (" +
                            "  `id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
                            "  `uuid` varchar(36) NOT NULL," +
                            "  `world` varchar(255) NOT NULL," +
                            "  `inventory` longtext NOT NULL," +
                            "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  `updated_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  UNIQUE (" + uniqueColumns + ")," +
                            "  PRIMARY KEY (`id`)" +
                            ") ENGINE=InnoDB;").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createVaultTable() {
        // The key follows the same rule, but here the world column is nullable. saveEconomyAccount
        // writes NULL into it when called without a world.
        String uniqueColumns = "`uuid`";
        if(config.getBoolean("Sync.General.perWorld")) uniqueColumns = "`uuid`, `world`";
        try {
            // balance is a double, so one row stores one player's account value for one key.
            this.getConnection().prepareStatement(
                    "CREATE TABLE IF NOT EXISTS `" + PREFIX + "_sync_vault_accounts` (" +
                            "  `id` int(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
                            "  `uuid` varchar(36) NOT NULL," +
                            "  `world` varchar(255)," +
                            "  `balance` double NOT NULL," +
                            "  `created_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  `updated_at` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                            "  UNIQUE (" + uniqueColumns + ")," +
                            "  PRIMARY KEY (`id`)" +
                            ") ENGINE=InnoDB;").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on every start-up with no existence check. If the table is missing, the error is
        // printed and nothing else changes.
        try {
            // Make sure the balance column is a double
            this.getConnection().prepareStatement("ALTER TABLE `" + PREFIX + "_sync_vault_accounts` MODIFY COLUMN balance double NOT NULL").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BukkitTask hasLock(UUID uuid, Callback<Boolean> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // This is only an existence test. The callback gets true when at least one row
                // matches the uuid and false when none does.
                try (PreparedStatement preparedStatement = getConnection().prepareStatement("SELECT uuid FROM " + PREFIX + "_sync_locks WHERE uuid = ?")) {
                    preparedStatement.setString(1, uuid.toString());
                    ResultSet resultSet = preparedStatement.executeQuery();
                    if(resultSet.next()) {
                        callback.onSuccess(true);
                    } else {
                        callback.onSuccess(false);
                    }
                } catch(Exception e) {
                    // The callback hears about the failure first, then the trace is printed. The
                    // other async methods follow the same order, except the async getLocks.
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask addLock(UUID uuid, Callback<UUID> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Because uuid is the primary key, adding a lock for a player who already has one
                // throws and ends in onError rather than onSuccess.
                try (PreparedStatement preparedStatement = getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_locks (uuid) VALUES (?)")) {
                    preparedStatement.setString(1, uuid.toString());
                    preparedStatement.executeUpdate();
                    // Success is reported with no value, even though the callback is typed with
                    // UUID.
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask removeLock(UUID uuid, Callback<UUID> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Deleting a uuid that has no lock affects zero rows and still reports success.
                try (PreparedStatement preparedStatement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_sync_locks WHERE uuid = ?")) {
                    preparedStatement.setString(1, uuid.toString());
                    preparedStatement.executeUpdate();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask removeAllLocks(Callback<Void> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // With no WHERE clause, this removes every player's lock in one statement.
                try (PreparedStatement preparedStatement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_sync_locks")) {
                    preparedStatement.executeUpdate();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public List<UUID> getLocks() {
        // Runs on the calling thread and blocks it until the query finishes. On failure the list
        // is still returned, holding the UUIDs read before the error; on an empty table it is
        // empty.
        List<UUID> playerUUIDS = new ArrayList<>();
        try (PreparedStatement preparedStatement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_sync_locks")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                // UUID.fromString throws on a malformed value. The catch then ends the loop, so
                // with rows A, bad and B, only A is returned.
                playerUUIDS.add(UUID.fromString(resultSet.getString("uuid")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playerUUIDS;
    }

    @Override
    public BukkitTask getLocks(Callback<List<UUID>> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Async version of the method above. The callback gets the list only after every
                // row has been read; on any error it gets onError, and the partial list is
                // discarded.
                List<UUID> playerUUIDS = new ArrayList<>();
                try (PreparedStatement preparedStatement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_sync_locks")) {
                    ResultSet resultSet = preparedStatement.executeQuery();
                    while (resultSet.next()) {
                        playerUUIDS.add(UUID.fromString(resultSet.getString("uuid")));
                    }
                    callback.onSuccess(playerUUIDS);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask loadPlayerData(UUID uuid, World world, Callback<SyncInventory> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // With a null world the query matches on uuid alone, so in perWorld mode it
                // returns one row per world the player was saved in. With a world it matches uuid
                // and world name, which returns at most one row under either key rule.
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_sync_players WHERE uuid = ?")
                        : getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_sync_players WHERE uuid = ? AND world = ?")) {
                    preparedStatement.setString(1, uuid.toString());
                    if(world != null) preparedStatement.setString(2, world.getName());
                    ResultSet resultSet = preparedStatement.executeQuery();
                    // Each row becomes its own SyncInventory and its own onSuccess(value). After
                    // the loop, onSuccess() with no value is always called, even for zero rows.
                    // Example: two saved worlds produce three callback calls.
                    while(resultSet.next()) {
                        SyncInventory inventory = convertResultSetToSyncInventory(resultSet);
                        callback.onSuccess(inventory);
                    }
                    callback.onSuccess();
                } catch(Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask loadInventory(UUID uuid, World world, Callback<SyncInventory> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Selects only the inventory column, so each SyncInventory passed on has only its
                // inventory set.
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("SELECT inventory FROM " + PREFIX + "_sync_inventories WHERE uuid = ?")
                        : getConnection().prepareStatement("SELECT inventory FROM " + PREFIX + "_sync_inventories WHERE uuid = ? AND world = ?")) {
                    preparedStatement.setString(1, uuid.toString());
                    if(world != null) preparedStatement.setString(2, world.getName());
                    ResultSet resultSet = preparedStatement.executeQuery();
                    // If decoding fails on a later row, the callback can receive onSuccess for
                    // earlier rows and then onError, with no final onSuccess().
                    while(resultSet.next()) {
                        SyncInventory inventory = new SyncInventory();
                        inventory.setInventory(InventoryToBase64.fromBase64(resultSet.getString("inventory")));
                        callback.onSuccess(inventory);
                    }
                    callback.onSuccess();
                } catch(Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask loadEnderchest(UUID uuid, World world, Callback<SyncInventory> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Same flow as loadInventory, but it reads the enderchests table and fills only
                // the ender chest field.
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("SELECT inventory FROM " + PREFIX + "_sync_enderchests WHERE uuid = ?")
                        : getConnection().prepareStatement("SELECT inventory FROM " + PREFIX + "_sync_enderchests WHERE uuid = ? AND world = ?")) {
                    preparedStatement.setString(1, uuid.toString());
                    if(world != null) preparedStatement.setString(2, world.getName());
                    ResultSet resultSet = preparedStatement.executeQuery();
                    while(resultSet.next()) {
                        SyncInventory inventory = new SyncInventory();
                        inventory.setEnderchest(InventoryToBase64.fromBase64(resultSet.getString("inventory")));
                        callback.onSuccess(inventory);
                    }
                    callback.onSuccess();
                } catch(Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask loadEconomyAccount(UUID uuid, World world, Callback<SyncInventory> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Same row-by-row callback pattern, reading the vault accounts table.
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_sync_vault_accounts WHERE uuid = ?")
                        : getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_sync_vault_accounts WHERE uuid = ? AND world = ?")) {
                    preparedStatement.setString(1, uuid.toString());
                    if(world != null) preparedStatement.setString(2, world.getName());
                    ResultSet resultSet = preparedStatement.executeQuery();
                    while(resultSet.next()) {
                        SyncInventory inventory = new SyncInventory();
                        // Only the balance is copied. The SyncInventory carries no uuid or
                        // location from this query.
                        inventory.setBalance(resultSet.getDouble("balance"));
                        callback.onSuccess(inventory);
                    }
                    callback.onSuccess();
                } catch(Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask savePlayerData(SyncInventory syncInventory, World world, Callback callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Upsert on the players table. The two statements differ only in whether world is
                // in the UPDATE list. With a null world argument, an existing row's world column
                // is overwritten. With a world, world belongs to the unique key in perWorld mode,
                // so a matching row keeps it. The stored world always comes from the inventory's
                // location, not from the world argument.
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_players (uuid, nickname, world, potions, loc_x, loc_y, loc_z, pitch, yaw, bed_world, bed_loc_x, bed_loc_y, bed_loc_z, compass_world, compass_loc_x, compass_loc_y, compass_loc_z, health, max_health, food, saturation, sneaking, gamemode, flying, fly_speed, walk_speed, xp_level, xp, hotbar_slot) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE nickname = VALUES(nickname), world = VALUES(world), potions = VALUES(potions), loc_x = VALUES(loc_x), loc_y = VALUES(loc_y), loc_z = VALUES(loc_z), pitch = VALUES(pitch), yaw = VALUES(yaw), bed_world = VALUES(bed_world), bed_loc_x = VALUES(bed_loc_x), bed_loc_y = VALUES(bed_loc_y), bed_loc_z = VALUES(bed_loc_z), compass_world = VALUES(compass_world), compass_loc_x = VALUES(compass_loc_x), compass_loc_y = VALUES(compass_loc_y), compass_loc_z = VALUES(compass_loc_z), health = VALUES(health), max_health = VALUES(max_health), food = VALUES(food), saturation = VALUES(saturation), sneaking = VALUES(sneaking), gamemode = VALUES(gamemode), flying = VALUES(flying), fly_speed = VALUES(fly_speed), walk_speed = VALUES(walk_speed), xp_level = VALUES(xp_level), xp = VALUES(xp), hotbar_slot = VALUES(hotbar_slot)")
                        : getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_players (uuid, nickname, world, potions, loc_x, loc_y, loc_z, pitch, yaw, bed_world, bed_loc_x, bed_loc_y, bed_loc_z, compass_world, compass_loc_x, compass_loc_y, compass_loc_z, health, max_health, food, saturation, sneaking, gamemode, flying, fly_speed, walk_speed, xp_level, xp, hotbar_slot) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE nickname = VALUES(nickname), potions = VALUES(potions), loc_x = VALUES(loc_x), loc_y = VALUES(loc_y), loc_z = VALUES(loc_z), pitch = VALUES(pitch), yaw = VALUES(yaw), bed_world = VALUES(bed_world), bed_loc_x = VALUES(bed_loc_x), bed_loc_y = VALUES(bed_loc_y), bed_loc_z = VALUES(bed_loc_z), compass_world = VALUES(compass_world), compass_loc_x = VALUES(compass_loc_x), compass_loc_y = VALUES(compass_loc_y), compass_loc_z = VALUES(compass_loc_z), health = VALUES(health), max_health = VALUES(max_health), food = VALUES(food), saturation = VALUES(saturation), sneaking = VALUES(sneaking), gamemode = VALUES(gamemode), flying = VALUES(flying), fly_speed = VALUES(fly_speed), walk_speed = VALUES(walk_speed), xp_level = VALUES(xp_level), xp = VALUES(xp), hotbar_slot = VALUES(hotbar_slot)")) {
                    // Parameter numbers follow the column list: 1 uuid, 2 nickname, 3 world, 4
                    // potions, 5 to 9 position and angles, 10 to 13 bed, 14 to 17 compass, then
                    // health through hotbar slot at 18 to 29. Adding or moving a column means
                    // renumbering every later setter.
                    preparedStatement.setString(1, syncInventory.getUuid().toString());
                    preparedStatement.setString(2, syncInventory.getName());
                    // With no location, or a location whose world is null, the literal name
                    // "world" is stored, so the NOT NULL column always gets a value.
                    preparedStatement.setString(3, syncInventory.getLocation() == null || syncInventory.getLocation().getWorld() == null ? "world" : syncInventory.getLocation().getWorld().getName());
                    preparedStatement.setString(4, InventoryToBase64.toBase64(syncInventory.getPotionEffects()));
                    // With no location, x, y, z, pitch and yaw are all stored as 0, which fits the
                    // NOT NULL float columns.
                    preparedStatement.setDouble(5, syncInventory.getLocation() == null ? 0 : syncInventory.getLocation().getX());
                    preparedStatement.setDouble(6, syncInventory.getLocation() == null ? 0 : syncInventory.getLocation().getY());
                    preparedStatement.setDouble(7, syncInventory.getLocation() == null ? 0 : syncInventory.getLocation().getZ());
                    preparedStatement.setDouble(8, syncInventory.getLocation() == null ? 0 : syncInventory.getLocation().getPitch());
                    preparedStatement.setDouble(9, syncInventory.getLocation() == null ? 0 : syncInventory.getLocation().getYaw());
                    // With no bed, bed_world is NULL and the coordinates are 0. The loader turns a
                    // NULL bed_world back into a null bed location. A bed location whose world is
                    // null also stores NULL there, so it too loads back as null, even though its
                    // coordinates were written.
                    if(syncInventory.getBedLocation() != null) {
                        if(syncInventory.getBedLocation().getWorld() == null) preparedStatement.setString(10, null);
                        else preparedStatement.setString(10, syncInventory.getBedLocation().getWorld().getName());
                        preparedStatement.setDouble(11, syncInventory.getBedLocation().getX());
                        preparedStatement.setDouble(12, syncInventory.getBedLocation().getY());
                        preparedStatement.setDouble(13, syncInventory.getBedLocation().getZ());
                    } else {
                        preparedStatement.setString(10, null);
                        preparedStatement.setDouble(11, 0);
                        preparedStatement.setDouble(12, 0);
                        preparedStatement.setDouble(13, 0);
                    }
                    // Same rule as the bed: a NULL compass_world means no compass location when
                    // the row is read back.
                    if(syncInventory.getCompassLocation() != null) {
                        if(syncInventory.getCompassLocation().getWorld() == null) preparedStatement.setString(14,null);
                        else preparedStatement.setString(14, syncInventory.getCompassLocation().getWorld().getName());
                        preparedStatement.setDouble(15, syncInventory.getCompassLocation().getX());
                        preparedStatement.setDouble(16, syncInventory.getCompassLocation().getY());
                        preparedStatement.setDouble(17, syncInventory.getCompassLocation().getZ());
                    } else {
                        preparedStatement.setString(14, null);
                        preparedStatement.setDouble(15, 0);
                        preparedStatement.setDouble(16, 0);
                        preparedStatement.setDouble(17, 0);
                    }
                    preparedStatement.setDouble(18, syncInventory.getHealth());
                    preparedStatement.setDouble(19, syncInventory.getMaxHealth());
                    preparedStatement.setDouble(20, syncInventory.getFood());
                    preparedStatement.setDouble(21, syncInventory.getSaturation());
                    preparedStatement.setBoolean(22, syncInventory.isSneaking());
                    // The game mode is stored by its enum name and defaults to SURVIVAL when
                    // unset. convertResultSetToSyncInventory turns it back with GameMode.valueOf,
                    // so stored names must match the enum.
                    preparedStatement.setString(23, syncInventory.getGameMode() == null ? "SURVIVAL" : syncInventory.getGameMode().name());
                    preparedStatement.setBoolean(24, syncInventory.isFlying());
                    preparedStatement.setInt(25, syncInventory.getFlySpeed());
                    preparedStatement.setInt(26, syncInventory.getWalkSpeed());
                    preparedStatement.setInt(27, syncInventory.getXpLevel());
                    preparedStatement.setFloat(28, syncInventory.getXp());
                    preparedStatement.setInt(29, syncInventory.getHotBarSlot());
                    preparedStatement.executeUpdate();
                    // Success is reported only after executeUpdate returns; any exception in
                    // binding or execution goes to onError instead.
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask saveInventory(SyncInventory syncInventory, World world, Callback callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Upsert for the main inventory. As with player data, world is updated only when
                // the world argument is null, because with a world it is part of the key.
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_inventories (uuid, world, inventory) VALUES(?,?,?) ON DUPLICATE KEY UPDATE world = VALUES(world), inventory = VALUES(inventory)")
                        : getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_inventories (uuid, world, inventory) VALUES(?,?,?) ON DUPLICATE KEY UPDATE inventory = VALUES(inventory)")) {
                    preparedStatement.setString(1, syncInventory.getUuid().toString());
                    // As in savePlayerData, the world value comes from the location with the
                    // "world" fallback, so the NOT NULL column is always filled.
                    preparedStatement.setString(2, syncInventory.getLocation() == null || syncInventory.getLocation().getWorld() == null ? "world" : syncInventory.getLocation().getWorld().getName());
                    preparedStatement.setString(3, InventoryToBase64.toBase64(syncInventory.getInventory()));
                    preparedStatement.executeUpdate();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask saveEnderchest(SyncInventory syncInventory, World world, Callback callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Same upsert as saveInventory, aimed at the enderchests table.
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_enderchests (uuid, world, inventory) VALUES(?,?,?) ON DUPLICATE KEY UPDATE world = VALUES(world), inventory = VALUES(inventory)")
                        : getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_enderchests (uuid, world, inventory) VALUES(?,?,?) ON DUPLICATE KEY UPDATE inventory = VALUES(inventory)")) {
                    preparedStatement.setString(1, syncInventory.getUuid().toString());
                    preparedStatement.setString(2, syncInventory.getLocation() == null || syncInventory.getLocation().getWorld() == null ? "world" : syncInventory.getLocation().getWorld().getName());
                    // The ender chest uses its own serializer, toBase64Enderchest, rather than the
                    // one used for the main inventory.
                    preparedStatement.setString(3, InventoryToBase64.toBase64Enderchest(syncInventory.getEnderchest()));
                    preparedStatement.executeUpdate();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask saveEconomyAccount(SyncInventory syncInventory, World world, Callback callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Economy upsert. Unlike the inventory saves, the world value comes from the world
                // argument rather than the location.
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_vault_accounts (uuid, world, balance) VALUES(?,?,?) ON DUPLICATE KEY UPDATE world = VALUES(world), balance = VALUES(balance)")
                        : getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_vault_accounts (uuid, world, balance) VALUES(?,?,?) ON DUPLICATE KEY UPDATE balance = VALUES(balance)")) {
                    preparedStatement.setString(1, syncInventory.getUuid().toString());
                    // With no world argument, NULL is stored in the nullable world column.
                    preparedStatement.setString(2, world == null ? null : world.getName());
                    preparedStatement.setDouble(3, syncInventory.getBalance());
                    preparedStatement.executeUpdate();
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Synchronous save of everything for one player, on the calling thread: player data, then
     * inventory, ender chest and balance, then removal of the lock. Each section has its own try,
     * so a failure is printed and the next section still runs. Nothing is reported to the caller.
     */
    @Override
    public void saveAllData(SyncInventory inventory, World world) {
        // Player data
        try (PreparedStatement preparedStatement = world == null
                ? getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_players (uuid, nickname, world, potions, loc_x, loc_y, loc_z, pitch, yaw, bed_world, bed_loc_x, bed_loc_y, bed_loc_z, compass_world, compass_loc_x, compass_loc_y, compass_loc_z, health, max_health, food, saturation, sneaking, gamemode, flying, fly_speed, walk_speed, xp_level, xp, hotbar_slot) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE nickname = VALUES(nickname), world = VALUES(world), potions = VALUES(potions), loc_x = VALUES(loc_x), loc_y = VALUES(loc_y), loc_z = VALUES(loc_z), pitch = VALUES(pitch), yaw = VALUES(yaw), bed_world = VALUES(bed_world), bed_loc_x = VALUES(bed_loc_x), bed_loc_y = VALUES(bed_loc_y), bed_loc_z = VALUES(bed_loc_z), compass_world = VALUES(compass_world), compass_loc_x = VALUES(compass_loc_x), compass_loc_y = VALUES(compass_loc_y), compass_loc_z = VALUES(compass_loc_z), health = VALUES(health), max_health = VALUES(max_health), food = VALUES(food), saturation = VALUES(saturation), sneaking = VALUES(sneaking), gamemode = VALUES(gamemode), flying = VALUES(flying), fly_speed = VALUES(fly_speed), walk_speed = VALUES(walk_speed), xp_level = VALUES(xp_level), xp = VALUES(xp), hotbar_slot = VALUES(hotbar_slot)")
                : getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_players (uuid, nickname, world, potions, loc_x, loc_y, loc_z, pitch, yaw, bed_world, bed_loc_x, bed_loc_y, bed_loc_z, compass_world, compass_loc_x, compass_loc_y, compass_loc_z, health, max_health, food, saturation, sneaking, gamemode, flying, fly_speed, walk_speed, xp_level, xp, hotbar_slot) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE nickname = VALUES(nickname), potions = VALUES(potions), loc_x = VALUES(loc_x), loc_y = VALUES(loc_y), loc_z = VALUES(loc_z), pitch = VALUES(pitch), yaw = VALUES(yaw), bed_world = VALUES(bed_world), bed_loc_x = VALUES(bed_loc_x), bed_loc_y = VALUES(bed_loc_y), bed_loc_z = VALUES(bed_loc_z), compass_world = VALUES(compass_world), compass_loc_x = VALUES(compass_loc_x), compass_loc_y = VALUES(compass_loc_y), compass_loc_z = VALUES(compass_loc_z), health = VALUES(health), max_health = VALUES(max_health), food = VALUES(food), saturation = VALUES(saturation), sneaking = VALUES(sneaking), gamemode = VALUES(gamemode), flying = VALUES(flying), fly_speed = VALUES(fly_speed), walk_speed = VALUES(walk_speed), xp_level = VALUES(xp_level), xp = VALUES(xp), hotbar_slot = VALUES(hotbar_slot)")) {
            preparedStatement.setString(1, inventory.getUuid().toString());
            preparedStatement.setString(2, inventory.getName());
            // Same "world" fallback as savePlayerData for the players row.
            preparedStatement.setString(3, inventory.getLocation() == null || inventory.getLocation().getWorld() == null ? "world" : inventory.getLocation().getWorld().getName());
            preparedStatement.setString(4, InventoryToBase64.toBase64(inventory.getPotionEffects()));
            preparedStatement.setDouble(5, inventory.getLocation().getX());
            preparedStatement.setDouble(6, inventory.getLocation().getY());
            preparedStatement.setDouble(7, inventory.getLocation().getZ());
            preparedStatement.setDouble(8, inventory.getLocation().getPitch());
            preparedStatement.setDouble(9, inventory.getLocation().getYaw());
            // Same bed and compass encoding as savePlayerData, so these rows load back the same
            // way.
            if(inventory.getBedLocation() != null) {
                if(inventory.getBedLocation().getWorld() == null) preparedStatement.setString(10, null);
                else preparedStatement.setString(10, inventory.getBedLocation().getWorld().getName());
                preparedStatement.setDouble(11, inventory.getBedLocation().getX());
                preparedStatement.setDouble(12, inventory.getBedLocation().getY());
                preparedStatement.setDouble(13, inventory.getBedLocation().getZ());
            } else {
                preparedStatement.setString(10, null);
                preparedStatement.setDouble(11, 0);
                preparedStatement.setDouble(12, 0);
                preparedStatement.setDouble(13, 0);
            }
            if(inventory.getCompassLocation() != null) {
                if(inventory.getCompassLocation().getWorld() == null) preparedStatement.setString(14,null);
                else preparedStatement.setString(14, inventory.getCompassLocation().getWorld().getName());
                preparedStatement.setDouble(15, inventory.getCompassLocation().getX());
                preparedStatement.setDouble(16, inventory.getCompassLocation().getY());
                preparedStatement.setDouble(17, inventory.getCompassLocation().getZ());
            } else {
                preparedStatement.setString(14, null);
                preparedStatement.setDouble(15, 0);
                preparedStatement.setDouble(16, 0);
                preparedStatement.setDouble(17, 0);
            }
            preparedStatement.setDouble(18, inventory.getHealth());
            preparedStatement.setDouble(19, inventory.getMaxHealth());
            preparedStatement.setDouble(20, inventory.getFood());
            preparedStatement.setDouble(21, inventory.getSaturation());
            preparedStatement.setBoolean(22, inventory.isSneaking());
            preparedStatement.setString(23, inventory.getGameMode() == null ? "SURVIVAL" : inventory.getGameMode().name());
            preparedStatement.setBoolean(24, inventory.isFlying());
            preparedStatement.setInt(25, inventory.getFlySpeed());
            preparedStatement.setInt(26, inventory.getWalkSpeed());
            preparedStatement.setInt(27, inventory.getXpLevel());
            preparedStatement.setFloat(28, inventory.getXp());
            preparedStatement.setInt(29, inventory.getHotBarSlot());
            preparedStatement.executeUpdate();
        } catch (Exception e) { e.printStackTrace(); }

        // Inventory data
        if(InventorySaver.getInstance().getConfig().getBoolean("Sync.Data.inventory", true)) {
            // Runs unless Sync.Data.inventory is false; the true default means an absent key still
            // saves.
            try (PreparedStatement preparedStatement = world == null
                    ? getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_inventories (uuid, world, inventory) VALUES(?,?,?) ON DUPLICATE KEY UPDATE world = VALUES(world), inventory = VALUES(inventory)")
                    : getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_inventories (uuid, world, inventory) VALUES(?,?,?) ON DUPLICATE KEY UPDATE inventory = VALUES(inventory)")) {
                preparedStatement.setString(1, inventory.getUuid().toString());
                // Here a location with a null world gives NULL, not the "world" fallback that
                // saveInventory uses.
                preparedStatement.setString(2, inventory.getLocation().getWorld() == null ? null : inventory.getLocation().getWorld().getName());
                preparedStatement.setString(3, InventoryToBase64.toBase64(inventory.getInventory()));
                preparedStatement.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Enderchest data
        if(InventorySaver.getInstance().getConfig().getBoolean("Sync.Data.enderchest", true)) {
            // Gated by Sync.Data.enderchest, which also defaults to true when absent.
            try (PreparedStatement preparedStatement = world == null
                    ? getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_enderchests (uuid, world, inventory) VALUES(?,?,?) ON DUPLICATE KEY UPDATE world = VALUES(world), inventory = VALUES(inventory)")
                    : getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_enderchests (uuid, world, inventory) VALUES(?,?,?) ON DUPLICATE KEY UPDATE inventory = VALUES(inventory)")) {
                preparedStatement.setString(1, inventory.getUuid().toString());
                preparedStatement.setString(2, inventory.getLocation().getWorld() == null ? null : inventory.getLocation().getWorld().getName());
                preparedStatement.setString(3, InventoryToBase64.toBase64Enderchest(inventory.getEnderchest()));
                preparedStatement.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Economy data
        if(InventorySaver.getInstance().isEconomyEnabled()) {
            // Saved only when the plugin reports economy as enabled. The world comes from the
            // location here, while saveEconomyAccount takes it from its argument.
            try (PreparedStatement preparedStatement = world == null
                    ? getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_vault_accounts (uuid, world, balance) VALUES(?,?,?) ON DUPLICATE KEY UPDATE world = VALUES(world), balance = VALUES(balance)")
                    : getConnection().prepareStatement("INSERT INTO " + PREFIX + "_sync_vault_accounts (uuid, world, balance) VALUES(?,?,?) ON DUPLICATE KEY UPDATE balance = VALUES(balance)")) {
                preparedStatement.setString(1, inventory.getUuid().toString());
                preparedStatement.setString(2, inventory.getLocation().getWorld() == null ? null : inventory.getLocation().getWorld().getName());
                preparedStatement.setDouble(3, inventory.getBalance());
                preparedStatement.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Remove lock
        try (PreparedStatement preparedStatement = getConnection().prepareStatement("DELETE FROM " + PREFIX + "_sync_locks WHERE uuid = ?")) {
            // The lock is deleted last and unconditionally, so it is removed even when an earlier
            // section failed.
            preparedStatement.setString(1, inventory.getUuid().toString());
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BukkitTask getInventory(UUID playerUUID, Callback<SyncInventory> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // world is set to null, so the uuid-only query is chosen and every inventory row
                // for the player is passed on, one callback per row.
                World world = null;
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("SELECT inventory FROM " + PREFIX + "_sync_inventories WHERE uuid = ?")
                        : getConnection().prepareStatement("SELECT inventory FROM " + PREFIX + "_sync_inventories WHERE uuid = ? AND world = ?")) {
                    preparedStatement.setString(1, playerUUID.toString());
                    if(world != null) preparedStatement.setString(2, world.getName());
                    ResultSet resultSet = preparedStatement.executeQuery();
                    // As in loadInventory, each row triggers onSuccess(value), and a final
                    // onSuccess() follows the loop.
                    while(resultSet.next()) {
                        SyncInventory inventory = new SyncInventory();
                        inventory.setInventory(InventoryToBase64.fromBase64(resultSet.getString("inventory")));
                        callback.onSuccess(inventory);
                    }
                    callback.onSuccess();
                } catch(Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }


    @Override
    public BukkitTask getEnderchest(UUID playerUUID, Callback<SyncInventory> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // world is null here as well, so every ender chest row for the uuid is returned,
                // with the same callback sequence as loadEnderchest.
                World world = null;
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("SELECT inventory FROM " + PREFIX + "_sync_enderchests WHERE uuid = ?")
                        : getConnection().prepareStatement("SELECT inventory FROM " + PREFIX + "_sync_enderchests WHERE uuid = ? AND world = ?")) {
                    preparedStatement.setString(1, playerUUID.toString());
                    if (world != null) preparedStatement.setString(2, world.getName());
                    ResultSet resultSet = preparedStatement.executeQuery();
                    while (resultSet.next()) {
                        SyncInventory inventory = new SyncInventory();
                        inventory.setEnderchest(InventoryToBase64.fromBase64(resultSet.getString("inventory")));
                        callback.onSuccess(inventory);
                    }
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @Override
    public BukkitTask getPlayerData(String playerName, Callback<SyncInventory> callback) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Looks players up by nickname with world null. nickname has no unique key, so
                // several rows can match, and without ORDER BY MySQL decides which comes first.
                World world = null;
                try (PreparedStatement preparedStatement = world == null
                        ? getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_sync_players WHERE nickname = ?")
                        : getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_sync_players WHERE nickname = ? AND world = ?")) {
                    preparedStatement.setString(1, playerName);
                    if (world != null) preparedStatement.setString(2, world.getName());
                    ResultSet resultSet = preparedStatement.executeQuery();
                    // Only the first matching row is converted.
                    if (resultSet.next()) {
                        SyncInventory inventory = convertResultSetToSyncInventory(resultSet);
                        callback.onSuccess(inventory);
                        // The return skips the trailing onSuccess(), so the callback is called
                        // exactly once: with the data, with no value when nothing matched, or with
                        // an error.
                        return;
                    }
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    @SneakyThrows
    public SyncInventory convertResultSetToSyncInventory(ResultSet resultSet) {
        UUID playerUUID = UUID.fromString(resultSet.getString(PREFIX + "_sync_players" + ".uuid"));
        String nickname = resultSet.getString(PREFIX + "_sync_players" + ".nickname");
        String worldName = resultSet.getString(PREFIX + "_sync_players" + ".world");
        World world = null;
        // Bukkit.getWorld returns null when no loaded world has that name. The Location is still
        // built, with a null world.
        if(worldName != null) world = Bukkit.getWorld(worldName);

        // Location takes yaw before pitch. The columns are read by name, so the stored pitch and
        // yaw end up in the right places.
        Location location = new Location(world, resultSet.getDouble(PREFIX + "_sync_players" + ".loc_x"),
                resultSet.getDouble(PREFIX + "_sync_players" + ".loc_y"),
                resultSet.getDouble(PREFIX + "_sync_players" + ".loc_z"),
                resultSet.getFloat(PREFIX + "_sync_players" + ".yaw"),
                resultSet.getFloat(PREFIX + "_sync_players" + ".pitch"));

        String worldBedName = resultSet.getString(PREFIX + "_sync_players" + ".bed_world");
        Location bedLocation = null;
        // A NULL bed_world gives a null bedLocation and the bed coordinates are skipped, mirroring
        // how the save methods write a missing bed.
        if(worldBedName != null) {
            World worldBed = Bukkit.getWorld(worldBedName);
            bedLocation = new Location(worldBed,
                    resultSet.getDouble(PREFIX + "_sync_players" + ".bed_loc_x"),
                    resultSet.getDouble(PREFIX + "_sync_players" + ".bed_loc_y"),
                    resultSet.getDouble(PREFIX + "_sync_players" + ".bed_loc_z"));
        }

        String compassWorldName = resultSet.getString(PREFIX + "_sync_players" + ".compass_world");
        Location compassLocation = null;
        // Same rule for the compass: no world name means no compass location.
        if(compassWorldName != null) {
            World compassWorld = Bukkit.getWorld(compassWorldName);
            compassLocation = new Location(compassWorld,
                    resultSet.getDouble(PREFIX + "_sync_players" + ".compass_loc_x"),
                    resultSet.getDouble(PREFIX + "_sync_players" + ".compass_loc_y"),
                    resultSet.getDouble(PREFIX + "_sync_players" + ".compass_loc_z"));
        }

        int food = resultSet.getInt(PREFIX + "_sync_players" + ".food");
        double health = resultSet.getDouble(PREFIX + "_sync_players" + ".health");
        int maxHealth = resultSet.getInt(PREFIX + "_sync_players" + ".max_health");
        boolean sneaking = resultSet.getBoolean(PREFIX + "_sync_players" + ".sneaking");
        // GameMode.valueOf throws IllegalArgumentException for a name that is not a constant, and
        // a NULL value also throws. The task's catch then reports onError.
        GameMode gameMode = GameMode.valueOf(resultSet.getString(PREFIX + "_sync_players" + ".gamemode"));
        boolean flying = resultSet.getBoolean(PREFIX + "_sync_players" + ".flying");
        int flySpeed = resultSet.getInt(PREFIX + "_sync_players" + ".fly_speed");
        int walkSpeed = resultSet.getInt(PREFIX + "_sync_players" + ".walk_speed");
        // These three columns are read by their bare names, unlike the table-qualified labels used
        // above and below.
        int xpLevel = resultSet.getInt("xp_level");
        float xp = resultSet.getFloat("xp");
        int hotBarSlot = resultSet.getInt("hotbar_slot");
        // The column is an unsigned tinyint, so saturation always comes back as a whole number
        // from 0 to 255.
        int saturation = resultSet.getInt(PREFIX + "_sync_players" + ".saturation");

        SyncInventory syncInventory = new SyncInventory();
        syncInventory.setName(nickname);
        syncInventory.setUuid(playerUUID);
        // Potion effects are decoded from the Base64 text that the save methods wrote with
        // InventoryToBase64.toBase64.
        syncInventory.setPotionEffects(InventoryToBase64.fromBase64PotionEffects(resultSet.getString("potions")));
        syncInventory.setLocation(location);
        syncInventory.setBedLocation(bedLocation);
        syncInventory.setCompassLocation(compassLocation);
        syncInventory.setFood(food);
        syncInventory.setHealth(health);
        syncInventory.setMaxHealth(maxHealth);
        syncInventory.setSneaking(sneaking);
        syncInventory.setFlying(flying);
        syncInventory.setWalkSpeed(walkSpeed);
        syncInventory.setFlySpeed(flySpeed);
        syncInventory.setXp(xp);
        syncInventory.setXpLevel(xpLevel);
        syncInventory.setGameMode(gameMode);
        syncInventory.setHotBarSlot(hotBarSlot);
        syncInventory.setSaturation(saturation);
        // The result has no inventory, ender chest or balance. Those are filled only by the
        // separate load methods for their tables.
        return syncInventory;
    }

}
