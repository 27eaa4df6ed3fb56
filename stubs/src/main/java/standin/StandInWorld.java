// Stand-in for the Minecraft server (not the real host): a world, made on first use by name; it has a name and a spawn.
package standin;

import org.bukkit.Location;
import org.bukkit.World;

public class StandInWorld implements World {
    private final String name;

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }
}
