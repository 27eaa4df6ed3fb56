// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIAMOND, IRON_INGOT, GOLD_INGOT, PLAYER_HEAD, SKELETON_SKULL, ARROW, BARRIER, BOOK, PAPER,
    CHEST, ENDER_CHEST, EXPERIENCE_BOTTLE, COMPASS, ENDER_PEARL,
    GREEN_STAINED_GLASS_PANE, CLOCK, APPLE;

    public boolean isAir() {
        return this == AIR;
    }

    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
