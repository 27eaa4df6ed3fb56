package cz.bririza.invsave;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import cz.bririza.invsave.menu.inventory.MenuManager;
import standin.StandInServer;

/**
 * Base for tests that drive the plug-in as players would: each test gets a fresh server folder, may
 * set config.yml values with {@link #config(String, Object)}, then calls {@link #start()} (the
 * plug-in is loaded from the test class path and enabled) and uses the server's verbs, e.g.
 * {@code server.join("Alice")}, {@code server.runUntilIdle()}. The server is stopped after each test.
 */
public abstract class ServerTestBase {

    @TempDir
    protected Path folder;

    protected StandInServer server;

    private final Map<String, Object> config = new LinkedHashMap<>();

    /** Sets a value (dotted path, e.g. "Inventory.Save.death") in the plug-in's config.yml before start. */
    protected void config(String path, Object value) {
        config.put(path, value);
    }

    /** Writes the config values into plugins/InventorySaver/config.yml, starts the server and waits until it is idle. */
    protected StandInServer start() throws IOException {
        if (!config.isEmpty()) {
            File dataFolder = folder.resolve("plugins").resolve("InventorySaver").toFile();
            dataFolder.mkdirs();
            Map<String, Object> root = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : config.entrySet()) {
                put(root, e.getKey().split("\\."), e.getValue());
            }
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            try (Writer writer = Files.newBufferedWriter(new File(dataFolder, "config.yml").toPath(), StandardCharsets.UTF_8)) {
                new Yaml(options).dump(root, writer);
            }
        }
        server = StandInServer.start(folder.toFile());
        server.runUntilIdle();
        return server;
    }

    /** Stops the server and starts a new one on the same folder (players and databases are kept). */
    protected StandInServer restart() throws IOException {
        stop();
        return start();
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String[] keys, Object value) {
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
        }
        section.put(keys[keys.length - 1], value);
    }

    /** A new connection to the plug-in's history database: its SQLite file unless a test points it elsewhere. */
    protected Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/InventorySaver/database.db"));
    }

    /** The first column of every row the query gives in db(), as text. */
    protected List<String> query(String sql) {
        List<String> list = new ArrayList<>();
        try (Connection c = db(); ResultSet rows = c.createStatement().executeQuery(sql)) {
            while (rows.next()) {
                list.add(rows.getString(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** Stops the server and drops the menu cache, which is static and outlives it. */
    @AfterEach
    protected void stop() {
        MenuManager.clearCache();
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
