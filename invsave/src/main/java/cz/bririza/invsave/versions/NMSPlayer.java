package cz.bririza.invsave.versions;

import cz.bririza.invsave.database.Callback;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Gives a Player for an offline UUID. The Bukkit API has no call for it, so this goes through the
 * running server implementation, found at run time from Bukkit.getServer(), with no compile-time
 * dependency on it.
 */
public class NMSPlayer {

    /**
     * Builds the Player for the UUID, loads its saved data and passes it to callback.onSuccess before
     * returning. When the server has no saved data for the UUID, callback.onError() is called instead.
     * The player stays offline; its saveData() writes the edited data back to the server's player data.
     */
    public static void getOfflinePlayer(String name, UUID uuid, Callback<Player> callback) throws ReflectiveOperationException {
        if (!Bukkit.getOfflinePlayer(uuid).hasPlayedBefore()) {
            callback.onError();
            return;
        }
        Server server = Bukkit.getServer();
        Method createHandle = server.getClass().getMethod("createPlayerHandle", UUID.class, String.class);
        Player player = (Player) createHandle.invoke(server, uuid, name);
        player.loadData();
        callback.onSuccess(player);
    }
}
