package cz.bririza.invsave.database.connectors;

import cz.bririza.invsave.InventorySaver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.GameMode;

/**
 * Holds one MySQL connection that every thread shares. The connection is opened in the constructor
 * and opened again by getConnection whenever it has been closed or is no longer valid. Callers
 * never close it, so a pool is not used.
 */
public class MySQLConnector {

    /**
     * Seconds the server may take to answer the validity check in getConnection.
     */
    private static final int VALID_TIMEOUT = 2;

    private final String url;
    private final String user;
    private final String password;
    private final InventorySaver plugin;
    /**
     * Shown in the log messages, for example "History", "Sync" or "Migrate".
     */
    private final String name;
    private final Object connectionLock = new Object();
    private volatile Connection connection;

    public MySQLConnector(String host, int port, String database, String user, String password, boolean ssl, InventorySaver plugin, String name) {
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + ssl + "&allowPublicKeyRetrieval=true&autoReconnect=true";
        this.user = user;
        this.password = password;
        this.plugin = plugin;
        this.name = name;

        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            // Older servers ship the legacy driver class; DriverManager finds either one
        }

        try {
            synchronized (connectionLock) {
                connection = DriverManager.getConnection(url, user, password);
            }
            plugin.getLogger().info("[" + name + "] Successfully connected to the MySQL database.");
        } catch (SQLException e) {
            plugin.getLogger().warning("[" + name + "] Failed to connect to the MySQL database: " + e.getMessage());
        }
    }

    /**
     * Returns the shared connection, opening it again first when it is missing, closed or no
     * longer valid.
     */
    public Connection getConnection() throws SQLException {
        synchronized (connectionLock) {
            if (connection == null || connection.isClosed() || !connection.isValid(VALID_TIMEOUT)) {
                try {
                    connection = DriverManager.getConnection(url, user, password);
                    plugin.getLogger().info("[" + name + "] Reconnected to the MySQL database.");
                } catch (SQLException e) {
                    plugin.getLogger().warning("[" + name + "] Failed to reconnect to the MySQL database: " + e.getMessage());
                    throw e;
                }
            }
            return connection;
        }
    }

    /**
     * MySQL needs no connection lock, so there is nothing to release.
     */
    public void unLockConnection() {
    }

    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void disconnect() {
        synchronized (connectionLock) {
            if (connection == null) return;
            try {
                connection.close();
                plugin.getLogger().info("[" + name + "] Disconnected from the MySQL database.");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            connection = null;
        }
    }

    /**
     * Inverse of GameMode.getValue(). An unknown value, such as the 0 read back for a missing row,
     * gives the game mode with that value or SURVIVAL, never null.
     */
    public GameMode getGamemode(int value) {
        for (GameMode gameMode : GameMode.values()) {
            if (gameMode.getValue() == value) return gameMode;
        }
        return GameMode.SURVIVAL;
    }
}
