/*
 * Exercises player data sync between servers that share one database: a full state carried from
 * server A to server B, the per-section Sync.Data flags, per-world records, waiting frozen while
 * another server holds a lock, kicks on a fast rejoin or a failed query, timed saves, saves on
 * stop and how max health is stored. Two database tricks control timing: renaming a table makes
 * the plug-in's queries on it fail, and LOCK TABLES on a second connection holds a query open
 * while awaitQuery polls the process list until it sees the query running. dress and state let one
 * string comparison cover every synced section at once.
 */
package cz.bririza.invsave.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

class SyncTest extends AbstractSyncTest {

    /**
     * Only a fragment of the message, matched with contains through got.
     */
    private static final String COMPLETE = "Your data was synchronised";

    @Test
    void playerStateTravelsFromServerAToServerB() throws Exception {
        config("Sync.Data.vault", true);
        start();
        StandInPlayer alice = joinLoaded("Alice");
        dress(alice);
        // A balance a float cannot hold
        server.money("Alice", 123456789.37);
        // Taken before the quit, so server B must rebuild exactly this string.
        String before = state(alice);
        server.quit("Alice");
        server.runUntilIdle();
        // The quit releases A's lock; a lock still held would keep B's join waiting, as
        // joinWaitsFrozenWhileAnotherServerHoldsTheLock shows.
        assertEquals(List.of(), rows("SELECT uuid FROM invsave_sync_locks"));

        // startB stops A and starts on folderB with the same config, so only the sync database
        // carries Alice's state across.
        startB();
        alice = joinLoaded("Alice");
        // Includes the held hotbar slot, the saturation and the exact balance
        assertEquals(before, state(alice));
        assertTrue(got("Alice", COMPLETE));
    }

    @Test
    void eachDataFlagKeepsItsSectionOutOfTheSync() throws Exception {
        config("Sync.Data.vault", true);
        start();
        dress(joinLoaded("Alice"));
        server.money("Alice", 50);
        server.quit("Alice");
        server.runUntilIdle();

        for (String flag : ("vault inventory enderchest compassLocation xp xpLevel flying flySpeed walkSpeed food"
                + " saturation hotBarSlot health bedLocation potions gamemode location").split(" ")) {
            // With every flag off, B must treat Alice like Bob, who has never joined, so the two
            // states must match.
            config("Sync.Data." + flag, false);
        }
        startB();
        String fresh = state(joinLoaded("Bob"));
        StandInPlayer alice = joinLoaded("Alice");
        assertEquals(fresh, state(alice));
        assertTrue(got("Alice", COMPLETE));

        // Nor are the switched-off sections written when she leaves B
        String sql = "SELECT i.inventory, e.inventory, v.balance FROM invsave_sync_inventories i, invsave_sync_enderchests e, invsave_sync_vault_accounts v";
        List<String> stored = rows(sql);
        server.quit("Alice");
        server.runUntilIdle();
        assertEquals(stored, rows(sql));
    }

    @Test
    void perWorldKeepsOneRecordPerWorld() throws Exception {
        config("Sync.General.perWorld", true);
        start();
        server.give(joinLoaded("Alice").getName(), Material.DIAMOND, 1, 0);
        server.quit("Alice");
        server.runUntilIdle();
        StandInPlayer alice = joinLoaded("Alice");
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
        server.tp("Alice", "world_nether", 1.0, 2.0, 3.0);
        // Cleared so the nether record holds only gold, and B's diamond below proves it read the
        // main world's record.
        alice.getInventory().clear();
        server.give("Alice", Material.GOLD_INGOT, 2, 0);
        server.quit("Alice");
        server.runUntilIdle();
        assertEquals(List.of("world", "world_nether"), rows("SELECT world FROM invsave_sync_inventories ORDER BY world"));
        assertEquals(List.of("world", "world_nether"), rows("SELECT world FROM invsave_sync_players ORDER BY world"));

        // A fresh join on B is in the main world and gets that world's record
        startB();
        assertEquals(Material.DIAMOND, joinLoaded("Alice").getInventory().getItem(0).getType());
    }

    @Test
    void joinWaitsFrozenWhileAnotherServerHoldsTheLock() throws Exception {
        start();
        lock("Alice");
        StandInPlayer alice = server.join("Alice");
        // Gives the plug-in ticks to find the held lock and freeze her before the events are
        // fired.
        server.ticks(50);
        Location here = alice.getLocation();
        Location there = new Location(here.getWorld(), here.getX() + 1, here.getY(), here.getZ());
        assertTrue(cancelled(new PlayerMoveEvent(alice, here, there)));
        assertTrue(cancelled(new PlayerInteractEvent(alice, null)));
        assertTrue(cancelled(new EntityPickupItemEvent(alice)));
        assertTrue(cancelled(new PlayerDropItemEvent(alice)));
        // The command is cancelled before the plug-in could answer it (no permission)
        server.command("Alice", "invsave help");
        assertEquals(List.of(), server.messages("Alice"));

        // The other server releases the lock: B loads the player and takes the lock itself
        update(db, "DELETE FROM invsave_sync_locks");
        // runUntil ticks until the completion message, when this server has taken the lock.
        server.runUntil(() -> got("Alice", COMPLETE));
        assertFalse(cancelled(new PlayerMoveEvent(alice, here, there)));
        assertEquals(List.of(alice.getUniqueId().toString()), rows("SELECT uuid FROM invsave_sync_locks"));
        server.quit("Alice");
        server.runUntilIdle();
        assertEquals(List.of(), rows("SELECT uuid FROM invsave_sync_locks"));
    }

