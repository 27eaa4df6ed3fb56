/*
 * Rewrites the size in the copied inv-history.yml and asks for the menu after each edit, clearing
 * the manager's cache so the file is read again. A size of 50 gives no menu. A size of 45 gives a
 * 45-slot menu with nothing in it, since with an empty list its only items lie past the last slot.
 */
package cz.bririza.invsave.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.ServerTestBase;
import cz.bririza.invsave.menu.inventory.MenuManager;

/** MenuManager builds menus from the yml files copied into plugins/InventorySaver/menus/. */
class MenuManagerTest extends ServerTestBase {

    @Test
    void sizeNotMultipleOf9GivesNoMenuAndItemsPastTheEndAreSkipped() throws Exception {
        start();
        MenuManager menus = InventorySaver.getInstance().getMenuManager();
        Path file = folder.resolve("plugins/InventorySaver/menus/inv-history.yml");
        String yml = Files.readString(file);

        Files.writeString(file, yml.replace("size: 54", "size: 50"));
        MenuManager.clearCache();
        // 50 is not a multiple of 9, so getMenu returns null.
        assertNull(menus.getMenu("inv-history", new ArrayList<>()));

        // Its arrows and close button sit at 45, 49 and 53
        Files.writeString(file, yml.replace("size: 54", "size: 45"));
        MenuManager.clearCache();
        Inventory menu = menus.getMenu("inv-history", new ArrayList<>());
        assertEquals(45, menu.getSize());
        // An empty menu shows that items set for slots beyond 44 were skipped rather than failing
        // the build.
        assertTrue(menu.isEmpty());
    }
}
