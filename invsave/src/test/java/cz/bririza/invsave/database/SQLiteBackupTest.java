/*
 * Runs the plug-in on its default SQLite engine, where tables carry the "invsave_" prefix. It
 * checks the snapshots written by join, world change, death, quit and autosave, the per-cause
 * cleanup at start, and the database lock in DBManager. Tests set options with config() before
 * start(), drive players through the server helper and read rows back through query(); update()
 * writes or alters rows directly to prepare a case. The lock tests call getConnection() and
 * unLockConnection() from single-thread executors so that the thread holding the lock is fixed. A
 * log handler collects warnings about a lock being taken over.
 */
package cz.bririza.invsave.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.ServerTestBase;
import cz.bririza.invsave.database.managers.DBManager;
import cz.bririza.invsave.utils.InventorySaveCause;
import cz.bririza.invsave.utils.InventoryToBase64;
import cz.bririza.invsave.utils.database.DBInventory;

/** The history database on SQLite (the default engine): what the events store, the cleanup at start and the lock. */
class SQLiteBackupTest extends ServerTestBase {

    /**
     * Milliseconds in one day, used to date inserted rows whole days back.
     */
    private static final long DAY = 86_400_000L;
    /**
     * CAUSES and KEYS are matched by index: the cause stored in a row and the config key that sets
     * its days, for example DEATH with Death.
     */
    private static final String[] CAUSES = {"AUTO_UPDATE", "LOGIN", "LOGOUT", "MANUAL", "DEATH", "WORLD_CHANGE"};
    private static final String[] KEYS = {"Autosave", "Login", "Logout", "Manual", "Death", "WorldChange"};

