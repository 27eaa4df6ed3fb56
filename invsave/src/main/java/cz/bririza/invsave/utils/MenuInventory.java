/*
 * Immutable record of one built menu: its name, MenuType and the Bukkit Inventory shown to
 * players, plus the Replacer list for its placeholders. The three-argument constructor passes a
 * null list.
 */
package cz.bririza.invsave.utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;

public class MenuInventory {

    private final String name;
    private final MenuType type;
    private final Inventory inventory;
    private final List<Replacer> replacers;

    public MenuInventory(String name, MenuType type, Inventory inventory) {
        this(name, type, inventory, null);
    }

    public MenuInventory(String name, MenuType type, Inventory inventory, List<Replacer> replacers) {
        this.name = name;
        this.type = type;
        this.inventory = inventory;
        // A null list becomes a new empty ArrayList, so getReplacers never returns null; a given
        // list is kept as the same object.
        this.replacers = replacers == null ? new ArrayList<>() : replacers;
    }

    public String getName() {
        return name;
    }

    public MenuType getType() {
        return type;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public List<Replacer> getReplacers() {
        return replacers;
    }

}
