// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
