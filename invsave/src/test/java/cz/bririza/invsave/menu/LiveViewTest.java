/*
 * Opens live views of an online player's inventory and ender chest. Items given to the player must
 * appear in the view, items moved in the view must move in the player's own inventory or ender
 * chest, and an info item must show the player's block position. Admin is an operator and may
 * edit. Bob holds only the two command permissions, so his moves must leave the player's items
 * where they were. move() stands for a pick-up and put-down done as two clicks with ticks between
 * them.
 */
package cz.bririza.invsave.menu;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cz.bririza.invsave.ServerTestBase;

/** /invsave inv and /invsave ender on an online player: live views mirrored both ways. */
class LiveViewTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        start();
        server.join("Alice");
        server.join("Admin");
        server.op("Admin");
        server.join("Bob");
        // Bob can open both views but lacks the edit permission.
        server.perm("Bob", "invsave.command.invsave.inv");
        server.perm("Bob", "invsave.command.invsave.ender");
        server.runUntilIdle();
    }

    private String view(String name) {
        String shown = server.show(name);
        return shown.substring(0, shown.indexOf(name + "'s inventory ("));
    }

    /** The viewer picks up the item in one slot of the view and puts it down in another, as fast as a person. */
    private void move(String name, int from, int to) {
        server.click(name, from, false);
        server.ticks(4);
        server.click(name, to, false);
        server.ticks(4);
    }

    @Test
    void inventoryViewMirrorsBothWaysAndRefreshesItsInfo() {
        server.command("Admin", "/invsave inv Alice");
        server.ticks(4); // the watch task has counted Alice's items once
        server.give("Alice", Material.DIAMOND, 5, 0);
        server.tp("Alice", "world", 100.0, 70.0, -50.0);
        // These ticks let the view pick up the new item and the new position before it is read.
        server.ticks(5);
        String view = view("Admin");
        assertTrue(view.contains("Live inventory of Alice") && view.contains("\n  0: DIAMOND x5"), view);
        assertTrue(view.contains("Block: 100 70 -50"), "info item 48: " + view);

        // Moving the diamonds from view slot 0 to slot 5 must move them in Alice's own inventory.
        move("Admin", 0, 5);
        Inventory alice = server.player("Alice").getInventory();
        assertNull(alice.getItem(0));
        assertEquals(new ItemStack(Material.DIAMOND, 5), alice.getItem(5));
        server.close("Admin");

        // Without invsave.inventory.actual.edit the view is read-only
        server.command("Bob", "/invsave inv Alice");
        // Bob's move is ignored, so the diamonds stay in slot 5 and slot 7 stays empty.
        move("Bob", 5, 7);
        assertEquals(new ItemStack(Material.DIAMOND, 5), alice.getItem(5));
        assertNull(alice.getItem(7));
    }

    @Test
    void enderChestViewMirrorsBothWaysAndRefreshesItsInfo() {
        server.command("Admin", "/invsave ender Alice");
        server.giveEnder("Alice", Material.DIAMOND, 2, 0);
        server.click("Alice", 10, false);
        server.tp("Alice", "world", 100.0, 70.0, -50.0);
        server.ticks(22);
        String view = view("Admin");
        assertTrue(view.contains("Live ender chest of Alice") && view.contains("\n  0: DIAMOND x2"), view);
        assertTrue(view.contains("Block: 100 70 -50"), "info item 30: " + view);

        // Moving view slot 0 to slot 3 must move the diamonds in Alice's ender chest.
        move("Admin", 0, 3);
        Inventory ender = server.player("Alice").getEnderChest();
        assertNull(ender.getItem(0));
        assertEquals(new ItemStack(Material.DIAMOND, 2), ender.getItem(3));
        server.close("Admin");

        server.command("Bob", "/invsave ender Alice");
        // Bob's move in the ender chest view leaves slot 3 full and slot 7 empty.
        move("Bob", 3, 7);
        assertEquals(new ItemStack(Material.DIAMOND, 2), ender.getItem(3));
        assertNull(ender.getItem(7));
    }
}
