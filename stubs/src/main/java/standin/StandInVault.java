// Stand-in for the Minecraft server (not the real host): the plug-in named "Vault" under which the stand-in economy
// is registered; it has no code of its own.
package standin;

import org.bukkit.plugin.Plugin;

public class StandInVault implements Plugin {
    private volatile boolean enabled;

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
