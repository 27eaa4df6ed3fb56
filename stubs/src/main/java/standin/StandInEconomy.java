// Stand-in for the Minecraft server (not the real host): the economy a Vault-backed server offers, one balance per
// player (and one per player and world), kept in <server folder>/economy.yml.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps balances in one map that is read from YAML once and rewritten whole on each change. A
 * player with no entry reads 0.
 */
public class StandInEconomy implements Economy {
    private final File file;
    /** Key: player UUID for the global balance, "world/uuid" for a per-world balance. */
    private final Map<String, Double> balances = new LinkedHashMap<>();

    StandInEconomy(File file) {
        this.file = file;
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Map<String, Object> data = new Yaml().load(reader);
                if (data != null) {
                    for (Map.Entry<String, Object> e : data.entrySet()) {
                        balances.put(e.getKey(), ((Number) e.getValue()).doubleValue());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    private static String key(OfflinePlayer player, String world) {
        return world == null ? player.getUniqueId().toString() : world + "/" + player.getUniqueId();
    }

    private synchronized double get(OfflinePlayer player, String world) {
        return balances.getOrDefault(key(player, world), 0.0);
    }

    synchronized void set(OfflinePlayer player, String world, double amount) {
        balances.put(key(player, world), amount);
        save();
    }

    private void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(new LinkedHashMap<>(balances), writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    private synchronized EconomyResponse withdraw(OfflinePlayer player, String world, double amount) {
        double balance = get(player, world);
        if (balance >= amount) {
            set(player, world, balance - amount);
        }
        // The same empty response comes back whether or not money moved, while Vault's
        // EconomyResponse carries amount, balance and SUCCESS or FAILURE. For example, a balance
        // of 5 and a withdrawal of 8 leaves 5 and still returns this.
        return new EconomyResponse();
    }

    private synchronized EconomyResponse deposit(OfflinePlayer player, String world, double amount) {
        set(player, world, get(player, world) + amount);
        return new EconomyResponse();
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return get(player, null);
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        return get(player, world);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return withdraw(player, null, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        return withdraw(player, worldName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return deposit(player, null, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return deposit(player, worldName, amount);
    }
}
