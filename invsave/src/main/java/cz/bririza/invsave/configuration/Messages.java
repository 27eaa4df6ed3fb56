package cz.bririza.invsave.configuration;

import cz.bririza.invsave.InventorySaver;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from messages.yml in the data folder, with the copy in the jar as defaults.
 */
public class Messages {

    private static final String FILE_NAME = "messages.yml";

    private static YamlConfiguration messages = new YamlConfiguration();

    public Messages() {
        reload();
    }

    /**
     * Copies messages.yml from the jar when it is missing and loads it again. Used by the reload
     * command through ConfigurationManager.reload().
     */
    public static void reload() {
        InventorySaver plugin = InventorySaver.getInstance();
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        if (!file.exists()) {
            plugin.saveResource(FILE_NAME, false);
        }
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        InputStream defaults = plugin.getResource(FILE_NAME);
        if (defaults != null) {
            configuration.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        messages = configuration;
    }

    /**
     * Never null: a missing key gives the key itself.
     */
    public static String getRowMessage(String key) {
        String message = messages.getString(key);
        if (message == null) {
            return key;
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * A fresh mutable list, empty when the key is missing.
     */
    public static List<String> getListMessage(String key) {
        List<String> list = new ArrayList<>();
        for (String line : messages.getStringList(key)) {
            list.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        return list;
    }

}
