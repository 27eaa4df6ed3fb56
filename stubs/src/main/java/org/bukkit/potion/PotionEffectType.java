// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.potion;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only SPEED exists here, while Bukkit's PotionEffectType defines every effect of the game.
 */
public final class PotionEffectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    private Object readResolve() throws ObjectStreamException {
        return BY_NAME.get(name);
    }
}
