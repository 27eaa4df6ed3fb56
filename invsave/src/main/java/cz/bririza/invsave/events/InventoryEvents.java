/*
 * Bukkit listener that drives the inventory-history menus and keeps live inventory views in sync.
 * Each click handler checks the clicker's open menu type and that the click landed in that menu's
 * own inventory. It then treats fixed slots as navigation, close or admin buttons and routes other
 * slots through the InventoryManager. Join, quit and death events copy the inventory and ender
 * chest into fresh inventories and hand them to the manager with a save cause, gated by config
 * flags. Closing an offline view writes its edits back to the target's data, and click, drag, drop
 * and pickup events push changes between watched players and their watchers.
 */
package cz.bririza.invsave.events;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.configuration.Messages;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.UUIDManager;
import cz.bririza.invsave.menu.inventory.HistoryMenu;
import cz.bririza.invsave.menu.inventory.InventoryManager;
import cz.bririza.invsave.menu.inventory.InventoryPlayerMenu;
import cz.bririza.invsave.menu.inventory.MenuManager;
import cz.bririza.invsave.utils.InvSavePlayer;
import cz.bririza.invsave.utils.InventoryInfo;
import cz.bririza.invsave.utils.InventorySaveCause;
import cz.bririza.invsave.utils.ItemCreator;
import cz.bririza.invsave.utils.MenuType;
import cz.bririza.invsave.versions.NMSPlayer;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Jukebox;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Several handlers here all receive every InventoryClickEvent. Each menu handler returns early
 * unless the open menu has its own MenuType, so at most one of them acts on a given click. The
 * watcher handlers run regardless of which menu is open.
 */
public class InventoryEvents implements Listener {

    /**
     * Taken from the plugin singleton when the listener is built, so the listener must be
     * constructed after InventorySaver's instance and its InventoryManager exist.
     */
    private final InventoryManager inventoryManager = InventorySaver.getInstance().getInventoryManager();
    /**
     * Read on every join, quit and death event for the Save flags; this is the configuration
     * object the plugin returned at construction time.
     */
    private final FileConfiguration config = InventorySaver.getInstance().getConfig();

