// Stand-in for the Minecraft server (not the real one): the inventories behind the Bukkit Inventory API the InventorySaver plug-in calls.
package standin;

import java.util.Arrays;
import java.util.Iterator;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps a fixed array of slots, with reads and writes guarded by the instance lock.
 */
public class StandInInventory implements Inventory {
    private final String title;
    private final ItemStack[] items;

    public StandInInventory(int size, String title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack item = items[index];
        return isEmpty(item) ? null : item;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = isEmpty(item) ? null : item.clone();
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = getItem(i);
        }
        return copy;
    }

    @Override
    public synchronized void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) {
            // Entries past the inventory size are dropped silently, while Bukkit throws
            // IllegalArgumentException when the array is longer than the inventory.
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public synchronized boolean contains(Material material) {
        for (ItemStack item : getContents()) {
            if (item != null && item.getType() == material) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isEmpty() {
        for (ItemStack item : getContents()) {
            if (item != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
