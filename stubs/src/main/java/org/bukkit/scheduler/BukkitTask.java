// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
