/*
 * Immutable holder of one item search's settings: online or offline players, inventory or ender
 * chest through the enderchest flag, and what to match, a Material or an ItemStack. The getters
 * hand back the constructor's values unchanged.
 */
package cz.bririza.invsave.utils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class SearchUtil {

    private final SearchType searchType;
    private final boolean enderchest;
    private final Material material;
    private final ItemStack itemStack;

    public SearchUtil(SearchType searchType, boolean enderchest, Material material, ItemStack itemStack) {
        this.searchType = searchType;
        this.enderchest = enderchest;
        this.material = material;
        this.itemStack = itemStack;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public boolean isEnderchest() {
        return enderchest;
    }

    public Material getMaterial() {
        return material;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

}
