/*
 * Holds the state of one history view: whose saves it shows, the current page, and a map from
 * integer keys to saved inventory snapshots. The superclass carries the name, type and Bukkit
 * inventory.
 */
package cz.bririza.invsave.menu.inventory;

import cz.bririza.invsave.utils.InventoryInfo;
import cz.bririza.invsave.utils.MenuInventory;
import cz.bririza.invsave.utils.MenuType;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.inventory.Inventory;

public class HistoryMenu extends MenuInventory {

    /**
     * Starts empty. setInventories replaces the whole map, so this menu then shares whatever map
     * the caller passed in.
     */
    private HashMap<Integer, InventoryInfo> inventories = new HashMap<>();
    private UUID playerUUID;
    /**
     * Stays at 1 unless the five-argument constructor or setPage sets another value.
     */
    private int page = 1;

    public HistoryMenu(String name, MenuType menuType, Inventory inventory, UUID playerUUID) {
        super(name, menuType, inventory);
        this.playerUUID = playerUUID;
    }

    public HistoryMenu(String name, MenuType menuType, Inventory inventory, UUID playerUUID, int page) {
        super(name, menuType, inventory);
        this.page = page;
        this.playerUUID = playerUUID;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public void setPlayerUUID(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public HashMap<Integer, InventoryInfo> getInventories() {
        return inventories;
    }

    public void setInventories(HashMap<Integer, InventoryInfo> inventories) {
        this.inventories = inventories;
    }

}
