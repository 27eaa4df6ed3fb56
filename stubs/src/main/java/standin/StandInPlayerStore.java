// Stand-in for the Minecraft server (not the real host): the server's player data files, one YAML file per player in
// <server folder>/players/<uuid>.yml: inventory, ender chest, world and location, XP, health and food.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps each player's fields in YAML, with items stored as Base64 Java-serialized arrays, where a
 * real server writes NBT files in the world's playerdata folder and keeps more, such as game mode
 * and potion effects.
 */
public class StandInPlayerStore {
    private final StandInServer server;
    private final File dir;
    /** Every stored player: UUID to last known name, sorted by name when listed. */
    private final Map<UUID, String> known = new LinkedHashMap<>();

    StandInPlayerStore(StandInServer server, File folder) {
        this.server = server;
        this.dir = new File(folder, "players");
        dir.mkdirs();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                Map<String, Object> data = read(file);
                if (data != null && data.get("uuid") != null) {
                    known.put(UUID.fromString(String.valueOf(data.get("uuid"))), String.valueOf(data.get("name")));
                }
            }
        }
    }

    private File file(UUID uuid) {
        return new File(dir, uuid + ".yml");
    }

    synchronized boolean has(UUID uuid) {
        return known.containsKey(uuid);
    }

    synchronized String name(UUID uuid) {
        return known.get(uuid);
    }

    synchronized List<UUID> uuids() {
        List<UUID> list = new ArrayList<>(known.keySet());
        list.sort((a, b) -> known.get(a).compareToIgnoreCase(known.get(b)));
        return list;
    }

    /** Writes the player's data (on quit, on Player.saveData() and at shutdown). */
    synchronized void save(StandInPlayer player) {
        Map<String, Object> data = new LinkedHashMap<>();
        Location loc = player.getLocation();
        data.put("uuid", player.getUniqueId().toString());
        data.put("name", player.getName());
        data.put("world", loc.getWorld() == null ? StandInServer.DEFAULT_WORLD : loc.getWorld().getName());
        data.put("x", loc.getX());
        data.put("y", loc.getY());
        data.put("z", loc.getZ());
        data.put("yaw", (double) loc.getYaw());
        data.put("pitch", (double) loc.getPitch());
        data.put("level", player.getLevel());
        data.put("exp", (double) player.getExp());
        data.put("health", player.getHealth());
        data.put("food", player.getFoodLevel());
        data.put("inventory", encode(player.getInventory()));
        data.put("enderchest", encode(player.getEnderChest()));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file(player.getUniqueId()).toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(data, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save player data of " + player.getName(), e);
        }
        known.put(player.getUniqueId(), player.getName());
    }

    /** Reads the player's stored data into the player; false when nothing is stored for that UUID. */
    synchronized boolean load(StandInPlayer player) {
        File file = file(player.getUniqueId());
        if (!file.exists()) {
            return false;
        }
        Map<String, Object> data = read(file);
        if (data == null) {
            return false;
        }
        player.setLocation(new Location(server.getWorld(String.valueOf(data.get("world"))), number(data, "x"), number(data, "y"),
                number(data, "z"), (float) number(data, "yaw"), (float) number(data, "pitch")));
        player.setLevel((int) number(data, "level"));
        player.setExp((float) number(data, "exp"));
        // A player stored while dead respawns on join.
        double max = player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
        double health = number(data, "health");
        player.setHealth(health <= 0 ? max : Math.min(health, max));
        player.setFoodLevel((int) number(data, "food"));
        decode((String) data.get("inventory"), player.getInventory());
        decode((String) data.get("enderchest"), player.getEnderChest());
        return true;
    }

    private static double number(Map<String, Object> data, String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static Map<String, Object> read(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Yaml().load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static String encode(Inventory inventory) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(inventory.getContents());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static void decode(String data, Inventory inventory) {
        inventory.clear();
        if (data == null) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = (ItemStack[]) in.readObject();
            for (int i = 0; i < items.length && i < inventory.getSize(); i++) {
                inventory.setItem(i, items[i]);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read stored items", e);
        }
    }
}
