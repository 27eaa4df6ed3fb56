/*
 * Drives the history menus as an operator would. Console saves create numbered MANUAL snapshots,
 * /invsave load or loadender opens the list, and clicks on slots page through it, open a snapshot,
 * step to older or newer ones, copy, restore and set XP. view() renders the open menu as text, and
 * the checks look for "slot: material" lines in it. Login saves are off in the setup, so snapshots
 * are numbered from #1 by the saves each test makes, and lists show the newest first.
 */
package cz.bririza.invsave.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cz.bririza.invsave.ServerTestBase;
import cz.bririza.invsave.menu.inventory.MenuManager;

/** /invsave load and /invsave loadender: the history lists, the snapshot views and the detail menu. */
class HistoryMenuTest extends ServerTestBase {

    @BeforeEach
    void setUp() throws Exception {
        // Login saves are turned off so that only the saves each test makes appear in the history.
        config("Inventory.Save.login", false);
        start();
        server.join("Alice");
        server.join("Admin");
        server.op("Admin");
    }

    /** The open menu as the viewer sees it: title line and filled slots (the viewer's own inventory cut off). */
    private String view(String name) {
        String shown = server.show(name);
        return shown.substring(0, shown.indexOf(name + "'s inventory ("));
    }

    /**
     * Each click is followed by runUntilIdle, so the menu it opens is in place before the next
     * check.
     */
    private void click(String name, int slot, boolean right) {
        server.click(name, slot, right);
        server.runUntilIdle();
    }

    private void open(String name, String line) {
        server.command(name, line);
        server.runUntilIdle();
    }

    /** /invsave save Alice from the console: one MANUAL snapshot of the inventory and one of the ender chest. */
    private void save(int times) {
        for (int i = 0; i < times; i++) {
            server.console("invsave save Alice");
        }
        server.runUntilIdle();
    }

    private ItemStack slot(String name, int slot) {
        return server.player(name).getInventory().getItem(slot);
    }

    @Test
    void historyPagesBy45WithArrowsAndClose() {
        // 45 snapshots fill slots 0 to 44 exactly, so no next arrow appears at 53.
        save(45);
        open("Admin", "/invsave load Alice");
        String page = view("Admin");
        assertTrue(page.contains("History of Alice - page 1") && page.contains("\n  44: BOOK"), page);
        assertFalse(page.contains("\n  53:"), "45 snapshots fit on one page: " + page);
        assertFalse(page.contains("\n  45:"), page);

        // A 46th snapshot moves the oldest to page 2, where it is the only book, at slot 0, and
        // slot 45 holds the previous-page arrow.
        save(1);
        open("Admin", "/invsave load Alice");
        assertTrue(view("Admin").contains("\n  53: ARROW"));
        click("Admin", 53, false);
        page = view("Admin");
        assertTrue(page.contains("page 2") && page.contains("\n  0: BOOK") && page.contains("\n  45: ARROW"), page);
        assertFalse(page.contains("\n  1: ") || page.contains("\n  53:"), page);

        // The oldest snapshot opens from page 2 and its back button returns there
        click("Admin", 0, false);
        // Lists run newest first, so the single book on page 2 is snapshot #1.
        assertTrue(view("Admin").contains("Alice - #1 "));
        click("Admin", 45, false);
        assertTrue(view("Admin").contains("page 2"));
        click("Admin", 45, false);
        assertTrue(view("Admin").contains("page 1"));
        // Slot 49 closes the menu.
        click("Admin", 49, false);
        assertTrue(view("Admin").contains("Admin has no view open"));
    }

    @Test
    void snapshotViewStepsCopiesRestoresAndSetsXp() {
        // Snapshot #1 holds diamonds and level 5, and #2 holds gold ingots in slot 0 and level 9.
        // Alice then ends with stone at level 0, so any restore shows.
        server.give("Alice", Material.DIAMOND, 3, 0);
        server.xp("Alice", 5);
        save(1);
        server.give("Alice", Material.GOLD_INGOT, 2, 0);
        server.xp("Alice", 9);
        save(1);
        server.give("Alice", Material.STONE, 1, 0);
        server.xp("Alice", 0);

        // Bob may only restore to the player: the copy and XP buttons do nothing for him
        server.join("Bob");
        // Bob gets only the load command and the restore-to-player permission.
        server.perm("Bob", "invsave.command.invsave.load");
        server.perm("Bob", "invsave.inventory.admin.load-inventory-to-player");
        open("Bob", "/invsave load Alice");
        click("Bob", 0, false);
        assertTrue(view("Bob").contains("Alice - #2 "));
        // Slot 48 (copy to the viewer) and slot 51 (set XP) have no effect for Bob: his slot 0
        // stays empty and Alice's level stays 0.
        click("Bob", 48, false);
        click("Bob", 51, false);
        assertNull(slot("Bob", 0));
        assertEquals(0, server.player("Alice").getLevel());
        // Slot 50 restores #2 into Alice's inventory, and Alice is told so.
        click("Bob", 50, false);
        assertEquals(Material.GOLD_INGOT, slot("Alice", 0).getType());
        assertTrue(server.messages("Alice").stream().anyMatch(m -> m.contains("Your inventory was restored from")));

        open("Admin", "/invsave load Alice");
        click("Admin", 0, false);
        String snapshot = view("Admin");
        // The newest snapshot, #2, shows a previous arrow at 46 but no next arrow at 52.
        assertTrue(snapshot.contains("\n  0: GOLD_INGOT x2") && snapshot.contains("\n  46: ARROW"), snapshot);
        assertFalse(snapshot.contains("\n  52:"), "the newest has no next: " + snapshot);
        click("Admin", 46, false);
        snapshot = view("Admin");
        assertTrue(snapshot.contains("Alice - #1 ") && snapshot.contains("\n  0: DIAMOND x3") && snapshot.contains("\n  52: ARROW"), snapshot);
        assertFalse(snapshot.contains("\n  46:"), "the oldest has no previous: " + snapshot);
        click("Admin", 52, false);
        assertTrue(view("Admin").contains("Alice - #2 "));
        // Stepping back to #1 makes the copy, XP and restore below all use #1's contents.
        click("Admin", 46, false);

        click("Admin", 48, false);
        assertEquals(new ItemStack(Material.DIAMOND, 3), slot("Admin", 0));
        // Setting XP applies #1's level 5 to Alice.
        click("Admin", 51, false);
        assertEquals(5, server.player("Alice").getLevel());
        click("Admin", 50, false);
        assertEquals(new ItemStack(Material.DIAMOND, 3), slot("Alice", 0));

        // Once Alice is offline, restore and set XP each send one message, two in all.
        server.quit("Alice");
        click("Admin", 50, false);
        click("Admin", 51, false);
        assertEquals(2, server.messages("Admin").stream().filter(m -> m.contains("The player is not online.")).count());
    }

