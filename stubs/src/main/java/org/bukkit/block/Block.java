// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.block;

public interface Block {
    BlockState getState();
}
