/*
 * Holds one saved inventory snapshot: its numeric id, the Bukkit inventory, the owner's UUID and
 * database record, and when and on which server it was saved. The previous and next fields chain a
 * snapshot to its neighbours so that a viewer can step between them.
 */
package cz.bririza.invsave.utils;

import cz.bririza.invsave.utils.database.DBPlayer;

import java.util.Date;
import java.util.UUID;

import org.bukkit.inventory.Inventory;

public class InventoryInfo {

    private int id;
    private Inventory inventory;
    private UUID playerUUID;
    private DBPlayer dbPlayer;
    private Date createdAt;
    private String server;
    /**
     * Set only by the eight-argument constructor or the setters, and null otherwise. Setting one
     * link does not update the opposite link on the other snapshot, so callers must keep both
     * directions consistent themselves.
     */
    private InventoryInfo previousInventoryInfo;
    private InventoryInfo nextInventoryInfo;

    /**
     * Leaves both neighbour links null.
     */
    public InventoryInfo(int id, Inventory inventory, UUID playerUUID, DBPlayer dbPlayer, Date createdAt, String server) {
        this.id = id;
        this.inventory = inventory;
        this.playerUUID = playerUUID;
        this.dbPlayer = dbPlayer;
        this.createdAt = createdAt;
        this.server = server;
    }

    /**
     * Stores both links as given. The snapshots passed in are not changed to point back at this
     * one.
     */
    public InventoryInfo(int id, Inventory inventory, UUID playerUUID, DBPlayer dbPlayer, Date createdAt, String server, InventoryInfo previousInventoryInfo, InventoryInfo nextInventoryInfo) {
        this.id = id;
        this.inventory = inventory;
        this.playerUUID = playerUUID;
        this.dbPlayer = dbPlayer;
        this.createdAt = createdAt;
        this.server = server;
        this.previousInventoryInfo = previousInventoryInfo;
        this.nextInventoryInfo = nextInventoryInfo;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public void setPlayerUUID(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public DBPlayer getDbPlayer() {
        return dbPlayer;
    }

    public void setDbPlayer(DBPlayer dbPlayer) {
        this.dbPlayer = dbPlayer;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public InventoryInfo getPreviousInventoryInfo() {
        return previousInventoryInfo;
    }

    public void setPreviousInventoryInfo(InventoryInfo previousInventoryInfo) {
        this.previousInventoryInfo = previousInventoryInfo;
    }

    public InventoryInfo getNextInventoryInfo() {
        return nextInventoryInfo;
    }

    public void setNextInventoryInfo(InventoryInfo nextInventoryInfo) {
        this.nextInventoryInfo = nextInventoryInfo;
    }

}
