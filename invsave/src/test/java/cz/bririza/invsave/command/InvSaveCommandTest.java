package cz.bririza.invsave.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

import cz.bririza.invsave.ServerTestBase;

/** /invsave typed by players and the console on the stand-in server. */
class InvSaveCommandTest extends ServerTestBase {

    /**
     * Permission prefix: a subcommand's node is P plus its name, e.g.
     * invsave.command.invsave.load.
     */
    private static final String P = "invsave.command.invsave.";

    /**
     * For each name, how many of its messages said has already returned.
     */
    private final Map<String, Integer> seen = new HashMap<>();

    /** The messages the player (or CONSOLE) got since the last call, without colour codes. */
    private List<String> said(String name) {
        List<String> all = server.messages(name);
        List<String> result = new ArrayList<>();
        // Skips the messages already seen: with 5 messages and 3 seen, only indexes 3 and 4 are
        // returned.
        for (String m : all.subList(seen.getOrDefault(name, 0), all.size())) {
            result.add(ChatColor.stripColor(m));
        }
        seen.put(name, all.size());
        return result;
    }

    /** Types the line as that player (or CONSOLE), lets the async work finish, returns the replies. */
    private List<String> type(String name, String line) {
        // CONSOLE is a reserved name that is sent to the console instead of a player.
        if (name.equals("CONSOLE")) {
            server.console(line);
        } else {
            server.command(name, line);
        }
        // Without running until idle, replies produced by async work would not yet be in the
        // message list.
        server.runUntilIdle();
        return said(name);
    }

    private void admin(String name) {
        server.join(name);
        server.op(name);
    }

    /** Ids of Alice's MANUAL snapshots in the table, read from the SQLite file. */
    private List<String> manualIds(String table) {
        // Joins through invsave_accounts because snapshot rows hold an account id, not the
        // nickname.
        return query("SELECT i.id FROM invsave_" + table + " i JOIN invsave_accounts a"
                + " ON a.id = i.account_id WHERE i.cause = 'MANUAL' AND a.nickname = 'Alice'");
    }

    @Test
    void helpListsOnlyPermittedSubcommandsAndGuardsPermissions() throws Exception {
        start();
        server.join("Mod");
        // A player with no invsave permission is refused even the bare command.
        assertEquals(List.of("You don't have permission to use this command."), type("Mod", "/invsave"));
        server.perm("Mod", P + "help");
        server.perm("Mod", P + "load");
        // With only help and load granted, the help lists exactly those two lines.
        List<String> help = List.of("InventorySaver - commands:", "/invsave help - shows this help",
                "/invsave load <player> - inventory history of a player");
        assertEquals(help, type("Mod", "/invsave"));
        // An unknown subcommand falls back to the same help.
        assertEquals(help, type("Mod", "/invsave nonsense"));
        // The load permission does not grant save.
        assertEquals(List.of("You don't have permission to use this command."), type("Mod", "/invsave save Mod"));
        // Tab completion offers only the permitted subcommands; without the search permission
        // nothing completes, and once Mod is op the search targets appear.
        assertEquals(List.of("help", "load"), server.tab("Mod", "/invsave "));
        server.join("Alice");
        assertEquals(List.of("Alice"), server.tab("Mod", "/invsave load a"));
        assertEquals(List.of(), server.tab("Mod", "/invsave search o"));
        server.op("Mod");
        assertEquals(List.of("online", "offline"), server.tab("Mod", "/invsave search o"));
        assertEquals(List.of("sync"), server.tab("Mod", "/invsave sy"));
        // The default config leaves sync off, so any sync argument gets this reply.
        assertEquals(List.of("Sync is turned off."), type("Mod", "/invsave sync locks"));
    }

