package cz.bririza.invsave.configuration;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.helpers.GeneralHelper;
import cz.bririza.invsave.menu.inventory.MenuManager;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;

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
     * Reloads config.yml into the configuration object the classes already hold, then messages.yml,
     * and drops the cached menu files.
     */
    public void reload() {
        InventorySaver plugin = InventorySaver.getInstance();
        try {
            plugin.getConfig().load(new File(plugin.getDataFolder(), "config.yml"));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Could not reload config.yml: " + e.getMessage());
        }
        new GeneralHelper();
        Messages.reload();
        MenuManager.clearCache();
    }

}
