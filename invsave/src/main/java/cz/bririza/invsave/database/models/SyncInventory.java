/*
 * Plain data holder for one player's synced state, with only getters and setters and no checks, so
 * the unit rules in the field comments are kept by the code that fills or reads the record. Object
 * fields stay null and numbers stay 0 until set. The migrator therefore starts each record with
 * vanilla defaults: health and food 20, saturation 50, fly speed 1, walk speed 2, SURVIVAL and no
 * potion effects.
 */
package cz.bririza.invsave.database.models;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.potion.PotionEffect;

/**
 * One player's state as stored in the sync database. A record filled for one section (inventory,
 * ender chest, economy or general data) leaves the other properties at their defaults.
 */
public class SyncInventory {

    private UUID uuid;
    /**
     * May be null; the migrator fills it from the first player_name it reads for the UUID and does
     * not overwrite it afterwards.
     */
    private String name;
    /**
     * Null until set; the migrator gives a player without a location row the spawn of the first
     * world.
     */
    private Location location;
    private Location bedLocation;
    private Location compassLocation;
    private int food;
    private double health;
    /**
     * Value of the MAX_HEALTH attribute; 0 when it was not saved, and loadData skips it then.
     */
    private double maxHealth;
    /**
     * Ten times the Bukkit saturation value (loadData divides by 10).
     */
    private double saturation;
    private boolean sneaking;
    private boolean flying;
    /**
     * Ten times the Bukkit fly speed, truncated (a fly speed of 0.1 is stored as 1).
     */
    private int flySpeed;
    /**
     * Ten times the Bukkit walk speed, truncated (a walk speed of 0.2 is stored as 2).
     */
    private int walkSpeed;
    private GameMode gameMode;
    /**
     * Null until set; the migrator always sets a list here, and that list is empty when the source
     * column is null.
     */
    private Collection<PotionEffect> potionEffects;
    private int xpLevel;
    private float xp;
    /**
     * Held hotbar slot, 0 to 8.
     */
    private int hotBarSlot;
    private double balance;
    /**
     * Null when the inventory section was not filled; the migrator stores a PLAYER-type inventory
     * here.
     */
    private Inventory inventory;
    private Inventory enderchest;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getBedLocation() {
        return bedLocation;
    }

    public void setBedLocation(Location bedLocation) {
        this.bedLocation = bedLocation;
    }

    public Location getCompassLocation() {
        return compassLocation;
    }

    public void setCompassLocation(Location compassLocation) {
        this.compassLocation = compassLocation;
    }

    public int getFood() {
        return food;
    }

    public void setFood(int food) {
        this.food = food;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(double maxHealth) {
        this.maxHealth = maxHealth;
    }

    public double getSaturation() {
        return saturation;
    }

    /**
     * Expects the value already scaled, so a Bukkit saturation of 5.0 is passed as 50.
     */
    public void setSaturation(double saturation) {
        this.saturation = saturation;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public int getFlySpeed() {
        return flySpeed;
    }

    /**
     * Expects the value already scaled and truncated: (int) (0.15F * 10F) gives 1, so a fly speed
     * of 0.15 comes back as 0.1.
     */
    public void setFlySpeed(int flySpeed) {
        this.flySpeed = flySpeed;
    }

    public int getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(int walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * Returns the stored collection itself, so changes made through the returned collection also
     * change this record.
     */
    public Collection<PotionEffect> getPotionEffects() {
        return potionEffects;
    }

    public void setPotionEffects(Collection<PotionEffect> potionEffects) {
        this.potionEffects = potionEffects;
    }

    public int getXpLevel() {
        return xpLevel;
    }

    public void setXpLevel(int xpLevel) {
        this.xpLevel = xpLevel;
    }

    public float getXp() {
        return xp;
    }

    public void setXp(float xp) {
        this.xp = xp;
    }

    public int getHotBarSlot() {
        return hotBarSlot;
    }

    /**
     * Stores the value unchecked, so callers keep it within 0 to 8.
     */
    public void setHotBarSlot(int hotBarSlot) {
        this.hotBarSlot = hotBarSlot;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Keeps the reference it is given, so later edits to that Inventory show in this record.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getEnderchest() {
        return enderchest;
    }

    public void setEnderchest(Inventory enderchest) {
        this.enderchest = enderchest;
    }
}