    /**
     * Handles clicks in the paged history list. Every click inside the menu is cancelled so items
     * can't be taken. Slot 45 goes back one page and slot 53 forward, each only when an item is
     * shown there, slot 49 closes, and any slot in the menu's inventory map opens the saved
     * snapshot shown in it.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // -999 is the slot Bukkit reports for a click outside the window, which has no menu slot
        // to handle.
        if (event.getSlot() == -999) {
            return;
        }

        // The cast assumes the clicker is a Player; a null from InvSavePlayer.getPlayer (player
        // not tracked) ends handling here.
        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }
        if (player.getOpenMenu().getType() != MenuType.INVENTORY_HISTORY) {
            return;
        }

        // Clicks in the viewer's own inventory at the bottom of the window are ignored, so the
        // slot numbers below always refer to the menu's slots.
        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        event.setCancelled(true);

        HistoryMenu openMenu = (HistoryMenu) player.getOpenMenu();

        // Page 1 has no previous page, and the item check means the button only works when the
        // menu placed something there. For example, on page 3 a click on a filled slot 45 reopens
        // page 2.
        if (event.getSlot() == 45 && openMenu.getPage() != 1 && event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
            inventoryManager.openInventory(player, openMenu.getPlayerUUID(), openMenu.getPage() - 1);
            return;
        }

        if (event.getSlot() == 49) {
            player.getPlayer().closeInventory();
        }

        // An empty slot 53 means no further page was rendered, so the page number is never
        // advanced past the last filled page.
        if (event.getSlot() == 53 && event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
            inventoryManager.openInventory(player, openMenu.getPlayerUUID(), openMenu.getPage() + 1);
            return;
        }

        // Keys are menu slots and values are the snapshots shown there. A left click opens the
        // stored inventory itself, and any other click type opens the detail menu for the same
        // snapshot. The current HistoryMenu is passed along so those menus can return to this
        // page.
        for (Map.Entry<Integer, InventoryInfo> entry : openMenu.getInventories().entrySet()) {
            if (entry.getKey() == event.getSlot()) {
                if (event.isLeftClick()) {
                    inventoryManager.openPlayerInventory(player, entry.getValue().getPlayerUUID(), entry.getValue(), openMenu);
                } else {
                    inventoryManager.openPlayerDetailInventory(player, entry.getValue().getPlayerUUID(), entry.getValue(), openMenu);
                }
            }
        }
    }

    /**
     * Same paging and close buttons as onClick, but for the ender chest history list. Every listed
     * snapshot opens the ender chest view, whatever the click type.
     */
    @EventHandler
    public void onClickEnderchest(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }
        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }
        if (player.getOpenMenu().getType() != MenuType.INVENTORY_HISTORY_ENDERCHEST) {
            return;
        }

        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        event.setCancelled(true);
        HistoryMenu openMenu = (HistoryMenu) player.getOpenMenu();

        // Paging mirrors onClick: page 1 never goes back, and both arrows need a non-air item in
        // their slot.
        if (event.getSlot() == 45 && openMenu.getPage() != 1 && event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
            inventoryManager.openEnderchestInventory(player, openMenu.getPlayerUUID(), openMenu.getPage() - 1);
            return;
        }
        if (event.getSlot() == 49) {
            player.getPlayer().closeInventory();
        }
        if (event.getSlot() == 53 && event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
            inventoryManager.openEnderchestInventory(player, openMenu.getPlayerUUID(), openMenu.getPage() + 1);
            return;
        }

        for (Map.Entry<Integer, InventoryInfo> entry : openMenu.getInventories().entrySet()) {
            if (entry.getKey() == event.getSlot()) {
                inventoryManager.openPlayerEnderchestInventory(player, entry.getValue().getPlayerUUID(), entry.getValue(), openMenu);
            }
        }
    }

    /**
     * Handles the view of one stored inventory snapshot. Slot 45 returns to the history list, 46
     * and 52 step to the previous or next snapshot, and 48 copies the snapshot to the viewer. Slot
     * 50 restores it to the target, 51 sets the target's XP, and 49 closes the view. Each button
     * cancels its own click when it acts.
     */
    @EventHandler
    public void onClickInv(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }
        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }
        if (player.getOpenMenu().getType() != MenuType.INVENTORY_HISTORY_PLAYER) {
            return;
        }

        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        // Without the edit permission every click in the view is cancelled. With it, ordinary
        // slots stay editable and only the button slots below cancel themselves.
        event.setCancelled(!event.getWhoClicked().hasPermission("invsave.inventory.history.edit"));

        InventoryPlayerMenu openMenu = (InventoryPlayerMenu) player.getOpenMenu();

        if (event.getSlot() == 45) {
            event.setCancelled(true);
            // A view opened without a history list (getHistoryMenu is null) returns to page 1.
            // Otherwise the list reopens on the page the view was opened from, e.g. page 4.
            if (openMenu.getHistoryMenu() == null) {
                inventoryManager.openInventory(player, openMenu.getPlayerUUID(), 1);
            } else {
                inventoryManager.openInventory(player, openMenu.getPlayerUUID(), openMenu.getHistoryMenu().getPage());
            }
        }
        if (event.getSlot() == 46) {
            event.setCancelled(true);
            // Snapshots are chained through their previous and next info. At either end the getter
            // returns null, so the click is cancelled and nothing else happens.
            if (openMenu.getCurrentInventory().getPreviousInventoryInfo() != null) {
                inventoryManager.openPlayerInventory(player, openMenu.getPlayerUUID(), openMenu.getCurrentInventory().getPreviousInventoryInfo(), openMenu.getHistoryMenu());
            }
        }
        // The admin buttons each need their own permission. Without it the slot acts like any
        // other slot, and cancellation follows the edit permission checked above.
        if (event.getSlot() == 48 && event.getWhoClicked().hasPermission("invsave.inventory.admin.load-inventory-to-admin")) {
            event.setCancelled(true);
            inventoryManager.setInventoryToViewer(player);
        }
        if (event.getSlot() == 49) {
            player.getPlayer().closeInventory();
        }
        if (event.getSlot() == 50 && event.getWhoClicked().hasPermission("invsave.inventory.admin.load-inventory-to-player")) {
            event.setCancelled(true);
            // The open menu is passed here, and it carries both the target UUID and the snapshot
            // currently shown.
            inventoryManager.setInventoryToPlayer(player, openMenu);
        }
        if (event.getSlot() == 51 && event.getWhoClicked().hasPermission("invsave.inventory.admin.set-up-xp-to-player")) {
            event.setCancelled(true);
            inventoryManager.setXpLevelToPlayer(player, openMenu);
        }
        if (event.getSlot() == 52) {
            event.setCancelled(true);
            if (openMenu.getCurrentInventory().getNextInventoryInfo() != null) {
                inventoryManager.openPlayerInventory(player, openMenu.getPlayerUUID(), openMenu.getCurrentInventory().getNextInventoryInfo(), openMenu.getHistoryMenu());
            }
        }
    }

    /**
     * Detail view for one snapshot, where every click is cancelled. Slots 45 and 49 return or
     * close as in the snapshot view. Other slots run the commands and teleport that the menu's
     * YAML config assigns to that position.
     */
    @EventHandler
    public void onClickPlayerDetailInventory(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }

        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }
        if (player.getOpenMenu().getType() != MenuType.INVENTORY_HISTORY_PLAYER_DETAIL) {
            return;
        }

        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        event.setCancelled(true);

        InventoryPlayerMenu openMenu = (InventoryPlayerMenu) player.getOpenMenu();

        if (event.getSlot() == 45) {
            if (openMenu.getHistoryMenu() == null) {
                inventoryManager.openInventory(player, openMenu.getPlayerUUID(), 1);
            } else {
                inventoryManager.openInventory(player, openMenu.getPlayerUUID(), openMenu.getHistoryMenu().getPage());
            }
        }
        if (event.getSlot() == 49) {
            player.getPlayer().closeInventory();
        }

        // The config is looked up by the menu's name and may be missing; in that case only the
        // fixed buttons do anything.
        YamlConfiguration menuConfig = MenuManager.getMenuConfig(openMenu.getName());
        if (menuConfig != null && menuConfig.isSet("Items")) {
            // Every item key whose position equals the clicked slot fires, so two items configured
            // at the same position both run. Commands run before the teleport, and the menu's
            // replacers are passed to both.
            for (String key : menuConfig.getConfigurationSection("Items").getKeys(false)) {
                if (menuConfig.getInt("Items." + key + ".position") == event.getSlot()) {
                    ItemCreator.runCommands(openMenu, "Items." + key, menuConfig, openMenu.getReplacers());
                    ItemCreator.runTeleport(openMenu, "Items." + key, menuConfig, openMenu.getReplacers());
                }
            }
        }
    }

    /**
     * Ender chest counterpart of onClickInv, with the same navigation slots and no XP button.
     * Slots 48 and 50 need the ender chest admin permissions.
     */
    @EventHandler
    public void onClickEnderchestInv(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }

        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }

        if (player.getOpenMenu().getType() != MenuType.INVENTORY_HISTORY_PLAYER_ENDERCHEST) {
            return;
        }

        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        event.setCancelled(!event.getWhoClicked().hasPermission("invsave.enderchest.history.edit"));

        InventoryPlayerMenu openMenu = (InventoryPlayerMenu) player.getOpenMenu();

        if (event.getSlot() == 45) {
            event.setCancelled(true);
            if (openMenu.getHistoryMenu() == null) {
                inventoryManager.openEnderchestInventory(player, openMenu.getPlayerUUID(), 1);
            } else {
                inventoryManager.openEnderchestInventory(player, openMenu.getPlayerUUID(), openMenu.getHistoryMenu().getPage());
            }
        }
        if (event.getSlot() == 46) {
            event.setCancelled(true);
            if (openMenu.getCurrentInventory().getPreviousInventoryInfo() != null) {
                inventoryManager.openPlayerEnderchestInventory(player, openMenu.getPlayerUUID(), openMenu.getCurrentInventory().getPreviousInventoryInfo(), openMenu.getHistoryMenu());
            }
        }
        if (event.getSlot() == 48 && event.getWhoClicked().hasPermission("invsave.inventory.enderchest.admin.load-inventory-to-admin")) {
            event.setCancelled(true);
            inventoryManager.setInventoryToViewer(player);
        }
        if (event.getSlot() == 49) {
            player.getPlayer().closeInventory();
        }
        if (event.getSlot() == 50 && event.getWhoClicked().hasPermission("invsave.inventory.enderchest.admin.load-inventory-to-player")) {
            event.setCancelled(true);
            // Unlike the inventory restore, this passes the stored inventory and the target UUID
            // rather than the whole menu.
            inventoryManager.setEnderchestToPlayer(player, openMenu.getCurrentInventory().getInventory(), openMenu.getPlayerUUID());
        }
        if (event.getSlot() == 52) {
            event.setCancelled(true);
            if (openMenu.getCurrentInventory().getNextInventoryInfo() != null) {
                inventoryManager.openPlayerEnderchestInventory(player, openMenu.getPlayerUUID(), openMenu.getCurrentInventory().getNextInventoryInfo(), openMenu.getHistoryMenu());
            }
        }
    }

    /**
     * Live view of an offline player's inventory. Viewers without the offline edit permission
     * can't change anything, and slot 49 is always cancelled and closes the view. Edits by
     * permitted viewers are written back when the view closes.
     */
    @EventHandler
    public void onClickOfflineInv(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }
        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }
        if (player.getOpenMenu().getType() != MenuType.INVENTORY_OFFLINE) {
            return;
        }

        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        if (!event.getWhoClicked().hasPermission("invsave.inventory.offline.edit")) {
            event.setCancelled(true);
        }
        if (event.getSlot() == 49) {
            event.setCancelled(true);
            player.getPlayer().closeInventory();
        }
    }

    /**
     * Writes an offline inventory view back to the target's stored data when a viewer with edit
     * permission closes it. The username is resolved first, since the offline player is loaded by
     * both name and UUID. If the lookup yields null, the unknown-username message text is used in
     * its place. The write is skipped, with a message, when the target is online at callback time.
     */
    @EventHandler
    public void onCloseOfflineInv(final InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player)) {
            return;
        }
        final InvSavePlayer invSavePlayer = InvSavePlayer.getPlayer((Player) e.getPlayer());
        if (invSavePlayer == null || invSavePlayer.getOpenMenu() == null) {
            return;
        }
        if (invSavePlayer.getOpenMenu().getType() != MenuType.INVENTORY_OFFLINE) {
            return;
        }

        if (!invSavePlayer.getOpenMenu().getInventory().equals(e.getInventory())) {
            return;
        }

        if (!e.getPlayer().hasPermission("invsave.inventory.offline.edit")) {
            return;
        }
        final InventoryPlayerMenu creator = (InventoryPlayerMenu) invSavePlayer.getOpenMenu();

        UUIDManager.getNameFromUUID(creator.getPlayerUUID(), new Callback<String>() {
            @Override
            public void onSuccess(String s) {
                if (s == null) {
                    s = Messages.getRowMessage("General.PLAYER_UNKNOWN_USERNAME");
                }
                // Checked inside the callback rather than before the lookup, so a target who logs
                // in while the name is being resolved is still caught.
                if (Bukkit.getPlayer(creator.getPlayerUUID()) != null) {
                    invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("Inventory.View.PLAYER_DATA_SAVED_ERROR_ONLINE").replace("%playerName%", s));
                    return;
                }
                try {
                    NMSPlayer.getOfflinePlayer(s, creator.getPlayerUUID(), new Callback<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            // A null player means nothing was loaded. Unlike onError, this path
                            // sends the viewer no message.
                            if (player == null) {
                                return;
                            }
                            // Copies indices 0 to 40 one by one from the view into the loaded
                            // player's inventory, so the view's first 41 slots must follow the
                            // player inventory's index layout. e.getInventory() is read when this
                            // callback runs, after the close.
                            for (int i = 0; i < 41; i++) {
                                player.getInventory().setItem(i, e.getInventory().getItem(i));
                            }
                            // Player.saveData writes the player's state to the server's player
                            // data, so the copied items persist only through this call.
                            player.saveData();
                        }
                        @Override
                        public void onError() {
                            invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("General.PLAYER_UUID_NOT_FOUND"));
                        }
                    });
                } catch (Exception e1) {
                    // An exception thrown while starting the offline load is only logged. The
                    // viewer gets no message and the edits from the closed view are not written.
                    InventorySaver.getInstance().getLogger().warning("Ouch! There was an error occurred when getting offline player. Maybe this helps you to solve this error: " + e1.getMessage());
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Offline ender chest view. Without the edit permission every click is cancelled and handling
     * stops. With it, slot 31 closes the view and other slots stay editable until the close
     * handler writes them back.
     */
    @EventHandler
    public void onClickOfflineEnderInv(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }
        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }
        if (player.getOpenMenu().getType() != MenuType.INVENTORY_OFFLINE_ENDERCHEST) {
            return;
        }

        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        if (!event.getWhoClicked().hasPermission("invsave.enderchest.offline.edit")) {
            event.setCancelled(true);
            return;
        }

        if (event.getSlot() == 31) {
            event.setCancelled(true);
            player.getPlayer().closeInventory();
        }
    }

    /**
     * Same write-back flow as onCloseOfflineInv, here for the ender chest view and gated by the
     * ender chest offline edit permission.
     */
    @EventHandler
    public void onCloseOfflineEnderInv(final InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player)) {
            return;
        }
        final InvSavePlayer invSavePlayer = InvSavePlayer.getPlayer((Player) e.getPlayer());
        if (invSavePlayer == null || invSavePlayer.getOpenMenu() == null) {
            return;
        }
        if (invSavePlayer.getOpenMenu().getType() != MenuType.INVENTORY_OFFLINE_ENDERCHEST) {
            return;
        }

        if (!invSavePlayer.getOpenMenu().getInventory().equals(e.getInventory())) {
            return;
        }

        if (!e.getPlayer().hasPermission("invsave.enderchest.offline.edit")) {
            return;
        }

        final InventoryPlayerMenu creator = (InventoryPlayerMenu) invSavePlayer.getOpenMenu();

        UUIDManager.getNameFromUUID(creator.getPlayerUUID(), new Callback<String>() {
            @Override
            public void onSuccess(String s) {
                if (s == null) {
                    s = Messages.getRowMessage("General.PLAYER_UNKNOWN_USERNAME");
                }
                if (Bukkit.getPlayer(creator.getPlayerUUID()) != null) {
                    invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("Inventory.View.PLAYER_DATA_SAVED_ERROR_ONLINE").replace("%playerName%", s));
                    return;
                }
                try {
                    NMSPlayer.getOfflinePlayer(s, creator.getPlayerUUID(), new Callback<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            if (player == null) {
                                return;
                            }
                            // An ender chest has 27 slots, so indices 0 to 26 of the view are
                            // copied onto the loaded player's ender chest before saveData stores
                            // it.
                            for (int i = 0; i < 27; i++) {
                                player.getEnderChest().setItem(i, e.getInventory().getItem(i));
                            }
                            player.saveData();
                        }

                        @Override
                        public void onError() {
                            invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("General.PLAYER_UUID_NOT_FOUND"));
                        }
                    });
                } catch (Exception e1) {
                    InventorySaver.getInstance().getLogger().warning("Ouch! There was an error occurred when getting offline player. Maybe this helps you to solve this error: " + e1.getMessage());
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Live view of an online player's inventory. Only slots 48 and 49 are handled here, both
     * cancelled, and 49 also closes the view. Permission checks and syncing for the other slots
     * happen in onClickWatcher.
     */
    @EventHandler
    public void onClickEditInv(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }
        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }
        if (player.getOpenMenu().getType() != MenuType.INVENTORY_ACTUAL_PLAYER) {
            return;
        }

        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        if (event.getSlot() == 49) {
            event.setCancelled(true);
            player.getPlayer().closeInventory();
        }
        if (event.getSlot() == 48) {
            event.setCancelled(true);
        }
    }

    /**
     * Live ender chest view: slots 30 and 31 are cancelled and 31 also closes the view. Other
     * slots are left to onClickWatcher.
     */
    @EventHandler
    public void onClickEditEnderchestInv(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }
        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (player == null || player.getOpenMenu() == null) {
            return;
        }
        if (player.getOpenMenu().getType() != MenuType.ENDERCHEST_ACTUAL_PLAYER) {
            return;
        }

        if (!player.getOpenMenu().getInventory().equals(event.getClickedInventory())) {
            return;
        }

        if (event.getSlot() == 30) {
            event.setCancelled(true);
        }
        if (event.getSlot() == 31) {
            event.setCancelled(true);
            player.getPlayer().closeInventory();
        }
    }

    /**
     * Registers the joining player and, when enabled, saves the join-time inventory and ender
     * chest with cause LOGIN. LOWEST priority runs this before handlers at higher priorities, so
     * the tracked InvSavePlayer already exists when they run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(final PlayerJoinEvent e) {
        InvSavePlayer.addPlayer(e.getPlayer());
        // The contents go into new inventories before savePlayer is called, so the saved snapshot
        // reflects the join moment even if the callback runs later.
        final Inventory inventory = Bukkit.createInventory(e.getPlayer(), InventoryType.PLAYER);
        inventory.setContents(e.getPlayer().getInventory().getContents());
        final Inventory enderchestInventory = Bukkit.createInventory(e.getPlayer(), InventoryType.ENDER_CHEST);
        enderchestInventory.setContents(e.getPlayer().getEnderChest().getContents());
        inventoryManager.savePlayer(e.getPlayer(), new Callback<Void>() {
            @Override
            public void onSuccess() {
                // Saving is deferred to savePlayer's success callback, so the snapshots are only
                // saved after the player record has been stored.
                if (config.getBoolean("Inventory.Save.login")) {
                    inventoryManager.saveInventory(e.getPlayer(), inventory, InventorySaveCause.LOGIN, false, new Callback<>());
                }
                if (config.getBoolean("Enderchest.Save.login")) {
                    inventoryManager.saveEnderchestInventory(e.getPlayer(), enderchestInventory, InventorySaveCause.LOGIN, false, new Callback<>());
                }
            }
        });
    }


    /**
     * Removes the player from tracking and saves the quit-time inventory and ender chest with
     * cause LOGOUT. Inventory and ender chest use separate config keys, so either can be enabled
     * alone.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogout(PlayerQuitEvent event) {
        InvSavePlayer.removePlayer(event.getPlayer());
        if (config.getBoolean("Inventory.Save.logout")) {
            // Same pattern as on join: a fresh inventory of the same type holds the contents
            // handed to the manager.
            Inventory inventory = Bukkit.createInventory(event.getPlayer(), InventoryType.PLAYER);
            inventory.setContents(event.getPlayer().getInventory().getContents());
            inventoryManager.saveInventory(event.getPlayer(), inventory, InventorySaveCause.LOGOUT, false, new Callback<>());
        }
        if (config.getBoolean("Enderchest.Save.logout")) {
            Inventory inventory = Bukkit.createInventory(event.getPlayer(), InventoryType.ENDER_CHEST);
            inventory.setContents(event.getPlayer().getEnderChest().getContents());
            inventoryManager.saveEnderchestInventory(event.getPlayer(), inventory, InventorySaveCause.LOGOUT, false, new Callback<>());
        }
    }

    /**
     * Saves the inventory and ender chest with cause DEATH, each behind its own flag. At LOWEST
     * priority this runs before handlers at higher priorities, while the player's inventory still
     * holds the items about to drop.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (config.getBoolean("Inventory.Save.death")) {
            Inventory inventory = Bukkit.createInventory(event.getEntity(), InventoryType.PLAYER);
            inventory.setContents(event.getEntity().getInventory().getContents());
            inventoryManager.saveInventory(event.getEntity(), inventory, InventorySaveCause.DEATH, false, new Callback<>());
        }
        if (config.getBoolean("Enderchest.Save.death")) {
            Inventory inventory = Bukkit.createInventory(event.getEntity(), InventoryType.ENDER_CHEST);
            inventory.setContents(event.getEntity().getEnderChest().getContents());
            inventoryManager.saveEnderchestInventory(event.getEntity(), inventory, InventorySaveCause.DEATH, false, new Callback<>());
        }
    }

    /**
     * Pushes a watched player's inventory and ender chest to everyone watching them after that
     * player clicks, so live views follow the change.
     */
    @EventHandler
    public void onClickPlayer(final InventoryClickEvent e) {
        if (e.getSlot() == -999) {
            return;
        }
        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }
        if (inventoryManager.isWatching((Player) e.getWhoClicked())) {
            //It must be run later because if we get inventory now we get old data
            new BukkitRunnable() {
                public void run() {
                    inventoryManager.setInventoryToWatchersFromPlayers((Player) e.getWhoClicked());
                }
            }.runTaskLater(InventorySaver.getInstance(), 0L);
        }
        if (inventoryManager.isEnderchestWatching((Player) e.getWhoClicked())) {
            //It must be run later because if we get inventory now we get old data
            new BukkitRunnable() {
                public void run() {
                    inventoryManager.setEnderchestToWatchersFromPlayers((Player) e.getWhoClicked());
                }
            }.runTaskLater(InventorySaver.getInstance(), 0L);
        }
    }

    /**
     * Any click by a watcher is cancelled without the actual edit permission, including clicks in
     * their own inventory half. With the permission, the watcher's view is copied back into the
     * watched player one tick later. The same permission covers both the inventory and the ender
     * chest views.
     */
    @EventHandler
    public void onClickWatcher(InventoryClickEvent event) {
        if (event.getSlot() == -999) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        final InvSavePlayer invSavePlayer = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (inventoryManager.isWatcher(invSavePlayer)) {
            if (!event.getWhoClicked().hasPermission("invsave.inventory.actual.edit")) {
                event.setCancelled(true);
            } else {
                // Delayed one tick so the click has been applied to the view before its contents
                // are copied to the player.
                new BukkitRunnable() {
                    public void run() {
                        inventoryManager.setInventoryToPlayersFromWatchers(invSavePlayer);
                    }
                }.runTaskLater(InventorySaver.getInstance(), 0L);
            }
        }
        if (inventoryManager.isEnderchestWatcher(invSavePlayer)) {
            if (!event.getWhoClicked().hasPermission("invsave.inventory.actual.edit")) {
                event.setCancelled(true);
            } else {
                new BukkitRunnable() {
                    public void run() {
                        inventoryManager.setEnderchestToPlayersFromWatchers(invSavePlayer);
                    }
                }.runTaskLater(InventorySaver.getInstance(), 0L);
            }
        }
    }

    /**
     * Drag counterpart of onClickWatcher. A drag has no single slot, so there is no -999 check,
     * and the same permission decides between cancelling and syncing back one tick later.
     */
    @EventHandler
    public void onDragWatcher(final InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        final InvSavePlayer invSavePlayer = InvSavePlayer.getPlayer((Player) event.getWhoClicked());
        if (inventoryManager.isWatcher(invSavePlayer)) {
            if (!event.getWhoClicked().hasPermission("invsave.inventory.actual.edit")) {
                event.setCancelled(true);
            } else {
                new BukkitRunnable() {
                    public void run() {
                        inventoryManager.setInventoryToPlayersFromWatchers(invSavePlayer);
                    }
                }.runTaskLater(InventorySaver.getInstance(), 0L);
            }
        }
        if (inventoryManager.isEnderchestWatcher(invSavePlayer)) {
            if (!event.getWhoClicked().hasPermission("invsave.inventory.actual.edit")) {
                event.setCancelled(true);
            } else {
                new BukkitRunnable() {
                    public void run() {
                        inventoryManager.setEnderchestToPlayersFromWatchers(invSavePlayer);
                    }
                }.runTaskLater(InventorySaver.getInstance(), 0L);
            }
        }
    }

    /**
     * Drag counterpart of onClickPlayer: refreshes watchers one tick after a watched player drags
     * items.
     */
    @EventHandler
    public void onDragPlayer(final InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }
        if (inventoryManager.isWatching((Player) e.getWhoClicked())) {
            //It must be run later because if we get inventory now we get old data
            new BukkitRunnable() {
                public void run() {
                    inventoryManager.setInventoryToWatchersFromPlayers((Player) e.getWhoClicked());
                }
            }.runTaskLater(InventorySaver.getInstance(), 0L);
        }
        if (inventoryManager.isEnderchestWatching((Player) e.getWhoClicked())) {
            //It must be run later because if we get inventory now we get old data
            new BukkitRunnable() {
                public void run() {
                    inventoryManager.setEnderchestToWatchersFromPlayers((Player) e.getWhoClicked());
                }
            }.runTaskLater(InventorySaver.getInstance(), 0L);
        }
    }

    /**
     * Refreshes watchers when a watched player drops an item. Unlike the other sync handlers, this
     * call runs at once rather than one tick later.
     */
    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        if (inventoryManager.isWatching(event.getPlayer())) {
            inventoryManager.setInventoryToWatchersFromPlayers(event.getPlayer());
        }
        if (inventoryManager.isEnderchestWatching(event.getPlayer())) {
            inventoryManager.setEnderchestToWatchersFromPlayers(event.getPlayer());
        }
    }

    /**
     * Refreshes watchers one tick after a watched player picks up an item, once the item is in
     * their inventory.
     */
    @EventHandler
    public void onItemPickUp(PlayerPickupItemEvent e) {
        if (inventoryManager.isWatching(e.getPlayer())) {
            //It must be run later because if we get inventory now we get old data
            new BukkitRunnable() {
                public void run() {
                    inventoryManager.setInventoryToWatchersFromPlayers(e.getPlayer());
                }
            }.runTaskLater(InventorySaver.getInstance(), 0L);
        }
        if (inventoryManager.isEnderchestWatching(e.getPlayer())) {
            //It must be run later because if we get inventory now we get old data
            new BukkitRunnable() {
                public void run() {
                    inventoryManager.setEnderchestToWatchersFromPlayers(e.getPlayer());
                }
            }.runTaskLater(InventorySaver.getInstance(), 0L);
        }
    }

    /**
     * Any inventory close removes the player from both watcher registrations, so a watcher stops
     * getting updates as soon as any window they have open closes.
     */
    @EventHandler
    public void onCloseInventoryWatcher(InventoryCloseEvent event) {
        InvSavePlayer player = InvSavePlayer.getPlayer((Player) event.getPlayer());
        inventoryManager.removeWatcher(player);
        inventoryManager.removeEnderchestWatcher(player);
    }

    /**
     * Clicking a jukebox that has no record playing can change the held item without firing an
     * inventory click. Watchers of that player's inventory are therefore refreshed one tick later,
     * once the change has taken effect.
     */
    @EventHandler
    public void onPlayerInteractEvent(PlayerInteractEvent e) {
        if (e.getClickedBlock() == null) {
            return;
        }
        // The block state is taken twice, once for the type check and once for getPlaying. Clicks
        // on blocks that are not jukeboxes, or on jukeboxes already playing, do nothing here.
        if (e.getClickedBlock().getState() instanceof Jukebox && ((Jukebox) e.getClickedBlock().getState()).getPlaying() == Material.AIR) {
            new BukkitRunnable() {
                public void run() {
                    inventoryManager.setInventoryToWatchersFromPlayers(e.getPlayer());
                }
            }.runTaskLater(InventorySaver.getInstance(), 0L);
        }
    }

}
