// Stand-in for the Minecraft server (not the real one): the inventories behind the Bukkit Inventory API the InventorySaver plug-in calls.
package standin;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Player inventory; setHeldItemSlot stores any int, where a real Bukkit server rejects slots
 * outside 0 to 8.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private volatile int heldItemSlot;

    public StandInPlayerInventory() {
        super(InventoryType.PLAYER.getDefaultSize(), "Player");
    }

    @Override
    public ItemStack[] getArmorContents() {
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            armor[i] = getItem(36 + i);
        }
        return armor;
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
