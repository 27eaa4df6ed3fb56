// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, DIAMOND, DIAMOND_SWORD, IRON_INGOT, GOLD_INGOT, OAK_LOG, PLAYER_HEAD, SKELETON_SKULL, ARROW, BARRIER, BOOK, PAPER,
    CHEST, ENDER_CHEST, EXPERIENCE_BOTTLE, COMPASS, ENDER_PEARL, GRAY_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE, CLOCK, JUKEBOX, MUSIC_DISC_CAT, BREAD, APPLE;

    public boolean isAir() {
        return this == AIR;
    }

    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
