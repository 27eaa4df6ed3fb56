package cz.bririza.invsave.utils.database;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;

/**
 * The player state stored with a history snapshot. The location has no world object, only the
 * world name is kept (getWorld).
 */
public class DBPlayer {

    private final UUID uuid;
    private final String world;
    private final Location location;
    private final GameMode gameMode;
    private final int health;
    private final int food;
    private final boolean fly;
    private final int xpLevel;
    private final float xp;
    private final String deathCause;

    /**
     * A null world (a snapshot with no player information row) is kept as an empty string and a
     * null game mode as SURVIVAL.
     */
    public DBPlayer(UUID uuid, String world, Location location, GameMode gameMode, int health, int food, boolean fly, int xpLevel, float xp, String deathCause) {
        this.uuid = uuid;
        this.world = world == null ? "" : world;
        this.location = location == null ? new Location(null, 0, 0, 0) : location;
        this.gameMode = gameMode == null ? GameMode.SURVIVAL : gameMode;
        this.health = health;
        this.food = food;
        this.fly = fly;
        this.xpLevel = xpLevel;
        this.xp = xp;
        this.deathCause = deathCause;
    }

    /**
     * For ender chest snapshots, which store only the player and the world.
     */
    public DBPlayer(UUID uuid, String world) {
        this(uuid, world, null, null, 0, 0, false, 0, 0, null);
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getWorld() {
        return world;
    }

    public Location getLocation() {
        return location;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public int getHealth() {
        return health;
    }

    public int getFood() {
        return food;
    }

    public boolean isFly() {
        return fly;
    }

    public int getXpLevel() {
        return xpLevel;
    }

    public float getXp() {
        return xp;
    }

    /**
     * The damage cause name of a death snapshot, or null.
     */
    public String getDeathCause() {
        return deathCause;
    }
}
