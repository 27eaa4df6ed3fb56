package cz.bririza.invsave.utils;

import cz.bririza.invsave.menu.inventory.InventoryPlayerMenu;
import cz.bririza.invsave.utils.database.DBPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builds menu items from a config section. Keys read under an item path: material, amount, name,
 * lore, commands and teleport (position is read by the menu code).
 */
public class ItemCreator {

    /**
     * Returns null when the material is missing or unknown.
     */
    public static ItemStack generateItem(String path, FileConfiguration config) {
        String materialName = config.getString(path + ".material");
        Material material = materialName == null ? null : Material.matchMaterial(materialName);
        if (material == null) {
            return null;
        }
        return new ItemStack(material, config.getInt(path + ".amount", 1));
    }

    /**
     * Never returns null: an unknown material falls back to a player head. A player head gets the
     * player as its owner.
     */
    public static ItemStack generateItem(String path, FileConfiguration config, UUID playerUUID) {
        ItemStack itemStack = generateItem(path, config);
        if (itemStack == null) {
            itemStack = new ItemStack(Material.PLAYER_HEAD, 1);
        }
        if (itemStack.getType() == Material.PLAYER_HEAD) {
            SkullMeta meta = (SkullMeta) itemStack.getItemMeta();
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(playerUUID));
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    public static ItemStack generatePlayerHead(String playerName, int amount) {
        ItemStack itemStack = new ItemStack(Material.PLAYER_HEAD, amount);
        if (playerName != null) {
            SkullMeta meta = (SkullMeta) itemStack.getItemMeta();
            meta.setOwner(playerName);
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    public static void setDisplayName(ItemStack itemStack, String path, YamlConfiguration config, List<Replacer> replacers) {
        String name = config.getString(path + ".name");
        if (name == null) {
            return;
        }
        setDisplayName(itemStack, replace(name, replacers));
    }

    public static void setDisplayName(ItemStack itemStack, String name) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        itemStack.setItemMeta(meta);
    }

    /**
     * The item (an empty slot) and the config (a missing menu file) may be null.
     */
    public static void setLore(ItemStack itemStack, String path, YamlConfiguration config, List<Replacer> replacers) {
        if (itemStack == null || config == null) {
            return;
        }
        List<String> lore = new ArrayList<>();
        for (String line : config.getStringList(path + ".lore")) {
            lore.add(replace(line, replacers));
        }
        setLore(itemStack, lore);
    }

    public static void setLore(ItemStack itemStack, List<String> lore) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return;
        }
        List<String> coloredLore = new ArrayList<>();
        for (String line : lore) {
            coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        meta.setLore(coloredLore);
        itemStack.setItemMeta(meta);
    }

    /**
     * Runs the item's commands as the console, with the menu's replacers applied.
     */
    public static void runCommands(InventoryPlayerMenu menu, String path, YamlConfiguration config, List<Replacer> replacers) {
        for (String command : config.getStringList(path + ".commands")) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), replace(command, replacers));
        }
    }

    /**
     * With teleport: true, teleports the viewer (the playerViewer replacer) to the place where the
     * snapshot was taken. The stored location carries only the world name.
     */
    public static void runTeleport(InventoryPlayerMenu menu, String path, YamlConfiguration config, List<Replacer> replacers) {
        if (!config.getBoolean(path + ".teleport")) {
            return;
        }
        DBPlayer dbPlayer = menu.getDbPlayer();
        String viewerName = null;
        for (Replacer replacer : replacers) {
            if (replacer.getKey().equals("%playerViewer%")) {
                viewerName = replacer.getData();
            }
        }
        if (dbPlayer == null || viewerName == null) {
            return;
        }
        Player viewer = Bukkit.getPlayerExact(viewerName);
        World world = Bukkit.getWorld(dbPlayer.getWorld());
        if (viewer == null || world == null) {
            return;
        }
        Location location = dbPlayer.getLocation();
        viewer.teleport(new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch()));
    }

    private static String replace(String text, List<Replacer> replacers) {
        for (Replacer replacer : replacers) {
            text = text.replace(replacer.getKey(), replacer.getData());
        }
        return text;
    }

}
