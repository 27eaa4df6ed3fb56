/*
 * Bukkit listener that freezes any player the sync manager currently tracks by cancelling their
 * interactions, movement, item pickup, drops and commands. On join it hands the player to the
 * manager to load. On quit it asks the manager to save all synced data and counts the success
 * callbacks, removing the player's sync lock once every expected step has reported. It also writes
 * edits made in the admin sync menus back to the database. The player inventory menu copies 41
 * slots and the enderchest menu copies 27, and either is saved only when the edited player holds
 * no sync lock.
 */
package cz.bririza.invsave.events;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.configuration.Messages;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.models.SyncInventory;
import cz.bririza.invsave.manager.InventorySyncManager;
import cz.bririza.invsave.menu.inventory.InventoryPlayerMenu;
import cz.bririza.invsave.utils.InvSavePlayer;
import cz.bririza.invsave.utils.MenuType;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

public class InventorySyncEvents implements Listener {

    private final InventorySyncManager inventorySyncManager;
    private final FileConfiguration config;
    private final InventorySaver plugin;

    /**
     * All three references are read once from the plugin singleton, so the listener must be built
     * only after the plugin has its sync manager and config in place.
     */
    public InventorySyncEvents(){
        this.inventorySyncManager = InventorySaver.getInstance().getInventorySyncManager();
        this.config = InventorySaver.getInstance().getConfig();
        this.plugin = InventorySaver.getInstance();
    }

