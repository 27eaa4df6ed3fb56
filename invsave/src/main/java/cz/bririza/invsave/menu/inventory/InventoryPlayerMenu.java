/*
 * Describes a menu that shows one saved inventory of a player and keeps the HistoryMenu it belongs
 * to. Two constructors take an InventoryInfo and copy its owner UUID, database player and creation
 * date into fields. The other two take the UUID and date directly. The copied fields are
 * snapshots: calling setCurrentInventory later does not refresh them.
 */
package cz.bririza.invsave.menu.inventory;

import cz.bririza.invsave.utils.InventoryInfo;
import cz.bririza.invsave.utils.MenuInventory;
import cz.bririza.invsave.utils.MenuType;
import cz.bririza.invsave.utils.Replacer;
import cz.bririza.invsave.utils.database.DBPlayer;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.Inventory;

public class InventoryPlayerMenu extends MenuInventory {

    private UUID playerUUID;
    /**
     * No constructor sets this, so it stays null until setPlayerName is called.
     */
    private String playerName;
    private DBPlayer dbPlayer;
    private Date createdAt;
    /**
     * The history view this menu is tied to, with its page and loaded snapshots.
     */
    private HistoryMenu historyMenu;
    private InventoryInfo currentInventory;

    /**
     * currentInventory must be non-null, because its getters are called straight away. The
     * replacers go to the superclass.
     */
    public InventoryPlayerMenu(String name, MenuType menuType, Inventory inventory, List<Replacer> replacers, HistoryMenu historyMenu, InventoryInfo currentInventory) {
        super(name, menuType, inventory, replacers);
        this.historyMenu = historyMenu;
        this.currentInventory = currentInventory;
        this.playerUUID = currentInventory.getPlayerUUID();
        this.dbPlayer = currentInventory.getDbPlayer();
        this.createdAt = currentInventory.getCreatedAt();
    }

    public InventoryPlayerMenu(String name, MenuType menuType, Inventory inventory, HistoryMenu historyMenu, InventoryInfo currentInventory) {
        super(name, menuType, inventory);
        this.historyMenu = historyMenu;
        this.currentInventory = currentInventory;
        this.playerUUID = currentInventory.getPlayerUUID();
        this.dbPlayer = currentInventory.getDbPlayer();
        this.createdAt = currentInventory.getCreatedAt();
    }

    /**
     * Builds the menu without a snapshot, so currentInventory and dbPlayer stay null for menus
     * made this way.
     */
    public InventoryPlayerMenu(String name, MenuType menuType, Inventory inventory, List<Replacer> replacers, HistoryMenu historyMenu, UUID playerUUID, Date date) {
        super(name, menuType, inventory, replacers);
        this.historyMenu = historyMenu;
        this.playerUUID = playerUUID;
        this.createdAt = date;
    }

    /**
     * Same as the constructor above, but passes no replacers to the superclass.
     */
    public InventoryPlayerMenu(String name, MenuType menuType, Inventory inventory, HistoryMenu historyMenu, UUID playerUUID, Date date) {
        super(name, menuType, inventory);
        this.historyMenu = historyMenu;
        this.playerUUID = playerUUID;
        this.createdAt = date;
    }

    public HistoryMenu getHistoryMenu() {
        return this.historyMenu;
    }

    public void setHistoryMenu(HistoryMenu historyMenu) {
        this.historyMenu = historyMenu;
    }

    public InventoryInfo getCurrentInventory() {
        return currentInventory;
    }

    public void setCurrentInventory(InventoryInfo currentInventory) {
        this.currentInventory = currentInventory;
    }

    public UUID getPlayerUUID() {
        return this.playerUUID;
    }

    public void setPlayerUUID(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public DBPlayer getDbPlayer() {
        return dbPlayer;
    }

    public void setDbPlayer(DBPlayer dbPlayer) {
        this.dbPlayer = dbPlayer;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(Date date) {
        this.createdAt = date;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

}
