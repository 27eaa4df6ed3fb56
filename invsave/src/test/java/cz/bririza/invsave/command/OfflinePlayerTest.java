/*
 * Checks the offline inventory and ender chest views of /invsave, which show a player's saved data
 * while they are away. Edits made there must be on the player at the next join, but only when the
 * editor may edit and the target is still offline at close. Offline search, which goes through
 * offline players in batches, is covered too.
 */
package cz.bririza.invsave.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import cz.bririza.invsave.ServerTestBase;

/** /invsave inv|ender on a player who is offline: the offline views, their write-back, and the offline search. */
class OfflinePlayerTest extends ServerTestBase {

    /**
     * Leaves Alice offline with 3 diamonds in inventory slot 0 and 2 apples in ender chest slot 0,
     * and makes Admin an op.
     */
    private void aliceLeavesWithItems() {
        server.join("Alice");
        server.give("Alice", Material.DIAMOND, 3, 0);
        server.giveEnder("Alice", Material.APPLE, 2, 0);
        server.quit("Alice");
        server.join("Admin");
        server.op("Admin");
    }

    /** Opens the view with the command, moves the item in the view's slot 0 to slot `to`, closes. */
    private void moveInView(String command, int to) {
        server.command("Admin", command);
        server.runUntilIdle();
        // The first click picks the item up on the cursor and the second puts it down in slot to;
        // closing the view starts the write-back.
        server.click("Admin", 0, false);
        server.click("Admin", to, false);
        server.close("Admin");
        server.runUntilIdle();
    }

    private static String type(ItemStack item) {
        // Null for an empty slot so assertNull can check it, otherwise text such as DIAMOND x3.
        return item == null ? null : item.getType() + " x" + item.getAmount();
    }

    private List<String> said(String name) {
        // Unlike the other test's said, this returns every message received so far, not only new
        // ones.
        List<String> result = new ArrayList<>();
        for (String m : server.messages(name)) {
            result.add(ChatColor.stripColor(m));
        }
        return result;
    }

    @Test
    void editsInTheOfflineViewsAreThereWhenThePlayerJoins() throws Exception {
        start();
        aliceLeavesWithItems();
        server.command("Admin", "/invsave inv Alice");
        server.runUntilIdle();
        String view = server.show("Admin");
        // The offline view has a different title from the live one and 54 slots.
        assertTrue(view.startsWith("Admin sees \"Inventory of Alice\" (54 slots)\n  0: DIAMOND x3"), view);
        server.close("Admin");
        // Moves Alice's diamonds from slot 0 to 7 and her apples from ender chest slot 0 to 4.
        moveInView("/invsave inv Alice", 7);
        moveInView("/invsave ender Alice", 4);
        // Joining loads the data the two views wrote back.
        server.join("Alice");
        assertNull(server.player("Alice").getInventory().getItem(0));
        assertEquals("DIAMOND x3", type(server.player("Alice").getInventory().getItem(7)));
        assertNull(server.player("Alice").getEnderChest().getItem(0));
        assertEquals("APPLE x2", type(server.player("Alice").getEnderChest().getItem(4)));
    }

    @Test
    void noWriteBackWhileTheTargetIsOnlineOrWithoutEditPermission() throws Exception {
        start();
        aliceLeavesWithItems();
        server.command("Admin", "/invsave inv Alice");
        server.runUntilIdle();
        server.click("Admin", 0, false);
        server.click("Admin", 7, false);
        // Alice comes online while the view is still open, so closing it must not overwrite her
        // data, and Admin is told why.
        server.join("Alice");
        server.close("Admin");
        server.runUntilIdle();
        assertTrue(said("Admin").contains("The inventory of Alice was not saved: the player is online."));
        assertEquals("DIAMOND x3", type(server.player("Alice").getInventory().getItem(0)));
        assertNull(server.player("Alice").getInventory().getItem(7));
        server.quit("Alice");

        server.join("Mod");
        // Mod may open both views but has no edit permission: the clicks move nothing, so Mod's
        // inventory stays empty and Alice keeps her items.
        server.perm("Mod", "invsave.command.invsave.inv");
        server.perm("Mod", "invsave.command.invsave.ender");
        for (String command : new String[] {"/invsave inv Alice", "/invsave ender Alice"}) {
            server.command("Mod", command);
            server.runUntilIdle();
            server.click("Mod", 0, false);
            server.click("Mod", 7, false);
            server.close("Mod");
            server.runUntilIdle();
        }
        assertTrue(server.player("Mod").getInventory().isEmpty());
        server.join("Alice");
        assertEquals("DIAMOND x3", type(server.player("Alice").getInventory().getItem(0)));
        assertEquals("APPLE x2", type(server.player("Alice").getEnderChest().getItem(0)));
    }

    @Test
    void offlineSearchFindsTheOfflineHoldersInBatchesOfFive() throws Exception {
        start();
        aliceLeavesWithItems();
        for (String name : new String[] {"P1", "P2", "P3", "P4", "Zoe"}) {
            server.join(name);
            server.give(name, name.equals("Zoe") ? Material.DIAMOND : Material.APPLE, 1, 0);
            server.quit(name);
        }
        // Alice and P1..P4 are searched first, Zoe a second later.
        server.command("Admin", "/invsave search offline inventory DIAMOND");
        // 25 ticks cover the one-second wait before the second batch, at 20 ticks a second.
        server.ticks(25);
        server.runUntilIdle();
        server.command("Admin", "/invsave search offline enderchest DIAMOND");
        server.ticks(25);
        server.runUntilIdle();
        List<String> said = said("Admin");
        // Each search gives two replies: Searching... and the result.
        assertEquals(4, said.size(), said.toString());
        // The order of the names found is not fixed, so either order passes.
        assertTrue(said.get(1).equals("Players found: Alice, Zoe") || said.get(1).equals("Players found: Zoe, Alice"), said.get(1));
        // No player has diamonds in an ender chest.
        assertEquals("No player has this item.", said.get(3));
    }
}
