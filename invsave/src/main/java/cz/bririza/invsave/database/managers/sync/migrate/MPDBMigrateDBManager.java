package cz.bririza.invsave.database.managers.sync.migrate;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.connectors.MySQLConnector;
import cz.bririza.invsave.database.managers.sync.SyncDBManager;
import cz.bririza.invsave.database.models.SyncInventory;
import cz.bririza.invsave.manager.InventorySyncManager;
import cz.bririza.invsave.utils.InventoryToBase64;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Reads player data from the MySQL tables of the source plug-in (one table per section, all named
 * mpdb_*, layout in the README) and writes it into the sync database through
 * InventorySyncManager.saveAll. Which sections are read follows the
 * Sync.Migrate.Database.Tables.<Section>.migrate flags.
 */
public class MPDBMigrateDBManager extends MySQLConnector {

    private static final String PREFIX = "mpdb";
    /**
     * Seconds to wait for the sync database to confirm every section of one player before the
     * migration moves on to the next player.
     */
    private static final long SAVE_TIMEOUT = 30;

    private final InventorySaver plugin;

    public MPDBMigrateDBManager(String host, int port, String database, String user, String password, boolean ssl, InventorySaver plugin) {
        super(host, port, database, user, password, ssl, plugin, "Migrate");
        this.plugin = plugin;
    }

