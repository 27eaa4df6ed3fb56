package cz.bririza.invsave.database;

import cz.bririza.invsave.InventorySaver;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Looks up player names by UUID. Created once in onEnable; the lookups are static.
 */
public class UUIDManager {

    private static InventorySaver plugin;

    public UUIDManager() {
        plugin = InventorySaver.getInstance();
    }

    /**
     * Answers on the main server thread with the player's last known name, or null when this
     * server has never seen the UUID.
     */
    public static void getNameFromUUID(final UUID uuid, final Callback<String> callback) {
        new BukkitRunnable() {
            @Override
            public void run() {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                String name = null;
                if (offlinePlayer.isOnline() || offlinePlayer.hasPlayedBefore()) {
                    name = offlinePlayer.getName();
                }
                callback.onSuccess(name);
            }
        }.runTask(plugin);
    }
}
