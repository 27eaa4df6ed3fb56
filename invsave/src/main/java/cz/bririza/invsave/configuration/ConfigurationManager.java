package cz.bririza.invsave.configuration;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.menu.inventory.MenuManager;

/**
 * Writes the default config.yml and adds the keys that a user's older file lacks.
 */
public class ConfigurationManager {

    public ConfigurationManager() {
        InventorySaver plugin = InventorySaver.getInstance();
        plugin.saveDefaultConfig();
        plugin.getConfig().options().copyDefaults(true);
        plugin.saveConfig();
    }

    /**
     * Reloads config.yml and messages.yml and drops the cached menu files.
     */
    public void reload() {
        InventorySaver plugin = InventorySaver.getInstance();
        plugin.reloadConfig();
        Messages.reload();
        MenuManager.clearCache();
    }

}
