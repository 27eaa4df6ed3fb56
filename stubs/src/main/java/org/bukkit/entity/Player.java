// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    double getHealthScale();

    boolean isFlying();

    void setFlying(boolean value);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    void setSneaking(boolean sneak);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    float getFlySpeed();

    void setFlySpeed(float value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    Location getCompassTarget();

    void setCompassTarget(Location loc);

    Location getBedSpawnLocation();

    void setBedSpawnLocation(Location location);

    void kickPlayer(String message);

    void loadData();

    void saveData();
}