    /**
     * Runs one statement on a fresh connection from db(), binding parameters by 1-based position.
     */
    private void update(String sql, Object... params) throws SQLException {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            s.execute();
        }
    }

    private List<String> causes(String table) {
        return query("SELECT cause FROM invsave_" + table + " ORDER BY id");
    }

    /** The plug-in's warnings about taking over a lock that was held too long, while watched. */
    private final List<String> takeovers = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the log records whose message contains "takes it over"; flush and close have
     * nothing to release. In the shown tests it is attached only during the death-save test.
     */
    private final Handler takeoverWatch = new Handler() {
        @Override
        public void publish(LogRecord record) {
            if (record.getMessage().contains("takes it over")) takeovers.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Test
    void enablesWithTheDatabaseFileAndTablesInItsDataFolder() throws Exception {
        start();
        assertTrue(server.plugin("InventorySaver").isEnabled());
        // Seven tables in name order; the LIKE filter leaves out SQLite's own tables.
        assertEquals(List.of("invsave_accounts", "invsave_death_reasons", "invsave_enderchest_inventories", "invsave_inventories",
                        "invsave_player_death_reasons", "invsave_player_informations", "invsave_worlds"),
                query("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'invsave%' ORDER BY name"));
    }

    @Test
    void joinWorldChangeDeathAndQuitStoreSnapshotsAndTheDeathCauseIsShown() throws Exception {
        start();
        server.join("Alice");
        server.runUntilIdle();
        server.give("Alice", Material.DIAMOND, 3, 0);
        server.giveEnder("Alice", Material.ENDER_PEARL, 2, 0);
        server.tp("Alice", "nether");
        server.runUntilIdle();
        server.kill("Alice", DamageCause.FALL);
        server.runUntilIdle();
        server.quit("Alice");
        server.runUntilIdle();

        // The ender chest was empty at the join, so no LOGIN ender chest snapshot (saveEmpty is false)
        assertEquals(List.of("LOGIN", "WORLD_CHANGE", "DEATH", "LOGOUT"), causes("inventories"));
        // The ender chest rows start at the world change, the first save after the pearls were
        // added.
        assertEquals(List.of("WORLD_CHANGE", "DEATH", "LOGOUT"), causes("enderchest_inventories"));
        // The DEATH snapshot is decoded from its Base64 text and still holds the three diamonds
        // given before the death in slot 0.
        Inventory death = InventoryToBase64.fromBase64(query("SELECT inventory FROM invsave_inventories WHERE cause = 'DEATH'").get(0));
        assertEquals(new ItemStack(Material.DIAMOND, 3), death.getItem(0));
        assertEquals(List.of("FALL"), query("SELECT r.name FROM invsave_player_death_reasons d"
                + " JOIN invsave_death_reasons r ON r.id = d.reason_id"));

        // An operator opens Alice's history, whose listing shows the stored death cause.
        server.join("Admin");
        server.op("Admin");
        server.command("Admin", "invsave load Alice");
        server.runUntilIdle();
        assertTrue(server.show("Admin").contains("Death: FALL"));
    }

    @Test
    void eachHalfSkipsItsOwnDisabledWorlds() throws Exception {
        // Worked case: the inventory half skips the save on entering nether and the ender chest
        // half the save on entering the_end. The nether trip therefore leaves only an ender chest
        // row and the_end trip only an inventory row, each naming the world entered.
        config("Inventory.disabled-worlds", List.of("nether"));
        config("Enderchest.disabled-worlds", List.of("the_end"));
        start();
        server.join("Alice");
        server.giveEnder("Alice", Material.ENDER_PEARL, 1, 0);
        server.tp("Alice", "nether");
        server.runUntilIdle();
        server.tp("Alice", "the_end");
        server.runUntilIdle();

        assertEquals(List.of("the_end"), query("SELECT w.name FROM invsave_inventories i JOIN invsave_player_informations p"
                + " ON p.inventory_id = i.id JOIN invsave_worlds w ON w.id = p.world_id WHERE i.cause = 'WORLD_CHANGE'"));
        assertEquals(List.of("nether"), query("SELECT w.name FROM invsave_enderchest_inventories e"
                + " JOIN invsave_worlds w ON w.id = e.world_id WHERE e.cause = 'WORLD_CHANGE'"));
    }

    /**
     * Two runs, each turning one login flag off; saveEmpty makes the empty ender chest still give
     * a LOGIN row when its flag is on.
     */
    @ParameterizedTest
    @CsvSource({"false, true", "true, false"})
    void loginFlagsActSeparately(boolean inventory, boolean enderChest) throws Exception {
        config("Inventory.Save.login", inventory);
        config("Enderchest.Save.login", enderChest);
        config("Enderchest.Save.saveEmpty", true); // the ender chest is empty at a first join
        start();
        server.join("Alice");
        server.runUntilIdle();

        assertEquals(inventory ? List.of("LOGIN") : List.of(), causes("inventories"));
        assertEquals(enderChest ? List.of("LOGIN") : List.of(), causes("enderchest_inventories"));
    }

    @Test
    void autosaveTimerStoresBothHalvesEveryInterval() throws Exception {
        // runUntil keeps the server going until both tables hold an AUTO_UPDATE row, so both
        // halves must be autosaved.
        config("Inventory.Autosave.interval", 1);
        start();
        server.join("Alice");
        server.giveEnder("Alice", Material.ENDER_PEARL, 1, 0);

        server.runUntil(() -> causes("inventories").contains("AUTO_UPDATE")
                && causes("enderchest_inventories").contains("AUTO_UPDATE"));
    }

    @Test
    void enderChestSnapshotIsReadFromTheEnderChestTable() throws Exception {
        // With login saves off and the ender chest empty at the join, the death writes the first
        // row of each table. Both tables then hold a row with id 1, and only a read from the ender
        // chest table finds the pearl rather than the diamond.
        config("Inventory.Save.login", false);
        start();
        server.join("Alice");
        server.give("Alice", Material.DIAMOND, 1, 0);
        server.giveEnder("Alice", Material.ENDER_PEARL, 1, 0);
        server.kill("Alice", DamageCause.FALL);
        server.runUntilIdle();
        assertEquals(List.of("1"), query("SELECT id FROM invsave_inventories"));
        assertEquals(List.of("1"), query("SELECT id FROM invsave_enderchest_inventories"));

        CompletableFuture<Inventory> read = new CompletableFuture<>();
        // The callback completes the future, and onError fails it; get() waits up to ten seconds
        // for either.
        InventorySaver.getInstance().getInventoryManager().getPlayerEnderchestInventory(1, new Callback<Inventory>() {
            @Override
            public void onSuccess(Inventory inventory) {
                read.complete(inventory);
            }

            @Override
            public void onError() {
                read.completeExceptionally(new AssertionError("no snapshot"));
            }
        });
        Inventory enderChest = read.get(10, TimeUnit.SECONDS);
        assertEquals(new ItemStack(Material.ENDER_PEARL, 1), enderChest.getItem(0));
        assertNull(enderChest.getItem(9));
    }

    @Test
    void failedSaveReportsOnlyTheError() throws Exception {
        start();
        Player alice = server.join("Alice");
        server.runUntilIdle();
        // Renaming the table makes the save's insert into invsave_inventories fail.
        update("ALTER TABLE invsave_inventories RENAME TO invsave_gone");

        // The callback may be called from another thread, hence the thread-safe list.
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
        // One outcome only: the error, with no success reported as well.
        assertEquals(List.of("error"), outcomes);
    }

    @Test
    void deathSaveWithItsNestedLookupAndHistoryReadsOnOtherThreadsNeverWaitOnTheLock() throws Exception {
        start();
        server.join("Alice");
        server.runUntilIdle();
        // The handler goes on the logger named InventorySaver and is removed in finally, because
        // that logger is shared across the JVM and would otherwise keep it for later tests.
        Logger log = Logger.getLogger("InventorySaver");
        log.addHandler(takeoverWatch);
        try {
            DBManager dbManager = InventorySaver.getInstance().getDBManager();
            // Forty history reads are queued before the death, so the death save and its nested
            // death-reason lookup compete with them for the lock.
            CountDownLatch reads = new CountDownLatch(40);
            for (int i = 0; i < 40; i++) {
                dbManager.getPlayerInventories(server.player("Alice").getUniqueId(), 0, new Callback<List<DBInventory>>() {
                    @Override
                    public void onSuccess(List<DBInventory> list) {
                        reads.countDown();
                    }
                });
            }
            server.kill("Alice", DamageCause.DROWNING);

            // All forty reads must finish within 20 seconds; runUntilIdle then lets the death save
            // finish before its reason is checked.
            assertTrue(reads.await(20, TimeUnit.SECONDS));
            server.runUntilIdle();
            assertEquals(List.of("DROWNING"), query("SELECT r.name FROM invsave_player_death_reasons d"
                    + " JOIN invsave_death_reasons r ON r.id = d.reason_id"));
            // An empty list means no lock was held long enough for the plug-in to take it over.
            assertEquals(List.of(), takeovers);
        } finally {
            log.removeHandler(takeoverWatch);
        }
    }

    /**
     * The rules the nested death-reason lookup and the old-database upgrade rest on: a second take by the holder is
     * free and one unlock releases it; an unlock by a thread that does not hold the lock changes nothing.
     */
    @Test
    void lockIsReentrantWithoutCountingAndIgnoresUnlockByOthers() throws Exception {
        start();
        DBManager dbManager = InventorySaver.getInstance().getDBManager();
        // Each executor has one thread, so every task sent to the same executor runs on the same
        // thread and counts as the same lock holder.
        ExecutorService first = Executors.newSingleThreadExecutor();
        ExecutorService second = Executors.newSingleThreadExecutor();
        try {
            // Two takes and then one unlock on the first thread: a counting lock would still be
            // held after this.
            first.submit(() -> {
                dbManager.getConnection();
                dbManager.getConnection();
                dbManager.unLockConnection();
                return null;
            }).get(2, TimeUnit.SECONDS);
            // The second thread gets the lock within two seconds, which proves the single unlock
            // released it.
            second.submit(dbManager::getConnection).get(2, TimeUnit.SECONDS);

            // The first thread no longer holds the lock, so its unlock must leave the second
            // thread's hold in place.
            first.submit(dbManager::unLockConnection).get(2, TimeUnit.SECONDS);
            Future<?> waiting = first.submit(dbManager::getConnection);
            // The first thread's take is still waiting after 500 ms, which shows the second thread
            // still holds the lock.
            assertThrows(TimeoutException.class, () -> waiting.get(500, TimeUnit.MILLISECONDS));
            second.submit(dbManager::unLockConnection).get(2, TimeUnit.SECONDS);
            // Once the second thread unlocks, the waiting take completes.
            waiting.get(2, TimeUnit.SECONDS);
            // The first thread releases the lock again, leaving it free for the rest of the run.
            first.submit(dbManager::unLockConnection).get(2, TimeUnit.SECONDS);
        } finally {
            first.shutdownNow();
            second.shutdownNow();
        }
    }

    /**
     * Sets days per cause (inventories 2, 4, .. 12; ender chests 3, 5, .. 13; or inventories false), stores rows one
     * day short of and one day past each limit, restarts and checks which rows the cleanup at start kept.
     */
    private void pruneAtStart(boolean inventoriesKept) throws Exception {
        // Worked case: index 0 (AUTO_UPDATE, key Autosave) drops inventory rows older than 2 days
        // and ender chest rows older than 3. Index 5 (WORLD_CHANGE, WorldChange) uses 12 and 13.
        for (int i = 0; i < KEYS.length; i++) {
            // The cast to Object lets the conditional pass either false or a number to config().
            config("Inventory.Backup." + KEYS[i] + ".deleteAfter", inventoriesKept ? (Object) false : 2 * i + 2);
            config("Enderchest.Backup." + KEYS[i] + ".deleteAfter", 2 * i + 3);
        }
        start();
        Set<String> keptInventories = new TreeSet<>();
        Set<String> keptEnderChests = new TreeSet<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < CAUSES.length; i++) {
            // Ages 2i+1 and 2i+3 straddle the inventory limit 2i+2. For DEATH (i 4) that is 9 and
            // 11 days against 10, so only the 9-day row is expected to stay.
            for (int age : new int[] {2 * i + 1, 2 * i + 3}) {
                // The server column stores the age, and created_at is the current time in
                // milliseconds minus that many days.
                update("INSERT INTO invsave_inventories (account_id, inventory, cause, server, created_at) VALUES (1, '', ?, ?, ?)",
                        CAUSES[i], String.valueOf(age), now - age * DAY);
                // Expected entries use the form "cause age", the same text the query builds with
                // ||.
                if (inventoriesKept || age < 2 * i + 2) keptInventories.add(CAUSES[i] + " " + age);
            }
            // Ages 2i+2 and 2i+4 straddle the ender chest limit 2i+3, the same pattern one day
            // later.
            for (int age : new int[] {2 * i + 2, 2 * i + 4}) {
                update("INSERT INTO invsave_enderchest_inventories (account_id, inventory, world_id, cause, server, created_at)"
                        + " VALUES (1, '', 1, ?, ?, ?)", CAUSES[i], String.valueOf(age), now - age * DAY);
                if (age < 2 * i + 3) keptEnderChests.add(CAUSES[i] + " " + age);
            }
        }
        // The cleanup runs at start, so this restart prunes the inserted rows.
        restart();
        // Both sides are TreeSets, so row order does not affect the comparison.
        assertEquals(keptInventories, new TreeSet<>(query("SELECT cause || ' ' || server FROM invsave_inventories")));
        assertEquals(keptEnderChests, new TreeSet<>(query("SELECT cause || ' ' || server FROM invsave_enderchest_inventories")));
    }

    @Test
    void cleanupAtStartDeletesSnapshotsOlderThanTheirCausesDays() throws Exception {
        pruneAtStart(false);
    }

    @Test
    void enderChestCleanupRunsWhenInventoryCleanupIsOff() throws Exception {
        // With inventory cleanup set to false every inventory row stays, while the ender chest
        // rows are still pruned by their own days.
        pruneAtStart(true);
    }
}
