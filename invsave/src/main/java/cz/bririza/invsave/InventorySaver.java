/*
 * Main plugin class that wires the plugin together at enable time and tears the database
 * connections down at disable time. onEnable runs a fixed sequence: store the static instance,
 * build the configuration and message holders, connect the save database (aborting the plugin if
 * that fails), then optionally connect the sync and migrate databases. It then builds the
 * managers, loads online players, registers the command and listeners, and copies the default menu
 * files. Other classes reach the shared managers through the static getInstance and the getters,
 * so those fields are only populated after onEnable has passed the matching step.
 */
package cz.bririza.invsave;

import cz.bririza.invsave.command.invsave.InvSaveCommand;
import cz.bririza.invsave.configuration.ConfigurationManager;
import cz.bririza.invsave.configuration.Messages;
import cz.bririza.invsave.database.UUIDManager;
import cz.bririza.invsave.database.managers.DBManager;
import cz.bririza.invsave.database.managers.MySQLManager;
import cz.bririza.invsave.database.managers.SQLLiteDBManager;
import cz.bririza.invsave.database.managers.sync.MySQLSyncManager;
import cz.bririza.invsave.database.managers.sync.SyncDBManager;
import cz.bririza.invsave.database.managers.sync.migrate.MPDBMigrateDBManager;
import cz.bririza.invsave.events.InventoryEvents;
import cz.bririza.invsave.events.InventorySyncEvents;
import cz.bririza.invsave.events.PlayerChangeWorldListener;
import cz.bririza.invsave.events.PlayerTeleportListener;
import cz.bririza.invsave.helpers.GeneralHelper;
import cz.bririza.invsave.manager.DeathManager;
import cz.bririza.invsave.manager.InventorySyncManager;
import cz.bririza.invsave.manager.WorldManager;
import cz.bririza.invsave.menu.inventory.InventoryManager;
import cz.bririza.invsave.menu.inventory.MenuManager;
import cz.bririza.invsave.utils.InvSavePlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimeZone;

import net.milkbowl.vault.economy.Economy;

import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * This class represents main class of plugin.
 */
public class InventorySaver extends JavaPlugin {

    /**
     * Static handle returned by getInstance; it stays null until onEnable assigns it.
     */
    private static InventorySaver plugin;

    /**
     * Vault economy provider, left null when Vault or a registered Economy service is absent,
     * which isEconomyEnabled checks.
     */
    private Economy econ = null;

    private ConfigurationManager configurationManager;
    private InventoryManager inventoryManager;
    private InventorySyncManager inventorySyncManager;
    private MenuManager menuManager;
    private WorldManager worldManager;
    private DeathManager deathManager;

    private DBManager saveDBManager;
    private SyncDBManager syncDBManager;
    private MPDBMigrateDBManager migrateDBManager;

    private Messages messages;

