/*
 * Runs the /invsave command by looking up the subcommand typed as the first argument in a map of
 * name to CommandUtil, checking that subcommand's permission and then calling its handler. Tab
 * completion reads the same registrations, so each register call sets both what a subcommand does
 * and what is suggested for it. Handlers check their arguments, resolve a target player by name,
 * then pass the work to InventoryManager, InventorySyncManager, SearchManager or the migrate
 * manager, which answer through Callback objects. Those answers may come from another thread, so
 * replies go through sendSync, which sends them on the server thread. The sync and migrate
 * subcommands first require an open sync database connection.
 */
package cz.bririza.invsave.command.invsave;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.configuration.Messages;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.database.managers.sync.migrate.MPDBMigrateDBManager;
import cz.bririza.invsave.database.models.SyncInventory;
import cz.bririza.invsave.manager.InventorySyncManager;
import cz.bririza.invsave.manager.SearchManager;
import cz.bririza.invsave.menu.inventory.InventoryManager;
import cz.bririza.invsave.utils.CommandUtil;
import cz.bririza.invsave.utils.InvSavePlayer;
import cz.bririza.invsave.utils.InventorySaveCause;
import cz.bririza.invsave.utils.SearchType;
import cz.bririza.invsave.utils.SearchUtil;
import cz.bririza.invsave.versions.NMSPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The plug-in's only command, /invsave. Every subcommand is a CommandUtil holding its executor,
 * its permission (invsave.command.invsave.<name>) and the values offered for each argument
 * position (index 1 is the first argument after the subcommand name).
 */
