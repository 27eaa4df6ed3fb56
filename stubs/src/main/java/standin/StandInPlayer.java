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

public class StandInPlayer implements Player {

    private final class MaxHealth implements AttributeInstance {
        private volatile double base = 20.0;

        @Override
        public Attribute getAttribute() {
            return Attribute.MAX_HEALTH;
        }

        @Override
        public double getBaseValue() {
            return base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
            if (health > value) {
                health = value;
            }
        }

        @Override
        public double getValue() {
            return base;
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
    private volatile boolean sneaking;
    private volatile float flySpeed = 0.1f;
    private volatile float walkSpeed = 0.2f;
    private volatile Location compassTarget;
    private volatile Location bedSpawn;
    private volatile boolean invulnerable;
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
        this.inventory = new StandInPlayerInventory(this);
        this.enderChest = new StandInInventory(this, InventoryType.ENDER_CHEST.getDefaultSize(), "Ender Chest", InventoryType.ENDER_CHEST);
        this.location = server.getWorld(StandInServer.DEFAULT_WORLD).getSpawnLocation();
    }

    // --- state the store reads and writes ---

    void setLocation(Location location) {
        this.location = location.clone();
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

    @Override
    public boolean isOp() {
        return server.isOp(uuid);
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
        return location.clone();
    }

    @Override
    public boolean teleport(Location to) {
        if (!online) {
            setLocation(to);
            return true;
        }
        return server.teleport(this, to);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    // --- LivingEntity ---

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth.getValue());
        }
        this.health = health;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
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
                potionEffects.removeIf(e -> e.getType() == effect.getType());
                potionEffects.add(effect);
            }
        }
        return true;
    }

    @Override
    public boolean isSleeping() {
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
        openInventory = inventory;
        inventory.getViewers().add(this);
        server.print("[" + name + "] sees " + StandInServer.describe(inventory));
    }

    @Override
    public void closeInventory() {
        Inventory old = openInventory;
        if (old == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, old));
        old.getViewers().remove(this);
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
        if (mode == null) {
            throw new IllegalArgumentException("Mode cannot be null");
        }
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
        return 20.0;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        }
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

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    public boolean isSneaking() {
        return sneaking;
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

    private static void checkSpeed(float value) {
        if (value < -1f || value > 1f) {
            throw new IllegalArgumentException(value + " is too high or low");
        }
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        checkSpeed(value);
        flySpeed = value;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
        walkSpeed = value;
    }

    @Override
    public Location getCompassTarget() {
        return compassTarget != null ? compassTarget.clone() : getWorld() instanceof StandInWorld
                ? ((StandInWorld) getWorld()).getSpawnLocation() : null;
    }

    @Override
    public void setCompassTarget(Location loc) {
        compassTarget = loc == null ? null : loc.clone();
    }

    @Override
    public Location getBedSpawnLocation() {
        return bedSpawn == null ? null : bedSpawn.clone();
    }

    @Override
    public void setBedSpawnLocation(Location location) {
        bedSpawn = location == null ? null : location.clone();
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

    @Override
    public void updateInventory() {
    }

    @Override
    public String toString() {
        return "Player{" + name + (online ? "" : ", offline") + "}";
    }
}
