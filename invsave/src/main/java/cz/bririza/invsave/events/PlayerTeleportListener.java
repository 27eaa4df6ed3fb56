/*
 * When a teleport takes a player to another world, saves a snapshot of the inventory and one of
 * the ender chest, both with cause WORLD_CHANGE. Each snapshot is saved only when its
 * beforeTeleport config flag is on.
 */
package cz.bririza.invsave.events;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.menu.inventory.InventoryManager;
import cz.bririza.invsave.utils.InventorySaveCause;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;

public class PlayerTeleportListener implements Listener {

    private final InventoryManager inventoryManager;
    private final FileConfiguration config;

    /**
     * Reads the manager and the config from the plugin instance once, so the listener must be
     * built after both exist.
     */
    public PlayerTeleportListener(){
        this.inventoryManager = InventorySaver.getInstance().getInventoryManager();
        this.config = InventorySaver.getInstance().getConfig();
    }

    /**
     * Runs at default priority without ignoreCancelled, so it also runs for teleports that another
     * listener has cancelled.
     */
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if(event.getFrom().getWorld().equals(event.getTo().getWorld()))
            return;

        if(config.getBoolean("Inventory.Save.WorldChange.beforeTeleport")) {
            // Copies the current contents into a separate PLAYER-type inventory instead of passing
            // the live one.
            Inventory inventory = Bukkit.createInventory(event.getPlayer(), InventoryType.PLAYER);
            inventory.setContents(event.getPlayer().getInventory().getContents());
            // The empty Callback discards the result of the save.
            inventoryManager.saveInventory(event.getPlayer(),
                    inventory,
                    InventorySaveCause.WORLD_CHANGE,
                    false,
                    new Callback<>()
            );
        }

        if(config.getBoolean("Enderchest.Save.WorldChange.beforeTeleport")) {
            Inventory inventory = Bukkit.createInventory(event.getPlayer(), InventoryType.ENDER_CHEST);
            inventory.setContents(event.getPlayer().getEnderChest().getContents());
            inventoryManager.saveEnderchestInventory(event.getPlayer(),
                    inventory,
                    InventorySaveCause.WORLD_CHANGE,
                    false,
                    new Callback<>()
            );
        }
    }
}