    @Test
    void rejoinDuringALoadIsKicked() throws Exception {
        start();
        // The table lock belongs to this second connection and lasts until UNLOCK TABLES or the
        // end of the try.
        try (Connection c = connect(db); Statement s = c.createStatement()) {
            // Holds the inventory load of the first join until the table is unlocked
            s.execute("LOCK TABLES invsave_sync_inventories WRITE");
            server.join("Alice");
            // Waiting for the plug-in's query to be blocked makes sure the quit and rejoin happen
            // during the load.
            awaitQuery("SELECT inventory FROM invsave_sync_inventories");
            server.quit("Alice");
            server.join("Alice");
            assertTrue(server.kickMessage("Alice").contains("You reconnected too fast"));
            s.execute("UNLOCK TABLES");
        }
        server.runUntilIdle();
        // Once the held load ends, neither join leaves a lock behind.
        assertEquals(List.of(), rows("SELECT uuid FROM invsave_sync_locks"));
    }

    @Test
    void timedSaveStoresOnlinePlayers() throws Exception {
        config("Sync.Tasks.Save.every", 1);
        config("Sync.Message.Complete.enable", false);
        start();
        joinLoaded("Alice");
        assertEquals(List.of(), server.messages("Alice"));
        server.xp("Alice", 7);
        // Polls once per tick for at most 200 ticks until the timed save has written level 7; a
        // timeout shows up in the assertion below.
        for (int i = 0; i < 200 && !rows("SELECT xp_level FROM invsave_sync_players").equals(List.of("7")); i++) {
            server.ticks(1);
        }
        assertEquals(List.of("7"), rows("SELECT xp_level FROM invsave_sync_players"));
    }

    @Test
    void disableSavesOnlinePlayersIntoTheirWorldlessRecord() throws Exception {
        // Timed saves are off, so the row read after stop holds what the stop itself saved.
        config("Sync.Tasks.Save.enable", false);
        start();
        joinLoaded("Alice");
        server.quit("Alice");
        server.runUntilIdle();
        StandInPlayer alice = joinLoaded("Alice");
        server.tp("Alice", "world_nether", 5.0, 60.0, 7.0);
        alice.setSaturation(2.5f);
        stop();
        // perWorld is off: the one record follows the player to the other world, saturation stored ×10
        assertEquals(List.of("world_nether|5.0|60.0|7.0|25"), rows("SELECT world, loc_x, loc_y, loc_z, saturation FROM invsave_sync_players"));
        assertEquals(List.of(), rows("SELECT uuid FROM invsave_sync_locks"));
    }

    @Test
    void failedLockCheckOrLoadStepKicksThePlayerAndTheNextJoinLoads() throws Exception {
        start();
        // Each pair names the player whose join should fail and the table renamed away: the locks
        // table breaks the lock check, the inventories table the load.
        for (String[] failing : new String[][] {{"Bob", "invsave_sync_locks"}, {"Carol", "invsave_sync_inventories"}}) {
            update(db, "RENAME TABLE " + failing[1] + " TO gone");
            joinLoaded(failing[0]);
            // String.valueOf turns a null kick message into "null", so a missing kick fails this
            // assertion instead of throwing.
            assertTrue(String.valueOf(server.kickMessage(failing[0])).contains("could not be synchronised"), failing[1]);
            assertFalse(got(failing[0], COMPLETE));

            update(db, "RENAME TABLE gone TO " + failing[1]);
            // A failed join must leave no lock, or the retry below would wait for it.
            assertEquals(List.of(), rows("SELECT uuid FROM invsave_sync_locks"));
            joinLoaded(failing[0]);
            assertTrue(got(failing[0], COMPLETE), failing[1]);
            server.quit(failing[0]);
            server.runUntilIdle();
        }
    }

    @Test
    void quitDuringTheFirstLockCheckKeepsTheOtherServersLock() throws Exception {
        start();
        lock("Alice");
        try (Connection c = connect(db); Statement s = c.createStatement()) {
            // Holds the join's first lock check until the table is unlocked
            s.execute("LOCK TABLES invsave_sync_locks WRITE");
            server.join("Alice");
            // Waits until the join's lock check is actually blocked, so the quit lands during it.
            awaitQuery("SELECT uuid FROM invsave_sync_locks");
            server.quit("Alice");
            s.execute("UNLOCK TABLES");
        }
        server.runUntilIdle();
        // The lock inserted by lock("Alice") stands for another server and must survive the quit.
        assertEquals(List.of(StandInServer.offlineUUID("Alice").toString()), rows("SELECT uuid FROM invsave_sync_locks"));
    }