    @Test
    void detailMenuRunsItsCommandsAndTeleports() throws Exception {
        // One of the detail menu's commands is rewritten into an invsave save that names Alice,
        // whose console output can be checked. clearCache makes the manager read the edited file.
        Path menu = folder.resolve("plugins/InventorySaver/menus/inv-history-player-detail.yml");
        Files.writeString(menu, Files.readString(menu).replace("- \"say %playerViewer% is checking", "- \"invsave save %playerName% %playerViewer% is checking"));
        MenuManager.clearCache();
        // Entering nether writes snapshot #1, taken at 10, 64, 20, which the detail menu opens.
        server.tp("Alice", "nether", 10.0, 64.0, 20.0);
        server.runUntilIdle();

        open("Admin", "/invsave load Alice");
        // A right click on a list entry opens the detail menu rather than the snapshot itself.
        click("Admin", 0, true);
        assertTrue(view("Admin").contains("Details of #1 - Alice"));
        // Slot 33 runs the edited command, and slot 29 below teleports the viewer to where the
        // snapshot was taken.
        click("Admin", 33, false);
        assertTrue(server.messages("CONSOLE").stream().anyMatch(m -> m.contains("Alice")));
        click("Admin", 29, false);
        assertEquals("nether", server.player("Admin").getWorld().getName());
        assertEquals(20.0, server.player("Admin").getLocation().getZ());
    }

    @Test
    void enderChestHistoryOpensSnapshotsWithTheirButtons() {
        // Each console save also writes an ender chest snapshot: #1 with diamonds, #2 with gold.
        server.giveEnder("Alice", Material.DIAMOND, 3, 0);
        save(1);
        server.giveEnder("Alice", Material.GOLD_INGOT, 2, 0);
        save(1);
        server.giveEnder("Alice", Material.STONE, 1, 0);

        open("Admin", "/invsave loadender Alice");
        String list = view("Admin");
        // Two snapshots fill slots 0 and 1, with no arrows at 45 or 53.
        assertTrue(list.contains("Ender chest history of Alice - page 1") && list.contains("\n  1: BOOK"), list);
        assertFalse(list.contains("\n  45:") || list.contains("\n  53:"), list);
        click("Admin", 0, false);
        String snapshot = view("Admin");
        assertTrue(snapshot.contains("Ender chest of Alice - #2") && snapshot.contains("\n  0: GOLD_INGOT x2"), snapshot);
        assertFalse(snapshot.contains("\n  52:"), snapshot);
        click("Admin", 46, false);
        snapshot = view("Admin");
        assertTrue(snapshot.contains("#1") && snapshot.contains("\n  0: DIAMOND x3") && snapshot.contains("\n  52: ARROW"), snapshot);
        assertFalse(snapshot.contains("\n  46:"), snapshot);
        click("Admin", 52, false);
        assertTrue(view("Admin").contains("#2"));
        click("Admin", 46, false);

        click("Admin", 48, false);
        assertEquals(new ItemStack(Material.DIAMOND, 3), slot("Admin", 0));
        click("Admin", 50, false);
        assertEquals(new ItemStack(Material.DIAMOND, 3), server.player("Alice").getEnderChest().getItem(0));
        // Slot 45 returns from a snapshot to the ender chest list.
        click("Admin", 45, false);
        assertTrue(view("Admin").contains("Ender chest history of Alice"));
        click("Admin", 1, false);
        assertTrue(view("Admin").contains("Ender chest of Alice - #1"));
        click("Admin", 49, false);
        assertTrue(view("Admin").contains("Admin has no view open"));
    }
}
