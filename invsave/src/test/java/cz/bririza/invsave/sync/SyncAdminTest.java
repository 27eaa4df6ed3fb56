/*
 * Tests admin commands for synced data: Bob, an operator, edits Alice's stored inventory and ender
 * chest through command views while she is offline, the console lists and removes sync locks, and
 * unknown players or switched-off features get refusal messages. move opens a view, moves one item
 * with two clicks and closes it, and the stored record is checked only when Alice joins again and
 * loads it.
 */
package cz.bririza.invsave.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class SyncAdminTest extends AbstractSyncTest {

    @Test
    void editsTheStoredInventoryAndEnderChestOnCloseUnlessLocked() throws Exception {
        start();
        server.join("Alice");
        server.runUntilIdle();
        server.give("Alice", Material.DIAMOND, 5, 0);
        server.giveEnder("Alice", Material.APPLE, 3, 0);
        server.quit("Alice");
        server.op("Bob");
        server.join("Bob");
        server.runUntilIdle();

        // Her five diamonds go from slot 0 to slot 8 of the stored inventory.
        move("sync inv Alice", 0, 8);
        assertTrue(got("Bob", "The inventory of Alice was saved."));
        // The apples move to 26, the last of the 27 ender chest slots.
        move("sync ender Alice", 0, 26);
        assertTrue(got("Bob", "The ender chest of Alice was saved."));
        lock("Alice");
        // With the lock held the move back from 8 to 1 is refused, which is why slot 8 still holds
        // the diamonds below.
        move("sync inv Alice", 8, 1);
        assertTrue(got("Bob", "The inventory of Alice is locked"));

        // Clearing the lock lets Alice's join load instead of waiting for it.
        update(db, "DELETE FROM invsave_sync_locks");
        StandInPlayer alice = server.join("Alice");
        server.runUntilIdle();
        assertEquals(null, alice.getInventory().getItem(0));
        assertEquals(5, alice.getInventory().getItem(8).getAmount());
        assertEquals(null, alice.getInventory().getItem(1));
        assertEquals(3, alice.getEnderChest().getItem(26).getAmount());
    }

    @Test
    void listsAndRemovesLocks() throws Exception {
        start();
        server.join("Alice");
        server.runUntilIdle();
        server.quit("Alice");
        server.runUntilIdle();
        // A lock for a UUID no player has used; the listing is expected to show it by that UUID.
        String carol = UUID.randomUUID().toString();
        lock("Alice");
        update(db, "INSERT INTO invsave_sync_locks (uuid) VALUES (?)", carol);

        server.console("invsave sync locks");
        server.runUntilIdle();
        assertTrue(got("CONSOLE", "Alice") && got("CONSOLE", carol));
        server.console("invsave sync unlock Alice");
        server.runUntilIdle();
        assertTrue(got("CONSOLE", "Sync lock of Alice removed."));
        assertEquals(List.of(carol), rows("SELECT uuid FROM invsave_sync_locks"));
        // unlock takes one name or "all", which empties the table.
        server.console("invsave sync unlock all");
        server.runUntilIdle();
        assertEquals(List.of(), rows("SELECT uuid FROM invsave_sync_locks"));
        server.console("invsave sync locks");
        server.runUntilIdle();
        assertTrue(got("CONSOLE", "No player holds a sync lock."));
    }

    @Test
    void refusesUnknownPlayersAndSwitchedOffFeatures() throws Exception {
        start();
        server.op("Bob");
        server.join("Bob");
        server.runUntilIdle();
        server.command("Bob", "invsave sync inv Nobody");
        // Sync.Migrate.enable is off
        server.console("invsave migrate");
        server.runUntilIdle();
        assertTrue(got("Bob", "There is no synchronized data of Nobody."));
        assertTrue(got("CONSOLE", "Migration is turned off"));

        config("Sync.General.enable", false);
        // After the restart with sync off, the locks command answers with the off message.
        restart();
        server.console("invsave sync locks");
        assertTrue(got("CONSOLE", "Sync is turned off."));
    }

    /** Bob opens a stored view by command, moves the item in one slot to another and closes it. */
    private void move(String command, int from, int to) {
        server.command("Bob", "invsave " + command);
        server.runUntilIdle();
        server.click("Bob", from, false);
        server.click("Bob", to, false);
        server.close("Bob");
        server.runUntilIdle();
    }
}
