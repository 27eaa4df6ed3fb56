/*
 * Checks that with only beforeTeleport switched on for the inventory and the ender chest, a
 * teleport that stays in one world stores nothing, while a move to another world stores one
 * WORLD_CHANGE row in each table holding the items held before the move. worldChanges reads those
 * rows through the inherited query helper and decodes each with InventoryToBase64, so the test
 * compares item stacks, not encoded text.
 */
package cz.bririza.invsave.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import cz.bririza.invsave.ServerTestBase;
import cz.bririza.invsave.utils.InventoryToBase64;

/** WorldChange.beforeTeleport: PlayerTeleportListener stores what the player held before leaving a world. */
class TeleportSaveTest extends ServerTestBase {

    /** The WORLD_CHANGE snapshots stored in invsave_<table>, decoded. */
    private List<Inventory> worldChanges(String table) throws Exception {
        List<Inventory> list = new ArrayList<>();
        for (String base64 : query("SELECT inventory FROM invsave_" + table + " WHERE cause = 'WORLD_CHANGE'")) {
            list.add(InventoryToBase64.fromBase64(base64));
        }
        return list;
    }

    @Test
    void teleportIntoAnotherWorldStoresWhatWasHeldBefore() throws Exception {
        config("Inventory.Save.WorldChange.beforeTeleport", true);
        config("Inventory.Save.WorldChange.afterTeleport", false);
        config("Enderchest.Save.WorldChange.beforeTeleport", true);
        config("Enderchest.Save.WorldChange.afterTeleport", false);
        start();
        server.join("Alice");
        server.give("Alice", Material.DIAMOND, 4, 0);
        server.giveEnder("Alice", Material.GOLD_INGOT, 2, 0);

        // Staying in "world" must not count as a world change, so neither table gets a row.
        server.tp("Alice", "world", 50.0, 64.0, 50.0);
        server.runUntilIdle();
        assertTrue(worldChanges("inventories").isEmpty());
        assertTrue(worldChanges("enderchest_inventories").isEmpty());

        server.tp("Alice", "nether");
        // Both are emptied before the pending work runs, so the diamonds and gold found below show
        // the snapshot was taken at the teleport itself.
        server.player("Alice").getInventory().clear();
        server.player("Alice").getEnderChest().clear();
        server.runUntilIdle();
        List<Inventory> inventories = worldChanges("inventories");
        List<Inventory> enderChests = worldChanges("enderchest_inventories");
        assertEquals(1, inventories.size());
        assertEquals(new ItemStack(Material.DIAMOND, 4), inventories.get(0).getItem(0));
        assertEquals(1, enderChests.size());
        assertEquals(new ItemStack(Material.GOLD_INGOT, 2), enderChests.get(0).getItem(0));
    }
}
