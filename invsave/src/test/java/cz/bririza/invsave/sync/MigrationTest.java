/*
 * Builds a source database of mpdb_ tables for two players, runs the console migrate command, and
 * checks the progress and error lines, the rows written to the sync tables and the state Alice
 * gets on her next join. Alice has a full set of rows; Bob has only inventory and experience rows,
 * and his armour value cannot be decoded. createSourceDatabase adds the source database beside the
 * per-test sync database from AbstractSyncTest and switches migration, economy migration and vault
 * sync on.
 */
package cz.bririza.invsave.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cz.bririza.invsave.utils.InventoryToBase64;
import standin.StandInPlayer;
import standin.StandInServer;

class MigrationTest extends AbstractSyncTest {

    /**
     * Reuses the random suffix of db, e.g. invsave_t_1a2b3c4d_src, so each test has its own source
     * database.
     */
    private final String source = db + "_src";

    @BeforeEach
    void createSourceDatabase() throws SQLException {
        update("", "CREATE DATABASE " + source);
        config("Sync.Migrate.enable", true);
        config("Sync.Migrate.Database.MySQL.database", source);
        config("Sync.Migrate.Database.Tables.Economy.migrate", true);
        config("Sync.Data.vault", true);
    }

    @AfterEach
    void dropSourceDatabase() throws SQLException {
        // JUnit runs this before the inherited dropSyncDatabase, which calls stop again, so stop
        // has to cope with an already stopped server.
        stop();
        update("", "DROP DATABASE IF EXISTS " + source);
    }

    @Test
    void migratesTwoPlayersFromTheSourceTables() throws Exception {
        start();
        String alice = StandInServer.offlineUUID("Alice").toString();
        String bob = StandInServer.offlineUUID("Bob").toString();
        Inventory items = server.createInventory(null, 36);
        items.setItem(2, new ItemStack(Material.DIAMOND, 4));
        // Boots, leggings, chestplate, helmet
        Inventory armor = server.createInventory(null, 9);
        armor.setItem(3, new ItemStack(Material.IRON_INGOT, 1));
        Inventory ender = server.createInventory(null, 27);
        ender.setItem(5, new ItemStack(Material.APPLE, 2));

        // No mpdb_potion_effects table; for Bob undecodable armour and no ender chest or location row
        String key = "player_uuid VARCHAR(36) NOT NULL PRIMARY KEY, player_name VARCHAR(16) NOT NULL, ";
        update(source, "CREATE TABLE mpdb_inventory (" + key + "inventory MEDIUMTEXT, armor MEDIUMTEXT)");
        update(source, "CREATE TABLE mpdb_enderchest (" + key + "enderchest MEDIUMTEXT)");
        update(source, "CREATE TABLE mpdb_experience (" + key + "exp FLOAT NOT NULL, exp_lvl INT NOT NULL)");
        update(source, "CREATE TABLE mpdb_other (" + key + "health DOUBLE, max_health DOUBLE, food INT, saturation FLOAT,"
                + " gamemode VARCHAR(32), flying BOOLEAN, fly_speed FLOAT, walk_speed FLOAT, hotbar_slot INT)");
        update(source, "CREATE TABLE mpdb_location (" + key + "world VARCHAR(255), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT)");
        update(source, "CREATE TABLE mpdb_economy (" + key + "money DOUBLE)");
        update(source, "INSERT INTO mpdb_inventory VALUES (?, 'Alice', ?, ?), (?, 'Bob', ?, '%%')",
                alice, InventoryToBase64.toBase64(items), InventoryToBase64.toBase64(armor), bob, InventoryToBase64.toBase64(ender));
        update(source, "INSERT INTO mpdb_enderchest VALUES (?, 'Alice', ?)", alice, InventoryToBase64.toBase64(ender));
        update(source, "INSERT INTO mpdb_experience VALUES (?, 'Alice', 0.5, 9), (?, 'Bob', 0, 3)", alice, bob);
        update(source, "INSERT INTO mpdb_other VALUES (?, 'Alice', 16, 0, 11, 4, '1', FALSE, 0.1, 0.2, 4)", alice);
        update(source, "INSERT INTO mpdb_location VALUES (?, 'Alice', 'world', 10.5, 65, -5, 0, 0)", alice);
        update(source, "INSERT INTO mpdb_economy VALUES (?, 'Alice', 250.5)", alice);

        server.console("invsave migrate");
        server.runUntilIdle();
        // Progress counts players: after the first of two, 1 done and 1 left is 50%; after the
        // second, 2 done is 100% although Bob's sections failed.
        for (String message : List.of("Migration started.", "1 players done, 1 left (50%)", "2 players done, 0 left (100%)",
                "section PotionEffects failed", "Migration error: Failed to read Inventory of player " + bob,
                "section inventory failed", "section enderchest failed", "Migration finished.")) {
            assertTrue(got("CONSOLE", message), message);
        }
        // Bob without a location row is put at the main world's spawn
        assertEquals(List.of("Alice|9|65.0", "Bob|3|64.0"), rows("SELECT nickname, xp_level, loc_y FROM invsave_sync_players ORDER BY nickname"));
        // Bob's failed inventory section leaves him without an inventory row.
        assertEquals(List.of(alice), rows("SELECT uuid FROM invsave_sync_inventories"));

        StandInPlayer player = server.join("Alice");
        server.runUntilIdle();
        assertEquals(new ItemStack(Material.DIAMOND, 4), player.getInventory().getItem(2));
        // Armour index 3, the helmet in the order above, lands in player slot 39, that is 36 plus
        // the index.
        assertEquals(Material.IRON_INGOT, player.getInventory().getItem(39).getType());
        assertEquals(new ItemStack(Material.APPLE, 2), player.getEnderChest().getItem(5));
        // Each value is traced to a row above: level 9 and exp 0.5 from mpdb_experience; health
        // 16, food 11, saturation 4, gamemode '1' as CREATIVE and held slot 4 from mpdb_other; the
        // coordinates from mpdb_location; 250.5 from mpdb_economy.
        assertEquals("9 0.5 16.0 11 4.0 CREATIVE 4 10.5 65.0 -5.0 250.5", player.getLevel() + " " + player.getExp() + " " + player.getHealth()
                + " " + player.getFoodLevel() + " " + player.getSaturation() + " " + player.getGameMode() + " " + player.getInventory().getHeldItemSlot()
                + " " + player.getLocation().getX() + " " + player.getLocation().getY() + " " + player.getLocation().getZ() + " " + server.money("Alice"));
    }
}
