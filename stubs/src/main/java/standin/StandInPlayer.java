// Stand-in for the Minecraft server (not the real host): a player on the stand-in server, played from its console.
// Also the offline player handle that the server's internals give for a stored UUID (see StandInServer.createPlayerHandle).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Keeps the player's state in volatile fields and leaves messages, permissions, teleports and
 * saving to StandInServer. Several setters store values without the checks or side effects Bukkit
 * applies.
 */
public class StandInPlayer implements Player {

    private final class MaxHealth implements AttributeInstance {
        private volatile double base = 20.0;
        /** The stand-in keeps the attribute's modifiers (armour, effects) as one amount added to the base. */
        private volatile double modifiers;

        @Override
        public void setBaseValue(double value) {
            base = value;
            if (health > getValue()) {
                health = getValue();
            }
        }

        @Override
        public double getBaseValue() {
            return base;
        }

        @Override
        public double getValue() {
            return base + modifiers;
        }
    }

    private final StandInServer server;
    private final UUID uuid;
    private final String name;
    private final StandInPlayerInventory inventory;
    private final StandInInventory enderChest;
    private final MaxHealth maxHealth = new MaxHealth();
    private final List<PotionEffect> potionEffects = new ArrayList<>();

    volatile boolean online;
    volatile boolean playedBefore;
    private volatile Location location;
    private volatile double health = 20.0;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5.0f;
    private volatile int level;
    private volatile float exp;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile float flySpeed = 0.1f;
    private volatile float walkSpeed = 0.2f;
    private volatile Location compassTarget;
    private volatile Location bedSpawn;
    private volatile boolean dead;
    private volatile EntityDamageEvent lastDamageCause;
    /** The top inventory of the open view; null while the player looks at nothing but their own inventory. */
    volatile Inventory openInventory;
    /** The item held on the mouse cursor in the open view. */
    volatile ItemStack cursor;

    StandInPlayer(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.inventory = new StandInPlayerInventory();
        this.enderChest = new StandInInventory(InventoryType.ENDER_CHEST.getDefaultSize(), "Ender Chest");
        this.location = server.getWorld(StandInServer.DEFAULT_WORLD).getSpawnLocation();
    }

    // --- state the store reads and writes ---

    void setLocation(Location location) {
        this.location = location;
    }

    void setDead(boolean dead) {
        this.dead = dead;
    }

    void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    // --- CommandSender ---

    @Override
    public void sendMessage(String message) {
        server.deliver(name, message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(uuid, node);
    }

    @Override
    public String getName() {
        return name;
    }

    // --- Entity ---

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean teleport(Location to) {
        if (online) {
            server.teleport(this, to);
        } else {
            setLocation(to);
        }
        return true;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    /**
     * The body is empty, so the flag is dropped, while Bukkit makes the player ignore damage.
     */
    @Override
    public void setInvulnerable(boolean flag) {
    }

    // --- LivingEntity ---

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // Any value is stored, while Bukkit throws IllegalArgumentException for health below 0 or
        // above the maximum.
        this.health = health;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute gives the same max-health instance, while Bukkit gives each attribute
        // its own instance or null.
        return maxHealth;
    }

    /** Stand-in for modifiers on the maximum health: the amount they add to its base value. */
    public void setMaxHealthModifiers(double amount) {
        maxHealth.modifiers = amount;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        synchronized (potionEffects) {
            return new ArrayList<>(potionEffects);
        }
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        synchronized (potionEffects) {
            potionEffects.removeIf(e -> e.getType() == type);
        }
    }

    @Override
    public boolean addPotionEffects(Collection<PotionEffect> effects) {
        synchronized (potionEffects) {
            for (PotionEffect effect : effects) {
                // An existing effect of the same type is always replaced, even a stronger one,
                // which Bukkit's merge would keep.
                potionEffects.removeIf(e -> e.getType() == effect.getType());
                potionEffects.add(effect);
            }
        }
        return true;
    }

    @Override
    public boolean isSleeping() {
        // Fixed at false, while Bukkit reports whether the player is in bed.
        return false;
    }

    // --- HumanEntity ---

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public void openInventory(Inventory inventory) {
        Inventory old = openInventory;
        if (old != null) {
            // Opening over another view closes that one first, with its close event.
            closeInventory();
        }
        // No InventoryOpenEvent is fired here, while in Bukkit listeners may cancel the opening.
        openInventory = inventory;
        server.print("[" + name + "] sees " + StandInServer.describe(inventory));
    }

    @Override
    public void closeInventory() {
        Inventory old = openInventory;
        if (old == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, old));
        if (openInventory == old) {
            openInventory = null;
        }
        ItemStack held = cursor;
        cursor = null;
        if (held != null) {
            server.putBack(this, held);
        }
        server.print("[" + name + "] closed " + StandInServer.describe(old));
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = Math.min(value, foodLevel);
    }

    // --- OfflinePlayer ---

    @Override
    public Player getPlayer() {
        return online ? this : server.getPlayer(uuid);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return online ? playedBefore : server.getStore().has(uuid);
    }

    // --- Player ---

    @Override
    public double getHealthScale() {
        // Fixed at 20, while Bukkit returns the scale set through setHealthScale.
        return 20.0;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        // The value is stored even when flight is not allowed, while Bukkit throws
        // IllegalArgumentException when this is set true while getAllowFlight is false.
        flying = value;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) {
            flying = false;
        }
        allowFlight = flight;
    }

    /**
     * The body is empty, while Bukkit changes the sneaking state.
     */
    @Override
    public void setSneaking(boolean sneak) {
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        // There is no range check here, while Bukkit throws IllegalArgumentException for speeds
        // outside -1 to 1.
        flySpeed = value;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        // Like the fly speed, this is stored without Bukkit's -1 to 1 check.
        walkSpeed = value;
    }

    @Override
    public Location getCompassTarget() {
        return compassTarget != null ? compassTarget : getWorld().getSpawnLocation();
    }

    @Override
    public void setCompassTarget(Location loc) {
        compassTarget = loc;
    }

    @Override
    public Location getBedSpawnLocation() {
        return bedSpawn;
    }

    @Override
    public void setBedSpawnLocation(Location location) {
        bedSpawn = location;
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    @Override
    public void loadData() {
        server.getStore().load(this);
    }

    @Override
    public void saveData() {
        server.getStore().save(this);
    }
}