    /**
     * Runs the migration off the main thread. The callback receives onError(section) for a source
     * table that cannot be read (Inventory, Enderchest, Experience, PotionEffects, OtherData,
     * Location, Economy) and for every section the sync database rejects for a player (data,
     * inventory, enderchest, economy), onError(exception) for other failures,
     * onProgress(done, remaining, percent) after each player and onSuccess() at the end.
     */
    public void migrate(final Callback<String> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {
                InventorySyncManager syncManager = InventorySaver.getInstance().getInventorySyncManager();
                if (syncManager.getMigratorCounter() == 0) {
                    callback.onSuccess();
                    return;
                }
                SyncDBManager syncDBManager = InventorySaver.getInstance().getSyncDBManager();
                if (syncDBManager == null || !syncDBManager.isConnected()) {
                    callback.onError(new IllegalStateException("The sync database is not connected."));
                    return;
                }

                Map<UUID, SyncInventory> players = readPlayers(syncManager, callback);

                int total = players.size();
                int done = 0;
                for (SyncInventory inventory : players.values()) {
                    savePlayer(syncManager, inventory, callback);
                    done++;
                    callback.onProgress(done, total - done, done * 100 / total);
                }
                plugin.getLogger().info("[Migrate] Migration finished, " + total + " players processed.");
                callback.onSuccess();
            }
        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    /**
     * Reads every enabled source table into one record per player UUID, in the order the players
     * are first seen.
     */
    private Map<UUID, SyncInventory> readPlayers(InventorySyncManager syncManager, Callback<String> callback) {
        Map<UUID, SyncInventory> players = new LinkedHashMap<>();

        if (syncManager.isMigrateInventory()) {
            readTable("Inventory", "inventory", players, callback, (resultSet, inventory) -> {
                // 41 slots: 0-35 storage, 36-39 armour (boots to helmet), 40 off-hand
                Inventory playerInventory = Bukkit.createInventory(null, InventoryType.PLAYER);
                copyItems(resultSet.getString("inventory"), playerInventory, 0, playerInventory.getSize());
                copyItems(resultSet.getString("armor"), playerInventory, 36, 4);
                inventory.setInventory(playerInventory);
            });
        }

        if (syncManager.isMigrateEnderchest()) {
            readTable("Enderchest", "enderchest", players, callback, (resultSet, inventory) -> {
                Inventory enderchest = Bukkit.createInventory(null, InventoryType.ENDER_CHEST);
                copyItems(resultSet.getString("enderchest"), enderchest, 0, enderchest.getSize());
                inventory.setEnderchest(enderchest);
            });
        }

        if (syncManager.isMigrateExperience()) {
            readTable("Experience", "experience", players, callback, (resultSet, inventory) -> {
                inventory.setXp(resultSet.getFloat("exp"));
                inventory.setXpLevel(resultSet.getInt("exp_lvl"));
            });
        }

        if (syncManager.isMigratePotionEffects()) {
            readTable("PotionEffects", "potion_effects", players, callback, (resultSet, inventory) -> {
                String effects = resultSet.getString("potion_effects");
                inventory.setPotionEffects(effects == null ? new ArrayList<>() : InventoryToBase64.fromBase64PotionEffects(effects));
            });
        }

        if (syncManager.isMigrateOtherData()) {
            readTable("OtherData", "other", players, callback, (resultSet, inventory) -> {
                inventory.setHealth(resultSet.getDouble("health"));
                inventory.setMaxHealth(resultSet.getDouble("max_health"));
                inventory.setFood(resultSet.getInt("food"));
                // The sync record keeps saturation and speeds as ten times the Bukkit value
                inventory.setSaturation(resultSet.getFloat("saturation") * 10.0);
                inventory.setGameMode(parseGameMode(resultSet.getString("gamemode")));
                inventory.setFlying(resultSet.getBoolean("flying"));
                inventory.setFlySpeed((int) (resultSet.getFloat("fly_speed") * 10F));
                inventory.setWalkSpeed((int) (resultSet.getFloat("walk_speed") * 10F));
                inventory.setHotBarSlot(resultSet.getInt("hotbar_slot"));
            });
        }

        if (syncManager.isMigrateLocation()) {
            readTable("Location", "location", players, callback, (resultSet, inventory) -> {
                String worldName = resultSet.getString("world");
                World world = worldName == null ? null : Bukkit.getWorld(worldName);
                inventory.setLocation(new Location(world, resultSet.getDouble("x"), resultSet.getDouble("y"), resultSet.getDouble("z"),
                        resultSet.getFloat("yaw"), resultSet.getFloat("pitch")));
            });
        }

        if (syncManager.isMigrateEconomy()) {
            readTable("Economy", "economy", players, callback, (resultSet, inventory) -> {
                inventory.setBalance(resultSet.getDouble("money"));
            });
        }

        // The general data record is written whole, so a player without a location row gets the
        // spawn of the main world instead of 0, 0, 0.
        List<World> worlds = Bukkit.getWorlds();
        if (!worlds.isEmpty()) {
            for (SyncInventory inventory : players.values()) {
                if (inventory.getLocation() == null) inventory.setLocation(worlds.get(0).getSpawnLocation());
            }
        }
        return players;
    }

    /**
     * Reads one source table. A table that cannot be queried is reported as
     * callback.onError(section); a row that cannot be decoded is reported with onError(exception)
     * and skipped.
     */
    private void readTable(String section, String table, Map<UUID, SyncInventory> players, Callback<String> callback, RowReader reader) {
        try (PreparedStatement statement = getConnection().prepareStatement("SELECT * FROM " + PREFIX + "_" + table);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String uuid = resultSet.getString("player_uuid");
                try {
                    UUID playerUUID = UUID.fromString(uuid);
                    SyncInventory inventory = players.get(playerUUID);
                    if (inventory == null) {
                        inventory = newSyncInventory(playerUUID);
                        players.put(playerUUID, inventory);
                    }
                    if (inventory.getName() == null) inventory.setName(resultSet.getString("player_name"));
                    reader.read(resultSet, inventory);
                } catch (Exception e) {
                    callback.onError(new Exception("Failed to read " + section + " of player " + uuid + ": " + e.getMessage(), e));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[Migrate] Failed to read table " + PREFIX + "_" + table + ": " + e.getMessage());
            callback.onError(section);
        }
    }

    /**
     * Copies up to count decoded items into target from slot offset on; null data copies nothing.
     */
    private void copyItems(String data, Inventory target, int offset, int count) throws IOException {
        if (data == null) return;
        Inventory stored = InventoryToBase64.fromBase64(data);
        for (int i = 0; i < count && offset + i < target.getSize() && i < stored.getSize(); i++) {
            target.setItem(offset + i, stored.getItem(i));
        }
    }

    /**
     * Hands one player to saveAll and waits until every section it writes has answered, so the
     * progress and the end reported to the caller follow the real writes.
     */
    private void savePlayer(InventorySyncManager syncManager, SyncInventory inventory, Callback<String> callback) {
        // saveAll answers once for each of these sections
        int sections = 0;
        if (syncManager.isMigratePotionEffects() || syncManager.isMigrateExperience() || syncManager.isMigrateOtherData() || syncManager.isMigrateLocation()) sections++;
        if (syncManager.isMigrateInventory()) sections++;
        if (syncManager.isMigrateEnderchest()) sections++;
        if (syncManager.isMigrateEconomy()) sections++;

        final CountDownLatch latch = new CountDownLatch(sections);
        try {
            syncManager.saveAll(inventory, new Callback<String>() {
                @Override
                public void onSuccess(String section) {
                    latch.countDown();
                }

                @Override
                public void onError(String section) {
                    callback.onError(section);
                    latch.countDown();
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                    latch.countDown();
                }
            });
            if (!latch.await(SAVE_TIMEOUT, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("[Migrate] The sync database did not confirm every section of player " + inventory.getUuid() + " within " + SAVE_TIMEOUT + " s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            callback.onError(e);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * A record with the vanilla defaults, because saveAll writes the whole general data record
     * even when only some of its sections are migrated.
     */
    private SyncInventory newSyncInventory(UUID playerUUID) {
        SyncInventory inventory = new SyncInventory();
        inventory.setUuid(playerUUID);
        inventory.setHealth(20);
        inventory.setFood(20);
        inventory.setSaturation(50);
        inventory.setFlySpeed(1);
        inventory.setWalkSpeed(2);
        inventory.setGameMode(GameMode.SURVIVAL);
        inventory.setPotionEffects(new ArrayList<>());
        return inventory;
    }

    /**
     * The game mode column holds the name (SURVIVAL) or the number (GameMode.getValue()).
     */
    private GameMode parseGameMode(String value) {
        if (value == null) return GameMode.SURVIVAL;
        try {
            return GameMode.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            try {
                return getGamemode(Integer.parseInt(value.trim()));
            } catch (NumberFormatException ignored) {
                return GameMode.SURVIVAL;
            }
        }
    }

    private interface RowReader {
        void read(ResultSet resultSet, SyncInventory inventory) throws Exception;
    }
}