    @EventHandler
    public void onPlayerInteractEvent(PlayerInteractEvent event){
        // The manager's player set acts as a freeze list: while a UUID is in it, every interaction
        // by that player is cancelled.
        if(inventorySyncManager.containsPlayer(event.getPlayer().getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerMoveEvent(PlayerMoveEvent event){
        if(inventorySyncManager.containsPlayer(event.getPlayer().getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onEntityPickupItemEvent(EntityPickupItemEvent event){
        // The pickup event fires for any living entity, so anything that is not a player is
        // skipped before the UUID lookup.
        if(!(event.getEntity() instanceof Player))
            return;

        if(inventorySyncManager.containsPlayer(event.getEntity().getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerDropItemEvent(PlayerDropItemEvent event){
        if(inventorySyncManager.containsPlayer(event.getPlayer().getUniqueId()))
            event.setCancelled(true);
    }

    /**
     * HIGHEST priority makes this handler run after the lower-priority join handlers of other
     * listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoinSyncEvent(PlayerJoinEvent e){
        plugin.sendDebugMessage("LOAD " + e.getPlayer().getName() + " - Player connected to server");
        inventorySyncManager.loadPlayer(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuitSyncEvent(PlayerQuitEvent e){
        plugin.sendDebugMessage("SAVE " + e.getPlayer().getName() + " - Player quitting the server");

        // The world stays null unless per-world sync is enabled, and saveAll receives it as given.
        World world = null;
        if(config.getBoolean("Sync.General.perWorld"))
            world = e.getPlayer().getWorld();

        // One callback instance is shared by every save step, so its counter accumulates across
        // the calls to onSuccess. The synchronized methods make concurrent calls increment and
        // read the counter one at a time.
        inventorySyncManager.saveAll(e.getPlayer(), world, new Callback<Void>(){
            int counter;

            public synchronized void addCounter(){
                counter++;
            }

            public synchronized int getCounter(){
                return counter;
            }

            @Override
            public synchronized void onSuccess() {
                // Expected steps are a base of 1, plus 1 each for inventory sync, enderchest sync
                // and economy. Both config keys default to true. Example: with everything enabled
                // and economy on, count is 4, so the fourth onSuccess triggers lock removal.
                int count = 1;
                addCounter();

                if(plugin.getConfig().getBoolean("Sync.Data.inventory", true))
                    count++;

                if(plugin.getConfig().getBoolean("Sync.Data.enderchest", true))
                    count++;

                if(InventorySaver.getInstance().isEconomyEnabled())
                    count++;

                plugin.sendDebugMessage("SAVE " + e.getPlayer().getName() + " - Saving player data... Step " + counter + "/" + count);

                // Only the call that brings the counter exactly to count removes the lock. A step
                // that reports through onError instead of onSuccess never increments the counter,
                // and the lock then stays.
                if(getCounter() == count){
                    plugin.sendDebugMessage("SAVE " + e.getPlayer().getName() + " - Removing sync lock");
                    inventorySyncManager.removePlayerLock(e.getPlayer().getUniqueId(), new Callback<UUID>(){
                        @Override
                        public void onSuccess() {
                            plugin.sendDebugMessage("SAVE " + e.getPlayer().getName() + " - Sync lock removed");
                        }

                        @Override
                        public void onError(Exception exception) {
                            plugin.sendDebugMessage("SAVE " + e.getPlayer().getName() + " - Failed to remove sync lock");
                            // After logging, the failure is passed on to the base Callback's error
                            // handling.
                            super.onError(exception);
                        }
                    });
                }
            }
        });

    }

    @EventHandler
    public void onCloseSyncInventory(InventoryCloseEvent e){
        // The closer is a HumanEntity, so the cast to Player further down is valid only after this
        // check.
        if(!(e.getPlayer() instanceof Player))
            return;

        InvSavePlayer invSavePlayer = InvSavePlayer.getPlayer((Player) e.getPlayer());

        if(invSavePlayer == null || invSavePlayer.getOpenMenu() == null)
            return;

        // Only a SYNC_INVENTORY menu counts, and only when its inventory is the exact one being
        // closed, so closing any other view saves nothing.
        if(invSavePlayer.getOpenMenu().getType() != MenuType.SYNC_INVENTORY)
            return;

        if(!invSavePlayer.getOpenMenu().getInventory().equals(e.getInventory()))
            return;

        // Without the edit permission the menu acts as read-only, and whatever changed on screen
        // is not persisted.
        if(!e.getPlayer().hasPermission("invsave.sync.inventory.edit"))
            return;

        // The cast relies on SYNC_INVENTORY menus being InventoryPlayerMenu instances, which carry
        // the target player's UUID and name.
        InventoryPlayerMenu creator = (InventoryPlayerMenu) invSavePlayer.getOpenMenu();

        //Save inventory only if player has no sync lock
        inventorySyncManager.hasPlayerLock(creator.getPlayerUUID(), new Callback<Boolean>(){
            @Override
            public void onSuccess(Boolean locked) {
                //Player has sync lock, to save inventory please wait until sync is done
                if(locked){
                    // A locked target means a sync is in progress, so the edit is dropped and the
                    // editor is told the target's name.
                    invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("Sync.Edit.LOCKED").replace("%playerName%", creator.getPlayerName()));
                    return;
                }

                SyncInventory inventory = new SyncInventory();
                inventory.setUuid(creator.getPlayerUUID());

                // Slots 0 to 40 of the menu are copied index for index into a fresh, holder-less
                // PLAYER-type inventory, giving 41 slots that match Bukkit's player inventory
                // size. Empty slots copy as null.
                Inventory inv = Bukkit.createInventory(null, InventoryType.PLAYER);
                for (int i = 0; i < 41; i++)
                    inv.setItem(i, e.getInventory().getItem(i));

                inventory.setInventory(inv);

                //Save inventory into database
                inventorySyncManager.saveInventory(inventory, new Callback<Void>(){
                    @Override
                    public void onSuccess() {
                        invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("Sync.Edit.SAVED").replace("%playerName%", creator.getPlayerName()));
                    }

                    @Override
                    public void onError(Exception exception) {
                        invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("Sync.Edit.ERROR").replace("%playerName%", creator.getPlayerName()));
                    }
                });
            }
        });
    }

    @EventHandler
    public void onCloseSyncEnderchestInventory(InventoryCloseEvent e){
        // Same gate sequence as the inventory handler, but for SYNC_INVENTORY_ENDERCHEST menus and
        // the enderchest edit permission.
        if(!(e.getPlayer() instanceof Player))
            return;

        InvSavePlayer invSavePlayer = InvSavePlayer.getPlayer((Player) e.getPlayer());

        if(invSavePlayer == null || invSavePlayer.getOpenMenu() == null)
            return;

        if(invSavePlayer.getOpenMenu().getType() != MenuType.SYNC_INVENTORY_ENDERCHEST)
            return;

        if(!invSavePlayer.getOpenMenu().getInventory().equals(e.getInventory()))
            return;

        if(!e.getPlayer().hasPermission("invsave.sync.enderchest.edit"))
            return;

        InventoryPlayerMenu creator = (InventoryPlayerMenu) invSavePlayer.getOpenMenu();

        //Save enderchest only if player has no sync lock
        inventorySyncManager.hasPlayerLock(creator.getPlayerUUID(), new Callback<Boolean>(){
            @Override
            public void onSuccess(Boolean locked) {
                //Player has sync lock, to save inventory please wait until sync is done
                if(locked){
                    invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("Sync.Edit.LOCKED_ENDERCHEST").replace("%playerName%", creator.getPlayerName()));
                    return;
                }

                // The same SyncInventory model is reused here, with only its enderchest field
                // filled.
                SyncInventory inventory = new SyncInventory();
                inventory.setUuid(creator.getPlayerUUID());

                // 27 is the standard enderchest size, so the whole menu maps onto the new
                // ENDER_CHEST inventory.
                Inventory inv = Bukkit.createInventory(null, InventoryType.ENDER_CHEST);
                for (int i = 0; i < 27; i++)
                    inv.setItem(i, e.getInventory().getItem(i));

                inventory.setEnderchest(inv);

                //Save enderchest into database
                inventorySyncManager.saveEnderchest(inventory, new Callback<Void>(){
                    @Override
                    public void onSuccess() {
                        invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("Sync.Edit.SAVED_ENDERCHEST").replace("%playerName%", creator.getPlayerName()));
                    }

                    @Override
                    public void onError(Exception exception) {
                        invSavePlayer.getPlayer().sendMessage(Messages.getRowMessage("Sync.Edit.ERROR_ENDERCHEST").replace("%playerName%", creator.getPlayerName()));
                    }
                });
            }
        });
    }

    @EventHandler
    public void onCommandExecuted(PlayerCommandPreprocessEvent event){
        //If player is syncing or waiting for sync, cancel command
        if(inventorySyncManager.containsPlayer(event.getPlayer().getUniqueId()) || inventorySyncManager.containsWaitingPlayer(event.getPlayer().getUniqueId()))
            event.setCancelled(true);
    }


}
