// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityRegainHealthEvent extends Event {
    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason regainReason) {
    }

    public enum RegainReason {
        CUSTOM
    }
}
