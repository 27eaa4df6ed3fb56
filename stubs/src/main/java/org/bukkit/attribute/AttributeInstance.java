// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    void setBaseValue(double value);

    double getBaseValue();

    double getValue();
}
