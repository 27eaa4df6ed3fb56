/*
 * Converts inventories, player inventories and potion effect collections to and from Base64 text
 * for storage. Each format is an int count followed by that many objects written with Bukkit's
 * object stream, then encoded with Base64Coder.encodeLines. The decoders read the same layout
 * back. Any failure while writing is rethrown as IllegalStateException.
 */
package cz.bririza.invsave.utils;

import cz.bririza.invsave.InventorySaver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

public class InventoryToBase64 {

    public static String toBase64(Player player) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            // The count covers the storage slots plus four armour pieces. For a 36-slot inventory
            // it writes 40, and the armour lands in decoded slots 36 to 39.
            dataOutput.writeInt(player.getInventory().getSize() + 4);

            for(int i = 0; i < player.getInventory().getSize(); ++i) {
                // Empty slots are written as getItem returns them, so each item keeps its slot
                // index.
                dataOutput.writeObject(player.getInventory().getItem(i));
            }

            // Fetches the armour array again on each pass and always writes exactly four entries.
            for(int i = 0; i < 4; ++i) {
                dataOutput.writeObject(player.getInventory().getArmorContents()[i]);
            }

            dataOutput.close();
            // encodeLines splits the Base64 text into lines, and decodeLines in the readers
            // accepts that form.
            return Base64Coder.encodeLines(outputStream.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save item stacks.", e);
        }
    }

    public static String toBase64(Collection<PotionEffect> potionEffects) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            // A null collection is stored as count 0, which decodes to an empty list.
            if(potionEffects == null) {
                dataOutput.writeInt(0);
                dataOutput.close();
                return Base64Coder.encodeLines(outputStream.toByteArray());
            }

            dataOutput.writeInt(potionEffects.size());
            Iterator<PotionEffect> iterator = potionEffects.iterator();

            // The loop is bounded by size but takes items from the iterator, so the collection
            // must not change while it is written.
            for(int i = 0; i < potionEffects.size(); ++i) {
                dataOutput.writeObject(iterator.next());
            }

            dataOutput.close();
            return Base64Coder.encodeLines(outputStream.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save potion effects.", e);
        }
    }

    public static String toBase64(Inventory inventory) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeInt(inventory.getSize());

            for(int i = 0; i < inventory.getSize(); ++i) {
                dataOutput.writeObject(inventory.getItem(i));
            }

            dataOutput.close();
            return Base64Coder.encodeLines(outputStream.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save item stacks.", e);
        }
    }

    /**
     * Always decodes into a new 54-slot inventory, whatever size was saved. A 40-entry player save
     * fills slots 0 to 39 and leaves the rest empty.
     */
    @SneakyThrows
    public static Inventory fromBase64(String data) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64Coder.decodeLines(data));
        BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
        Inventory inventory = Bukkit.getServer().createInventory(null, 54);
        int size = dataInput.readInt();

        for(int i = 0; i < size; ++i) {
            try {
                inventory.setItem(i, (ItemStack)dataInput.readObject());
            } catch (Exception e) {
                InventorySaver.getInstance().getLogger().warning(String.format("Failed to load item from inventory on slot %d, skipping this item. This can be due to the wrong saved item data.", i));
                e.printStackTrace();
            }
        }

        dataInput.close();
        return inventory;
    }

    @SneakyThrows
    public static Collection<PotionEffect> fromBase64PotionEffects(String data) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64Coder.decodeLines(data));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
            Collection<PotionEffect> potionEffects = new ArrayList<>();
            int size = dataInput.readInt();

            for(int i = 0; i < size; ++i) {
                potionEffects.add((PotionEffect)dataInput.readObject());
            }

            dataInput.close();
            return potionEffects;
        } catch (ClassNotFoundException e) {
            throw new IOException("Unable to decode class type.", e);
        }
    }

    /**
     * Writes the same layout as toBase64(Inventory), so fromBase64 reads it back into slots
     * starting at 0.
     */
    public static String toBase64Enderchest(Inventory inventory) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeInt(inventory.getSize());

            for(int i = 0; i < inventory.getSize(); ++i) {
                dataOutput.writeObject(inventory.getItem(i));
            }

            dataOutput.close();
            return Base64Coder.encodeLines(outputStream.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save item stacks.", e);
        }
    }
}
