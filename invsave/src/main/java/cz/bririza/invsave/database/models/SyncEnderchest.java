/*
 * Plain data holder pairing a player UUID with an inventory and a world name.
 */
package cz.bririza.invsave.database.models;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

public class SyncEnderchest {

    private UUID uuid;

    private Inventory inventory;

    private String world;
}
