/*
 * Moves a player's state between the live server and the sync database, in both directions. On
 * join, loadPlayer polls a per-player sync lock, takes the lock, then starts separate loads for
 * inventory, ender chest, economy and general data, and counts their completions before it
 * releases the player. The save methods read the same sections back off the player, either through
 * saveAll on leave or through a timed task, and saveAll(SyncInventory, ...) writes a prepared
 * record for migration. Two in-memory UUID sets are shared by all these paths: one holds players
 * whose load is still running and one holds players whose lock check has not yet found the lock
 * free, such as those waiting for another server's lock. Config
 * flags under Sync.Data, Sync.General and Sync.Migrate decide which sections run.
 */
package cz.bririza.invsave.manager;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.configuration.Messages;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.managers.sync.SyncDBManager;
import cz.bririza.invsave.database.models.SyncInventory;
import cz.bririza.invsave.menu.inventory.InventoryPlayerMenu;
import cz.bririza.invsave.menu.inventory.MenuManager;
import cz.bririza.invsave.utils.InvSavePlayer;
import cz.bririza.invsave.utils.MenuType;
import cz.bririza.invsave.utils.Replacer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class InventorySyncManager {

    private final SyncDBManager syncDBManager;
    /**
     * UUIDs whose load has started and not finished. loadPlayer adds an entry before it checks the
     * lock and removes it once every load step has reported back, or when the load is abandoned.
     * saveAll and the timed save task read it so they do not overwrite stored data with a
     * half-loaded player.
     */
    private final Set<UUID> players;
    /**
     * UUIDs whose load has not yet found the sync lock free: the first lock check is still running,
     * or it found another server's lock and is polling until that lock is released. An entry here
     * is always also in players, because loadPlayer adds to players first.
     */
    private final Set<UUID> waitingPlayers;
    private final InventorySaver plugin;
    private final MenuManager menuManager;

    /**
     * The database manager, plugin and menu manager are read from the plugin singleton once, here,
     * so the plugin must already have them set up when this object is built.
     */
    public InventorySyncManager() {

        this.syncDBManager = InventorySaver.getInstance().getSyncDBManager();
        this.players = ConcurrentHashMap.newKeySet();
        this.waitingPlayers = ConcurrentHashMap.newKeySet();
        this.plugin = InventorySaver.getInstance();
        this.menuManager = InventorySaver.getInstance().getMenuManager();
    }

    /**
     * Fetches the general data record and applies each section whose Sync.Data flag is on. Most
     * flags default to true and maxHealth defaults to false. Every other callback outcome is
     * passed straight through to the caller.
     */
    public BukkitTask loadData(final Player player, final Callback<SyncInventory> callback) {

        // When Sync.General.perWorld is off, world stays null and the database call is made
        // without a world. When it is on, the player's current world is passed so data is stored
        // separately per world.
        World world = null;
        if (plugin.getConfig().getBoolean("Sync.General.perWorld")) {
            world = player.getWorld();
        }
        return syncDBManager.loadPlayerData(player.getUniqueId(), world, new Callback<SyncInventory>() {

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }

            @Override
            public void onSuccess(SyncInventory syncInventory) {

                // Player state is changed inside a task scheduled onto the server thread with
                // runTask, because this callback can arrive on another thread.
                new BukkitRunnable() {

                    @Override
                    public void run() {

                        // A stored location is applied only when its world resolves. A location
                        // whose world is not loaded on this server is skipped rather than applied.
                        if (plugin.getConfig().getBoolean("Sync.Data.compassLocation", true) && syncInventory.getCompassLocation() != null
                                && syncInventory.getCompassLocation().getWorld() != null) {
                            player.setCompassTarget(syncInventory.getCompassLocation());
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.xp", true)) {
                            player.setExp(syncInventory.getXp());
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.xpLevel", true)) {
                            player.setLevel(syncInventory.getXpLevel());
                        }

                        // Only a saved flying state of true is applied. Flight permission is
                        // granted first when the player lacks it, since setting flying without
                        // permission is refused. A saved false leaves the current state unchanged.
                        if (plugin.getConfig().getBoolean("Sync.Data.flying", true) && syncInventory.isFlying()) {
                            if (player.getAllowFlight()) {
                                player.setFlying(syncInventory.isFlying());
                            } else {
                                player.setAllowFlight(true);
                                player.setFlying(syncInventory.isFlying());
                            }
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.sneaking", true)) {
                            player.setSneaking(syncInventory.isSneaking());
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.flySpeed", true)) {
                            // Speeds are stored as ints equal to ten times the Bukkit value, so
                            // dividing by 10.0 rebuilds the float. For example, a stored 2 becomes
                            // a fly speed of 0.2.
                            player.setFlySpeed((float) (syncInventory.getFlySpeed() / 10.0));
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.walkSpeed", true)) {
                            player.setWalkSpeed((float) (syncInventory.getWalkSpeed() / 10.0));
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.food", true)) {
                            player.setFoodLevel(syncInventory.getFood());
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.saturation", true)) {
                            player.setSaturation((float) (syncInventory.getSaturation() / 10.0));
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.hotBarSlot", true)) {
                            // The held slot is a hotbar index from 0 to 8, as read by
                            // getHeldItemSlot when the player was saved.
                            player.getInventory().setHeldItemSlot(syncInventory.getHotBarSlot());
                        }

                        // The stored maximum is written only when it is positive, because a record
                        // saved without the attribute keeps its default value. Writing the base
                        // value changes the attribute before the health step below reads it.
                        if (plugin.getConfig().getBoolean("Sync.Data.maxHealth", false) && syncInventory.getMaxHealth() > 0) {
                            AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
                            if (attribute != null) {
                                attribute.setBaseValue(syncInventory.getMaxHealth());
                            }
                        }

                        // A negative stored health is skipped, and so is a dead player. A regain
                        // event is fired before each setHealth so that other plugins are notified
                        // of the change.
                        if (plugin.getConfig().getBoolean("Sync.Data.health", true) && syncInventory.getHealth() >= 0 && !player.isDead()) {
                            AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
                            // Health is clamped to the current maximum-health value. For example,
                            // a stored 30 with a maximum of 20 sets 20, and a stored 15 sets 15.
                            // If the attribute is null the else branch applies the stored value as
                            // it is.
                            if (attribute != null && syncInventory.getHealth() > attribute.getValue()) {
                                EntityRegainHealthEvent ev = new EntityRegainHealthEvent(player, attribute.getValue(), EntityRegainHealthEvent.RegainReason.CUSTOM);
                                Bukkit.getServer().getPluginManager().callEvent(ev);
                                player.setHealth(attribute.getValue());
                            } else {
                                EntityRegainHealthEvent ev = new EntityRegainHealthEvent(player, syncInventory.getHealth(), EntityRegainHealthEvent.RegainReason.CUSTOM);
                                Bukkit.getServer().getPluginManager().callEvent(ev);
                                player.setHealth(syncInventory.getHealth());
                            }
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.bedLocation", true) && syncInventory.getBedLocation() != null
                                && syncInventory.getBedLocation().getWorld() != null) {
                            player.setBedSpawnLocation(syncInventory.getBedLocation());
                        }

                        // Every active effect is removed before the saved ones are added, so the
                        // player ends up with exactly the stored set and not a merge of old and
                        // new.
                        if (plugin.getConfig().getBoolean("Sync.Data.potions", true)) {
                            for (PotionEffect effect : player.getActivePotionEffects()) {
                                player.removePotionEffect(effect.getType());
                            }
                            player.addPotionEffects(syncInventory.getPotionEffects());
                        }

                        if (plugin.getConfig().getBoolean("Sync.Data.gamemode", true)) {
                            player.setGameMode(syncInventory.getGameMode());
                        }

                        // Teleport runs last, after the other values are applied. It is skipped
                        // when the saved location's world is not loaded here.
                        if (plugin.getConfig().getBoolean("Sync.Data.location", true) && syncInventory.getLocation().getWorld() != null) {
                            player.teleport(syncInventory.getLocation());
                        }
                    }
                }.runTask(plugin);
                // This runs right after the apply task is scheduled and does not wait for that
                // task to run. The caller therefore hears about success before the values are
                // actually on the player.
                callback.onSuccess(syncInventory);
            }

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onError(SyncInventory object) {

                callback.onError(object);
            }
        });
    }

    /**
     * Loads the stored main inventory and copies it slot by slot onto the live player. This
     * happens inside the database callback itself.
     */
    public BukkitTask loadInventory(final Player player, final Callback<SyncInventory> callback) {

        World world = null;
        if (plugin.getConfig().getBoolean("Sync.General.perWorld")) {
            world = player.getWorld();
        }
        return syncDBManager.loadInventory(player.getUniqueId(), world, new Callback<SyncInventory>() {

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }

            @Override
            public void onSuccess(SyncInventory syncInventory) {

                // Slots 0 to 40 are the player inventory's full index range in Bukkit: 36 storage
                // slots, 4 armor slots and the off-hand slot. Empty stored slots are copied too,
                // which clears the matching live slot.
                for (int i = 0; i < 41; i++) {
                    player.getInventory().setItem(i, syncInventory.getInventory().getItem(i));
                }
                callback.onSuccess(syncInventory);
            }

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onError(SyncInventory object) {

                callback.onError(object);
            }
        });
    }

    /**
     * Loads the stored ender chest and copies it by index onto the player's ender chest.
     */
    public BukkitTask loadEnderchest(final Player player, final Callback<SyncInventory> callback) {

        World world = null;
        if (plugin.getConfig().getBoolean("Sync.General.perWorld")) {
            world = player.getWorld();
        }
        return syncDBManager.loadEnderchest(player.getUniqueId(), world, new Callback<SyncInventory>() {

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }

            @Override
            public void onSuccess(SyncInventory syncInventory) {

                // The loop follows the stored chest's size and stops at the first index the live
                // chest does not have.
                for (int i = 0; i < syncInventory.getEnderchest().getSize(); i++) {
                    if (i >= player.getEnderChest().getSize()) {
                        break;
                    }
                    player.getEnderChest().setItem(i, syncInventory.getEnderchest().getItem(i));
                }
                callback.onSuccess(syncInventory);
            }

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onError(SyncInventory object) {

                callback.onError(object);
            }
        });
    }

    /**
     * Loads the stored balance and adjusts the player's economy account until it matches that
     * balance, either globally or for the per-world account.
     */
    public BukkitTask loadEconomyAccount(final Player player, final Callback<SyncInventory> callback) {

        World world = null;
        if (plugin.getConfig().getBoolean("Sync.General.perWorld")) {
            world = player.getWorld();
        }
        // The world is copied into a final local so the anonymous callback below can capture it,
        // because world is reassigned above.
        final World worldCopy = world;
        return syncDBManager.loadEconomyAccount(player.getUniqueId(), world, new Callback<SyncInventory>() {

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }

            @Override
            public void onSuccess(SyncInventory syncInventory) {

                // A null world means per-world sync is off, so the global balance methods are
                // used. Otherwise the world-named account methods are used.
                if (worldCopy == null) {

                    double currentBalance = plugin.getEconomy().getBalance(player);

                    plugin.sendDebugMessage("LOAD " + player.getName() + " - (1) Saved Vault balance is " + currentBalance + "(" + new BigDecimal(currentBalance).toPlainString() + ") settings new vault balance to " + syncInventory.getBalance());

                    // Computes the current balance minus the saved one, then moves the difference.
                    // For example, a current balance of 150 with a saved 100 gives 50, which is
                    // withdrawn; a current 80 with a saved 100 gives -20.
                    double money = (plugin.getEconomy().getBalance(player) - syncInventory.getBalance());

                    plugin.sendDebugMessage("LOAD " + player.getName() + " - (2) The diff is " + money);

                    if (money > 0) {
                        plugin.sendDebugMessage("LOAD " + player.getName() + " - (3) Remove from Vault account " + money);
                        plugin.getEconomy().withdrawPlayer(player, money);
                    } else {
                        // add
                        plugin.sendDebugMessage("LOAD " + player.getName() + " - (3) Add to vault account " + money);
                        // The difference is zero or negative here, so its negation is the amount
                        // to add. In the example, -20 deposits 20. Equal balances deposit 0.
                        plugin.getEconomy().depositPlayer(player, -money);
                    }

                    plugin.sendDebugMessage("LOAD " + player.getName() + " - (3) New vault balance is " + plugin.getEconomy().getBalance(player));

                } else {

                    double currentBalance = plugin.getEconomy().getBalance(player, worldCopy.getName());

                    plugin.sendDebugMessage("LOAD " + player.getName() + " - (1) Saved Vault balance is " + currentBalance + "(" + new BigDecimal(currentBalance).toPlainString() + ") settings new vault balance to " + syncInventory.getBalance());

                    double money = (plugin.getEconomy().getBalance(player, worldCopy.getName()) - syncInventory.getBalance());

                    plugin.sendDebugMessage("LOAD " + player.getName() + " - (2) The diff is " + money);

                    if (money > 0) {
                        plugin.sendDebugMessage("LOAD " + player.getName() + " - (3) Remove from Vault account " + money);
                        plugin.getEconomy().withdrawPlayer(player, worldCopy.getName(), money);
                    } else {
                        // add
                        plugin.sendDebugMessage("LOAD " + player.getName() + " - (3) Add to vault account " + money);
                        plugin.getEconomy().depositPlayer(player, worldCopy.getName(), -money);
                    }

                    plugin.sendDebugMessage("LOAD " + player.getName() + " - (3) New vault balance is " + (plugin.getEconomy().getBalance(player, worldCopy.getName())));

                }
                callback.onSuccess(syncInventory);
            }

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onError(SyncInventory object) {

                callback.onError(object);
            }
        });
    }

    /**
     * Entry point for loading a joining player. The flow is: reject a second load for the same
     * UUID, lock the player down, wait while another server holds the lock, take the lock, then
     * start each enabled load step and count completions.
     */
    public void loadPlayer(final Player player) {

        // A UUID still in players means an earlier load has not finished, so the player is kicked
        // and no second load starts in parallel.
        if (containsPlayer(player.getUniqueId())) {
            plugin.sendDebugMessage("LOAD " + player.getName() + " - Disabling the data load, because previous load is not finish");
            player.kickPlayer(Messages.getRowMessage("Kick.TOO_FAST_RECONNECT"));
            return;
        }
        // The player stays invulnerable until every load step has reported back, so no damage
        // lands on state that is about to be replaced.
        player.setInvulnerable(true);
        // Existing contents are cleared only for returning players and only for synced sections,
        // so the stored copy replaces them. First-time players keep what they spawned with.
        if (player.hasPlayedBefore()) {
            if (plugin.getConfig().getBoolean("Sync.Data.inventory", true)) {
                player.getInventory().clear();
            }
            if (plugin.getConfig().getBoolean("Sync.Data.enderchest", true)) {
                player.getEnderChest().clear();
            }
        }
        // The UUID is added before the lock query so that saveAll and the save task already treat
        // this player as loading while the query is running. Until the query finds the lock free
        // the player also counts as waiting, so a quit in the meantime removes no other server's
        // lock.
        addPlayer(player.getUniqueId());
        addWaitingPlayer(player.getUniqueId());

        // Re-queried until the lock is free. Each poll passes this same callback back to
        // hasPlayerLock.
        final Callback<Boolean> lockCallback = new Callback<>() {

            @Override
            public void onSuccess(Boolean playerHasLock) {

                if (playerHasLock) {
                    // While the lock is held the player is marked as waiting. saveAll uses that
                    // mark to abandon the load when the player leaves instead of releasing another
                    // server's lock.
                    addWaitingPlayer(player.getUniqueId());
                    final Callback finalCallback = this;
                    // Polling continues only while the UUID is still in players. saveAll removes
                    // it on quit, which ends this loop.
                    if (containsPlayer(player.getUniqueId())) {
                        plugin.sendDebugMessage("LOAD " + player.getName() + " - Waiting for releasing lock...");
                        // The next poll is delayed by 20 ticks, about one second, and runs off the
                        // server thread.
                        new BukkitRunnable() {

                            @Override
                            public void run() {

                                hasPlayerLock(player.getUniqueId(), finalCallback);
                            }
                        }.runTaskLaterAsynchronously(plugin, 20L);
                    } else {
                        plugin.sendDebugMessage("LOAD " + player.getName() + " - Removing from waiting list while waiting for releasing lock...");
                    }
                } else {
                    // The lock is now free, so the waiting mark set at the start is cleared before
                    // loading proceeds.
                    if (containsWaitingPlayer(player.getUniqueId())) {
                        plugin.sendDebugMessage("LOAD " + player.getName() + " - Removing from waiting list...");
                        removeWaitingPlayer(player.getUniqueId());
                    }
                    final Callback<Boolean> loadCallback = this;
                    // A single callback is shared by every load step. It counts completions that
                    // arrive through the no-argument onSuccess and releases the player when the
                    // count reaches the number of steps started. A failed step ends the load as a
                    // failed lock check does.
                    Callback<SyncInventory> dataCallback = new Callback<SyncInventory>() {

                        // The counter is only changed through the synchronized methods, because
                        // steps can complete on different threads.
                        int counter;

                        public synchronized void addCounter() {

                            counter++;
                        }

                        public synchronized int getCounter() {

                            return counter;
                        }

                        // Synchronized, so the count that reaches the limit is seen by one
                        // completion only and the player is released once.
                        @Override
                        public synchronized void onSuccess() {

                            // The limit is one for the general data step, which always runs, plus
                            // one for each optional step. For example, with inventory and ender
                            // chest on and economy off it is 3, and the player is released on the
                            // third completion.
                            int counterLimit = 1;
                            addCounter();
                            if (plugin.getConfig().getBoolean("Sync.Data.inventory", true)) {
                                counterLimit++;
                            }
                            if (plugin.getConfig().getBoolean("Sync.Data.enderchest", true)) {
                                counterLimit++;
                            }
                            if (plugin.isEconomyEnabled()) {
                                counterLimit++;
                            }
                            plugin.sendDebugMessage("LOAD " + player.getName() + " - Loading player data... Step " + this.counter + "/" + counterLimit);
                            // The check is equality, so the release block runs once, on the
                            // completion that reaches the limit.
                            if (getCounter() == counterLimit) {
                                plugin.sendDebugMessage("LOAD " + player.getName() + " - Player data loaded");
                                player.setInvulnerable(false);
                                removePlayer(player.getUniqueId());
                                if (plugin.getConfig().getBoolean("Sync.Message.Complete.enable")) {
                                    player.sendMessage(Messages.getRowMessage("Notify.SYNC_COMPLETE"));
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {

                            loadCallback.onError(e);
                        }
                    };
                    // If the player left while the lock was being checked, the load is dropped
                    // before any lock is taken, and the loading mark is removed.
                    if (Bukkit.getPlayer(player.getUniqueId()) == null) {
                        plugin.sendDebugMessage("LOAD " + player.getName() + " - Disabling loading the data, because player is disconnected!");
                        removePlayer(player.getUniqueId());
                        return;
                    }
                    // The lock is taken before any data is read, so other servers see this player
                    // as busy until the lock is removed.
                    addPlayerLock(player.getUniqueId(), new Callback<>() {
                        @Override
                        public void onSuccess() {
                            plugin.sendDebugMessage("LOAD " + player.getName() + " - Added sync lock!");
                            // The player is checked again after taking the lock. If they have
                            // already left, the new lock is removed and the load stops. The
                            // loading mark is removed whether or not the lock removal succeeds.
                            if (Bukkit.getPlayer(player.getUniqueId()) == null) {
                                plugin.sendDebugMessage("LOAD " + player.getName() + " - Disabling loading the data (2), because player is disconnected! Removing syncing lock!");
                                removePlayerLock(player.getUniqueId(), new Callback<>() {

                                    @Override
                                    public void onSuccess() {
                                        removePlayer(player.getUniqueId());
                                        plugin.sendDebugMessage("LOAD " + player.getName() + " - Sync lock removed");
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        removePlayer(player.getUniqueId());
                                        plugin.sendDebugMessage("LOAD " + player.getName() + " - Failed to remove sync lock");
                                        super.onError(e);
                                    }
                                });
                                return;
                            }
                            // The load steps are started one after another without waiting for
                            // each other, so they complete in any order.
                            if (plugin.getConfig().getBoolean("Sync.Data.inventory", true)) {
                                loadInventory(player, dataCallback);
                            }
                            if (plugin.getConfig().getBoolean("Sync.Data.enderchest", true)) {
                                loadEnderchest(player, dataCallback);
                            }
                            if (plugin.isEconomyEnabled()) {
                                plugin.sendDebugMessage("LOAD " + player.getName() + " - Loading player economy...");
                                loadEconomyAccount(player, dataCallback);
                            }
                            loadData(player, dataCallback);
                        }

                        // If the lock cannot be taken the player is kicked, as for a failed lock
                        // check.
                        @Override
                        public void onError(Exception e) {
                            loadCallback.onError(e);
                        }
                    });
                }
            }

            // A failed lock check, lock insert or load step kicks the player. The kick is scheduled
            // onto the server thread because this callback may run elsewhere. The quit that the
            // kick fires saves nothing, and the marks are cleared after it so that a later join
            // loads afresh.
            @Override
            public void onError(Exception e) {

                plugin.sendDebugMessage("LOAD " + player.getName() + " - Failed to load player data!");
                new BukkitRunnable() {

                    @Override
                    public void run() {

                        player.kickPlayer(Messages.getRowMessage("Kick.SYNC_FAILED"));
                        removePlayer(player.getUniqueId());
                        removeWaitingPlayer(player.getUniqueId());
                    }
                }.runTask(plugin);
            }
        };
        hasPlayerLock(player.getUniqueId(), lockCallback);
    }

    /**
     * Saves a player, normally as they leave. Saving is skipped while a load is in progress, so
     * that a partly loaded or cleared player does not overwrite stored data.
     */
    public void saveAll(final Player player, final World world, final Callback<Void> callback) {

        // Loading has started but is not waiting on a foreign lock, so this server owns the lock
        // it took. Releasing it here lets the next server load the player. Nothing is saved.
        if (containsPlayer(player.getUniqueId()) && !containsWaitingPlayer(player.getUniqueId())) {
            plugin.sendDebugMessage("SAVE " + player.getName() + " - Saving is disabled! Because player is not loaded!");
            removePlayerLock(player.getUniqueId(), new Callback<>() {
                @Override
                public void onSuccess() {
                    plugin.sendDebugMessage("SAVE " + player.getName() + " - Sync lock removed");
                }

                @Override
                public void onError(Exception e) {
                    plugin.sendDebugMessage("SAVE " + player.getName() + " - Failed to remove sync lock");
                    super.onError(e);
                }
            });
            return;
        } else if (containsWaitingPlayer(player.getUniqueId())) {
            // While waiting, this server has not taken the lock, so none is removed. Removing the
            // UUID from players stops the polling loop in loadPlayer.
            plugin.sendDebugMessage("SAVE " + player.getName() + " - Saving is disabled! Because player is not loaded and waiting for releasing lock!");
            removePlayer(player.getUniqueId());
            return;
        }
        // Each enabled section is saved with the same callback, so the caller receives one
        // notification per section.
        saveData(player, world, callback);
        if (plugin.getConfig().getBoolean("Sync.Data.inventory", true)) {
            saveInventory(player, world, callback);
        }
        if (plugin.getConfig().getBoolean("Sync.Data.enderchest", true)) {
            saveEnderchest(player, world, callback);
        }
        if (plugin.isEconomyEnabled()) {
            saveEconomyAccount(player, world, callback);
        }
    }

    /**
     * Writes a prepared record with a null world, one section at a time, as used for migration.
     * The callback receives the section name on success or on a failed check, and the raw
     * exception otherwise.
     */
    public void saveAll(final SyncInventory inv, final Callback<String> callback) {

        // Potion effects, experience, other data and location all travel in the single general
        // data record, so that record is written once if any of those four flags is on.
        if (isMigratePotionEffects() || isMigrateExperience() || isMigrateOtherData() || isMigrateLocation()) {
            syncDBManager.savePlayerData(inv, null, new Callback<Void>() {

                @Override
                public void onError() {

                    callback.onError("data");
                }

                @Override
                public void onError(Exception e) {

                    callback.onError(e);
                }

                @Override
                public void onSuccess() {

                    callback.onSuccess("data");
                }
            });
        }
        if (isMigrateInventory()) {
            // A record with no inventory is reported as an inventory error without a database
            // call. The ender chest case below does the same.
            if (inv.getInventory() == null) {
                callback.onError("inventory");
            } else {

                syncDBManager.saveInventory(inv, null, new Callback<Void>() {

                    @Override
                    public void onError() {

                        callback.onError("inventory");
                    }

                    @Override
                    public void onError(Exception e) {

                        callback.onError(e);
                    }

                    @Override
                    public void onSuccess() {

                        callback.onSuccess("inventory");
                    }
                });
            }
        }
        if (isMigrateEnderchest()) {
            if (inv.getEnderchest() == null) {
                callback.onError("enderchest");
            } else {

                syncDBManager.saveEnderchest(inv, null, new Callback<Void>() {

                    @Override
                    public void onError() {

                        callback.onError("enderchest");
                    }

                    @Override
                    public void onError(Exception e) {

                        callback.onError(e);
                    }

                    @Override
                    public void onSuccess() {

                        callback.onSuccess("enderchest");
                    }
                });
            }
        }
        // Economy migration defaults to off, unlike the other sections.
        if (isMigrateEconomy()) {
            syncDBManager.saveEconomyAccount(inv, null, new Callback<>() {

                @Override
                public void onSuccess() {

                    callback.onSuccess("economy");
                }

                @Override
                public void onError() {

                    callback.onError("economy");
                }

                @Override
                public void onError(Exception e) {

                    callback.onError(e);
                }
            });
        }
    }

    /**
     * Takes a snapshot of the player's general state into a new record and stores it under the
     * given world, or without a world when world is null.
     */
    public void saveData(final Player player, final World world, final Callback<Void> callback) {

        SyncInventory syncInventory = new SyncInventory();
        syncInventory.setUuid(player.getUniqueId());
        syncInventory.setName(player.getName());
        syncInventory.setLocation(player.getLocation());
        syncInventory.setBedLocation(player.getBedSpawnLocation());
        syncInventory.setCompassLocation(player.getCompassTarget());
        syncInventory.setFood(player.getFoodLevel());
        syncInventory.setSaturation((int) (player.getSaturation() * 10F));
        syncInventory.setHealth(player.getHealth());
        syncInventory.setFlying(player.isFlying());
        // Speeds are stored as ten times the float value and truncated to int. For example, a walk
        // speed of 0.2 is stored as 2, while 0.25 becomes 2 and loads back as 0.2.
        syncInventory.setFlySpeed((int) (player.getFlySpeed() * 10F));
        syncInventory.setWalkSpeed((int) (player.getWalkSpeed() * 10F));
        syncInventory.setGameMode(player.getGameMode());
        syncInventory.setPotionEffects(player.getActivePotionEffects());
        syncInventory.setXpLevel(player.getLevel());
        syncInventory.setXp(player.getExp());
        syncInventory.setHotBarSlot(player.getInventory().getHeldItemSlot());
        // The base maximum-health value is stored, without modifiers, because loadData later
        // writes it back as the base value.
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        if (attribute != null) {
            syncInventory.setMaxHealth(attribute.getBaseValue());
        }
        syncDBManager.savePlayerData(syncInventory, world, new Callback<Void>() {

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }
        });
    }

    /**
     * Stores the player's live inventory object along with the UUID and location. The database
     * manager reads the items from it.
     */
    public void saveInventory(final Player player, final World world, final Callback<Void> callback) {

        SyncInventory syncInventory = new SyncInventory();
        syncInventory.setUuid(player.getUniqueId());
        syncInventory.setLocation(player.getLocation());
        syncInventory.setInventory(player.getInventory());
        syncDBManager.saveInventory(syncInventory, world, new Callback<>() {

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }
        });
    }

    /**
     * Stores the player's ender chest with the UUID and location, in the same way as
     * saveInventory.
     */
    public void saveEnderchest(final Player player, final World world, final Callback<Void> callback) {

        SyncInventory syncInventory = new SyncInventory();
        syncInventory.setUuid(player.getUniqueId());
        syncInventory.setLocation(player.getLocation());
        syncInventory.setEnderchest(player.getEnderChest());
        syncDBManager.saveEnderchest(syncInventory, world, new Callback<Void>() {

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }
        });
    }

    /**
     * Reads the balance from the global account when world is null and from the world-named
     * account otherwise, matching the account that loadEconomyAccount adjusts.
     */
    public void saveEconomyAccount(final Player player, final World world, final Callback<Void> callback) {

        SyncInventory syncInventory = new SyncInventory();
        double balance;
        if (world == null) {
            balance = plugin.getEconomy().getBalance(player);
        } else {
            balance = plugin.getEconomy().getBalance(player, world.getName());
        }
        syncInventory.setUuid(player.getUniqueId());
        syncInventory.setBalance(balance);
        syncDBManager.saveEconomyAccount(syncInventory, world, new Callback<>() {

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }
        });
    }

    /**
     * Starts a repeating background save when Sync.Tasks.Save.enable is on. The period is read in
     * seconds and multiplied by 20 ticks, so the default of 300 gives 6000 ticks. The same value
     * is used for the first delay.
     */
    public void runSaveTask() {

        if (InventorySaver.getInstance().getConfig().getBoolean("Sync.Tasks.Save.enable")) {
            new BukkitRunnable() {

                @Override
                public void run() {

                    InventorySaver.getInstance().sendDebugMessage(String.format("Automatic saving task is running, saving %d players, exclude %d locked players and %d waiting players...", Bukkit.getOnlinePlayers().size(), players.size(), waitingPlayers.size()));
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Players who are loading or waiting on a lock are skipped, so a partly
                        // loaded state is never written.
                        if (containsPlayer(player.getUniqueId()) || containsWaitingPlayer(player.getUniqueId())) {
                            continue;
                        }
                        // Only the general data section is saved here, with a null world and a
                        // plain callback whose result is not used.
                        saveData(player, null, new Callback<>());
                    }
                }
            }.runTaskTimerAsynchronously(InventorySaver.getInstance(), 20 * InventorySaver.getInstance().getConfig().getLong("Sync.Tasks.Save.every", 300), 20 * InventorySaver.getInstance().getConfig().getLong("Sync.Tasks.Save.every", 300));
        }
    }

    /**
     * Starts a load for every online player, each through the same locking flow as a normal join.
     */
    public void loadAllPlayers() {

        for (Player player : Bukkit.getOnlinePlayers()) {
            loadPlayer(player);
        }
    }

    /**
     * Saves every online player with one combined call per player, then checks for locks that are
     * still held by online players.
     */
    public void saveAllPlayers() {

        if (Bukkit.getOnlinePlayers().size() != 0) {
            plugin.getLogger().info("Starting to save all players data. Players to save: " + Bukkit.getOnlinePlayers().size());
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            // As in the timed save, a player who is still loading or waiting on a lock is skipped,
            // so a partly loaded state never overwrites the stored data.
            if (containsPlayer(player.getUniqueId()) || containsWaitingPlayer(player.getUniqueId())) {
                continue;
            }
            SyncInventory syncInventory = new SyncInventory();
            syncInventory.setUuid(player.getUniqueId());
            syncInventory.setName(player.getName());
            syncInventory.setLocation(player.getLocation());
            syncInventory.setInventory(player.getInventory());
            syncInventory.setEnderchest(player.getEnderChest());
            syncInventory.setBedLocation(player.getBedSpawnLocation());
            syncInventory.setCompassLocation(player.getCompassTarget());
            syncInventory.setFood(player.getFoodLevel());
            syncInventory.setSaturation((int) (player.getSaturation() * 10F));
            syncInventory.setHealth(player.getHealth());
            syncInventory.setFlying(player.isFlying());
            syncInventory.setFlySpeed((int) (player.getFlySpeed() * 10F));
            syncInventory.setWalkSpeed((int) (player.getWalkSpeed() * 10F));
            syncInventory.setGameMode(player.getGameMode());
            syncInventory.setPotionEffects(player.getActivePotionEffects());
            syncInventory.setXpLevel(player.getLevel());
            syncInventory.setXp(player.getExp());
            syncInventory.setHotBarSlot(player.getInventory().getHeldItemSlot());
            // The balance is always read from the global account here, even when per-world sync is
            // on.
            if (InventorySaver.getInstance().isEconomyEnabled()) {
                syncInventory.setBalance(plugin.getEconomy().getBalance(player));
            }
            AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
            if (attribute != null) {
                syncInventory.setMaxHealth(attribute.getBaseValue());
            }
            // All sections go into one record, written with the player's world only when perWorld is on.
            syncDBManager.saveAllData(syncInventory, plugin.getConfig().getBoolean("Sync.General.perWorld") ? player.getWorld() : null);
        }

        // Locks are read directly here, not through a callback. Only locks that belong to players
        // who are still online are reported as warnings.
        List<UUID> locks = syncDBManager.getLocks();
        if (locks.isEmpty()) {
            plugin.getLogger().info("All player data is synced.");
        } else {
            for (UUID uuid : locks) {
                if (Bukkit.getPlayer(uuid) != null) {
                    plugin.getLogger().warning("Player with UUID " + uuid + " has active syncing lock!");
                }
            }
        }
    }

    /**
     * Looks up stored data by player name and passes the result straight to the caller's callback.
     */
    public void getPlayerByName(String playerName, final Callback<SyncInventory> callback) {

        syncDBManager.getPlayerData(playerName, callback);
    }

    /**
     * Shows a read-only view of a player's stored inventory to a viewer. The menu inventory is
     * built first, then filled from the database, then opened on the server thread.
     */
    public void openPlayerInventory(InvSavePlayer playerViewer, SyncInventory playerData) {

        List<Replacer> list = new ArrayList<>();
        list.add(new Replacer("playerName", playerData.getName()));
        String name = "inv-sync";
        // The inv-sync menu layout is loaded with playerName replaced by the stored name.
        Inventory inv = menuManager.getMenu(name, list);

        syncDBManager.getInventory(playerData.getUuid(), new Callback<>() {

            @Override
            public void onSuccess(SyncInventory syncInventory) {

                InventoryPlayerMenu menu = new InventoryPlayerMenu(name, MenuType.SYNC_INVENTORY, inv, null, playerData.getUuid(), null);
                menu.setPlayerName(playerData.getName());
                // Stored items are copied by index into the menu, and null slots are skipped so
                // the menu's own items in those positions stay in place.
                for (int i = 0; i < syncInventory.getInventory().getContents().length; i++) {
                    if (syncInventory.getInventory().getItem(i) == null) {
                        continue;
                    }
                    inv.setItem(i, syncInventory.getInventory().getItem(i));
                }
                // The menu and inventory are registered on the viewer before the inventory is
                // opened, so handlers that look at the viewer find this menu.
                playerViewer.setMenu(menu);
                playerViewer.setInventory(inv);
                new BukkitRunnable() {

                    @Override
                    public void run() {

                        playerViewer.getPlayer().openInventory(menu.getInventory());
                    }
                }.runTask(InventorySaver.getInstance());
            }
        });
    }

    /**
     * Works the same way as openPlayerInventory, but for the stored ender chest, using the
     * inv-sync-ender layout and menu type.
     */
    public void openPlayerEnderchestInventory(InvSavePlayer playerViewer, SyncInventory playerData) {

        List<Replacer> list = new ArrayList<>();
        list.add(new Replacer("playerName", playerData.getName()));
        String name = "inv-sync-ender";
        Inventory inv = menuManager.getMenu(name, list);

        syncDBManager.getEnderchest(playerData.getUuid(), new Callback<>() {

            @Override
            public void onSuccess(SyncInventory syncInventory) {

                InventoryPlayerMenu menu = new InventoryPlayerMenu(name, MenuType.SYNC_INVENTORY_ENDERCHEST, inv, null, playerData.getUuid(), null);
                menu.setPlayerName(playerData.getName());
                for (int i = 0; i < syncInventory.getEnderchest().getContents().length; i++) {
                    if (syncInventory.getEnderchest().getItem(i) == null) {
                        continue;
                    }
                    inv.setItem(i, syncInventory.getEnderchest().getItem(i));
                }
                playerViewer.setMenu(menu);
                playerViewer.setInventory(inv);
                new BukkitRunnable() {

                    @Override
                    public void run() {

                        playerViewer.getPlayer().openInventory(menu.getInventory());
                    }
                }.runTask(InventorySaver.getInstance());
            }
        });
    }

    /**
     * Writes an already built record with no world and passes each callback outcome straight
     * through.
     */
    public void saveInventory(SyncInventory syncInventory, final Callback<Void> callback) {

        syncDBManager.saveInventory(syncInventory, null, new Callback<Void>() {

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }
        });
    }

    /**
     * Writes an already built ender chest record with no world and forwards each outcome.
     */
    public void saveEnderchest(SyncInventory syncInventory, final Callback<Void> callback) {

        syncDBManager.saveEnderchest(syncInventory, null, new Callback<Void>() {

            @Override
            public void onError() {

                callback.onError();
            }

            @Override
            public void onError(Exception e) {

                callback.onError(e);
            }

            @Override
            public void onSuccess() {

                callback.onSuccess();
            }
        });
    }

    /**
     * The lock helpers below delegate to the database manager. That manager holds the lock table
     * which servers use to keep one server loading a player at a time.
     */
    public void getPlayerLocks(Callback<List<UUID>> callback) {

        syncDBManager.getLocks(callback);
    }

    public void hasPlayerLock(final UUID uuid, final Callback<Boolean> callback) {

        syncDBManager.hasLock(uuid, callback);
    }

    public void removeAllLocks(Callback<Void> callback) {

        syncDBManager.removeAllLocks(callback);
    }

    public void removePlayerLock(UUID uuid, Callback<UUID> callback) {

        syncDBManager.removeLock(uuid, callback);
    }

    public void addPlayerLock(UUID uuid, Callback<UUID> callback) {

        syncDBManager.addLock(uuid, callback);
    }

    /**
     * players and waitingPlayers are concurrent sets, because the join and quit handlers on the
     * server thread and the database callbacks on async threads use them, and are only ever
     * changed through these helpers.
     */
    public boolean containsPlayer(UUID uuid) {

        return players.contains(uuid);
    }

    public void addPlayer(UUID uuid) {

        players.add(uuid);
    }

    public void removePlayer(UUID uuid) {

        this.players.remove(uuid);
    }

    public boolean containsWaitingPlayer(UUID uuid) {

        return waitingPlayers.contains(uuid);
    }

    public void addWaitingPlayer(UUID uuid) {

        waitingPlayers.add(uuid);
    }

    public void removeWaitingPlayer(UUID uuid) {

        this.waitingPlayers.remove(uuid);
    }

    /**
     * Migration flags under Sync.Migrate.Database.Tables. All default to true except economy.
     */
    public boolean isMigrateInventory() {

        return plugin.getConfig().getBoolean("Sync.Migrate.Database.Tables.Inventory.migrate", true);
    }

    public boolean isMigrateEnderchest() {

        return plugin.getConfig().getBoolean("Sync.Migrate.Database.Tables.Enderchest.migrate", true);
    }

    public boolean isMigrateExperience() {

        return plugin.getConfig().getBoolean("Sync.Migrate.Database.Tables.Experience.migrate", true);
    }

    public boolean isMigratePotionEffects() {

        return plugin.getConfig().getBoolean("Sync.Migrate.Database.Tables.PotionEffects.migrate", true);
    }

    public boolean isMigrateOtherData() {

        return plugin.getConfig().getBoolean("Sync.Migrate.Database.Tables.OtherData.migrate", true);
    }

    public boolean isMigrateLocation() {

        return plugin.getConfig().getBoolean("Sync.Migrate.Database.Tables.Location.migrate", true);
    }

    public boolean isMigrateEconomy() {

        return plugin.getConfig().getBoolean("Sync.Migrate.Database.Tables.Economy.migrate", false);
    }

    /**
     * Counts the enabled migration flags, giving a value from 0 to 7. For example, with every
     * default in place the result is 6, because economy is off by default.
     */
    public int getMigratorCounter() {

        int count = 0;
        if (isMigrateInventory()) {
            count++;
        }
        if (isMigrateEnderchest()) {
            count++;
        }
        if (isMigrateExperience()) {
            count++;
        }
        if (isMigratePotionEffects()) {
            count++;
        }
        if (isMigrateOtherData()) {
            count++;
        }
        if (isMigrateLocation()) {
            count++;
        }
        if (isMigrateEconomy()) {
            count++;
        }
        return count;
    }
}