    @Test
    void historyAndLiveViewsOpenForAPlayerAndRejectBadTargets() throws Exception {
        start();
        server.join("Alice");
        // give puts 3 diamonds in Alice's slot 0 (material, amount, slot), which the live view
        // then lists as slot 0.
        server.give("Alice", Material.DIAMOND, 3, 0);
        admin("Admin");
        type("Admin", "/invsave load Alice");
        assertTrue(server.show("Admin").startsWith("Admin sees \"History of Alice - page 1\""));
        type("Admin", "/invsave loadender Alice");
        assertTrue(server.show("Admin").startsWith("Admin sees \"Ender chest history of Alice - page 1\""));
        type("Admin", "/invsave inv Alice");
        String view = server.show("Admin");
        assertTrue(view.startsWith("Admin sees \"Live inventory of Alice\""), view);
        assertTrue(view.contains("  0: DIAMOND x3"), view);
        type("Admin", "/invsave ender Alice");
        assertTrue(server.show("Admin").startsWith("Admin sees \"Live ender chest of Alice\""));

        // Each of these three subcommands needs a player sender and an existing target; ender is
        // not part of this loop.
        for (String sub : new String[] {"load", "loadender", "inv"}) {
            assertEquals(List.of("Only a player can use this command."), type("CONSOLE", "/invsave " + sub + " Alice"), sub);
            assertEquals(List.of("That player was not found."), type("Admin", "/invsave " + sub + " Nobody"), sub);
        }
        // inv with no target prints its usage line.
        assertEquals(List.of("Usage: /invsave inv <player> - inventory of a player (online or offline)"), type("Admin", "/invsave inv"));
    }

    @Test
    void saveStoresAManualSnapshotThatDeleteRemovesWithItsChildRows() throws Exception {
        start();
        server.join("Alice");
        server.give("Alice", Material.DIAMOND, 3, 0);
        server.giveEnder("Alice", Material.APPLE, 2, 0);
        // The console may save another player; one MANUAL row is written to each of the two
        // tables.
        assertEquals(List.of("Inventory and ender chest of Alice saved."), type("CONSOLE", "/invsave save Alice"));
        List<String> inv = manualIds("inventories");
        List<String> ender = manualIds("enderchest_inventories");
        assertEquals(1, inv.size());
        assertEquals(1, ender.size());
        String invId = inv.get(0);
        String enderId = ender.get(0);
        // A death adds a DEATH snapshot; its id and the manual one must both appear among the
        // child rows of player informations and death reasons.
        server.kill("Alice", DamageCause.FALL);
        server.runUntilIdle();
        String deathId = query("SELECT id FROM invsave_inventories WHERE cause = 'DEATH'").get(0);
        String children = "SELECT inventory_id FROM invsave_player_informations UNION ALL SELECT inventory_id FROM invsave_player_death_reasons";
        assertTrue(query(children).containsAll(List.of(invId, deathId)));

        // Deleting both snapshots must remove their child rows as well, which is checked below.
        assertEquals(List.of("Saved inventory #" + deathId + " deleted."), type("CONSOLE", "/invsave delete " + deathId));
        assertEquals(List.of("Saved inventory #" + invId + " deleted."), type("CONSOLE", "/invsave delete " + invId));
        List<String> left = query(children);
        assertFalse(left.contains(invId) || left.contains(deathId), left.toString());
        // A second delete of the same id reports it missing instead of failing.
        assertEquals(List.of("There is no saved inventory #" + invId + "."), type("CONSOLE", "/invsave delete " + invId));
        assertEquals(List.of("Saved ender chest #" + enderId + " deleted."), type("CONSOLE", "/invsave deleteender " + enderId));
        assertEquals(List.of("There is no saved ender chest #" + enderId + "."), type("CONSOLE", "/invsave deleteender " + enderId));
        assertTrue(manualIds("inventories").isEmpty());

        // A non-numeric id is rejected with its own reply, and a missing id shows the usage line.
        assertEquals(List.of("x1 is not a number."), type("CONSOLE", "/invsave delete x1"));
        assertEquals(List.of("Usage: /invsave deleteender <id> - deletes a saved ender chest"), type("CONSOLE", "/invsave deleteender"));
        server.quit("Alice");
        // save only works on a player who is online.
        assertEquals(List.of("The player is not online."), type("CONSOLE", "/invsave save Alice"));
    }

