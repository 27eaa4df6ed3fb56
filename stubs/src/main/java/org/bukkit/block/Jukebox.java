// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Jukebox extends BlockState {
    Material getPlaying();
}
