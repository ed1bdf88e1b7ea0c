// Part of the stand-in for the Paper server.
package org.example.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads plugins from their jars, enables and disables them, and passes events to their listeners. */
public final class StandInPluginManager implements PluginManager {

    /** One {@code @EventHandler} method of a registered listener. */
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) {
    }

    /** The plugins whose stand-ins this jar holds, in load order. */
    private static final List<String> STAND_IN_PLUGINS = List.of("MythicLib", "MythicMobs", "MMOItems", "Multiverse-Core");

    private final StandInServer server;
    /** Loaded plugins by name, in load order. */
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, StandInPluginMeta> metas = new HashMap<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    /** Permission node to its plugin.yml default (true, false, op, not op). */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    /** Kept sorted by priority; within a priority, in registration order. */
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /**
     * Loads a plugin as a server does: plugin.yml from the jar (or from a folder of classes), the main
     * class on a class loader of its own, data folder {@code plugins/<name>/}, commands registered,
     * then onLoad().
     */
    public Plugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        StandInPluginMeta meta;
        if (jar.isDirectory()) {
            try (InputStream in = new FileInputStream(new File(jar, "plugin.yml"))) {
                meta = StandInPluginMeta.read(in);
            }
        } else {
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) {
                    throw new IOException(jar + " has no plugin.yml");
                }
                try (InputStream in = file.getInputStream(entry)) {
                    meta = StandInPluginMeta.read(in);
                }
            }
        }
        return register(meta, new URLClassLoader(new URL[] {jar.toURI().toURL()},
                StandInServer.class.getClassLoader()));
    }

    /**
     * Loads the stand-ins for other plugins that this jar holds (MythicLib, MythicMobs, MMOItems,
     * Multiverse-Core): each from its plugin.yml under {@code soft-deps/}, its classes from the
     * server's own class loader.
     */
    public void loadStandInPlugins() throws IOException, ReflectiveOperationException {
        for (String name : STAND_IN_PLUGINS) {
            try (InputStream in = StandInServer.class.getResourceAsStream("/soft-deps/" + name + ".yml")) {
                if (in == null) {
                    throw new IOException("soft-deps/" + name + ".yml is not in the stand-in jar");
                }
                register(StandInPluginMeta.read(in), StandInServer.class.getClassLoader());
            }
        }
    }

    /** Creates the plugin's main class from the loader, gives it its data folder and commands, then onLoad(). */
    private Plugin register(StandInPluginMeta meta, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> mainClass = Class.forName(meta.getMainClass(), true, loader);
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.init(server, meta, new File(server.getServerFolder(), "plugins/" + meta.getName()));
        plugins.put(meta.getName(), plugin);
        metas.put(plugin, meta);
        permissionDefaults.putAll(meta.getPermissionDefaults());
        for (StandInPluginMeta.CommandSpec spec : meta.getCommands().values()) {
            PluginCommand command = new PluginCommand(spec.name(), plugin);
            command.setAliases(spec.aliases());
            command.setPermission(spec.permission());
            if (spec.usage() != null) {
                command.setUsage(spec.usage());
            }
            server.registerCommand(command, spec.permissionMessage());
        }
        plugin.getLogger().info("Loading " + meta.getName() + " v" + meta.getVersion());
        plugin.onLoad();
        return plugin;
    }

    /** Enables the loaded plugins in load order, each after the loaded plugins it soft-depends on. */
    public void enablePlugins() {
        List<Plugin> pending = new ArrayList<>(plugins.values());
        while (!pending.isEmpty()) {
            Plugin next = pending.get(0);
            for (Plugin candidate : pending) {
                boolean waits = false;
                // Only softdepend is read, so a plugin never waits on its depend entries; a server
                // also orders by depend and refuses to enable a plugin whose depend is missing.
                for (String dependency : metas.get(candidate).getSoftDepend()) {
                    Plugin other = plugins.get(dependency);
                    waits |= other != null && other != candidate && pending.contains(other);
                }
                if (!waits) {
                    next = candidate;
                    break;
                }
            }
            pending.remove(next);
            enablePlugin(next);
        }
    }

    /** Calls onEnable; a plugin whose onEnable throws is logged and disabled again. */
    public void enablePlugin(Plugin plugin) {
        // No PluginEnableEvent is fired here, nor PluginDisableEvent on disable, unlike a server.
        if (!enabled.add(plugin)) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.onEnable();
        } catch (Throwable failure) {
            server.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then cancels the plugin's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.contains(plugin)) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        enabled.remove(plugin);
    }

    /** Disables the enabled plugins in the reverse of load order (server stop). */
    public void disablePlugins() {
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        Collections.reverse(loaded);
        for (Plugin plugin : loaded) {
            disablePlugin(plugin);
        }
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && enabled.contains(plugin);
    }

    /** The plugin.yml default of a permission node, or null when no plugin declares it. */
    String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub registers listeners even for a plugin that is not enabled, where Bukkit throws
        // IllegalPluginAccessException; getMethods also skips the non-public @EventHandler methods
        // Bukkit registers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            // Public methods of a non-public listener class are only reachable this way.
            method.setAccessible(true);
            Handler handler = new Handler(plugin, listener, method, method.getParameterTypes()[0],
                    annotation.priority(), annotation.ignoreCancelled());
            synchronized (handlers) {
                int index = handlers.size();
                while (index > 0 && handlers.get(index - 1).priority().compareTo(handler.priority()) > 0) {
                    index--;
                }
                handlers.add(index, handler);
            }
        }
    }

    /** Passes the event to every handler of a matching type, in priority order; failures are logged. */
    @Override
    public void callEvent(Event event) {
        // There is no thread check here: Bukkit throws IllegalStateException when a synchronous
        // event is called off the main thread.
        for (Handler handler : handlers) {
            if (!handler.eventType().isInstance(event)) {
                continue;
            }
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                server.log(Level.SEVERE, "Could not call " + handler.method(), failure);
            }
        }
    }
}
