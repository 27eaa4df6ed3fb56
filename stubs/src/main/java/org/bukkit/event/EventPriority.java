// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL, HIGHEST
}
