// Stand-in for the Minecraft server (not the real host): the plug-in named "Vault" under which the stand-in economy
// is registered; it has no code of its own.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class StandInVault implements Plugin {
    private final StandInServer server;
    private volatile boolean enabled;

    StandInVault(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public File getDataFolder() {
        return new File(server.getFolder(), "plugins" + File.separator + getName());
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return getName();
    }
}