    @Test
    void disableLeavesAWaitingPlayersStoredDataAndTheOtherServersLock() throws Exception {
        start();
        server.give(joinLoaded("Alice").getName(), Material.DIAMOND, 1, 0);
        server.quit("Alice");
        server.runUntilIdle();
        List<String> stored = rows("SELECT i.inventory, p.food FROM invsave_sync_inventories i, invsave_sync_players p");
        lock("Alice");
        // Joins (her inventory is cleared for the load) and waits for the lock while the server stops
        server.join("Alice").setFoodLevel(3);
        // Time for the join to reach the waiting state before the stop.
        server.ticks(30);
        stop();
        // The stop must not save the cleared inventory or food 3 of a player whose data never
        // loaded.
        assertEquals(stored, rows("SELECT i.inventory, p.food FROM invsave_sync_inventories i, invsave_sync_players p"));
        assertEquals(List.of(StandInServer.offlineUUID("Alice").toString()), rows("SELECT uuid FROM invsave_sync_locks"));
    }

    @Test
    void maxHealthIsStoredWithoutItsModifiers() throws Exception {
        config("Sync.Data.maxHealth", true);
        start();
        // Whatever modifiers add, only the base of 20 is expected in the row.
        joinLoaded("Alice").setMaxHealthModifiers(4);
        server.quit("Alice");
        server.runUntilIdle();
        // Loading writes the stored value back as the base, so modifiers must not be in it
        assertEquals(List.of("20"), rows("SELECT max_health FROM invsave_sync_players"));
    }

    /** Lets ticks run until a query of the plug-in that starts with the text is running (held by a table lock). */
    private void awaitQuery(String start) throws SQLException {
        // information_schema.PROCESSLIST lists each connection's running statement in INFO; DB
        // limits it to this test's database and LIKE with a trailing % matches statements starting
        // with the text.
        try (Connection c = connect(db); PreparedStatement s = c.prepareStatement("SELECT 1 FROM information_schema.PROCESSLIST WHERE DB = ? AND INFO LIKE ?")) {
            s.setString(1, db);
            s.setString(2, start + "%");
            // Tries at most 200 times with one tick between tries, then fails.
            for (int i = 0; i < 200; i++) {
                try (ResultSet running = s.executeQuery()) {
                    if (running.next()) {
                        return;
                    }
                }
                server.ticks(1);
            }
        }
        throw new AssertionError("No running query starts with " + start);
    }

    private StandInPlayer joinLoaded(String name) {
        StandInPlayer player = server.join(name);
        // Runs pending work until idle so the sync load has finished before the player is used.
        server.runUntilIdle();
        return player;
    }

    private boolean cancelled(Event event) {
        // Firing through the plug-in manager lets the plug-in's listeners cancel it; the cast
        // fails for an event that is not Cancellable.
        server.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    /** Gives the player a state unlike a fresh player's in every synced section. */
    private void dress(StandInPlayer p) {
        String name = p.getName();
        server.give(name, Material.DIAMOND, 5, 3);
        server.give(name, Material.IRON_INGOT, 1, 39);
        server.giveEnder(name, Material.APPLE, 7, 10);
        server.xp(name, 12);
        server.tp(name, "world", 10.5, 70.0, -3.25);
        p.setExp(0.25f);
        p.setHealth(13);
        p.setFoodLevel(15);
        p.setSaturation(3.5f);
        p.addPotionEffects(List.of(new PotionEffect(PotionEffectType.SPEED, 600, 1)));
        p.setGameMode(GameMode.CREATIVE);
        p.setAllowFlight(true);
        p.setFlying(true);
        p.setFlySpeed(0.3f);
        p.setWalkSpeed(0.4f);
        p.getInventory().setHeldItemSlot(6);
        p.setBedSpawnLocation(new Location(p.getWorld(), 1, 2, 3));
        p.setCompassTarget(new Location(p.getWorld(), 4, 5, 6));
    }

    private String state(StandInPlayer p) {
        List<String> effects = new ArrayList<>();
        p.getActivePotionEffects().forEach(e -> effects.add(e.toString()));
        // Concatenates every value dress sets plus location, bed, compass and balance, so one
        // assertEquals compares whole states.
        return Arrays.toString(p.getInventory().getContents()) + " ender " + Arrays.toString(p.getEnderChest().getContents())
                + " level " + p.getLevel() + " exp " + p.getExp() + " health " + p.getHealth() + " food " + p.getFoodLevel()
                + " saturation " + p.getSaturation() + " effects " + effects + " " + p.getGameMode() + " flying " + p.isFlying()
                + " speeds " + p.getFlySpeed() + "/" + p.getWalkSpeed()
                + " slot " + p.getInventory().getHeldItemSlot() + " at " + where(p.getLocation()) + " bed " + where(p.getBedSpawnLocation())
                + " compass " + where(p.getCompassTarget()) + " $" + server.money(p.getName());
    }

    private static String where(Location l) {
        // A missing location, such as a player without a bed spawn, prints "-" so state still
        // builds.
        return l == null ? "-" : l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + " " + l.getYaw() + " " + l.getPitch();
    }
}
