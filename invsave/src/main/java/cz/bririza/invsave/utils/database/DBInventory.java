package cz.bririza.invsave.utils.database;

import cz.bririza.invsave.utils.InventorySaveCause;

import java.util.Date;

import org.bukkit.inventory.Inventory;

/**
 * One stored inventory or ender chest snapshot read back from the history database.
 */
public class DBInventory {

    private final int id;
    private final Date createdAt;
    private final Inventory inventory;
    private final InventorySaveCause cause;
    private final String server;
    private final DBPlayer player;

    /**
     * createdAt takes any java.util.Date, including the java.sql.Date and Timestamp values read by
     * the database managers. A null server is kept as an empty string.
     */
    public DBInventory(int id, Date createdAt, Inventory inventory, InventorySaveCause cause, String server, DBPlayer player) {
        this.id = id;
        this.createdAt = createdAt;
        this.inventory = inventory;
        this.cause = cause;
        this.server = server == null ? "" : server;
        this.player = player;
    }

    public int getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public InventorySaveCause getCause() {
        return cause;
    }

    public String getServer() {
        return server;
    }

    public DBPlayer getPlayer() {
        return player;
    }
}
