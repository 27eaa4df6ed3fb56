// Stand-in for the Minecraft server (not the real host): a player known only from the server's player store.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Holds only the server and a UUID, and looks up the name, online state and history on each call.
 */
public class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID uuid;

    StandInOfflinePlayer(StandInServer server, UUID uuid) {
        this.server = server;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        Player player = getPlayer();
        return player != null ? player.getName() : server.getStore().name(uuid);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.getStore().has(uuid);
    }
}
