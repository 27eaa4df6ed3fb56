/*
 * Loads menu layouts from YAML files in the plugin's menus folder and turns them into Bukkit
 * inventories. getMenuConfig reads a file by name and caches it in a static map that every
 * instance shares. getMenu builds a fresh inventory from that config and applies replacers to the
 * title and to each item's name and lore. Edited files are only read again after clearCache.
 */
package cz.bririza.invsave.menu.inventory;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.utils.ItemCreator;
import cz.bririza.invsave.utils.Replacer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class MenuManager {

    /**
     * Keyed by the menu name without ".yml". A missing file is never cached, so each call looks
     * for it on disk again.
     */
    private static HashMap<String, YamlConfiguration> menusCache = new HashMap<>();

    public static void clearCache() {
        menusCache.clear();
    }

    public static YamlConfiguration getMenuConfig(String menu){
        if(menusCache.containsKey(menu)) return menusCache.get(menu);
        File file = new File(InventorySaver.getInstance().getDataFolder() + File.separator + "menus", menu + ".yml");
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            // A missing file yields null, and getMenu passes that null on to its caller.
            return null;
        }
        YamlConfiguration yamlConfiguration = YamlConfiguration.loadConfiguration(reader);
        try {
            reader.close();
        } catch (IOException e) {
            InventorySaver.getInstance().getLogger().warning(String.format("There was an unknown error where loading menu %s.yml configuration.", menu));
        }
        // The config is cached even if closing the reader failed, because loading had already
        // finished.
        menusCache.put(menu, yamlConfiguration);
        return yamlConfiguration;
    }

    public Inventory getMenu(String menu, List<Replacer> replacers){
        YamlConfiguration menuConfiguration = getMenuConfig(menu);
        if(menuConfiguration == null) return null;
        // The size must be a non-zero multiple of 9, the width of a chest row. For example, 27
        // passes, while 0 or 20 return null.
        if(menuConfiguration.getInt("Menu.size") % 9 != 0 || menuConfiguration.getInt("Menu.size") == 0) return null;
        String title = menuConfiguration.getString("Menu.title");
        // Replacers run in list order, so a later key can match text that an earlier replacer
        // inserted.
        for(Replacer replacer : replacers){
            title = title.replace(replacer.getKey(), replacer.getData());
        }
        Inventory inventory = Bukkit.createInventory(null, menuConfiguration.getInt("Menu.size"), ChatColor.translateAlternateColorCodes('&', title));
        Set<String> keys = menuConfiguration.getConfigurationSection("Items").getKeys(false);
        for(String key : keys){
            String pathItem = "Items." + key;
            int position = menuConfiguration.getInt(pathItem + ".position");
            // Items placed outside the inventory are skipped. With size 27, slot 26 is the last
            // one and position 27 is dropped.
            if(position >= menuConfiguration.getInt("Menu.size")) continue;
            ItemStack itemStack = ItemCreator.generateItem(pathItem, menuConfiguration);
            if(itemStack == null) continue;
            ItemCreator.setDisplayName(itemStack, pathItem, menuConfiguration, replacers);
            ItemCreator.setLore(itemStack, pathItem, menuConfiguration, replacers);
            inventory.setItem(position, itemStack);
        }
        return inventory;
    }

}
