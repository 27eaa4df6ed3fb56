package cz.bririza.invsave.database.connectors;

import cz.bririza.invsave.InventorySaver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;

/**
 * Holds the one SQLite connection of the plug-in (database.db in the data folder) and serialises
 * its use between threads. getConnection takes the lock and unLockConnection releases it, so an
 * insert and the getGeneratedKeys that follows it run without another thread in between.
 *
 * Lock rules (the callers depend on each of them):
 * - a thread that already holds the lock takes it again at no cost and without counting, so a
 *   single unLockConnection always releases it completely;
 * - unLockConnection from a thread that does not hold the lock does nothing;
 * - a thread waits at most LOCK_TIMEOUT seconds, then logs a warning and takes the lock over, so a
 *   hold that was never released (an exception escaped before unLockConnection) costs one wait and
 *   cannot block the server for ever. A lock whose owner thread has ended is taken over at once.
 */
public class SQLLiteConnector {

    private static final long LOCK_TIMEOUT = 3;

    private final InventorySaver plugin;
    private final File databaseFile;
    private final Object lockMonitor = new Object();
    /**
     * The thread that holds the connection lock, or null. Guarded by lockMonitor.
     */
    private Thread lockOwner;
    private volatile Connection connection;

    public SQLLiteConnector(InventorySaver plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "database.db");
    }

    /**
     * Opens the database file, creating the data folder when it is missing. Does nothing when the
     * connection is already open.
     */
    public synchronized void connect() {
        try {
            if (connection != null && !connection.isClosed()) return;
        } catch (SQLException ignored) {
            // A connection that cannot report its state is replaced below
        }
        File folder = databaseFile.getParentFile();
        if (folder != null && !folder.exists()) folder.mkdirs();
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            // DriverManager may still find the driver through the service loader
        }
        try {
            // SQLite enforces the schema's ON DELETE CASCADE only on a connection that turns foreign keys on
            Properties properties = new Properties();
            properties.setProperty("foreign_keys", "true");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath(), properties);
            plugin.getLogger().info("Successfully connected to the SQLite database.");
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to connect to the SQLite database: " + e.getMessage());
        }
    }

    /**
     * Takes the connection lock (see the class comment) and returns the connection, opening it
     * first when it is closed. When no connection can be opened, the lock is released again and
     * the SQLException is thrown.
     */
    public Connection getConnection() throws SQLException {
        lock();
        if (connection == null || connection.isClosed()) {
            connect();
            if (connection == null || connection.isClosed()) {
                unLockConnection();
                throw new SQLException("The SQLite database is not connected.");
            }
        }
        return connection;
    }

    /**
     * Releases the connection lock if the current thread holds it; otherwise does nothing.
     */
    public void unLockConnection() {
        synchronized (lockMonitor) {
            if (lockOwner == Thread.currentThread()) {
                lockOwner = null;
                lockMonitor.notifyAll();
            }
        }
    }

    private void lock() {
        Thread current = Thread.currentThread();
        synchronized (lockMonitor) {
            if (lockOwner == current) return;
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(LOCK_TIMEOUT);
            while (lockOwner != null && lockOwner.isAlive()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    plugin.getLogger().warning("Waited " + LOCK_TIMEOUT + " s for the SQLite connection lock held by thread " + lockOwner.getName() + "; thread " + current.getName() + " takes it over.");
                    break;
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(lockMonitor, remaining);
                } catch (InterruptedException e) {
                    current.interrupt();
                    break;
                }
            }
            lockOwner = current;
        }
    }

    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public synchronized void disconnect() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        connection = null;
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