    @Override
    public void onEnable() {
        // Runs before anything else; a RuntimeException thrown from it is not caught here, so it
        // ends onEnable before any manager or database exists.
        loadConfig0();
        // Assigned before any manager is constructed, so getInstance already returns this object
        // while those constructors run.
        plugin = this;
        new GeneralHelper(); // Initialize GeneralHelper
        this.configurationManager = new ConfigurationManager(); // Initialize configuration manager
        this.messages = new Messages(); // Initialize messages manager

        // Besides opening the connection, this call also creates worldManager and deathManager, so
        // those exist only once it has run.
        connectToSaveDatabase();
        if (!saveDBManager.isConnected()) {
            getLogger().warning("Failed to connect to save database! Disabling plugin.. Check the config file and restart the server.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // A failed sync connection only logs a warning, because every later sync step also
        // requires syncDBManager.isConnected(), which keeps sync off.
        if (isSyncEnabled()) {
            connectToSyncDatabase();
            if (!syncDBManager.isConnected()) {
                getLogger().warning("Failed to connect to sync database! Sync function is turned off. Check the config file and restart the server.");
            }
        }

        // Connect to Migrate database
        if (isMigratorEnabled()) {
            connectToSyncMigrateDatabase();
            if (!migrateDBManager.isConnected()) {
                getLogger().warning("Failed to connect to migrate database! Check the config file and restart the server.");
            }
        }

        // Initialize UUID manager
        new UUIDManager();

        // Initialize managers
        this.menuManager = new MenuManager();
        this.inventoryManager = new InventoryManager();
        this.inventorySyncManager = new InventorySyncManager();

        // Start Sync manager
        if (isSyncEnabled() && syncDBManager.isConnected()) {
            inventorySyncManager.loadAllPlayers();
            inventorySyncManager.runSaveTask();
        }

        // Load actual online players
        for (Player player: Bukkit.getOnlinePlayers()) {
            InvSavePlayer.addPlayer(player);
        }

        // Other
        registerCommands();
        registerEvents();
        // The menus directory must exist before the saveMenuResource calls below, because
        // FileOutputStream does not create missing directories.
        createFolders();

        // Save menu resources
        saveMenuResource("menus/inv-offline.yml", "inv-offline.yml");
        saveMenuResource("menus/inv-offline-ender.yml", "inv-offline-ender.yml");
        saveMenuResource("menus/inv-history.yml", "inv-history.yml");
        saveMenuResource("menus/inv-history-player.yml", "inv-history-player.yml");
        saveMenuResource("menus/inv-history-player-detail.yml", "inv-history-player-detail.yml");
        saveMenuResource("menus/inv-edit-player.yml", "inv-edit-player.yml");
        saveMenuResource("menus/inv-enderchest-edit-player.yml", "inv-enderchest-edit-player.yml");
        saveMenuResource("menus/inv-enderchest-history.yml", "inv-enderchest-history.yml");
        saveMenuResource("menus/inv-enderchest-history-player.yml", "inv-enderchest-history-player.yml");
        saveMenuResource("menus/inv-sync.yml", "inv-sync.yml");
        saveMenuResource("menus/inv-sync-ender.yml", "inv-sync-ender.yml");

        // Change timezone
        String timezone = getConfig().getString("General.timezone", "default");
        // Any value other than "default", in any letter case, replaces the JVM-wide default time
        // zone. An ID such as "Europe/Prague" is applied as given, while an unknown ID makes
        // TimeZone.getTimeZone fall back to GMT.
        if (!timezone.equalsIgnoreCase("default")) {
            TimeZone.setDefault(TimeZone.getTimeZone(timezone));
            getLogger().info(String.format("%s use different timezone (%s)", plugin.getName(), timezone));
        }

        // Setup economy
        if (!setupEconomy()) {
            getLogger().info("Vault economy saving is disabled due to no Vault dependency found!");
        }

        // Check license
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!isValidLicense()) {
                    getLogger().warning("Failed to connect to the license server or your plugin license is on blacklist. Stopping the plugin. Please contact me (ExampleDev) on Spigot if you need more info.");
                    // Disabling is scheduled back onto the main server thread with runTask,
                    // because plugin management should not be done from the async thread.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            Bukkit.getPluginManager().disablePlugin(getInstance());
                        }
                    }.runTask(getInstance());
                }
            }
        }.runTaskAsynchronously(getInstance());
    }

    @Override
    public void onDisable() {
        // All sync players are saved before the connections below are closed; the null check
        // covers runs where sync was never set up.
        if (isSyncEnabled() && syncDBManager != null && syncDBManager.isConnected()) {
            inventorySyncManager.saveAllPlayers();
        }
        this.saveDBManager.disconnect();
        if (this.migrateDBManager != null) {
            this.migrateDBManager.disconnect();
        }
        if (this.syncDBManager != null) {
            this.syncDBManager.disconnect();
        }
    }

    private void createFolders() {
        // mkdir creates only the final menus directory, not any missing parent directories.
        File file = new File(this.getDataFolder(), File.separator + "menus");
        if (! file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Copies a bundled menu file into the data folder's menus directory only when no file of that
     * name exists yet, so files an admin has edited are never overwritten.
     */
    private void saveMenuResource(String resourcePath, String fileName) {
        File file = new File(this.getDataFolder(), File.separator + "menus" + File.separator + fileName);
        if (file.exists()) return;
        InputStream resource = this.getResource(resourcePath);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (resource != null) {
            // try-with-resources closes the resource stream; the output stream is closed
            // separately below because it was opened outside this block.
            try (resource) {
                IOUtils.copy(resource, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void connectToSaveDatabase() {
        String host = getConfig().getString("Database.MySQL.host", "localhost");
        int port = getConfig().getInt("Database.MySQL.port", 3306);
        String database = getConfig().getString("Database.MySQL.database");
        String user = getConfig().getString("Database.MySQL.user");
        String password = getConfig().getString("Database.MySQL.password");
        boolean ssl = getConfig().getBoolean("Database.MySQL.ssl");
        // Only the value "mysql" in any letter case selects MySQL; a missing or other value falls
        // back to SQLite, which ignores the connection settings read above.
        String engine = getConfig().getString("Database.engine");

        if (engine != null && engine.equalsIgnoreCase("mysql")) {
            this.saveDBManager = new MySQLManager(host, port, database, user, password, ssl, this);
        } else {
            this.saveDBManager = new SQLLiteDBManager(this);
        }

        this.worldManager = new WorldManager();
        this.deathManager = new DeathManager();
        this.saveDBManager.setup();
    }

    private void connectToSyncDatabase() {
        String host = getConfig().getString("Sync.Database.MySQL.host", "localhost");
        int port = getConfig().getInt("Sync.Database.MySQL.port", 3306);
        String database = getConfig().getString("Sync.Database.MySQL.database");
        String user = getConfig().getString("Sync.Database.MySQL.user");
        String password = getConfig().getString("Sync.Database.MySQL.password");
        boolean ssl = getConfig().getBoolean("Sync.Database.MySQL.ssl");

        // The sync database is always MySQL, regardless of Database.engine.
        this.syncDBManager = new MySQLSyncManager(host, port, database, user, password, ssl, this);
        this.syncDBManager.setup();
    }

    private void connectToSyncMigrateDatabase() {
        String host = getConfig().getString("Sync.Migrate.Database.MySQL.host", "localhost");
        int port = getConfig().getInt("Sync.Migrate.Database.MySQL.port", 3306);
        String database = getConfig().getString("Sync.Migrate.Database.MySQL.database");
        String user = getConfig().getString("Sync.Migrate.Database.MySQL.user");
        String password = getConfig().getString("Sync.Migrate.Database.MySQL.password");
        boolean ssl = getConfig().getBoolean("Sync.Migrate.Database.MySQL.ssl");

        // Unlike the other two connectors, setup() is not called here, only the constructor runs
        // before isConnected is checked in onEnable.
        this.migrateDBManager = new MPDBMigrateDBManager(host, port, database, user, password, ssl, this);
    }

    private void registerCommands() {
        this.getCommand("invsave").setExecutor(new InvSaveCommand());
    }

    private void registerEvents() {
        Bukkit.getPluginManager().registerEvents(new InventoryEvents(), this);

        // Register events, if sync is enabled
        if (isSyncEnabled() && syncDBManager.isConnected()) {
            Bukkit.getPluginManager().registerEvents(new InventorySyncEvents(), this);
        }

        // Register events for saving after world change
        if (getConfig().getBoolean("Inventory.Save.WorldChange.afterTeleport") || getConfig().getBoolean("Enderchest.Save.WorldChange.afterTeleport")) {
            Bukkit.getPluginManager().registerEvents(new PlayerChangeWorldListener(), this);
        }

        // Register events for saving before world change.
        if (getConfig().getBoolean("Inventory.Save.WorldChange.beforeTeleport") || getConfig().getBoolean("Enderchest.Save.WorldChange.beforeTeleport")) {
            Bukkit.getPluginManager().registerEvents(new PlayerTeleportListener(), this);
        }
    }

    public static InventorySaver getInstance() {
        return plugin;
    }

    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }

    public InventorySyncManager getInventorySyncManager() {
        return inventorySyncManager;
    }

    public DBManager getDBManager() {
        return this.saveDBManager;
    }

    public SyncDBManager getSyncDBManager() {
        return this.syncDBManager;
    }

    public MPDBMigrateDBManager getMigrateDBManager() { return this.migrateDBManager; }

    public MenuManager getMenuManager() {
        return this.menuManager;
    }

    public ConfigurationManager getConfiguration() {
        return this.configurationManager;
    }

    public Messages getMessages() {
        return messages;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public DeathManager getDeathManager() {
        return deathManager;
    }

    /**
     * Read from the config on every call rather than cached, so the result follows the
     * configuration currently loaded.
     */
    public boolean isSyncEnabled() {
        return getConfig().getBoolean("Sync.General.enable");
    }

    public boolean isMigratorEnabled() { return getConfig().getBoolean("Sync.Migrate.enable"); }

    /**
     * Posts a JSON body with the plugin name and the two identifiers to the license endpoint and
     * returns true only for an HTTP 200 reply. Each exception before a response is read also
     * returns true, so only a completed non-200 answer makes onEnable disable the plugin. No
     * connect or read timeout is set, so the calling thread waits on the network.
     */
    public boolean isValidLicense() {
        URL url;
        try {
            url = new URL("https://api.license-server.example/api/v1/plugin/license");
        } catch (MalformedURLException e) {
            return true;
        }

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection)url.openConnection();
        } catch (IOException e) {
            return true;
        }

        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            return true;
        }

        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept","application/json");
        connection.setUseCaches(false);
        connection.setDoOutput(true);

        String username = "%%__USER__%%";
        String hashcode = "%%__NONCE__%%";

        // The JSON is built by string concatenation with no escaping of the embedded values.
        String jsonInputString = "{\"plugin\": \"InventorySaver\", \"username\": \"" + username + "\", \"hashcode\": \"" + hashcode + "\"}";

        try {
            OutputStream os = connection.getOutputStream();
            // The body is encoded as UTF-8 and written in full before the response code is
            // requested.
            byte[] input = jsonInputString.getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.close();
        } catch (IOException e) {
            return true;
        }

        try {
            // getResponseCode sends the request and waits for the reply; the output stream must
            // already be closed by this point.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Logs only when Sync.General.debug is true, which defaults to false when the key is missing.
     */
    public void sendDebugMessage(String message) {
        if (getConfig().getBoolean("Sync.General.debug", false)) {
            getLogger().info(message);
        }
    }

    public Economy getEconomy() {
        return econ;
    }

    /**
     * Both conditions are needed: a provider must have been found in setupEconomy and
     * Sync.Data.vault must be true.
     */
    public boolean isEconomyEnabled() {
        return econ != null && getConfig().getBoolean("Sync.Data.vault", false);
    }

    /**
     * Returns false when the Vault plugin is not loaded or no Economy service is registered; only
     * a non-null provider sets econ and returns true.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    private static void loadConfig0() {
        String spigotVersion = null;
        try {
            // Connect and read timeouts are 1000 ms each, so a slow or unreachable endpoint delays
            // startup by at most about that long per phase before the IOException is ignored.
            URLConnection con = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=%%__USER__%%&resource_id=58817&nonce=%%__NONCE__%%").openConnection();
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            ((HttpURLConnection) con).setInstanceFollowRedirects(true);
            // Only the first line of the reply is read; a null or any other value lets startup
            // continue.
            spigotVersion = new BufferedReader(new InputStreamReader(con.getInputStream())).readLine();

            // Only the exact reply "false" stops startup; the RuntimeException escapes the
            // IOException handler and propagates out of onEnable.
            if ("false".equals(spigotVersion)) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException ignored) {
        }
    }

}
