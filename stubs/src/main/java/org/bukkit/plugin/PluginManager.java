// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Event dispatch to @EventHandler methods, and the permissions plugin.yml gives to everyone. */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler spec) {}

    private final List<Handler> handlers = new ArrayList<>();
    private final Set<String> defaultPermissions = new HashSet<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                handlers.add(new Handler(listener, m, spec));
        }
        handlers.sort(Comparator.comparing(h -> h.spec().priority()));
    }

    /** Runs the handlers of this event's type and its supertypes, LOWEST to MONITOR. */
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Bukkit.getServer().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + h.listener().getClass().getSimpleName(), e.getCause());
            }
        }
    }

    public void clearPlugins() { handlers.clear(); }

    public void addDefaultPermission(String permission) { defaultPermissions.add(permission); }
    public boolean isDefaultPermission(String permission) { return defaultPermissions.contains(permission); }
}