public class InvSaveCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "invsave.command.invsave.";
    // Stands for the names of the online players in the tab completion values.
    private static final String PLAYER = "<player>";

    /**
     * A linked map keeps registration order, so help lines and first-argument suggestions appear
     * in the order of the register calls below. Keys are lowercase, and both onCommand and
     * onTabComplete lowercase the typed name before the lookup.
     */
    private final Map<String, CommandUtil> commands = new LinkedHashMap<>();

    private final InventorySaver plugin;
    private final InventoryManager inventoryManager;
    private final InventorySyncManager inventorySyncManager;

    /**
     * The managers are read once here into final fields, so the plugin must create them before it
     * builds this command object.
     */
    public InvSaveCommand() {
        this.plugin = InventorySaver.getInstance();
        this.inventoryManager = plugin.getInventoryManager();
        this.inventorySyncManager = plugin.getInventorySyncManager();

        register("help", this::help);
        register("load", this::load, PLAYER);
        register("loadender", this::loadEnder, PLAYER);
        register("inv", this::inv, PLAYER);
        register("ender", this::ender, PLAYER);
        register("save", this::save, PLAYER);
        register("delete", this::delete);
        register("deleteender", this::deleteEnder);
        // Each string is one argument position, and "|" separates the values offered there:
        // position 1 offers online and offline, and position 2 offers inventory and enderchest.
        // The optional material at position 3 has no suggestions.
        register("search", this::search, "online|offline", "inventory|enderchest");
        register("reload", this::reload);
        // The second position becomes the set {"<player>", "all"}, so completion offers online
        // names plus all. The handler treats all specially only for the unlock action.
        register("sync", this::sync, "inv|ender|locks|unlock", PLAYER + "|all");
        register("migrate", this::migrate);
    }

    /**
     * positions[0] is stored under key 1 because args[0] is the subcommand name, so key n matches
     * args[n]. For example, "inv|ender|locks|unlock" becomes key 1 with {inv, ender, locks,
     * unlock} in that order. Registering a name again replaces the earlier entry.
     */
    private void register(String name, CommandExecutor executor, String... positions) {
        HashMap<Integer, Set<String>> args = new HashMap<>();
        for (int i = 0; i < positions.length; i++) {
            // The pipe is escaped because split takes a regular expression, and an unescaped |
            // would split the string between every character.
            args.put(i + 1, new LinkedHashSet<>(Arrays.asList(positions[i].split("\\|"))));
        }
        commands.put(name, new CommandUtil(executor, PERMISSION + name, args));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No subcommand or an unknown one shows the help
        CommandUtil commandUtil = args.length == 0 ? null : commands.get(args[0].toLowerCase());
        // The constructor always registers "help", so commandUtil is non-null from here on. A
        // sender who typed an unknown subcommand is therefore checked against the help permission.
        if (commandUtil == null) {
            commandUtil = commands.get("help");
        }

        // The permission is checked once here, so the handlers never check it themselves.
        if (!sender.hasPermission(commandUtil.getPermission())) {
            sender.sendMessage(Messages.getRowMessage("Command.NO_PERMISSION"));
            return true;
        }

        // The whole args array goes on, including the subcommand name at index 0, which is why
        // handlers read their own arguments from index 1.
        return commandUtil.getCommandExecutor().onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> result = new ArrayList<>();
        // This guard only keeps args[args.length - 1] below from going out of range.
        if (args.length == 0) return result;

        Collection<String> values = new ArrayList<>();
        if (args.length == 1) {
            for (Map.Entry<String, CommandUtil> entry : commands.entrySet()) {
                if (sender.hasPermission(entry.getValue().getPermission())) {
                    values.add(entry.getKey());
                }
            }
        } else {
            // The position key is args.length - 1, so while the second word is typed args has
            // length 2 and key 1 is used. An unknown or forbidden subcommand, or a position with
            // no values, gives an empty list.
            CommandUtil commandUtil = commands.get(args[0].toLowerCase());
            if (commandUtil == null || !sender.hasPermission(commandUtil.getPermission())
                    || commandUtil.getArgs() == null || !commandUtil.getArgs().containsKey(args.length - 1)) {
                return result;
            }
            for (String value : commandUtil.getArgs().get(args.length - 1)) {
                // The placeholder expands to the current names of all online players and is never
                // offered itself.
                if (value.equals(PLAYER)) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        values.add(player.getName());
                    }
                } else {
                    values.add(value);
                }
            }
        }

        // The word being typed filters case-insensitively by prefix, and an empty word keeps every
        // value. For example, typing "lo" as the first argument matches load, loadender and, under
        // sync, locks.
        String prefix = args[args.length - 1].toLowerCase();
        for (String value : values) {
            if (value.toLowerCase().startsWith(prefix)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Each line comes from the message key Command.Help.<NAME> with the name uppercased. sendUsage
     * reuses the same keys, so one message serves as both help line and usage text.
     */
    private boolean help(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage(Messages.getRowMessage("Command.Help.HEADER"));
        for (Map.Entry<String, CommandUtil> entry : commands.entrySet()) {
            if (sender.hasPermission(entry.getValue().getPermission())) {
                sender.sendMessage(Messages.getRowMessage("Command.Help." + entry.getKey().toUpperCase()));
            }
        }
        return true;
    }

    private boolean load(CommandSender sender, Command command, String label, String[] args) {
        Player player = getViewer(sender);
        // For a console sender this short-circuits to null, so getTarget never runs and only the
        // PLAYER_ONLY message is sent.
        OfflinePlayer target = player == null ? null : getTarget(sender, "load", args, 1);
        if (target != null) {
            inventoryManager.openInventory(getInvSavePlayer(player), target.getUniqueId(), 1);
        }
        return true;
    }

    private boolean loadEnder(CommandSender sender, Command command, String label, String[] args) {
        Player player = getViewer(sender);
        OfflinePlayer target = player == null ? null : getTarget(sender, "loadender", args, 1);
        if (target != null) {
            inventoryManager.openEnderchestInventory(getInvSavePlayer(player), target.getUniqueId(), 1);
        }
        return true;
    }

    private boolean inv(CommandSender sender, Command command, String label, String[] args) {
        return openPlayerView(sender, args, "inv", false);
    }

    private boolean ender(CommandSender sender, Command command, String label, String[] args) {
        return openPlayerView(sender, args, "ender", true);
    }

    /**
     * Live view for an online target, the offline view (player loaded through NMSPlayer) otherwise.
     */
    private boolean openPlayerView(CommandSender sender, String[] args, String name, final boolean enderchest) {
        // Viewing needs a player sender because the menu opens for that player. The target may be
        // any player this server knows.
        final Player player = getViewer(sender);
        OfflinePlayer target = player == null ? null : getTarget(sender, name, args, 1);
        if (target == null) return true;

        final InvSavePlayer viewer = getInvSavePlayer(player);
        // The online check is by UUID, so a player who changed their name since getTarget resolved
        // them is still matched.
        Player online = Bukkit.getPlayer(target.getUniqueId());
        if (online != null) {
            if (enderchest) inventoryManager.openPlayerOnlineEnderchestInventory(viewer, online);
            else inventoryManager.openPlayerOnlineInventory(viewer, online);
            return true;
        }

        // If loading the offline player throws, the error is only logged and the command still
        // returns true, so the sender gets no chat reply in that case.
        try {
            NMSPlayer.getOfflinePlayer(target.getName(), target.getUniqueId(), new Callback<Player>() {
                @Override
                public void onSuccess(Player offline) {
                    // A null result opens nothing and sends nothing to the viewer.
                    if (offline == null) return;
                    if (enderchest) inventoryManager.openPlayerOfflineEnderInventory(viewer, offline);
                    else inventoryManager.openPlayerOfflineInventory(viewer, offline);
                }

                @Override
                public void onError() {
                    // The player captured as final is the viewer, who is told that the target
                    // could not be resolved.
                    player.sendMessage(Messages.getRowMessage("General.PLAYER_UUID_NOT_FOUND"));
                }
            });
        } catch (Exception e) {
            plugin.getLogger().warning("Ouch! There was an error occurred when getting offline player. Maybe this helps you to solve this error: " + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    private boolean save(final CommandSender sender, Command command, String label, String[] args) {
        // Console may use save because no viewer is needed, but the target must be online since
        // their live inventories are read.
        OfflinePlayer target = getTarget(sender, "save", args, 1);
        if (target == null) return true;

        final Player player = Bukkit.getPlayer(target.getUniqueId());
        if (player == null) {
            sender.sendMessage(Messages.getRowMessage("General.PLAYER_NOT_ONLINE"));
            return true;
        }

        // Snapshots taken now, the database writes them later
        final Inventory inventory = Bukkit.createInventory(player, InventoryType.PLAYER);
        inventory.setContents(player.getInventory().getContents());
        final Inventory enderchest = Bukkit.createInventory(player, InventoryType.ENDER_CHEST);
        enderchest.setContents(player.getEnderChest().getContents());

        // The name is read now on the main thread and captured, so the callbacks, which may run
        // later and off-thread, do not query the player.
        final String playerName = player.getName();
        // The two saves are chained: the ender chest save starts only after the inventory save
        // succeeds. SAVED therefore means both writes finished, and a failed first save skips the
        // second and reports ERROR.
        inventoryManager.saveInventory(player, inventory, InventorySaveCause.MANUAL, true, new Callback<Void>() {
            @Override
            public void onError(Exception e) {
                sendSync(sender, Messages.getRowMessage("Command.Save.ERROR").replace("%playerName%", playerName));
            }

            @Override
            public void onSuccess() {
                inventoryManager.saveEnderchestInventory(player, enderchest, InventorySaveCause.MANUAL, true, new Callback<Void>() {
                    @Override
                    public void onError(Exception e) {
                        sendSync(sender, Messages.getRowMessage("Command.Save.ERROR").replace("%playerName%", playerName));
                    }

                    @Override
                    public void onSuccess() {
                        sendSync(sender, Messages.getRowMessage("Command.Save.SAVED").replace("%playerName%", playerName));
                    }
                });
            }
        });
        return true;
    }

    private boolean delete(CommandSender sender, Command command, String label, String[] args) {
        return deleteSnapshot(sender, args, "delete", false);
    }

    private boolean deleteEnder(CommandSender sender, Command command, String label, String[] args) {
        return deleteSnapshot(sender, args, "deleteender", true);
    }

    /**
     * args[1] is the snapshot id. For example, "/invsave delete 12" deletes id 12, while "/invsave
     * delete abc" answers NOT_A_NUMBER with %id% set to "abc".
     */
    private boolean deleteSnapshot(final CommandSender sender, String[] args, String name, boolean enderchest) {
        if (args.length < 2) return sendUsage(sender, name);

        final int id;
        try {
            // Any int passes, including zero and negatives, while text or values beyond the int
            // range fail here and get NOT_A_NUMBER.
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(Messages.getRowMessage("Command.NOT_A_NUMBER").replace("%id%", args[1]));
            return true;
        }

        // The key prefix is chosen once, so the callback builds keys such as
        // Command.DeleteEnder.DELETED or Command.Delete.NOT_FOUND from the Boolean it receives.
        final String path = enderchest ? "Command.DeleteEnder." : "Command.Delete.";
        Callback<Boolean> callback = new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean deleted) {
                sendSync(sender, Messages.getRowMessage(path + (deleted ? "DELETED" : "NOT_FOUND")).replace("%id%", String.valueOf(id)));
            }

            @Override
            public void onError(Exception e) {
                sendSync(sender, Messages.getRowMessage(path + "ERROR").replace("%id%", String.valueOf(id)));
            }
        };

        if (enderchest) inventoryManager.deleteEnderchestInventory(id, callback);
        else inventoryManager.deleteInventory(id, callback);
        return true;
    }

    private boolean search(final CommandSender sender, Command command, String label, String[] args) {
        // The syntax is search <online|offline> <inventory|enderchest> [material], with both words
        // matched case-insensitively. For example, "search offline enderchest diamond" gives
        // OFFLINE, enderchest true and the material matched from "diamond".
        if (args.length < 3) return sendUsage(sender, "search");

        SearchType searchType;
        if (args[1].equalsIgnoreCase("online")) searchType = SearchType.ONLINE;
        else if (args[1].equalsIgnoreCase("offline")) searchType = SearchType.OFFLINE;
        else return sendUsage(sender, "search");

        boolean enderchest;
        if (args[2].equalsIgnoreCase("inventory")) enderchest = false;
        else if (args[2].equalsIgnoreCase("enderchest")) enderchest = true;
        else return sendUsage(sender, "search");

        // Exactly one of material and itemStack ends up non-null, and SearchUtil receives the
        // other as null.
        Material material = null;
        ItemStack itemStack = null;
        if (args.length > 3) {
            // matchMaterial accepts names in any case, so an unknown name is the only way to reach
            // UNKNOWN_MATERIAL.
            material = Material.matchMaterial(args[3]);
            if (material == null) {
                sender.sendMessage(Messages.getRowMessage("Command.Search.UNKNOWN_MATERIAL").replace("%material%", args[3]));
                return true;
            }
        } else {
            // Without a material the item in the sender's hand is searched for
            Player player = getViewer(sender);
            if (player == null) return true;
            itemStack = player.getInventory().getItemInMainHand();
            // An empty hand can come back as null or as AIR, and both cases are rejected.
            if (itemStack == null || itemStack.getType() == Material.AIR) {
                sender.sendMessage(Messages.getRowMessage("Command.Search.NO_ITEM"));
                return true;
            }
        }

        // STARTED is sent directly because onCommand runs on the main thread, while later replies
        // come from callbacks and go through sendSync.
        sender.sendMessage(Messages.getRowMessage("Command.Search.STARTED"));
        new SearchManager(new SearchUtil(searchType, enderchest, material, itemStack)).search(new Callback<Set<Player>>() {
            @Override
            public void onSuccess(Set<Player> players) {
                // A null set and an empty set both report NONE.
                if (players == null || players.isEmpty()) {
                    sendSync(sender, Messages.getRowMessage("Command.Search.NONE"));
                    return;
                }
                List<String> names = new ArrayList<>();
                for (Player player : players) {
                    names.add(player.getName());
                }
                sendSync(sender, Messages.getRowMessage("Command.Search.FOUND").replace("%players%", String.join(", ", names)));
            }

            @Override
            public void onProgress(int done, int remaining, int percent) {
                // Every progress event sends a message, unlike migrate, which sends at most one
                // message per percent value.
                sendSync(sender, replaceProgress(Messages.getRowMessage("Command.Search.PROGRESS"), done, remaining, percent));
            }
        });
        return true;
    }

    private boolean reload(CommandSender sender, Command command, String label, String[] args) {
        plugin.getConfiguration().reload();
        sender.sendMessage(Messages.getRowMessage("Command.Reload.DONE"));
        return true;
    }

    private boolean sync(final CommandSender sender, Command command, String label, String[] args) {
        // Every sync action needs the sync database. After this check, locks is handled first,
        // then unlock, then inv and ender.
        if (!isSyncConnected()) {
            sender.sendMessage(Messages.getRowMessage("Command.Sync.DISABLED"));
            return true;
        }

        // A missing action becomes the empty string, so the equals checks below need no null test
        // and end in the usage message.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        if (action.equals("locks")) {
            inventorySyncManager.getPlayerLocks(new Callback<List<UUID>>() {
                @Override
                public void onSuccess(List<UUID> uuids) {
                    if (uuids.isEmpty()) {
                        sendSync(sender, Messages.getRowMessage("Command.Sync.NO_LOCKS"));
                        return;
                    }
                    List<String> names = new ArrayList<>();
                    for (UUID uuid : uuids) {
                        // Names come from the server's player cache, and the UUID text is shown
                        // when no name is known.
                        String name = Bukkit.getOfflinePlayer(uuid).getName();
                        names.add(name == null ? uuid.toString() : name);
                    }
                    sendSync(sender, Messages.getRowMessage("Command.Sync.LOCKS").replace("%players%", String.join(", ", names)));
                }

                @Override
                public void onSuccess() {
                    sendSync(sender, Messages.getRowMessage("Command.Sync.ERROR"));
                }

                @Override
                public void onError(Exception e) {
                    sendSync(sender, Messages.getRowMessage("Command.Sync.ERROR"));
                }
            });
            return true;
        }

        if (action.equals("unlock")) {
            if (args.length < 3) return sendUsage(sender, "sync");
            // "all" is matched case-insensitively before any name lookup, so that word always
            // means removing every lock.
            if (args[2].equalsIgnoreCase("all")) {
                inventorySyncManager.removeAllLocks(new Callback<Void>() {
                    @Override
                    public void onSuccess() {
                        sendSync(sender, Messages.getRowMessage("Command.Sync.UNLOCKED_ALL"));
                    }

                    @Override
                    public void onError(Exception e) {
                        sendSync(sender, Messages.getRowMessage("Command.Sync.ERROR"));
                    }
                });
                return true;
            }

            // The player name is at index 2 here, and a missing or unknown name is reported by
            // getTarget.
            final OfflinePlayer target = getTarget(sender, "sync", args, 2);
            if (target == null) return true;
            inventorySyncManager.removePlayerLock(target.getUniqueId(), new Callback<UUID>() {
                @Override
                public void onSuccess() {
                    sendSync(sender, Messages.getRowMessage("Command.Sync.UNLOCKED").replace("%playerName%", target.getName()));
                }

                @Override
                public void onError(Exception e) {
                    sendSync(sender, Messages.getRowMessage("Command.Sync.ERROR"));
                }
            });
            return true;
        }

        // Any other action, including an empty one, shows the sync usage.
        if (!action.equals("inv") && !action.equals("ender")) return sendUsage(sender, "sync");

        // The viewer check comes before the argument count, so a console sender gets PLAYER_ONLY
        // even with too few arguments.
        Player player = getViewer(sender);
        if (player == null) return true;
        if (args.length < 3) return sendUsage(sender, "sync");

        // The sync database is searched by the stored nickname
        final InvSavePlayer viewer = getInvSavePlayer(player);
        final boolean enderchest = action.equals("ender");
        // The name is passed as typed without any server lookup, so a player never seen on this
        // server can still be found in the sync database.
        final String playerName = args[2];
        inventorySyncManager.getPlayerByName(playerName, new Callback<SyncInventory>() {
            @Override
            public void onSuccess(final SyncInventory syncInventory) {
                // A null result goes to the no-argument onSuccess, so both not-found paths share
                // the NOT_FOUND message.
                if (syncInventory == null) {
                    onSuccess();
                    return;
                }
                // The answer may arrive off the main thread, so the menu is opened in a task on
                // the server thread.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (enderchest) inventorySyncManager.openPlayerEnderchestInventory(viewer, syncInventory);
                        else inventorySyncManager.openPlayerInventory(viewer, syncInventory);
                    }
                }.runTask(plugin);
            }

            @Override
            public void onSuccess() {
                sendSync(sender, Messages.getRowMessage("Command.Sync.NOT_FOUND").replace("%playerName%", playerName));
            }

            @Override
            public void onError(Exception e) {
                sendSync(sender, Messages.getRowMessage("Command.Sync.ERROR"));
            }
        });
        return true;
    }

    private boolean migrate(final CommandSender sender, Command command, String label, String[] args) {
        // Migration needs two connections: the sync database, which receives the data, and the
        // migrate source managed by MPDBMigrateDBManager.
        if (!isSyncConnected()) {
            sender.sendMessage(Messages.getRowMessage("Command.Sync.DISABLED"));
            return true;
        }
        MPDBMigrateDBManager migrateDBManager = plugin.getMigrateDBManager();
        if (migrateDBManager == null || !migrateDBManager.isConnected()) {
            sender.sendMessage(Messages.getRowMessage("Command.Migrate.DISABLED"));
            return true;
        }

        sender.sendMessage(Messages.getRowMessage("Command.Migrate.STARTED"));
        // The migrator runs asynchronously and saves each player through InventorySyncManager.saveAll
        migrateDBManager.migrate(new Callback<String>() {
            // This field of the anonymous callback keeps state across progress calls. It starts at
            // -1 so the first report, even at 0 percent, is shown. For example, percents 0, 0, 1,
            // 1, 2 send three messages: for 0, 1 and 2.
            int lastPercent = -1;

            @Override
            public void onProgress(int done, int remaining, int percent) {
                // One message per percent, not one per player
                if (percent == lastPercent) return;
                lastPercent = percent;
                sendSync(sender, replaceProgress(Messages.getRowMessage("Command.Migrate.PROGRESS"), done, remaining, percent));
            }

            @Override
            public void onError(String section) {
                sendSync(sender, Messages.getRowMessage("Command.Migrate.SECTION_FAILED").replace("%section%", section));
            }

            @Override
            public void onError(Exception e) {
                // String.valueOf turns a null exception message into the text "null", because
                // replace with a null replacement would throw.
                sendSync(sender, Messages.getRowMessage("Command.Migrate.ERROR").replace("%error%", String.valueOf(e.getMessage())));
            }

            @Override
            public void onSuccess() {
                sendSync(sender, Messages.getRowMessage("Command.Migrate.DONE"));
            }
        });
        return true;
    }

    private boolean isSyncConnected() {
        // The conditions are checked in this order, so getSyncDBManager is only dereferenced after
        // the null test.
        return plugin.isSyncEnabled() && plugin.getSyncDBManager() != null && plugin.getSyncDBManager().isConnected();
    }

    /**
     * The sender as a player, or null after telling a console sender that a player is needed.
     */
    private Player getViewer(CommandSender sender) {
        // Console and other non-player senders get PLAYER_ONLY, and callers stop when they see the
        // null.
        if (sender instanceof Player) return (Player) sender;
        sender.sendMessage(Messages.getRowMessage("Command.PLAYER_ONLY"));
        return null;
    }

    private InvSavePlayer getInvSavePlayer(Player player) {
        InvSavePlayer invSavePlayer = InvSavePlayer.getPlayer(player);
        // The registered wrapper is reused when one exists, otherwise a new one is registered for
        // this player.
        return invSavePlayer != null ? invSavePlayer : InvSavePlayer.addPlayer(player);
    }

    /**
     * The player named at args[index]: an online player first, then any player the server knows.
     * Null after a usage or unknown-player message.
     */
    private OfflinePlayer getTarget(CommandSender sender, String name, String[] args, int index) {
        if (args.length <= index) {
            sendUsage(sender, name);
            return null;
        }

        // An exact online name wins first. Otherwise every player the server has seen is scanned
        // case-insensitively, and the first match is returned.
        Player player = Bukkit.getPlayerExact(args[index]);
        if (player != null) return player;
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (args[index].equalsIgnoreCase(offlinePlayer.getName())) return offlinePlayer;
        }

        sender.sendMessage(Messages.getRowMessage("General.PLAYER_UUID_NOT_FOUND"));
        return null;
    }

    private boolean sendUsage(CommandSender sender, String name) {
        // The usage text is the subcommand's help line. Returning true lets handlers end with
        // return sendUsage(...) and keeps Bukkit from printing its own usage text, which it does
        // when onCommand returns false.
        sender.sendMessage(Messages.getRowMessage("Command.USAGE").replace("%usage%", Messages.getRowMessage("Command.Help." + name.toUpperCase())));
        return true;
    }

    private static String replaceProgress(String message, int done, int remaining, int percent) {
        // For example, "%done%/%remaining% (%percent%%)" with 40, 60 and 40 gives "40/60 (40%)".
        return message.replace("%done%", String.valueOf(done)).replace("%remaining%", String.valueOf(remaining)).replace("%percent%", String.valueOf(percent));
    }

    /**
     * Database callbacks may come from an async thread, so messages go out on the main thread.
     */
    private void sendSync(final CommandSender sender, final String message) {
        // runTask delays the message to a later tick even when the caller is already on the main
        // thread, so a message sent directly before this one arrives first.
        new BukkitRunnable() {
            @Override
            public void run() {
                sender.sendMessage(message);
            }
        }.runTask(plugin);
    }
}
