/*
 * Builds and opens the chest menus used to browse saved inventory and ender chest snapshots. It
 * also saves snapshots through DBManager, copies snapshots back onto online players, and mirrors a
 * live player's inventory to staff viewers. History lists are filled from paged database callbacks
 * that record, for each slot, the InventoryInfo it shows in a HistoryMenu, then open on the server
 * thread. Per-snapshot views start from such an InventoryInfo and ask DBManager for the adjacent
 * snapshots. Two maps link each viewer to the online player they watch, and repeating tasks keep
 * refreshing those live menus until the viewer is removed from the map.
 */
package cz.bririza.invsave.menu.inventory;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.configuration.Messages;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.UUIDManager;
import cz.bririza.invsave.database.managers.DBManager;
import cz.bririza.invsave.helpers.GeneralHelper;
import cz.bririza.invsave.utils.InvSavePlayer;
import cz.bririza.invsave.utils.InventoryInfo;
import cz.bririza.invsave.utils.InventorySaveCause;
import cz.bririza.invsave.utils.ItemCreator;
import cz.bririza.invsave.utils.MenuType;
import cz.bririza.invsave.utils.Replacer;
import cz.bririza.invsave.utils.database.DBInventory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Holds the shared formatters, the config and manager handles, and the viewer maps used by every
 * menu builder and sync method below; each instance starts its own autosave timers when
 * constructed.
 */
public class InventoryManager {

    /**
     * Formats snapshot timestamps for the time placeholder, the history item titles and the lore,
     * in the day.month.year hours:minutes:seconds layout.
     */
    private SimpleDateFormat dateFormat;

    private DBManager dbManager;

    /**
     * Autosave period in seconds, read once at construction; it is multiplied by 20 to get server
     * ticks, so 300 becomes a 6000-tick period.
     */
    private int seconds;

    private FileConfiguration config;

    private MenuManager menuManager;

    /**
     * Maps each viewer to the online player whose inventory they have open live; one viewer
     * watches one player, while one player may appear as the value for several viewers.
     */
    private HashMap<InvSavePlayer, Player> watchers = new HashMap<>();

    /**
     * Same viewer-to-player link as watchers, but for live ender chest views; the two maps are
     * kept and cleared independently.
     */
    private HashMap<InvSavePlayer, Player> enderchestWatchers = new HashMap<>();

    /**
     * Produces the *_short placeholders with exactly two decimals, for example 12.3456 becomes
     * "12.35" and -3.1 becomes "-3.10"; the optional integer digits mean 0.5 is rendered ".50",
     * and larger values such as 1234.5 keep all integer digits as "1234.50".
     */
    private DecimalFormat decimalFormat;

    /**
     * Reads config, the menu manager and the database manager from the plugin instance, so those
     * must already be set up before this runs; construction ends by starting the autosave timers.
     */
    public InventoryManager() {
        config = InventorySaver.getInstance().getConfig();
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        seconds = config.getInt("Inventory.Autosave.interval");
        menuManager = InventorySaver.getInstance().getMenuManager();
        dbManager = InventorySaver.getInstance().getDBManager();

        // English symbols with an explicit '.' separator keep the short coordinates the same
        // whatever the server's default locale is.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        symbols.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat("##.00", symbols);

        // Timers start as soon as the manager exists; no other setup step is needed before
        // autosaves begin.
        runAutoSaver();
    }

