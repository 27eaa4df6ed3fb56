/*
 * When a player arrives in a new world, it saves that player's inventory and enderchest through
 * the inventory manager with cause WORLD_CHANGE. Each save is gated by its own afterTeleport
 * config flag.
 */
package cz.bririza.invsave.events;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.menu.inventory.InventoryManager;
import cz.bririza.invsave.utils.InventorySaveCause;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class PlayerChangeWorldListener implements Listener {

    private final InventoryManager inventoryManager;
    private final FileConfiguration config;

    public PlayerChangeWorldListener(){
        this.inventoryManager = InventorySaver.getInstance().getInventoryManager();
        this.config = InventorySaver.getInstance().getConfig();
    }

    @EventHandler
    public void onPlayerWorldChange(PlayerChangedWorldEvent event) {
        // PlayerChangedWorldEvent fires after the teleport, so the snapshot is taken in the
        // destination world. The bare Callback uses its default handlers, so the outcome is not
        // acted on here.
        if(config.getBoolean("Inventory.Save.WorldChange.afterTeleport"))
            inventoryManager.saveInventory(event.getPlayer(),
                    event.getPlayer().getInventory(),
                    InventorySaveCause.WORLD_CHANGE,
                    false,
                    new Callback<>()
            );

        // This flag is independent of the inventory flag, so either save can run without the
        // other.
        if(config.getBoolean("Enderchest.Save.WorldChange.afterTeleport"))
            inventoryManager.saveEnderchestInventory(event.getPlayer(),
                    event.getPlayer().getEnderChest(),
                    InventorySaveCause.WORLD_CHANGE,
                    false,
                    new Callback<>()
                    );
    }
}