    @Test
    void onlineSearchFindsHoldersOfANamedMaterialOrTheItemInHand() throws Exception {
        start();
        server.join("Alice");
        // Alice's diamonds sit in slot 5, not in slot 0, and are still found.
        server.give("Alice", Material.DIAMOND, 3, 5);
        server.join("Bob");
        server.giveEnder("Bob", Material.DIAMOND, 1, 0);
        admin("Admin");
        // The material name matches regardless of case.
        assertEquals(List.of("Searching...", "Players found: Alice"), type("Admin", "/invsave search online inventory diamond"));
        assertEquals(List.of("Searching...", "Players found: Bob"), type("CONSOLE", "/invsave search online enderchest DIAMOND"));
        assertEquals(List.of("Searching...", "No player has this item."), type("Admin", "/invsave search online inventory APPLE"));

        // Without a material the held item is used, and Admin's hand is empty here.
        assertEquals(List.of("Hold the item to search for in your hand, or name a material."), type("Admin", "/invsave search online inventory"));
        server.give("Admin", Material.DIAMOND, 1, 0);
        // Admin now holds one diamond; Bob has diamonds only in his ender chest, so an inventory
        // search lists Alice but not Bob, after a first Searching... reply.
        List<String> found = type("Admin", "/invsave search online inventory");
        assertEquals(2, found.size());
        assertTrue(found.get(1).startsWith("Players found: ") && found.get(1).contains("Alice") && !found.get(1).contains("Bob"), found.get(1));

        // The console has no hand, so it must name a material.
        assertEquals(List.of("Only a player can use this command."), type("CONSOLE", "/invsave search online inventory"));
        assertEquals(List.of("DIRT2 is not a material."), type("Admin", "/invsave search online inventory DIRT2"));
        String usage = "Usage: /invsave search <online|offline> <inventory|enderchest> [material] - finds players with an item (the item in your hand without a material)";
        // A missing place, an unknown scope or an unknown place each fall back to the usage line.
        assertEquals(List.of(usage), type("Admin", "/invsave search online"));
        assertEquals(List.of(usage), type("Admin", "/invsave search nearby inventory"));
        assertEquals(List.of(usage), type("Admin", "/invsave search online pockets"));
    }

    @Test
    void reloadReadsEditedConfigMessagesAndMenus() throws Exception {
        start();
        server.join("Alice");
        admin("Admin");
        type("Admin", "/invsave inv Alice");
        assertTrue(server.show("Admin").startsWith("Admin sees \"Live inventory of Alice\""));
        // Edits config.yml, messages.yml and a menu file on disk while the server runs, and reload
        // must pick up all three.
        Path data = folder.resolve("plugins/InventorySaver");
        File configFile = data.resolve("config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        config.set("General.server", "lobby");
        config.set("General.dateTimeFormat", "yyyy-MM-dd HH:mm");
        config.save(configFile);
        Path messages = data.resolve("messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("Configuration, messages and menus reloaded.", "Reloaded now."));
        Path menu = data.resolve("menus/inv-edit-player.yml");
        Files.writeString(menu, Files.readString(menu).replace("Live inventory of", "Pockets of"));
        assertEquals(List.of("Reloaded now."), type("Admin", "/invsave reload"));
        type("Admin", "/invsave inv Alice");
        assertTrue(server.show("Admin").startsWith("Admin sees \"Pockets of Alice\""));

        // InventoryManager keeps the configuration object it was given; the snapshot carries the new server name
        type("CONSOLE", "/invsave save Alice");
        // The MANUAL snapshot saved after the reload carries the new server name.
        assertEquals(List.of("lobby"), query("SELECT server FROM invsave_inventories WHERE cause = 'MANUAL'"));
        type("Admin", "/invsave load Alice");
        // These two clicks in the history menus end in a restore; Alice's single notice must use
        // the reloaded date format, yyyy-MM-dd HH:mm without seconds.
        server.click("Admin", 0, false);
        server.runUntilIdle();
        server.click("Admin", 50, false);
        server.runUntilIdle();
        List<String> notice = said("Alice");
        assertTrue(notice.size() == 1 && notice.get(0).matches("Your inventory was restored from \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\."), notice.toString());
    }
}
