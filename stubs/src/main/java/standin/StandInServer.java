// Stand-in for the Minecraft server (not the real host): a plain server that does the host's part for a Bukkit
// plug-in and no more. It loads the plug-in jars in <folder>/plugins/, runs a main thread at 20 ticks a second with
// the sync tasks on it, runs async tasks on a small pool, dispatches events, keeps players' data in <folder>/players/,
// registers a Vault economy, and lets a person play its players from the console (verbs read from standard input).
//
// Stand-in for the server internals: createPlayerHandle(UUID, String) is the one internal entry point, what a real
// server's version-bound code offers to build a Player for an offline UUID (the plug-in's versions.NMSPlayer calls it
// through reflection). The handle is not online; loadData() reads the store, saveData() writes it.
//
// Tests start it in-process: StandInServer.start(folder) (also loads a plug-in whose plugin.yml is on the class path),
// then one method per verb, runUntilIdle() / ticks(n), and stop().
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Plays the host's part for a plug-in on its own main thread, but does less than a real Bukkit
 * server: getWorld makes any world it is asked for, no login or respawn events fire, permissions
 * ignore defaults and children, and inventories ignore their owner, size limits and each item's
 * own stack size.
 */
public class StandInServer implements Server {
    static final String DEFAULT_WORLD = "world";
    private static final long TICK_NANOS = 50_000_000L;
    /** runUntilIdle waits for one-shot tasks due within this many ticks. */
    private static final long IDLE_HORIZON = 40;
    /**
     * Every material stacks to 64 here, including ones that a real server caps lower, such as
     * tools at 1 or ender pearls at 16.
     */
    private static final int MAX_STACK = 64;

    private final File folder;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final Map<String, String> kicks = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Object tickMonitor = new Object();
    private StandInPlayerStore store;
    private StandInEconomy economy;
    private StandInVault vault;
    private volatile long currentTick;
    private volatile boolean running;
    private volatile boolean stopped;
    private Thread mainThread;

    private StandInServer(File folder) {
        this.folder = folder;
    }

    // ------------------------------------------------------------------ start, stop, main thread

    /** Starts a server on the folder in this process, as the tests do. */
    public static StandInServer start(File folder) {
        StandInServer server = new StandInServer(folder);
        server.startUp(StandInServer.class.getClassLoader());
        return server;
    }

