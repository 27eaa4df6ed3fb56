// Stand-in for the Minecraft server (not the real host): loads plug-ins (plugin.yml: name, main, commands), enables and
// disables them, and dispatches events to their @EventHandler methods in priority order.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plug-ins from the plugin.yml name, main and commands only, ignoring the version a real
 * Bukkit server requires and the depend, softdepend and loadbefore ordering it applies, and calls
 * handlers by event type without per-event handler lists.
 */
public class StandInPluginManager implements PluginManager {

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> eventType;
        final EventPriority priority;
        final long order;

        Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, long order) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
            this.priority = priority;
            this.order = order;
        }
    }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong order = new AtomicLong();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    synchronized List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    synchronized PluginCommand getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    synchronized Collection<String> getCommandLabels() {
        return new ArrayList<>(commands.keySet());
    }

    /** Loads every jar in the plugins folder. */
    void loadJars(File pluginsFolder) {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                ZipEntry entry = jarFile.getEntry("plugin.yml");
                if (entry == null) {
                    server.print("Skipping " + jar.getName() + ": no plugin.yml");
                    continue;
                }
                Map<String, Object> description;
                try (InputStream in = jarFile.getInputStream(entry)) {
                    description = new Yaml().load(in);
                }
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
                load(description, loader, jar.getName());
            } catch (IOException | RuntimeException | ReflectiveOperationException e) {
                System.err.println("Could not load " + jar);
                e.printStackTrace();
            }
        }
    }

    /** Loads a plug-in whose plugin.yml is a resource of the given class loader (tests run it from their class path). */
    void loadFromClassPath(ClassLoader loader) {
        try {
            for (URL url : java.util.Collections.list(loader.getResources("plugin.yml"))) {
                Map<String, Object> description;
                try (InputStream in = url.openStream()) {
                    description = new Yaml().load(in);
                }
                load(description, loader, url.toString());
            }
        } catch (IOException | RuntimeException | ReflectiveOperationException e) {
            System.err.println("Could not load a plug-in from the class path");
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private void load(Map<String, Object> description, ClassLoader loader, String source) throws ReflectiveOperationException {
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        if (getPlugin(name) != null) {
            server.print("Skipping " + source + ": a plug-in named " + name + " is already loaded");
            return;
        }
        Map<String, Object> commandSection = description.get("commands") instanceof Map
                ? (Map<String, Object>) description.get("commands") : new LinkedHashMap<>();
        File dataFolder = new File(server.getFolder(), "plugins" + File.separator + name);
        dataFolder.mkdirs();
        Class<?> mainClass = Class.forName(main, true, loader);
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.init(server, name, dataFolder, loader, commandSection.keySet());
        synchronized (this) {
            plugins.put(name, plugin);
            for (Map.Entry<String, Object> e : commandSection.entrySet()) {
                PluginCommand command = plugin.getCommand(e.getKey());
                commands.put(e.getKey().toLowerCase(Locale.ROOT), command);
                Object aliases = e.getValue() instanceof Map ? ((Map<String, Object>) e.getValue()).get("aliases") : null;
                if (aliases instanceof String) {
                    commands.putIfAbsent(((String) aliases).toLowerCase(Locale.ROOT), command);
                } else if (aliases instanceof List) {
                    for (Object alias : (List<Object>) aliases) {
                        commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
                    }
                }
            }
        }
        server.print("Loaded plug-in " + name + " (" + main + ")");
    }

    /** Enables every loaded plug-in in load order (on the main thread). */
    void enableAll() {
        for (Plugin plugin : getPlugins()) {
            if (plugin instanceof JavaPlugin && !plugin.isEnabled()) {
                server.print("Enabling " + plugin.getName());
                try {
                    ((JavaPlugin) plugin).setEnabled(true);
                } catch (Throwable e) {
                    System.err.println("Error occurred while enabling " + plugin.getName());
                    e.printStackTrace();
                    disablePlugin(plugin);
                }
            }
        }
    }

    /** Disables every plug-in in reverse load order (at shutdown). */
    void disableAll() {
        List<Plugin> list = getPlugins();
        java.util.Collections.reverse(list);
        for (Plugin plugin : list) {
            disablePlugin(plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Only public methods count here, inherited ones included; a real Bukkit server
                // also registers non-public @EventHandler methods declared on the listener's own
                // class.
                if (Modifier.isPublic(method.getModifiers()) && method.getAnnotation(EventHandler.class) != null
                        && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    methods.add(method);
                }
            }
        }
        for (Method method : methods) {
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getAnnotation(EventHandler.class).priority(), order.incrementAndGet()));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // The handler's ignoreCancelled flag is not checked here, so the handler also gets
            // events that are already cancelled, which a real Bukkit server holds back from it.
            if (handler.eventType.isInstance(event) && handler.plugin.isEnabled()) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparingInt((Handler h) -> h.priority.ordinal()).thenComparingLong(h -> h.order));
        for (Handler handler : matching) {
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                System.err.println("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.print("Disabling " + plugin.getName());
        try {
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).setEnabled(false);
            } else if (plugin instanceof StandInVault) {
                ((StandInVault) plugin).setEnabled(false);
            }
        } catch (Throwable e) {
            System.err.println("Error occurred while disabling " + plugin.getName());
            e.printStackTrace();
        }
        // Services the plug-in registered stay registered here; a real Bukkit server also
        // unregisters them when it disables a plug-in.
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }
}