    /**
     * Starts up to two repeating tasks, one for inventories and one for ender chests, each enabled
     * by its own config flag but sharing the same period. The delay of 0 means the first pass runs
     * on the first tick after scheduling. Each call starts new timers in addition to any already
     * running.
     */
    public void runAutoSaver() {
        if (config.getBoolean("Inventory.Save.autosave")) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // force is false, so players in a disabled world are skipped on each pass,
                        // and the save is recorded with the AUTO_UPDATE cause.
                        saveInventory(player, player.getInventory(),
                                InventorySaveCause.AUTO_UPDATE, false, new Callback<>());
                    }
                }
            }.runTaskTimer(InventorySaver.getInstance(), 0, seconds*20);
        }

        if (config.getBoolean("Enderchest.Save.autosave")) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Goes through saveEnderchestInventory with force false, so both the
                        // disabled-world list and the saveEmpty setting apply to every automatic
                        // ender chest save.
                        saveEnderchestInventory(player, player.getEnderChest(),
                                InventorySaveCause.AUTO_UPDATE, false, new Callback<>());
                    }
                }
            }.runTaskTimer(InventorySaver.getInstance(), 0, seconds*20);
        }
    }



    /**
     * Shows one stored inventory snapshot. The method first resolves the owner's name, then fills
     * the placeholders and copies the stored items into the menu. It starts lookups for the
     * previous and next snapshots, registers an InventoryPlayerMenu on the viewer and opens it.
     * All of this happens inside the name callback, so nothing opens if that callback never
     * reports success.
     */
    public void openPlayerInventory(final InvSavePlayer player,
                                    final UUID playerUUID,
                                    final InventoryInfo inventoryInfo,
                                    final HistoryMenu inventoryMenu) {

        // Created outside the callback and filled inside it, so the list passed to getMenu holds
        // every placeholder below.
        final List<Replacer> replacers = new ArrayList<>();
        UUIDManager.getNameFromUUID(playerUUID, new Callback<String>() {
            @Override
            public void onSuccess(String playerName) {

                final String menuName = "inv-history-player";
                replacers.add(new Replacer("playerName", playerName));
                replacers.add(new Replacer("inventoryId", String.valueOf(inventoryInfo.getId())));
                replacers.add(new Replacer("world", String.valueOf(inventoryInfo.getDbPlayer().getWorld())));
                // Each coordinate gets three forms: block_x is the floored block (-0.5 gives -1),
                // loc_x is the raw double, and loc_x_short is the two-decimal text from
                // decimalFormat.
                replacers.add(new Replacer("block_x", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getBlockX())));
                replacers.add(new Replacer("loc_x", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getX())));
                replacers.add(new Replacer("loc_x_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getX()))));
                replacers.add(new Replacer("block_y", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getBlockY())));
                replacers.add(new Replacer("loc_y", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getY())));
                replacers.add(new Replacer("loc_y_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getY()))));
                replacers.add(new Replacer("block_z", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getBlockZ())));
                replacers.add(new Replacer("loc_z", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getZ())));
                replacers.add(new Replacer("loc_z_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getZ()))));
                replacers.add(new Replacer("pitch", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getPitch())));
                replacers.add(new Replacer("pitch_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getPitch()))));
                replacers.add(new Replacer("yaw", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getYaw())));
                replacers.add(new Replacer("yaw_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getYaw()))));
                replacers.add(new Replacer("health", String.valueOf(inventoryInfo.getDbPlayer().getHealth())));
                replacers.add(new Replacer("fly", String.valueOf(inventoryInfo.getDbPlayer().isFly())));
                replacers.add(new Replacer("food", String.valueOf(inventoryInfo.getDbPlayer().getFood())));
                replacers.add(new Replacer("xp_level", String.valueOf(inventoryInfo.getDbPlayer().getXpLevel())));
                replacers.add(new Replacer("xp", String.valueOf(inventoryInfo.getDbPlayer().getXp())));
                replacers.add(new Replacer("server", inventoryInfo.getServer()));
                replacers.add(new Replacer("gamemode", inventoryInfo.getDbPlayer().getGameMode().name()));
                // The creation time goes through the shared dateFormat, so it has the same layout
                // as the history list titles.
                replacers.add(new Replacer("time", dateFormat.format(inventoryInfo.getCreatedAt())));
                replacers.add(new Replacer("cause", String.valueOf(inventoryInfo.getDbPlayer().getDeathCause())));



                // The menu layout comes from MenuManager under this name, with the placeholders
                // already substituted into its items.
                final Inventory inv = menuManager.getMenu(menuName, replacers);
                // Slots 0 to 40 take the stored contents one to one, so the stored inventory's
                // contents array must have at least 41 entries or this throws; menu slots from 41
                // up keep the layout's items.
                for (int i = 0; i < 41; i++) {
                    inv.setItem(i, inventoryInfo.getInventory().getContents()[i]);
                }


                // Viewers without the admin load permission get slot 48 emptied, whatever the
                // layout placed there.
                if (!player.getPlayer().hasPermission("invsave.command.invsave.load.admin")) {
                    inv.setItem(48, null);
                }

                // Nothing waits for this lookup: the menu is registered and opened below
                // regardless, and the callbacks update the same inventoryInfo and inv objects
                // whenever they run.
                dbManager.getPlayerPreviousInventory(inventoryInfo.getId(), playerUUID,
                        new Callback<DBInventory>() {
                    @Override
                    public void onSuccess(DBInventory inventory) {
                        final InventoryInfo info = new InventoryInfo(
                                inventory.getId(),
                                inventory.getInventory(),
                                playerUUID,
                                inventory.getPlayer(),
                                inventory.getCreatedAt(),
                                config.getString("General.server")
                        );
                        // Stores the neighbour on the shown snapshot's InventoryInfo, which is the
                        // same object handed to the InventoryPlayerMenu below, so the menu can
                        // reach it later.
                        inventoryInfo.setPreviousInventoryInfo(info);
                    }

                    @Override
                    public void onSuccess() {
                        // The no-argument success path clears slot 46 through runTask, so the
                        // change to the menu inventory is made on the server thread.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                inv.setItem(46, new ItemStack(Material.AIR));
                            }
                        }.runTask(InventorySaver.getInstance());

                    }
                });


                // Mirrors the previous-snapshot lookup: a found snapshot becomes
                // nextInventoryInfo, and the no-argument path clears slot 52 instead of 46.
                dbManager.getPlayerNextInventory(inventoryInfo.getId(), playerUUID,
                        new Callback<DBInventory>() {
                    @Override
                    public void onSuccess(DBInventory inventory) {
                        final InventoryInfo info = new InventoryInfo(
                                inventory.getId(),
                                inventory.getInventory(),
                                playerUUID,
                                inventory.getPlayer(),
                                inventory.getCreatedAt(),
                                config.getString("General.server")
                        );
                        inventoryInfo.setNextInventoryInfo(info);


                    }

                    @Override
                    public void onSuccess() {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                inv.setItem(52, new ItemStack(Material.AIR));
                            }
                        }.runTask(InventorySaver.getInstance());
                    }
                });

                // This constructor form gets the parent history menu and the snapshot info; the
                // parent is passed through as given.
                final InventoryPlayerMenu playerMenu = new InventoryPlayerMenu(menuName,
                        MenuType.INVENTORY_HISTORY_PLAYER, inv, inventoryMenu, inventoryInfo);
                player.setMenu(playerMenu);
                // Opens directly inside the name callback, unlike the history lists, which go
                // through runTask before opening.
                player.getPlayer().openInventory(inv);
            }
        });
    }

    /**
     * Builds a detail view for a snapshot from the same placeholder set as openPlayerInventory
     * plus the viewer's name. It copies no items and makes no neighbour lookups, and it hands the
     * replacer list to the menu object itself.
     */
    public void openPlayerDetailInventory(final InvSavePlayer player,
                                    final UUID uuid,
                                    final InventoryInfo inventoryInfo,
                                    final HistoryMenu inventoryMenu) {

        final List<Replacer> replacers = new ArrayList<>();
        UUIDManager.getNameFromUUID(uuid, new Callback<String>() {
            @Override
            public void onSuccess(String playerName) {
                final String menuName = "inv-history-player-detail";
                replacers.add(new Replacer("playerName", playerName));
                // playerViewer is the name of the person looking at the menu, while playerName is
                // the snapshot owner resolved from the UUID.
                replacers.add(new Replacer("playerViewer", player.getPlayer().getName()));
                replacers.add(new Replacer("inventoryId", String.valueOf(inventoryInfo.getId())));
                replacers.add(new Replacer("world", String.valueOf(inventoryInfo.getDbPlayer().getWorld())));
                replacers.add(new Replacer("block_x", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getBlockX())));
                replacers.add(new Replacer("loc_x", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getX())));
                replacers.add(new Replacer("loc_x_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getX()))));
                replacers.add(new Replacer("block_y", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getBlockY())));
                replacers.add(new Replacer("loc_y", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getY())));
                replacers.add(new Replacer("loc_y_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getY()))));
                replacers.add(new Replacer("block_z", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getBlockZ())));
                replacers.add(new Replacer("loc_z", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getZ())));
                replacers.add(new Replacer("loc_z_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getZ()))));
                replacers.add(new Replacer("pitch", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getPitch())));
                replacers.add(new Replacer("pitch_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getPitch()))));
                replacers.add(new Replacer("yaw", String.valueOf(inventoryInfo.getDbPlayer().getLocation().getYaw())));
                replacers.add(new Replacer("yaw_short", String.valueOf(decimalFormat.format(inventoryInfo.getDbPlayer().getLocation().getYaw()))));
                replacers.add(new Replacer("health", String.valueOf(inventoryInfo.getDbPlayer().getHealth())));
                replacers.add(new Replacer("fly", String.valueOf(inventoryInfo.getDbPlayer().isFly())));
                replacers.add(new Replacer("food", String.valueOf(inventoryInfo.getDbPlayer().getFood())));
                replacers.add(new Replacer("xp_level", String.valueOf(inventoryInfo.getDbPlayer().getXpLevel())));
                replacers.add(new Replacer("xp", String.valueOf(inventoryInfo.getDbPlayer().getXp())));
                replacers.add(new Replacer("server", inventoryInfo.getServer()));
                replacers.add(new Replacer("gamemode", inventoryInfo.getDbPlayer().getGameMode().name()));
                replacers.add(new Replacer("time", dateFormat.format(inventoryInfo.getCreatedAt())));
                replacers.add(new Replacer("cause", String.valueOf(inventoryInfo.getDbPlayer().getDeathCause())));

                final Inventory menu = menuManager.getMenu(menuName, replacers);

                // Unlike the item views, this constructor also receives the replacer list, so the
                // detail menu keeps the substituted values after opening.
                final InventoryPlayerMenu playerMenu = new InventoryPlayerMenu(menuName,
                        MenuType.INVENTORY_HISTORY_PLAYER_DETAIL, menu, replacers, inventoryMenu, inventoryInfo);
                player.setMenu(playerMenu);
                player.getPlayer().openInventory(menu);
            }
        });
    }

    /**
     * Ender chest counterpart of openPlayerInventory. It uses only three placeholders, copies 45
     * slots, and uses the ender chest previous and next lookups; slots 48, 46 and 52 are handled
     * the same way.
     */
    public void openPlayerEnderchestInventory(final InvSavePlayer player, final UUID playerUUID, final InventoryInfo inventoryInfo, final HistoryMenu inventoryMenu) {
        final List<Replacer> replacers = new ArrayList<>();
        UUIDManager.getNameFromUUID(playerUUID, new Callback<String>() {
            @Override
            public void onSuccess(String playerName) {
                final String menuName = "inv-enderchest-history-player";
                replacers.add(new Replacer("playerName", playerName));
                replacers.add(new Replacer("inventoryId", String.valueOf(inventoryInfo.getId())));
                // Only the name, snapshot id and server are offered to this layout; none of the
                // location or health placeholders exist here.
                replacers.add(new Replacer("server", String.valueOf(inventoryInfo.getServer())));

                final Inventory inv = menuManager.getMenu(menuName, replacers);
                // Copies slots 0 to 44, so the stored ender chest inventory must expose at least
                // 45 content entries or the index goes out of bounds.
                for (int i = 0; i < 45; i++) {
                    inv.setItem(i, inventoryInfo.getInventory().getContents()[i]);
                }

                if (!player.getPlayer().hasPermission("invsave.command.invsave.load.admin")) {
                    inv.setItem(48, null);
                }

                // The lookups use the ender chest tables through DBManager; the shared
                // InventoryInfo gets its previous and next links exactly as in the player
                // inventory view.
                dbManager.getPlayerPreviousEnderchestInventory(inventoryInfo.getId(), playerUUID,
                        new Callback<DBInventory>() {
                    @Override
                    public void onSuccess(DBInventory inventory) {
                        final InventoryInfo info = new InventoryInfo(
                                inventory.getId(),
                                inventory.getInventory(),
                                playerUUID,
                                inventory.getPlayer(),
                                inventory.getCreatedAt(),
                                config.getString("General.server")
                        );
                        inventoryInfo.setPreviousInventoryInfo(info);
                    }

                    @Override
                    public void onSuccess() {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                inv.setItem(46, new ItemStack(Material.AIR));
                            }
                        }.runTask(InventorySaver.getInstance());

                    }
                });


                dbManager.getPlayerNextEnderchestInventory(inventoryInfo.getId(), playerUUID,
                        new Callback<DBInventory>() {
                    @Override
                    public void onSuccess(DBInventory inventory) {
                        final InventoryInfo info = new InventoryInfo(
                                inventory.getId(),
                                inventory.getInventory(),
                                playerUUID,
                                inventory.getPlayer(),
                                inventory.getCreatedAt(),
                                config.getString("General.server")
                        );
                        inventoryInfo.setNextInventoryInfo(info);

                    }

                    @Override
                    public void onSuccess() {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                inv.setItem(52, new ItemStack(Material.AIR));
                            }
                        }.runTask(InventorySaver.getInstance());
                    }
                });

                // Uses the INVENTORY_HISTORY_PLAYER_ENDERCHEST type, so the menu can be told apart
                // from the player inventory view even though the constructor arguments match.
                final InventoryPlayerMenu playerMenu = new InventoryPlayerMenu(menuName,
                        MenuType.INVENTORY_HISTORY_PLAYER_ENDERCHEST, inv, inventoryMenu, inventoryInfo);
                player.setMenu(playerMenu);
                player.getPlayer().openInventory(inv);
            }
        });
    }

    SimpleDateFormat formatter = new SimpleDateFormat(GeneralHelper.DATE_FORMAT);

    /**
     * Metoda provede veškeré zásahy do databáze pro získání historie hráče
     *
     * @param player
     * @param playerUUID
     * @param page
     */
    public void openInventory(final InvSavePlayer player, final UUID playerUUID, final int page) {
        // A page holds 45 entries, so min is the row offset and max the exclusive end: page 1
        // gives 0 to 45, page 3 gives 90 to 135.
        final int min = page * 45 - 45;
        final int max = page * 45;

        // Every step below runs inside this callback and the database callback nested in it; the
        // menu is opened only at the end of the innermost one.
        UUIDManager.getNameFromUUID(playerUUID, new Callback<String>() {
            @Override
            public void onSuccess(String playerName) {
                final List<Replacer> list = new ArrayList<>();
                final String menuName = "inv-history";
                list.add(new Replacer("playerName", playerName));
                list.add(new Replacer("page", String.valueOf(page)));

                final Inventory inv = menuManager.getMenu(menuName, list);
                // The HistoryMenu stores the target UUID and page, and its getInventories map is
                // filled below with the snapshot shown in each slot.
                final HistoryMenu menu = new HistoryMenu(menuName, MenuType.INVENTORY_HISTORY, inv, playerUUID, page);

                // min is passed as the starting offset; how many rows come back is decided by
                // DBManager, and the loop below uses at most 45 of them.
                dbManager.getPlayerInventories(playerUUID, min, new Callback<List<DBInventory>>() {
                    @Override
                    public void onSuccess(List<DBInventory> list) {
                        ItemStack playerHead;
                        List<String> listMessage;
                        // i is the next menu slot and the count of entries placed; z counts rows
                        // from min, ending at min plus the number of rows returned.
                        int i = 0;
                        int z = min;

                        for (DBInventory inventory : list) {
                            z++;
                            if (z < min) { continue; }

                            // i + min >= max reduces to i >= 45, so rows after the 45th are
                            // skipped and heads only ever go into slots 0 to 44, while z still
                            // counts every row.
                            if (i + min >= max) {
                                continue;
                            }


                            // Starts with the owner's head; each matched cause below replaces it
                            // with the configured item, and a cause without a case keeps the head.
                            playerHead = ItemCreator.generatePlayerHead(playerName, 1);
                            // A switch on a null enum throws NullPointerException, so every stored
                            // snapshot needs a cause here.
                            switch (inventory.getCause()) {
                                case LOGIN:
                                    playerHead = ItemCreator.generateItem("Inventory.Menu.History.Cause.Login",
                                            config, playerUUID);
                                    break;
                                case LOGOUT:
                                    playerHead = ItemCreator.generateItem("Inventory.Menu.History.Cause.Logout",
                                            config, playerUUID);
                                    break;
                                case DEATH:
                                    playerHead = ItemCreator.generateItem("Inventory.Menu.History.Cause.Death",
                                            config, playerUUID);
                                    break;
                                case MANUAL:
                                    playerHead = ItemCreator.generateItem("Inventory.Menu.History.Cause.Manual",
                                            config, playerUUID);
                                    break;
                                case AUTO_UPDATE:
                                    playerHead = ItemCreator.generateItem("Inventory.Menu.History.Cause.AutoSave",
                                            config, playerUUID);
                                    break;
                                case WORLD_CHANGE:
                                    playerHead = ItemCreator.generateItem("Inventory.Menu.History.Cause.WorldChange",
                                            config, playerUUID);
                                    break;
                            }


                            // The title uses the TITLE message with only %time% replaced by the
                            // formatted creation time.
                            ItemCreator.setDisplayName(playerHead, Messages.getRowMessage("Inventory.History.Item.TITLE")
                                    .replace("%time%", dateFormat.format(inventory.getCreatedAt())));

                            // Death snapshots use a separate lore template so they can carry the
                            // %death_cause% placeholder.
                            if (inventory.getCause() == InventorySaveCause.DEATH) {
                                listMessage = Messages.getListMessage("Inventory.History.Item.LORE_DEATH");
                            } else {
                                listMessage = Messages.getListMessage("Inventory.History.Item.LORE");
                            }


                            // Each lore line is rewritten in place with set, so the list returned
                            // by getListMessage must allow set. Short forms are replaced before
                            // long ones would not matter here, because every token is wrapped in
                            // percent signs and matched whole.
                            for (int j = 0; j < listMessage.size(); j++) {
                                listMessage.set(j, listMessage.get(j)
                                        .replace("%block_x%", String.valueOf(inventory.getPlayer().getLocation().getBlockX()))
                                        .replace("%loc_x%", String.valueOf(inventory.getPlayer().getLocation().getX()))
                                        .replace("%loc_x_short%", String.valueOf(decimalFormat.format(inventory.getPlayer().getLocation().getX())))
                                        .replace("%block_y%", String.valueOf(inventory.getPlayer().getLocation().getBlockY()))
                                        .replace("%loc_y%", String.valueOf(inventory.getPlayer().getLocation().getY()))
                                        .replace("%loc_y_short%", String.valueOf(decimalFormat.format(inventory.getPlayer().getLocation().getY())))
                                        .replace("%block_z%", String.valueOf(inventory.getPlayer().getLocation().getBlockZ()))
                                        .replace("%loc_z%", String.valueOf(inventory.getPlayer().getLocation().getZ()))
                                        .replace("%loc_z_short%", String.valueOf(decimalFormat.format(inventory.getPlayer().getLocation().getZ())))
                                        .replace("%yaw%", String.valueOf(inventory.getPlayer().getLocation().getYaw()))
                                        .replace("%yaw_short%", String.valueOf(decimalFormat.format(inventory.getPlayer().getLocation().getYaw())))
                                        .replace("%pitch%", String.valueOf(inventory.getPlayer().getLocation().getPitch()))
                                        .replace("%pitch_short%", String.valueOf(decimalFormat.format(inventory.getPlayer().getLocation().getPitch())))
                                        .replace("%food%", String.valueOf(inventory.getPlayer().getFood()))
                                        .replace("%health%", String.valueOf(inventory.getPlayer().getHealth()))
                                        .replace("%fly%", String.valueOf(inventory.getPlayer().isFly()))
                                        .replace("%xp_level%", String.valueOf(inventory.getPlayer().getXpLevel()))
                                        .replace("%xp%", String.valueOf(inventory.getPlayer().getXp()))
                                        .replace("%server%", inventory.getServer())
                                        .replace("%gamemode%", inventory.getPlayer().getGameMode().name())
                                        .replace("%world%", inventory.getPlayer().getWorld())
                                        .replace("%id%", String.valueOf(inventory.getId()))
                                        .replace("%time%", dateFormat.format(inventory.getCreatedAt()))
                                        .replace("%cause%", inventory.getCause().name())
                                );

                                // The death cause is filled only for DEATH snapshots; a null cause
                                // shows the UNKNOWN_DEATH_REASON message instead of the text null.
                                if (inventory.getCause() == InventorySaveCause.DEATH) {
                                    if (inventory.getPlayer().getDeathCause() == null) {
                                        listMessage.set(j, listMessage.get(j).replace("%death_cause%", Messages.getRowMessage("Inventory.History.Item.UNKNOWN_DEATH_REASON")));
                                    } else {
                                        listMessage.set(j, listMessage.get(j).replace("%death_cause%", inventory.getPlayer().getDeathCause()));
                                    }
                                }
                            }

                            ItemCreator.setLore(playerHead, listMessage);
                            // The head goes into slot i, the same key used for the InventoryInfo
                            // below, so slot number and stored snapshot stay paired.
                            inv.setItem(i, playerHead);

                            // The stored InventoryInfo takes its server from the General.server
                            // config value, while the lore shows the server stored on the snapshot
                            // row.
                            menu.getInventories().put(i, new InventoryInfo(inventory.getId(),
                                    inventory.getInventory(),
                                    inventory.getPlayer().getUuid(),
                                    inventory.getPlayer(), inventory.getCreatedAt(), config.getString("General.server")
                                    )
                            );
                            i++;


                        }

                        // After the loop z equals min plus the rows returned, so slot 53 is
                        // cleared unless more than 45 rows came back. For page 2, 45 rows give z =
                        // 90 = max and clear it, while 46 rows give 91 and keep it.
                        if (z <= max) {
                            inv.setItem(53, new ItemStack(Material.AIR, 1));
                        }

                        // On page 1 slot 45 is always cleared; for later pages the layout's item
                        // in slot 45 stays.
                        if (z < min || page == 1) {
                            inv.setItem(45, new ItemStack(Material.AIR, 1));
                        }

                        // Setting the menu and opening the inventory are moved onto the server
                        // thread with runTask, whichever thread delivered the database callback.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                player.setMenu(menu);
                                player.getPlayer().openInventory(inv);
                            }
                        }.runTask(InventorySaver.getInstance());
                    }
                });
            }
        });
    }

    /**
     * Ender chest version of openInventory. It uses the same 45-per-page arithmetic, slot pairing
     * and slot 45/53 handling, with its own menu name, menu type and query.
     */
    public void openEnderchestInventory(final InvSavePlayer player, final UUID playerUUID, final int page) {
        final int min = page * 45 - 45;
        final int max = page * 45;

        UUIDManager.getNameFromUUID(playerUUID, new Callback<String>() {
            @Override
            public void onSuccess(String playerName) {
                final List<Replacer> list = new ArrayList<>();
                final String menuName = "inv-enderchest-history";
                list.add(new Replacer("playerName", playerName));
                list.add(new Replacer("page", String.valueOf(page)));

                final Inventory inv = menuManager.getMenu(menuName, list);
                final HistoryMenu menu = new HistoryMenu(menuName, MenuType.INVENTORY_HISTORY_ENDERCHEST, inv, playerUUID, page);

                // Rows come from the ender chest snapshot query, starting at the same min offset
                // as the inventory list.
                dbManager.getPlayerEnderchestInventories(playerUUID, min, new Callback<List<DBInventory>>() {
                    @Override
                    public void onSuccess(List<DBInventory> list) {
                        ItemStack playerHead;
                        List<String> listMessage;
                        int i = 0;
                        int z = min;

                        for (DBInventory inventory : list) {
                            z++;
                            if (z < min) { continue; }

                            if (i + min >= max) {
                                continue;
                            }

                            playerHead = ItemCreator.generatePlayerHead(playerName, 1);
                            // Cause items are read from the Enderchest.Menu.History keys, so the
                            // two history lists can be styled separately.
                            switch (inventory.getCause()) {
                                case LOGIN:
                                    playerHead = ItemCreator.generateItem("Enderchest.Menu.History.Cause.Login",
                                            config, playerUUID);
                                    break;
                                case LOGOUT:
                                    playerHead = ItemCreator.generateItem("Enderchest.Menu.History.Cause.Logout",
                                            config, playerUUID);
                                    break;
                                case DEATH:
                                    playerHead = ItemCreator.generateItem("Enderchest.Menu.History.Cause.Death",
                                            config, playerUUID);
                                    break;
                                case MANUAL:
                                    playerHead = ItemCreator.generateItem("Enderchest.Menu.History.Cause.Manual",
                                            config, playerUUID);
                                    break;
                                case AUTO_UPDATE:
                                    playerHead = ItemCreator.generateItem("Enderchest.Menu.History.Cause.AutoSave",
                                            config, playerUUID);
                                    break;
                                case WORLD_CHANGE:
                                    playerHead = ItemCreator.generateItem("Enderchest.Menu.History.Cause.WorldChange",
                                            config, playerUUID);
                                    break;
                            }

                            // The title still reads the Inventory.History.Item.TITLE message, so
                            // both history lists share one title format.
                            ItemCreator.setDisplayName(playerHead, Messages.getRowMessage("Inventory.History.Item.TITLE")
                                    .replace("%time%", dateFormat.format(inventory.getCreatedAt())));


                            // Every ender chest entry uses ENDERCHEST_LORE with no death-specific
                            // template, and only the world, id, time, server and cause
                            // placeholders are filled.
                            listMessage = Messages.getListMessage("Inventory.History.Item.ENDERCHEST_LORE");


                            for (int j = 0; j < listMessage.size(); j++) {
                                listMessage.set(j, listMessage.get(j)
                                        .replace("%world%", inventory.getPlayer().getWorld())
                                        .replace("%id%", String.valueOf(inventory.getId()))
                                        .replace("%time%", dateFormat.format(inventory.getCreatedAt()))
                                        .replace("%server%", inventory.getServer())
                                        .replace("%cause%", inventory.getCause().name())
                                );
                            }

                            ItemCreator.setLore(playerHead, listMessage);
                            inv.setItem(i, playerHead);

                            // Slot i is paired with its snapshot exactly as in the inventory list,
                            // with the server again taken from config.
                            menu.getInventories().put(i, new InventoryInfo(inventory.getId(),
                                            inventory.getInventory(),
                                            inventory.getPlayer().getUuid(),
                                            inventory.getPlayer(), inventory.getCreatedAt(), config.getString("General.server")
                                    )
                            );
                            i++;


                        }

                        if (z <= max) {
                            inv.setItem(53, new ItemStack(Material.AIR, 1));
                        }

                        if (z < min || page == 1) {
                            inv.setItem(45, new ItemStack(Material.AIR, 1));
                        }

                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                player.setMenu(menu);
                                player.getPlayer().openInventory(inv);
                            }
                        }.runTask(InventorySaver.getInstance());
                    }
                });
            }
        });
    }

    /**
     * Saves the given inventory with its cause through DBManager, tagged with the configured
     * server name. Without force, players in a world listed under Inventory.disabled-worlds are
     * skipped and the callback is never called. Unlike the ender chest save, empty inventories are
     * not filtered here.
     */
    public void saveInventory(final Player player, final Inventory inventory,
                              InventorySaveCause cause, boolean force, final Callback callback) {
        List<String> disabledWorlds = config.getStringList("Inventory.disabled-worlds");

        if (!force && disabledWorlds.contains(player.getWorld().getName())) {
            return;
        }

        // The callback is passed straight to DBManager, so its success and failure handling
        // depends on that call.
        dbManager.saveInventory(player, inventory, cause, config.getString("General.server"), callback);
    }

    /**
     * Saves an ender chest with the same disabled-world rule, read from its own
     * Enderchest.disabled-worlds list, plus an empty-chest rule. When a save is skipped, the
     * callback is not called.
     */
    public void saveEnderchestInventory(final Player player, final Inventory inventory,
                                        InventorySaveCause cause, boolean force, Callback callback) {
        List<String> disabledWorlds = config.getStringList("Enderchest.disabled-worlds");

        if (!force && disabledWorlds.contains(player.getWorld().getName())) {
            return;
        }

        // With force false, an empty chest and saveEmpty false, the save returns early; the same
        // empty chest with force true goes on to the database.
        if (inventory.isEmpty() && !config.getBoolean("Enderchest.Save.saveEmpty")) {
            if (!force) {
                return;
            }
        }

        dbManager.saveEnderchestInventory(player, inventory, cause, config.getString("General.server"), callback);
    }

    /**
     * Passes the player and callback straight to DBManager with no world or empty checks.
     */
    public void savePlayer(Player player, Callback callback) {
        dbManager.savePlayer(player, callback);
    }

    /**
     * Both delete methods forward the id to DBManager, which owns the delete and the Boolean
     * reported to the callback.
     */
    public void deleteInventory(Integer id, Callback<Boolean> callback) {
        dbManager.deleteInventory(id, callback);
    }
    public void deleteEnderchestInventory(Integer id, Callback<Boolean> callback) {
        dbManager.deleteEnderchestInventory(id, callback);
    }

    /**
     * Nastaveni inventare z historie hraci do zobrazeni
     *
     * @param player
     */
    public void setInventoryToViewer(InvSavePlayer player) {
        // Copies the viewer's open menu onto the viewer's own inventory, up to the smaller of the
        // two sizes. If the menu reports 54 slots and the player inventory 41, slots 0 to 40 are
        // copied and the rest are ignored. Empty menu slots are copied too, so they clear the
        // matching player slots.
        int size = player.getOpenMenu().getInventory().getSize();
        if (size > player.getPlayer().getInventory().getSize()) {
            size = player.getPlayer().getInventory().getSize();
        }

        for (int i = 0; i < size; i++) {
            // Items are read from the open menu's inventory, so the snapshot menu must still be
            // the viewer's open menu when this runs.
            player.getPlayer().getInventory().setItem(i, player.getOpenMenu().getInventory().getItem(i));
        }
    }

    /**
     * Nastaveni inventare z historie hraci pro hrace samotneho - pokud je online
     *
     * @param player
     */
    public void setInventoryToPlayer(InvSavePlayer player, InventoryPlayerMenu menu) {
        // The snapshot owner is looked up by the menu's UUID; if they are offline, the requesting
        // player gets the PLAYER_NOT_ONLINE message and nothing changes.
        Player playerSetInv = Bukkit.getPlayer(menu.getPlayerUUID());
        if (playerSetInv == null) {
            player.getPlayer().sendMessage(Messages.getRowMessage("General.PLAYER_NOT_ONLINE"));
            return;
        }
        // The copy source is the requester's open menu rather than the menu argument, and the slot
        // count is capped at the target's inventory size in the same way as setInventoryToViewer.
        int size = player.getOpenMenu().getInventory().getSize();
        if (size > playerSetInv.getInventory().getSize()) {
            size = playerSetInv.getInventory().getSize();
        }

        for (int i = 0; i < size; i++) {
            playerSetInv.getInventory().setItem(i, player.getOpenMenu().getInventory().getItem(i));
        }

        // The target is told the restored snapshot's time, formatted with
        // GeneralHelper.DATE_FORMAT through a formatter made for this call.
        final SimpleDateFormat format = new SimpleDateFormat(GeneralHelper.DATE_FORMAT);
        playerSetInv.sendMessage(Messages.getRowMessage("Notify.INVENTORY_RESTORE").replace("%time%", format.format(menu.getCreatedAt())));
    }

    /**
     * Nastavi levely hraci
     *
     * @param player
     * @param menu
     */
    public void setXpLevelToPlayer(InvSavePlayer player, InventoryPlayerMenu menu) {
        // Restores the stored level and experience onto the online owner, or tells the requester
        // the owner is offline.
        Player playerSetInv = Bukkit.getPlayer(menu.getPlayerUUID());
        if (playerSetInv == null) {
            player.getPlayer().sendMessage(Messages.getRowMessage("General.PLAYER_NOT_ONLINE"));
            return;
        }

        // In Bukkit setExp sets progress toward the next level as a fraction and setLevel sets the
        // whole level, so both are needed to restore the saved state.
        playerSetInv.setExp(menu.getDbPlayer().getXp());
        playerSetInv.setLevel(menu.getDbPlayer().getXpLevel());
    }

    /**
     * Nastaveni enderchestu hraci podle predaneho inventare
     *
     * @param player
     * @param inventory
     * @param uuid
     */
    public void setEnderchestToPlayer(InvSavePlayer player, Inventory inventory, UUID uuid) {
        // Unlike the inventory restore, the source is the inventory passed in, not the open menu,
        // and the target is found by the given UUID.
        Player playerSetInv = Bukkit.getPlayer(uuid);
        if (playerSetInv == null) {
            player.getPlayer().sendMessage(Messages.getRowMessage("General.PLAYER_NOT_ONLINE"));
            return;
        }
        // The copy stops at the smaller size, so if a 45-slot source meets a 27-slot ender chest,
        // only slots 0 to 26 are written.
        int size = inventory.getSize();
        if (size > playerSetInv.getEnderChest().getSize()) {
            size = playerSetInv.getEnderChest().getSize();
        }

        for (int i = 0; i < size; i++) {
            playerSetInv.getEnderChest().setItem(i, inventory.getItem(i));
        }
    }



    /**
     * Both getters forward the id to DBManager, which delivers the loaded Inventory through the
     * callback.
     */
    public void getPlayerInventory(Integer id, Callback<Inventory> callback) {
        dbManager.getPlayerInventory(id, callback);
    }
    public void getPlayerEnderchestInventory(Integer id, Callback<Inventory> callback) {
        dbManager.getPlayerEnderchestInventory(id, callback);
    }


    /**
     * Otevre inventar online hrace v offline menu
     *
     * @param player
     * @param target
     */
    public void openPlayerOfflineInventory(InvSavePlayer player, Player target) {
        // Shows the current inventory of an online target in the offline layout, registered with
        // the target's UUID. Items are copied once, so the view does not track later changes. The
        // menu is also stored through setInventory on the viewer.
        final List<Replacer> list = new ArrayList<>();
        list.add(new Replacer("playerName", target.getName()));
        final String menuName = "inv-offline";
        final Inventory menu = menuManager.getMenu(menuName, list);
        final InventoryPlayerMenu invMenu = new InventoryPlayerMenu(menuName, MenuType.INVENTORY_OFFLINE, menu, null, target.getUniqueId(), null);

        // Only non-null items are copied, so empty player slots leave the layout's item in that
        // menu slot; the layout must have at least as many slots as the target's contents array.
        for (int i = 0; i < target.getInventory().getContents().length; i++) {
            if (target.getInventory().getItem(i) != null) {
                menu.setItem(i, target.getInventory().getItem(i));
            }
        }

        player.setMenu(invMenu);
        // The built inventory is kept on the viewer as well as inside the menu object, and the
        // viewer is then shown the menu's inventory.
        player.setInventory(menu);
        player.getPlayer().openInventory(invMenu.getInventory());
    }

    public void openPlayerOfflineEnderInventory(InvSavePlayer player, Player target) {
        final List<Replacer> list = new ArrayList<>();
        list.add(new Replacer("playerName", target.getName()));
        final String menuName = "inv-offline-ender";
        final Inventory menu = menuManager.getMenu(menuName, list);
        final InventoryPlayerMenu invMenu = new InventoryPlayerMenu(menuName, MenuType.INVENTORY_OFFLINE_ENDERCHEST, menu, null, target.getUniqueId(), null);

        // Reads 27 ender chest slots by index; empty slots keep the layout's items as in the
        // inventory version.
        for (int i = 0; i < 27; i++) {
            if (target.getEnderChest().getItem(i) != null) {
                menu.setItem(i, target.getEnderChest().getItem(i));
            }
        }

        player.setMenu(invMenu);
        player.setInventory(menu);
        player.getPlayer().openInventory(invMenu.getInventory());
    }


    /**
     * Opens a live view of an online player's inventory. It seeds the menu with the current items,
     * then starts two repeating tasks that run while the viewer stays in watchers. One refreshes
     * the stats item in slot 48 every tick. The other sends inventory changes to every viewer
     * every 3 ticks. Removing the viewer from watchers stops both tasks.
     */
    public void openPlayerOnlineInventory(final InvSavePlayer playerViewer, final Player player) {
        final List<Replacer> replacers = new ArrayList<>();
        final String menuName = "inv-edit-player";
        replacers.add(new Replacer("playerName", player.getName()));
        final Inventory inv = menuManager.getMenu(menuName, replacers);

        // Only non-null items are copied, so empty slots keep whatever the layout placed there
        // until the first push from setInventoryToWatchersFromPlayers.
        for (int i = 0; i < player.getInventory().getContents().length; i++) {
            if (player.getInventory().getContents()[i] != null) {
                inv.setItem(i, player.getInventory().getContents()[i]);
            }
        }


        // The menu is registered with the viewer's own UUID, not the watched player's; the watched
        // player is known only through watchers.
        playerViewer.setMenu(new InventoryPlayerMenu(menuName, MenuType.INVENTORY_ACTUAL_PLAYER, inv, null, playerViewer.getPlayer().getUniqueId(), null));
        playerViewer.getPlayer().openInventory(inv);

        // Runs every tick and rebuilds the slot 48 lore from live data, reusing the same replacer
        // list by clearing and refilling it on each run.
        new BukkitRunnable() {
            @Override
            public void run() {
                // The item currently in slot 48 is edited and put back, so the layout must keep
                // its stats item in that slot.
                ItemStack item = inv.getItem(48);
                replacers.clear();
                replacers.add(new Replacer("playerName", player.getName()));
                replacers.add(new Replacer("world", String.valueOf(player.getLocation().getWorld().getName())));
                replacers.add(new Replacer("block_x", String.valueOf(player.getLocation().getBlockX())));
                replacers.add(new Replacer("loc_x", String.valueOf(player.getLocation().getX())));
                replacers.add(new Replacer("loc_x_short", String.valueOf(decimalFormat.format(player.getLocation().getX()))));
                replacers.add(new Replacer("block_y", String.valueOf(player.getLocation().getBlockY())));
                replacers.add(new Replacer("loc_y", String.valueOf(player.getLocation().getY())));
                replacers.add(new Replacer("loc_y_short", String.valueOf(decimalFormat.format(player.getLocation().getY()))));
                replacers.add(new Replacer("block_z", String.valueOf(player.getLocation().getBlockZ())));
                replacers.add(new Replacer("loc_z", String.valueOf(player.getLocation().getZ())));
                replacers.add(new Replacer("loc_z_short", String.valueOf(decimalFormat.format(player.getLocation().getZ()))));
                replacers.add(new Replacer("pitch", String.valueOf(player.getLocation().getPitch())));
                replacers.add(new Replacer("pitch_short", String.valueOf(decimalFormat.format(player.getLocation().getPitch()))));
                replacers.add(new Replacer("yaw", String.valueOf(player.getLocation().getYaw())));
                replacers.add(new Replacer("yaw_short", String.valueOf(decimalFormat.format(player.getLocation().getYaw()))));
                replacers.add(new Replacer("health", String.valueOf(player.getHealth())));
                // healthMax is filled from getHealthScale, the client display scale, not from a
                // maximum health attribute.
                replacers.add(new Replacer("healthMax", String.valueOf(player.getHealthScale())));
                replacers.add(new Replacer("fly", String.valueOf(player.isFlying())));
                replacers.add(new Replacer("sleep", String.valueOf(player.isSleeping())));
                replacers.add(new Replacer("food", String.valueOf(player.getFoodLevel())));
                replacers.add(new Replacer("xp_level", String.valueOf(player.getLevel())));
                replacers.add(new Replacer("xp", String.valueOf(player.getExp())));
                replacers.add(new Replacer("gamemode", String.valueOf(player.getGameMode().name())));
                ItemCreator.setLore(item, "Items.item-48", MenuManager.getMenuConfig("inv-edit-player"), replacers);

                inv.setItem(48, item);

                // cancel only stops later runs; this run has already updated the lore, and the
                // task ends on the first tick the viewer is missing from watchers.
                if (!watchers.containsKey(playerViewer)) {
                    cancel();
                }
            }
        }.runTaskTimer(InventorySaver.getInstance(), 0, 1);

        // Polls every 3 ticks and pushes the inventory to all of the player's viewers only when
        // the summed stack amount changes. For example, 10 items becoming 12 triggers a push,
        // while moving a 64-stack to another slot keeps the total at 64 and triggers nothing.
        new BukkitRunnable() {
            // -1 marks that no count has been taken yet, so the first run only records a baseline
            // and does not push.
            int lastCount = -1;
            @Override
            public void run() {
                if (!watchers.containsKey(playerViewer)) {
                    cancel();
                }

                int count = 0;
                for (ItemStack itemStack : player.getInventory().getContents()) {
                    if (itemStack != null) {
                        count += itemStack.getAmount();
                    }
                }
                // After cancel this run still counts and may push once more before the task stops.
                if (lastCount != -1 && lastCount != count) {
                    setInventoryToWatchersFromPlayers(player);
                }

                lastCount = count;
            }
        }.runTaskTimer(InventorySaver.getInstance(), 0, 3);


        // Scheduled tasks run on a later tick, so by the time they first check containsKey this
        // entry is already present and they do not cancel themselves at once.
        watchers.put(playerViewer, player);

    }

    /**
     * Ender chest live view. It seeds the menu from the player's ender chest and starts one task
     * every 20 ticks that refreshes the stats item in slot 30. That task ends once the viewer
     * leaves enderchestWatchers. No item-count polling is started here.
     */
    public void openPlayerOnlineEnderchestInventory(final InvSavePlayer playerViewer, final Player player) {
        final List<Replacer> replacers = new ArrayList<>();
        final String menuName = "inv-enderchest-edit-player";
        replacers.add(new Replacer("playerName", player.getName()));
        final Inventory inv = menuManager.getMenu(menuName, replacers);

        for (int i = 0; i < player.getEnderChest().getContents().length; i++) {
            if (player.getEnderChest().getContents()[i] != null) {
                inv.setItem(i, player.getEnderChest().getContents()[i]);
            }
        }


        playerViewer.setMenu(new InventoryPlayerMenu(menuName, MenuType.ENDERCHEST_ACTUAL_PLAYER, inv, null, playerViewer.getPlayer().getUniqueId(), null));
        playerViewer.getPlayer().openInventory(inv);

        // Runs once a second rather than every tick; apart from the slot number, the placeholder
        // set matches the inventory live view.
        new BukkitRunnable() {
            @Override
            public void run() {
                ItemStack item = inv.getItem(30);
                replacers.clear();
                replacers.add(new Replacer("playerName", player.getName()));
                replacers.add(new Replacer("world", String.valueOf(player.getLocation().getWorld().getName())));
                replacers.add(new Replacer("block_x", String.valueOf(player.getLocation().getBlockX())));
                replacers.add(new Replacer("loc_x", String.valueOf(player.getLocation().getX())));
                replacers.add(new Replacer("loc_x_short", String.valueOf(decimalFormat.format(player.getLocation().getX()))));
                replacers.add(new Replacer("block_y", String.valueOf(player.getLocation().getBlockY())));
                replacers.add(new Replacer("loc_y", String.valueOf(player.getLocation().getY())));
                replacers.add(new Replacer("loc_y_short", String.valueOf(decimalFormat.format(player.getLocation().getY()))));
                replacers.add(new Replacer("block_z", String.valueOf(player.getLocation().getBlockZ())));
                replacers.add(new Replacer("loc_z", String.valueOf(player.getLocation().getZ())));
                replacers.add(new Replacer("loc_z_short", String.valueOf(decimalFormat.format(player.getLocation().getZ()))));
                replacers.add(new Replacer("pitch", String.valueOf(player.getLocation().getPitch())));
                replacers.add(new Replacer("pitch_short", String.valueOf(decimalFormat.format(player.getLocation().getPitch()))));
                replacers.add(new Replacer("yaw", String.valueOf(player.getLocation().getYaw())));
                replacers.add(new Replacer("yaw_short", String.valueOf(decimalFormat.format(player.getLocation().getYaw()))));
                replacers.add(new Replacer("health", String.valueOf(player.getHealth())));
                replacers.add(new Replacer("healthMax", String.valueOf(player.getHealthScale())));
                replacers.add(new Replacer("fly", String.valueOf(player.isFlying())));
                replacers.add(new Replacer("sleep", String.valueOf(player.isSleeping())));
                replacers.add(new Replacer("food", String.valueOf(player.getFoodLevel())));
                replacers.add(new Replacer("xp_level", String.valueOf(player.getLevel())));
                replacers.add(new Replacer("xp", String.valueOf(player.getExp())));
                replacers.add(new Replacer("gamemode", String.valueOf(player.getGameMode().name())));
                ItemCreator.setLore(item, "Items.item-30", MenuManager.getMenuConfig("inv-enderchest-edit-player"), replacers);

                inv.setItem(30, item);

                // Removing the viewer through removeEnderchestWatcher ends this task on its next
                // run.
                if (!enderchestWatchers.containsKey(playerViewer)) {
                    cancel();
                }
            }
        }.runTaskTimer(InventorySaver.getInstance(), 0, 20);



        // Added after scheduling; as with the inventory view, the first task run comes on a later
        // tick and finds this entry.
        enderchestWatchers.put(playerViewer, player);

    }


    /**
     * Copies slots 0 to 40 of the given player's inventory into the open menu of every viewer
     * mapped to that player in watchers. Empty slots become AIR so stale items are cleared. Each
     * viewer's open menu must be the live view and have at least 41 slots.
     */
    public void setInventoryToWatchersFromPlayers(Player sender) {
        for (Map.Entry<InvSavePlayer, Player> entry : watchers.entrySet()) {
            if (entry.getValue().equals(sender)) {
                InvSavePlayer viewer = entry.getKey();
                // The 41 indices cover the whole player contents array that this view mirrors:
                // storage, armor and off-hand.
                for (int i = 0; i < 41; i++) {
                    if (sender.getInventory().getContents()[i] != null) {
                        viewer.getOpenMenu().getInventory().setItem(i, sender.getInventory().getContents()[i]);
                    } else {
                        viewer.getOpenMenu().getInventory().setItem(i, new ItemStack(Material.AIR));
                    }
                }
            }
        }
    }
    /**
     * Writes slots 0 to 40 of the viewer's open menu onto the watched player, with null menu slots
     * becoming AIR. A viewer not in watchers makes this return at once. Each call also schedules a
     * check one second later.
     */
    public void setInventoryToPlayersFromWatchers(InvSavePlayer sender) {
        Player player = watchers.get(sender);
        if (player == null) { return; }


        for (int i = 0; i < 41; i++) {
            if (sender.getOpenMenu().getInventory().getContents()[i] != null) {
                player.getInventory().setItem(i, sender.getOpenMenu().getInventory().getContents()[i]);
            } else {
                player.getInventory().setItem(i, new ItemStack(Material.AIR));
            }
        }

        // Retries a second later until the player's inventory matches the viewer's menu
        new BukkitRunnable() {
            @Override
            public void run() {
                // If the check finds a difference, the method calls itself again, which writes the
                // slots and schedules another check; the chain ends when isSame reports a match or
                // when the viewer is removed from watchers and the early return applies.
                if (!isSame(player.getInventory(), sender.getOpenMenu().getInventory())) {
                    setInventoryToPlayersFromWatchers(sender);
                }
            }
        }.runTaskLater(InventorySaver.getInstance(), 20);
    }

    /**
     * Compares slots 0 to 39 of two inventories and returns false on the first kind of mismatch it
     * finds among them. A slot counts as different when the first is null and the second is not,
     * or when both hold items that are not equal. A slot whose second entry is null is always
     * treated as matching.
     */
    private boolean isSame(Inventory original, Inventory second) {
        boolean same = true;
        // Only indices 0 to 39 are checked, so slot 40 never affects the result even though the
        // sync writes 41 slots.
        for (int i = 0; i < 40; i++) {
            if (original.getContents()[i] == null && second.getContents()[i] != null) {
                same = false;
            }

            if (original.getContents()[i] != null && second.getContents()[i] != null) {
                if (!original.getContents()[i].equals(second.getContents()[i])) {
                    same = false;
                }
            }
        }


        return same;
    }

    /**
     * Scans the values of watchers, so the cost grows with the number of viewers; true means at
     * least one viewer has this player open live.
     */
    public boolean isWatching(Player player) {
        for (Map.Entry<InvSavePlayer, Player> entry : watchers.entrySet()) {
            if (entry.getValue().equals(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dropping the entry stops both live tasks for this viewer on their next run and makes later
     * setInventoryToPlayersFromWatchers calls and retries return early.
     */
    public void removeWatcher(InvSavePlayer player) {
        watchers.remove(player);
    }
    public boolean isWatcher(InvSavePlayer player) {
        return watchers.containsKey(player);
    }




    /**
     * Ender chest version of setInventoryToWatchersFromPlayers: copies 27 slots to every viewer
     * mapped to the sender in enderchestWatchers, writing AIR for empty slots.
     */
    public void setEnderchestToWatchersFromPlayers(Player sender) {
        for (Map.Entry<InvSavePlayer, Player> entry : enderchestWatchers.entrySet()) {
            if (entry.getValue().equals(sender)) {
                InvSavePlayer viewer = entry.getKey();
                for (int i = 0; i < 27; i++) {
                    if (sender.getEnderChest().getContents()[i] != null) {
                        viewer.getOpenMenu().getInventory().setItem(i, sender.getEnderChest().getContents()[i]);
                    } else {
                        viewer.getOpenMenu().getInventory().setItem(i, new ItemStack(Material.AIR));
                    }
                }
            }
        }
    }
    /**
     * Writes the viewer's 27 menu slots onto the watched player's ender chest. It then rechecks
     * every 20 ticks and rewrites until isSameEnderchest matches or the viewer leaves
     * enderchestWatchers.
     */
    public void setEnderchestToPlayersFromWatchers(InvSavePlayer sender) {
        Player player = enderchestWatchers.get(sender);
        if (player == null) { return; }


        for (int i = 0; i < 27; i++) {
            if (sender.getOpenMenu().getInventory().getContents()[i] != null) {
                player.getEnderChest().setItem(i, sender.getOpenMenu().getInventory().getContents()[i]);
            } else {
                player.getEnderChest().setItem(i, new ItemStack(Material.AIR));
            }
        }

        // Runs a second later and repeats the write when the chest still differs from the menu;
        // each retry schedules its own next check.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!isSameEnderchest(player.getEnderChest(), sender.getOpenMenu().getInventory())) {
                    setEnderchestToPlayersFromWatchers(sender);
                }
            }
        }.runTaskLater(InventorySaver.getInstance(), 20);
    }

    /**
     * Same comparison rule as isSame over ender chest slots 0 to 26: a null in the second
     * inventory counts as a match, and two non-null items must be equal.
     */
    private boolean isSameEnderchest(Inventory original, Inventory second) {
        boolean same = true;
        for (int i = 0; i < 27; i++) {
            if (original.getContents()[i] == null && second.getContents()[i] != null) {
                same = false;
            }

            if (original.getContents()[i] != null && second.getContents()[i] != null) {
                if (!original.getContents()[i].equals(second.getContents()[i])) {
                    same = false;
                }
            }
        }


        return same;
    }

    /**
     * True when any viewer has this player's ender chest open live; it is a linear scan over the
     * map values.
     */
    public boolean isEnderchestWatching(Player player) {
        for (Map.Entry<InvSavePlayer, Player> entry : enderchestWatchers.entrySet()) {
            if (entry.getValue().equals(player)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Removing the viewer lets the slot 30 refresh task cancel itself and stops further ender
     * chest write-back retries.
     */
    public void removeEnderchestWatcher(InvSavePlayer player) {
        enderchestWatchers.remove(player);
    }
    public boolean isEnderchestWatcher(InvSavePlayer player) {
        return enderchestWatchers.containsKey(player);
    }
}
