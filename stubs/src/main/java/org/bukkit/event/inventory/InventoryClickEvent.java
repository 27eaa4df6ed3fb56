// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit, which derives the clicked inventory, slot and left-click from the view, raw slot
 * and ClickType, this stub stores constructor values.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity who;
    private final Inventory clickedInventory;
    private final int slot;
    private final ItemStack currentItem;
    private final boolean leftClick;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity who, Inventory clickedInventory, int slot, ItemStack currentItem, boolean leftClick) {
        this.who = who;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.currentItem = currentItem;
        this.leftClick = leftClick;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public boolean isLeftClick() {
        return leftClick;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
