// Stand-in for the Bukkit API (not the real library): only what the InventorySaver plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every read and write here locks the root configuration, which Bukkit's MemorySection does not
 * do.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    protected MemorySection() {
        this.root = (Configuration) this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    private Object getDefault(String relative) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath(relative));
    }

    private ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        Object section = defaults.get(path);
        return section instanceof ConfigurationSection ? (ConfigurationSection) section : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        synchronized (root) {
            if (root.options().copyDefaults()) {
                ConfigurationSection defaults = getDefaultSection();
                if (defaults != null) {
                    result.addAll(defaults.getKeys(deep));
                }
            }
            addKeys(result, this, deep, "");
        }
        return result;
    }

    private static void addKeys(Set<String> result, MemorySection section, boolean deep, String prefix) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            result.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                addKeys(result, (MemorySection) entry.getValue(), true, prefix + entry.getKey() + ".");
            }
        }
    }

    public boolean isSet(String path) {
        if (root.options().copyDefaults()) {
            return get(path) != null;
        }
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        synchronized (root) {
            MemorySection section = this;
            // Splits on a fixed '.', whereas Bukkit uses the separator set in the root's options.
            String[] keys = path.split("\\.", -1);
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = section.map.get(keys[i]);
                if (!(child instanceof MemorySection)) {
                    return def;
                }
                section = (MemorySection) child;
            }
            Object value = section.map.get(keys[keys.length - 1]);
            return value == null ? def : value;
        }
    }

    public void set(String path, Object value) {
        synchronized (root) {
            MemorySection section = this;
            String[] keys = path.split("\\.", -1);
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = section.map.get(keys[i]);
                if (!(child instanceof MemorySection)) {
                    if (value == null) {
                        return;
                    }
                    child = new MemorySection(section, keys[i]);
                    section.map.put(keys[i], child);
                }
                section = (MemorySection) child;
            }
            String key = keys[keys.length - 1];
            if (value == null) {
                section.map.remove(key);
            } else if (value instanceof Map) {
                MemorySection child = new MemorySection(section, key);
                section.map.put(key, child);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    child.set(String.valueOf(entry.getKey()), entry.getValue());
                }
            } else {
                section.map.put(key, value);
            }
        }
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public List<String> getStringList(String path) {
        Object list = get(path, null);
        if (!(list instanceof List)) {
            list = getDefault(path);
        }
        List<String> result = new ArrayList<>();
        if (!(list instanceof List)) {
            return result;
        }
        for (Object object : (List<?>) list) {
            if (object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value == null) {
            // When only the defaults hold a section, this returns the defaults' own section,
            // whereas Bukkit creates a new section at that path in this configuration.
            value = getDefault(path);
        }
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }
}