    /** The console: java standin.StandInServer [folder], then one verb per line on standard input. */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        }
        File folder = new File(args.length > 0 ? args[0] : "run");
        StandInServer server = new StandInServer(folder);
        server.startUp(null);
        server.awaitIdle(10_000);
        server.print("Stand-in server running on " + folder.getAbsolutePath() + ". Type verbs (help lists them).");
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (echo) {
                server.print("> " + line.trim());
            }
            try {
                server.execute(line);
            } catch (RuntimeException e) {
                server.print("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
            if (!server.stopped) {
                // Let the plug-in finish the work the verb started, so a script sees its results in order.
                server.awaitIdle(10_000);
            }
        }
        if (!server.stopped) {
            server.stop();
        }
        System.exit(0);
    }

    private void startUp(ClassLoader classPathPlugins) {
        folder.mkdirs();
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        store = new StandInPlayerStore(this, folder);
        economy = new StandInEconomy(new File(folder, "economy.yml"));
        vault = new StandInVault();
        Bukkit.setServer(this);
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        onMain(() -> {
            getWorld(DEFAULT_WORLD);
            pluginManager.addPlugin(vault);
            vault.setEnabled(true);
            servicesManager.register(Economy.class, economy);
            pluginManager.loadJars(plugins);
            if (classPathPlugins != null) {
                pluginManager.loadFromClassPath(classPathPlugins);
            }
            pluginManager.enableAll();
            return null;
        });
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now >= next) {
                currentTick++;
                scheduler.tick(currentTick);
                synchronized (tickMonitor) {
                    tickMonitor.notifyAll();
                }
                next += TICK_NANOS;
                if (now - next > 20 * TICK_NANOS) {
                    next = now + TICK_NANOS;
                }
                continue;
            }
            try {
                Runnable job = jobs.poll(next - now, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException e) {
                break;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /** Runs the work on the main thread and waits for it (inline when already on it). */
    private <T> T onMain(Callable<T> work) {
        try {
            if (Thread.currentThread() == mainThread) {
                return work.call();
            }
            if (!running) {
                throw new IllegalStateException("The server is stopped");
            }
            FutureTask<T> task = new FutureTask<>(work);
            jobs.add(task);
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void onMain(Runnable work) {
        onMain(() -> {
            work.run();
            return null;
        });
    }

    /** Disables the plug-ins (onDisable), saves the online players, stops the main thread and the async pool. */
    public void stop() {
        if (stopped) {
            return;
        }
        onMain(() -> {
            print("Stopping the server");
            pluginManager.disableAll();
            for (StandInPlayer player : onlinePlayers()) {
                store.save(player);
                player.online = false;
            }
            synchronized (online) {
                online.clear();
            }
        });
        stopped = true;
        running = false;
        try {
            mainThread.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Waits until n more ticks have run. */
    public void ticks(int n) {
        long target = currentTick + n;
        synchronized (tickMonitor) {
            while (currentTick < target && running) {
                try {
                    tickMonitor.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Lets ticks run until the queued work is done: no async task running, no one-shot task due within 40 ticks
     * (repeating timers are ignored), no console verb waiting. Fails after 60 s.
     */
    public void runUntilIdle() {
        if (!awaitIdle(60_000)) {
            throw new IllegalStateException("The server did not become idle in 60 s: " + scheduler.describeBusy());
        }
    }

    /** Lets ticks run until the condition holds (checked on the main thread once a tick); fails after 60 s. */
    public void runUntil(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!onMain(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The condition did not hold in 60 s");
            }
            ticks(1);
        }
    }

    private boolean awaitIdle(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int idleChecks = 0;
        while (System.currentTimeMillis() < deadline && running) {
            boolean idle = onMain(() -> jobs.isEmpty() && scheduler.isIdle(currentTick, IDLE_HORIZON));
            idleChecks = idle ? idleChecks + 1 : 0;
            if (idleChecks >= 2) {
                return true;
            }
            ticks(1);
        }
        return !running;
    }

    // ------------------------------------------------------------------ output seen by people

    void print(String line) {
        System.out.println(line);
    }

    /** A message to a player (or to the console), printed as it arrives, prefixed with the receiver's name. */
    void deliver(String receiver, String message) {
        messages.computeIfAbsent(receiver.toLowerCase(Locale.ROOT), k -> Collections.synchronizedList(new ArrayList<>())).add(message);
        for (String line : String.valueOf(message).split("\n")) {
            print("[" + receiver + "] " + ChatColor.stripColor(line));
        }
    }

    static String describe(Inventory inventory) {
        return "\"" + ChatColor.stripColor(((StandInInventory) inventory).getTitle()) + "\" ("
                + inventory.getSize() + " slots)";
    }

    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                sb.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
            }
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                for (String line : meta.getLore()) {
                    lore.add(ChatColor.stripColor(line));
                }
                sb.append(" lore: ").append(String.join(" | ", lore));
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ what tests read

    public File getFolder() {
        return folder;
    }

    StandInPlayerStore getStore() {
        return store;
    }

    /** The online player of that name, or null. */
    public StandInPlayer player(String name) {
        return (StandInPlayer) getPlayerExact(name);
    }

    /** Every message the player (or "CONSOLE") has received, in order, with colour codes. */
    public List<String> messages(String name) {
        List<String> list = messages.get(name.toLowerCase(Locale.ROOT));
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** The last kick message of that player, or null when never kicked. */
    public String kickMessage(String name) {
        return kicks.get(name.toLowerCase(Locale.ROOT));
    }

    public Plugin plugin(String name) {
        return pluginManager.getPlugin(name);
    }

    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ server internals

    /** The stand-in for the server internals: a Player handle for a UUID, not online; call loadData() to fill it. */
    public Player createPlayerHandle(UUID uuid, String name) {
        String stored = store.name(uuid);
        return new StandInPlayer(this, uuid, stored != null ? stored : name);
    }

    /**
     * Ops hold every node and others only the nodes granted by perm, whereas a real Bukkit server
     * applies each permission's default (true, false, op or not op) and its child nodes.
     */
    boolean hasPermission(UUID uuid, String node) {
        if (ops.contains(uuid)) {
            return true;
        }
        Set<String> nodes = permissions.get(uuid);
        return nodes != null && nodes.contains(node.toLowerCase(Locale.ROOT));
    }

    List<StandInPlayer> onlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    private StandInPlayer need(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    void teleport(StandInPlayer player, Location to) {
        Location from = player.getLocation();
        // The move goes ahead even when a handler cancels the PlayerTeleportEvent or changes its
        // target, both of which a real Bukkit server honours.
        pluginManager.callEvent(new PlayerTeleportEvent(player, from, to));
        player.setLocation(to);
        if (from.getWorld() != to.getWorld()) {
            pluginManager.callEvent(new PlayerChangedWorldEvent(player));
        }
    }

    void kick(StandInPlayer player, String message) {
        kicks.put(player.getName().toLowerCase(Locale.ROOT), String.valueOf(message));
        print("[" + player.getName() + "] kicked: " + ChatColor.stripColor(String.valueOf(message)));
        // As on a real server, the player quits (PlayerQuitEvent) before kickPlayer returns.
        if (player.online) {
            disconnect(player);
        }
    }

    /** Puts an item back into the player's inventory (the cursor on close); dropped when there is no room. */
    void putBack(StandInPlayer player, ItemStack item) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, item);
                return;
            }
        }
    }

    private void disconnect(StandInPlayer player) {
        if (player.openInventory != null) {
            player.closeInventory();
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        store.save(player);
        player.online = false;
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
        print(player.getName() + " left the game");
    }

    // ------------------------------------------------------------------ Server

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlinePlayers());
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        Map<UUID, OfflinePlayer> all = new LinkedHashMap<>();
        for (UUID uuid : store.uuids()) {
            Player player = getPlayer(uuid);
            all.put(uuid, player != null ? player : new StandInOfflinePlayer(this, uuid));
        }
        for (StandInPlayer player : onlinePlayers()) {
            all.putIfAbsent(player.getUniqueId(), player);
        }
        return all.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandInOfflinePlayer(this, id);
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : onlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public StandInWorld getWorld(String name) {
        synchronized (worlds) {
            // Any unknown name makes a new world here; a real Bukkit server returns null for a
            // world that is not loaded.
            return worlds.computeIfAbsent(name, StandInWorld::new);
        }
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        // There is no size check and the owner is dropped here; a real Bukkit server rejects sizes
        // that are not a multiple of 9 from 9 to 54, and its getHolder returns the owner.
        return new StandInInventory(size, "Chest");
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // As above, the size is unchecked and the owner ignored, unlike a real Bukkit server.
        return new StandInInventory(size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        // Every type but ENDER_CHEST is titled "Player" and made as a plain inventory here, where
        // a real Bukkit server builds the type's own inventory with its default title.
        String title = type == InventoryType.ENDER_CHEST ? "Ender Chest" : "Player";
        return new StandInInventory(type.getDefaultSize(), title);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = pluginManager.getCommand(label);
        // A command of a disabled plug-in is answered as unknown here; on a real Bukkit server
        // PluginCommand.execute throws CommandException for it.
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            System.err.println("Unhandled exception executing '" + commandLine + "' in " + command.getPlugin().getName());
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // ------------------------------------------------------------------ verbs (each runs on the main thread)

    /** A player joins: data read from the store (or a fresh player at the spawn), then PlayerJoinEvent. */
    public StandInPlayer join(String name) {
        return onMain(() -> {
            StandInPlayer existing = player(name);
            if (existing != null) {
                print(name + " is already online");
                return existing;
            }
            UUID uuid = offlineUUID(name);
            StandInPlayer player = new StandInPlayer(this, uuid, store.name(uuid) != null ? store.name(uuid) : name);
            player.playedBefore = store.load(player);
            player.online = true;
            synchronized (online) {
                online.put(uuid, player);
            }
            print(player.getName() + " joined the game");
            // Only PlayerJoinEvent fires; a real Bukkit server first fires the pre-login and login
            // events, which a plug-in can use to refuse the player.
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    /** A player leaves: the open view closes, PlayerQuitEvent, then the data is stored. */
    public void quit(String name) {
        onMain(() -> disconnect(need(name)));
    }

    /** Grants a player (online or not) every permission. */
    public void op(String name) {
        onMain(() -> {
            Player player = player(name);
            ops.add(player != null ? player.getUniqueId() : offlineUUID(name));
            print("Made " + name + " a server operator");
        });
    }

    /** Grants a player (online or not) one permission node. */
    public void perm(String name, String node) {
        onMain(() -> {
            Player player = player(name);
            permissions.computeIfAbsent(player != null ? player.getUniqueId() : offlineUUID(name), k -> ConcurrentHashMap.newKeySet())
                    .add(node.toLowerCase(Locale.ROOT));
            print("Gave " + name + " the permission " + node);
        });
    }

    /** A player types a command line (with or without the leading slash): PlayerCommandPreprocessEvent first. */
    public void command(String name, String line) {
        onMain(() -> {
            StandInPlayer player = need(name);
            String typed = line.startsWith("/") ? line.substring(1) : line;
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + typed);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                // The line as typed is dispatched even if a handler changed the event's message
                // with setMessage; a real Bukkit server dispatches the changed message.
                dispatchCommand(player, typed);
            }
        });
    }

    /** The console types a command line (with or without the leading slash). */
    public void console(String line) {
        onMain(() -> {
            dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
        });
    }

    /** Puts items into a player's inventory slot (slot -1: the first empty storage slot). */
    public void give(String name, Material material, int amount, int slot) {
        onMain(() -> {
            StandInPlayer player = need(name);
            put(player.getInventory(), 36, material, amount, slot);
            print("Gave " + name + " " + material + " x" + amount);
        });
    }

    /** Puts items into a player's ender chest slot (slot -1: the first empty slot). */
    public void giveEnder(String name, Material material, int amount, int slot) {
        onMain(() -> {
            StandInPlayer player = need(name);
            put(player.getEnderChest(), 27, material, amount, slot);
            print("Put " + material + " x" + amount + " into " + name + "'s ender chest");
        });
    }

    private static void put(Inventory inventory, int searchSlots, Material material, int amount, int slot) {
        if (material == null || material == Material.AIR) {
            throw new IllegalArgumentException("Unknown material");
        }
        int target = slot;
        for (int i = 0; target < 0 && i < searchSlots; i++) {
            if (inventory.getItem(i) == null) {
                target = i;
            }
        }
        if (target < 0) {
            throw new IllegalArgumentException("No empty slot");
        }
        inventory.setItem(target, new ItemStack(material, amount));
    }

    /**
     * A click in the player's open view. Slots 0..size-1 are the open (top) inventory, the next 41 the player's own
     * inventory (slot - size); with no view open the slot is the player's inventory slot; -999 is outside the window.
     * When the event is not cancelled the item is picked up or put down as a plain click does.
     */
    public void click(String name, int rawSlot, boolean right) {
        onMain(() -> {
            StandInPlayer player = need(name);
            Inventory top = player.openInventory;
            Inventory clicked;
            int slot;
            if (rawSlot == -999) {
                clicked = null;
                slot = -999;
            } else if (top != null && rawSlot < top.getSize()) {
                clicked = top;
                slot = rawSlot;
            } else {
                clicked = player.getInventory();
                slot = top != null ? rawSlot - top.getSize() : rawSlot;
            }
            if (clicked != null && (slot < 0 || slot >= clicked.getSize())) {
                throw new IllegalArgumentException("No slot " + rawSlot + " in the view");
            }
            ItemStack current = clicked == null ? null : clicked.getItem(slot);
            InventoryClickEvent event = new InventoryClickEvent(player, clicked, slot, current, !right);
            pluginManager.callEvent(event);
            String what = name + " " + (right ? "right-" : "") + "clicked slot " + rawSlot
                    + (current != null ? " (" + describe(current) + ")" : "");
            if (event.isCancelled()) {
                print(what + ": cancelled");
                return;
            }
            if (clicked != null && player.openInventory == top && player.online) {
                applyClick(player, clicked, slot, right);
            }
            print(what + (player.cursor != null ? ", cursor: " + describe(player.cursor) : ""));
        });
    }

    private static void applyClick(StandInPlayer player, Inventory inventory, int slot, boolean right) {
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = player.cursor;
        if (cursor == null) {
            if (current == null) {
                return;
            }
            int take = right ? (current.getAmount() + 1) / 2 : current.getAmount();
            player.cursor = withAmount(current, take);
            inventory.setItem(slot, withAmount(current, current.getAmount() - take));
        } else if (current == null) {
            int put = right ? 1 : cursor.getAmount();
            inventory.setItem(slot, withAmount(cursor, put));
            player.cursor = withAmount(cursor, cursor.getAmount() - put);
        } else if (current.isSimilar(cursor) && current.getAmount() < MAX_STACK) {
            int put = Math.min(right ? 1 : cursor.getAmount(), MAX_STACK - current.getAmount());
            inventory.setItem(slot, withAmount(current, current.getAmount() + put));
            player.cursor = withAmount(cursor, cursor.getAmount() - put);
        } else {
            inventory.setItem(slot, cursor);
            player.cursor = current;
        }
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        if (amount <= 0) {
            return null;
        }
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** Drags the item on the cursor over one slot of the open view; when not cancelled it is put down there. */
    public void drag(String name, int rawSlot) {
        onMain(() -> {
            StandInPlayer player = need(name);
            Inventory top = player.openInventory;
            InventoryDragEvent event = new InventoryDragEvent(player);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                print(name + " dragged over slot " + rawSlot + ": cancelled");
                return;
            }
            Inventory inventory = top != null && rawSlot < top.getSize() ? top : player.getInventory();
            int slot = top != null && rawSlot >= top.getSize() ? rawSlot - top.getSize() : rawSlot;
            ItemStack cursor = player.cursor;
            ItemStack current = inventory.getItem(slot);
            // Only this one slot is filled; a real drag spreads the cursor's items over every slot
            // dragged across.
            if (cursor != null && (current == null || current.isSimilar(cursor))) {
                int have = current == null ? 0 : current.getAmount();
                int put = Math.min(cursor.getAmount(), MAX_STACK - have);
                inventory.setItem(slot, withAmount(cursor, have + put));
                player.cursor = withAmount(cursor, cursor.getAmount() - put);
            }
            print(name + " dragged over slot " + rawSlot);
        });
    }

    /** The player drops the item in a slot of their inventory (PlayerDropItemEvent; when not cancelled it is gone). */
    public void drop(String name, int slot) {
        onMain(() -> {
            StandInPlayer player = need(name);
            ItemStack item = player.getInventory().getItem(slot);
            if (item == null) {
                print(name + " has nothing in slot " + slot);
                return;
            }
            PlayerDropItemEvent event = new PlayerDropItemEvent(player);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                print(name + " dropped " + describe(item) + ": cancelled");
                return;
            }
            // The item just leaves the slot; a real server spawns it as an item entity in the
            // world.
            player.getInventory().setItem(slot, null);
            print(name + " dropped " + describe(item));
        });
    }

    /** The player closes the open view. */
    public void close(String name) {
        onMain(() -> {
            StandInPlayer player = need(name);
            if (player.openInventory == null) {
                print(name + " has no view open");
                return;
            }
            player.closeInventory();
        });
    }

    /** Tab completion of a partial command line (the leading slash optional); prints and returns the completions. */
    public List<String> tab(String name, String line) {
        return onMain(() -> {
            CommandSender sender = name.equalsIgnoreCase(console.getName()) ? console : need(name);
            String typed = line.startsWith("/") ? line.substring(1) : line;
            String[] parts = typed.split(" ", -1);
            List<String> result = new ArrayList<>();
            if (parts.length == 1) {
                for (String label : pluginManager.getCommandLabels()) {
                    if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) {
                        result.add("/" + label);
                    }
                }
            } else {
                PluginCommand command = pluginManager.getCommand(parts[0]);
                if (command != null) {
                    List<String> completions = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                    if (completions != null) {
                        result.addAll(completions);
                    }
                }
            }
            print("[" + sender.getName() + "] tab: " + String.join(", ", result));
            return result;
        });
    }

    /**
     * The player dies (PlayerDeathEvent; health 0, isDead()), then the inventory empties as the death drops it; the
     * player respawns 20 ticks later with full health and food.
     */
    public void kill(String name, DamageCause cause) {
        onMain(() -> {
            StandInPlayer player = need(name);
            if (player.isDead()) {
                print(name + " is already dead");
                return;
            }
            player.setLastDamageCause(new EntityDamageEvent(cause));
            player.setHealth(0);
            player.setDead(true);
            pluginManager.callEvent(new PlayerDeathEvent(player));
            if (player.openInventory != null) {
                player.closeInventory();
            }
            // The inventory is cleared even when a handler sets keepInventory on the
            // PlayerDeathEvent, which a real Bukkit server honours, and the items are not dropped
            // into the world either.
            player.getInventory().clear();
            print(name + " died (" + cause + ")");
            // The player clicks "Respawn" a second later.
            scheduler.runTaskLater(vault, () -> respawn(player), 20);
        });
    }

    private void respawn(StandInPlayer player) {
        if (!player.isDead()) {
            return;
        }
        player.setDead(false);
        // No PlayerRespawnEvent fires and the player stays where they died, while a real server
        // fires that event and moves the player to a respawn point.
        player.setHealth(player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
        player.setFoodLevel(20);
        if (player.online) {
            print(player.getName() + " respawned");
        }
    }

    /** Teleports the player to a world (made on first use) at x y z, or at its spawn. */
    public void tp(String name, String world, Double x, Double y, Double z) {
        onMain(() -> {
            StandInPlayer player = need(name);
            StandInWorld target = getWorld(world);
            Location to = x == null ? target.getSpawnLocation() : new Location(target, x, y, z);
            teleport(player, to);
            print(name + " is now in " + world + " at " + to.getX() + " " + to.getY() + " " + to.getZ());
        });
    }

    public void tp(String name, String world) {
        tp(name, world, null, null, null);
    }

    /** Sets the player's XP level. */
    public void xp(String name, int level) {
        onMain(() -> {
            need(name).setLevel(level);
            print(name + " has XP level " + level);
        });
    }

    /** Prints and returns the player's balance. */
    public double money(String name) {
        return onMain(() -> {
            double balance = economy.getBalance(getOfflinePlayer(offlineUUID(name)));
            print(name + " has $" + balance);
            return balance;
        });
    }

    /** Sets the player's balance. */
    public void money(String name, double amount) {
        onMain(() -> {
            economy.set(getOfflinePlayer(offlineUUID(name)), null, amount);
            print(name + " has $" + amount);
        });
    }

    /** Prints and returns the open view (title, each non-empty slot), the cursor, the inventory and the ender chest. */
    public String show(String name) {
        return onMain(() -> {
            StandInPlayer player = need(name);
            StringBuilder sb = new StringBuilder();
            Inventory top = player.openInventory;
            if (top != null) {
                sb.append(name).append(" sees ").append(describe(top)).append('\n');
                appendSlots(sb, top);
            } else {
                sb.append(name).append(" has no view open\n");
            }
            if (player.cursor != null) {
                sb.append("  cursor: ").append(describe(player.cursor)).append('\n');
            }
            sb.append(name).append("'s inventory (world ").append(player.getWorld().getName()).append(", XP level ")
                    .append(player.getLevel()).append(", health ").append(player.getHealth()).append(", food ")
                    .append(player.getFoodLevel()).append("):\n");
            appendSlots(sb, player.getInventory());
            sb.append(name).append("'s ender chest:\n");
            appendSlots(sb, player.getEnderChest());
            String text = sb.toString();
            for (String line : text.split("\n")) {
                print(line);
            }
            return text;
        });
    }

    private static void appendSlots(StringBuilder sb, Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                sb.append("  ").append(i).append(": ").append(describe(item)).append('\n');
            }
        }
    }

    // ------------------------------------------------------------------ console verbs

    private static final String HELP = String.join("\n",
            "join <name> | quit <name> | op <name> | perm <name> <node>",
            "<name>: /<command line>   (a player types a command)   |   /<command line>   (the console types it)",
            "give <name> <MATERIAL> [amount] [slot] | giveender <name> <MATERIAL> [amount] [slot]",
            "click <name> <slot> [right] | drag <name> <slot> | drop <name> <slot> | close <name>",
            "tab <name> /<partial command line> | kill <name> [damage cause] | tp <name> <world> [x y z]",
            "xp <name> <level> | money <name> [amount] | show <name> | wait <ticks> | stop");

    /** Runs one console line (a verb). */
    public void execute(String raw) {
        String line = raw.trim();
        if (line.startsWith("/")) {
            console(line.substring(1));
            return;
        }
        int colon = line.indexOf(':');
        if (colon > 0 && line.substring(colon + 1).trim().startsWith("/") && !line.substring(0, colon).contains(" ")) {
            command(line.substring(0, colon), line.substring(colon + 1).trim());
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "help":
                print(HELP);
                break;
            case "join":
                join(arg(a, 1));
                break;
            case "quit":
                quit(arg(a, 1));
                break;
            case "op":
                op(arg(a, 1));
                break;
            case "perm":
                perm(arg(a, 1), arg(a, 2));
                break;
            case "give":
            case "giveender": {
                Material material = Material.matchMaterial(arg(a, 2));
                if (material == null) {
                    throw new IllegalArgumentException("Unknown material " + a[2]);
                }
                int amount = a.length > 3 ? Integer.parseInt(a[3]) : 1;
                int slot = a.length > 4 ? Integer.parseInt(a[4]) : -1;
                if (a[0].equalsIgnoreCase("give")) {
                    give(a[1], material, amount, slot);
                } else {
                    giveEnder(a[1], material, amount, slot);
                }
                break;
            }
            case "click":
                click(arg(a, 1), Integer.parseInt(arg(a, 2)), a.length > 3 && a[3].equalsIgnoreCase("right"));
                break;
            case "drag":
                drag(arg(a, 1), Integer.parseInt(arg(a, 2)));
                break;
            case "drop":
                drop(arg(a, 1), Integer.parseInt(arg(a, 2)));
                break;
            case "close":
                close(arg(a, 1));
                break;
            case "tab": {
                String name = arg(a, 1);
                String rest = raw.stripLeading().substring(3).stripLeading().substring(name.length());
                tab(name, rest.stripLeading());
                break;
            }
            case "kill":
                kill(arg(a, 1), a.length > 2 ? DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT)) : DamageCause.CUSTOM);
                break;
            case "tp":
                if (a.length > 5) {
                    tp(arg(a, 1), a[2], Double.valueOf(a[3]), Double.valueOf(a[4]), Double.valueOf(a[5]));
                } else {
                    tp(arg(a, 1), arg(a, 2));
                }
                break;
            case "xp":
                xp(arg(a, 1), Integer.parseInt(arg(a, 2)));
                break;
            case "money":
                if (a.length > 2) {
                    money(arg(a, 1), Double.parseDouble(a[2]));
                } else {
                    money(arg(a, 1));
                }
                break;
            case "show":
                show(arg(a, 1));
                break;
            case "wait":
                ticks(Integer.parseInt(arg(a, 1)));
                break;
            case "stop":
                stop();
                break;
            default:
                throw new IllegalArgumentException("Unknown verb " + a[0] + " (help lists the verbs)");
        }
    }

    private static String arg(String[] a, int i) {
        if (a.length <= i) {
            throw new IllegalArgumentException("Missing argument " + i + " (help lists the verbs)");
        }
        return a[i];
    }
}
