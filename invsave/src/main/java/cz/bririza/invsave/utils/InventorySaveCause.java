/*
 * Lists the events that can trigger saving a player's inventory.
 */
package cz.bririza.invsave.utils;

public enum InventorySaveCause {

    DEATH,
    AUTO_UPDATE,
    MANUAL,
    LOGIN,
    LOGOUT,
    WORLD_CHANGE;

}
